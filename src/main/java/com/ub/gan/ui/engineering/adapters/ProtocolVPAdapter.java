package com.ub.gan.ui.engineering.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ub.gan.R;
import com.ub.gan.ui.engineering.models.ProtocolEnum;
import com.ub.gan.ui.engineering.presenters.UniversalEngineeringMenuPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per protocol the presenter lists, titled with the protocol's title. The list is taken
 * from the presenter on every notifyDataSetChanged, because the presenter replaces it when the
 * interface arrives.
 */
public class ProtocolVPAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private List<ProtocolEnum> mProtocols = new ArrayList<>();
    private UniversalEngineeringMenuPresenter mPresenter;

    public ProtocolVPAdapter(Context context, UniversalEngineeringMenuPresenter presenter) {
        mInflater = LayoutInflater.from(context);
        mPresenter = presenter;
    }

    @Override
    public int getCount() {
        return mProtocols.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mInflater.inflate(R.layout.item_protocol_page, container, false);
        ProtocolEnum protocol = mProtocols.get(position);
        ((TextView) view.findViewById(R.id.tv_page_title)).setText(protocol.getTitle());
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Takes the presenter's protocols as they are now: it changes its list as the chip's replies
     * arrive, and the pager must see no other count than the one it was last told of.
     */
    @Override
    public void notifyDataSetChanged() {
        mProtocols = new ArrayList<>(mPresenter.getProtocols());
        super.notifyDataSetChanged();
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged, since the protocol list can change.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}

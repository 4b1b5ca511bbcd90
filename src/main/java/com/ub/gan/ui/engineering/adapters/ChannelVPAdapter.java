package com.ub.gan.ui.engineering.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.ub.gan.R;
import com.ub.gan.ui.engineering.models.ChannelModel;
import com.ub.gan.ui.engineering.presenters.TurboEngineeringMenuPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per channel of the presenter's custom mode, titled with the channel number. The list is
 * taken from the presenter on every notifyDataSetChanged, because a reload replaces it.
 */
public class ChannelVPAdapter extends PagerAdapter {
    private LayoutInflater mInflater;
    private List<ChannelModel> mChannels = new ArrayList<>();
    private TurboEngineeringMenuPresenter mPresenter;

    public ChannelVPAdapter(Context context, TurboEngineeringMenuPresenter presenter) {
        mInflater = LayoutInflater.from(context);
        mPresenter = presenter;
    }

    @Override
    public int getCount() {
        return mChannels.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = mInflater.inflate(R.layout.item_channel_page, container, false);
        ChannelModel channel = mChannels.get(position);
        ((TextView) view.findViewById(R.id.tv_page_title)).setText(String.valueOf(channel.getChannel()));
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
     * Takes the presenter's channels as they are now: it changes its list as the chip's replies
     * arrive, and the pager must see no other count than the one it was last told of.
     */
    @Override
    public void notifyDataSetChanged() {
        mChannels = new ArrayList<>(mPresenter.getChannels());
        super.notifyDataSetChanged();
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged, since channels are reloaded in place.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}

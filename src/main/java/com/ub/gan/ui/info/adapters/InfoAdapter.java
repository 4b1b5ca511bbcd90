/*
 * Shows the presenter's info entries as collapsible rows under one fixed header row; each content
 * row has a title and an HTML body. Adapter positions are shifted by one for the header, so
 * position p shows entry p-1. Expanded rows are tracked by adapter position in mExpandedPositions,
 * which both binding and the click handler read and change. The click handler animates the arrow
 * between 0 and 90 degrees, while binding sets the arrow's rotation directly.
 */
package com.ub.gan.ui.info.adapters;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.info.presenters.InfoPresenter;
import com.ub.gan.utils.ExtendTagHandler;
import com.ub.gan.utils.api.models.response.InfoResponse;

import java.util.ArrayList;
import java.util.List;

public class InfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Stores adapter positions, not entries, so the state survives row recycling but does not
     * follow an entry if the list's order changes.
     */
    private List<Integer> mExpandedPositions = new ArrayList<>();

    private LayoutInflater mInflater;
    private InfoPresenter mPresenter;

    public InfoAdapter(Context context, InfoPresenter presenter)
    {
        this.mPresenter = presenter;
        this.mInflater = LayoutInflater.from(context);
        // Position 1 is the first entry under the header, so that entry starts expanded.
        this.mExpandedPositions.add(1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Type 1 comes from getItemViewType for position 0, the header; every other position gets
        // a content row.
        if(viewType == 1)
        {
            View view = mInflater.inflate(R.layout.recycler_view_item_info_header, parent, false);
            return new HeaderViewHolder(view);
        }
        else
        {
            View view = mInflater.inflate(R.layout.recycler_view_item_info_content, parent, false);
            return new ContentViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Header rows have nothing to bind.
        if(holder instanceof ContentViewHolder)
        {
            ContentViewHolder viewHolder = (ContentViewHolder)holder;

            // Subtracting one skips the header, so position 1 shows entry 0.
            InfoResponse.InfoModel model = this.mPresenter.getInfoList().get(position-1);
            viewHolder.mTVTitle.setText(model.getTitle());

            // From API 24 the flag variant of fromHtml is used; both branches pass the same custom
            // tag handler.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                viewHolder.mTVContent.setText(Html.fromHtml(model.getContent(),
                        Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV, null, new ExtendTagHandler()));
            }
            else
            {
                viewHolder.mTVContent.setText(Html.fromHtml(model.getContent(), null,
                        new ExtendTagHandler()));
            }

            // A recycled view may carry another row's state, so both branches set rotation and
            // visibility from the stored positions.
            if(this.mExpandedPositions.contains(position))
            {
                viewHolder.mIVArrow.setRotation(90F);
                viewHolder.mTVContent.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.mIVArrow.setRotation(0F);
                viewHolder.mTVContent.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount()
    {
        // The extra row is the header; with an empty list, only the header shows.
        return this.mPresenter.getInfoList().size()+1;
    }

    @Override
    public int getItemViewType(int position)
    {
        if (position == 0)
            return 1;
        return 2;
    }


    private class HeaderViewHolder extends RecyclerView.ViewHolder
    {
        public HeaderViewHolder(View itemView)
        {
            super(itemView);
        }
    }

    private class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected TextView mTVTitle, mTVContent;
        protected ImageView mIVArrow;

        public ContentViewHolder(View itemView)
        {
            super(itemView);

            this.mTVTitle = itemView.findViewById(R.id.tv_title);
            this.mTVContent = itemView.findViewById(R.id.tv_content);
            this.mIVArrow = itemView.findViewById(R.id.iv_arrow);

            this.mTVTitle.setOnClickListener(this);
            this.mIVArrow.setOnClickListener(this);
        }

        @Override
        public void onClick(View v)
        {
            Animation animation;

            // Boxed as Integer so that remove below removes this value rather than the element at
            // that index; with an int, remove(3) would drop the fourth stored position instead.
            Integer position = this.getAdapterPosition();
            if(mExpandedPositions.contains(position))
            {
                mExpandedPositions.remove(position);
                this.mTVContent.setVisibility(View.GONE);

                // The view's rotation stays at 90 until a running animation ends. From 90,
                // animating 0 to -90 on top of it shows 90 to 0; from 0, the animation itself runs
                // 90 to 0.
                if (this.mIVArrow.getRotation() == 90F)
                {
                    animation = new RotateAnimation(0F, -90F,
                            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                }
                else
                {
                    animation = new RotateAnimation(90F, 0F,
                            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                }

                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation){ }
                    @Override
                    public void onAnimationRepeat(Animation animation){ }
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Stores the final rotation after the animation, so the next click and any
                        // rebinding see 0.
                        mIVArrow.setRotation(0F);
                    }
                });
            }
            else
            {
                mExpandedPositions.add(position);
                this.mTVContent.setVisibility(View.VISIBLE);

                // A collapse that is still running leaves the rotation at 90, so animating -90 to
                // 0 on top of it shows 0 to 90. From 0, the animation runs 0 to 90 directly.
                if(this.mIVArrow.getRotation() == 90F)
                {
                    animation = new RotateAnimation(-90F, 0F,
                            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                }
                else
                {
                    animation = new RotateAnimation(0F, 90F,
                            Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                }

                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation){ }
                    @Override
                    public void onAnimationRepeat(Animation animation){ }
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Stores 90 as the real rotation, which the next click checks.
                        mIVArrow.setRotation(90F);
                    }
                });
            }
            // The quarter turn runs for 250 ms at a constant speed.
            animation.setDuration(250);
            animation.setFillEnabled(true);
            animation.setInterpolator(new LinearInterpolator());
            this.mIVArrow.startAnimation(animation);
        }
    }
}

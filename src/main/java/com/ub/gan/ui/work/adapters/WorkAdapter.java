/*
 * Builds the work screen's list from a WorkPresenter. Row 0 is a header with the car picture, name
 * and mode line, and the next rows each show one car mode. In turbo mode one extra last row shows
 * warm-up progress. The turbo flag is read from preferences once in the constructor, using the
 * demo or regular key, and it fixes the row count and whether the warm-up row exists. The mode-row
 * layout follows the presenter's own turbo flag instead. The activity feeds overscroll offsets in
 * to enlarge the header picture and stops the shared warm-up animator through stopAnimation.
 */
package com.ub.gan.ui.work.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.ub.gan.R;
import com.ub.gan.ui.work.models.CarModeEnum;
import com.ub.gan.ui.work.presenters.WorkPresenter;
import com.ub.gan.utils.PreferenceUtils;
import com.ub.gan.utils.Utils;
import com.ub.gan.utils.api.ApiService;

public class WorkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private WorkPresenter mPresenter;
    /**
     * One animator for the whole adapter, created by the warm-up row and cancelled by
     * stopAnimation.
     */
    private ObjectAnimator mAnimator;
    /**
     * Scale factor for the header picture, 1 until changeScale receives a positive offset.
     */
    private float mScaleImage = 1F;
    private boolean mIsTurbo;


    public WorkAdapter(Context context, WorkPresenter presenter) {
        this.mPresenter = presenter;
        this.mInflater = LayoutInflater.from(context);
        boolean isDemo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_is_demo), false);
        if (isDemo) {
            mIsTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_demo_is_turbo), false);
        } else {
            mIsTurbo = PreferenceUtils.getPref().getBoolean(PreferenceUtils.getString(R.string.key_settings_chip_is_turbo), false);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Example with four modes and turbo: position 0 is the header, 1 to 4 are modes and 5 is
        // warm-up. Without turbo there is no position 5.
        if (position == 0) return 1;
        if (position == mPresenter.getCarModes().size() + 1 && mIsTurbo) return 3;
        return 2;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder baseHolder;
        View view;
        switch (viewType) {
            case 1:
                view = mInflater.inflate(R.layout.recycler_view_work_header, parent, false);
                baseHolder = new HeaderViewHolder(view);
                break;
            case 3:
                view = mInflater.inflate(R.layout.recycler_view_work_warm_up, parent, false);
                baseHolder = new WarmUpHolder(view);
                break;
            default:
                // Mode rows choose between two layouts by the presenter's turbo flag, not by
                // mIsTurbo.
                if (mPresenter.isTurbo())
                    view = mInflater.inflate(R.layout.recycler_view_work_mode_content, parent, false);
                else
                    view = mInflater.inflate(R.layout.recycler_view_work_universal_mode_content, parent, false);
                baseHolder = new ContentViewHolder(view);
        }
        return baseHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int position) {
        if (baseHolder instanceof ContentViewHolder) {
            // Positions are shifted by one for the header, so position 1 binds the first mode.
            CarModeEnum mode = mPresenter.getCarModes().get(position - 1);
            ((ContentViewHolder) baseHolder).bind(mode);
        } else if (baseHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) baseHolder;
            // With no picture the default image is shown. Otherwise the picture id is turned into
            // a URL, and the default image is also used if loading fails.
            if (mPresenter.getPicture() == null) {
                Picasso.get()
                        .load(R.drawable.ic_default_car_image)
                        .into(holder.mIVCar);
            } else {
                Picasso.get()
                        .load(ApiService.getPictureUrl(mPresenter.getPicture()))
                        .error(R.drawable.ic_default_car_image)
                        .into(holder.mIVCar);
            }
            holder.mTVTitle.setText(mPresenter.getCarName());
            // The line image under the car comes from the current mode's drawable.
            holder.mIVLine.setImageDrawable(holder.itemView.getContext().getResources().getDrawable(mPresenter.getCarMode().getDrawable()));
            holder.mIVCar.setScaleX(mScaleImage);
            holder.mIVCar.setScaleY(mScaleImage);
            // The car image and its background both get the scaled height, and the image is also
            // scaled on both axes. For example, scale 1.5 gives 140 dp × 1.5 = 210 dp, converted
            // to pixels.
            int height = (int) (Utils.convertDpToPx(holder.itemView.getContext(), 140) * mScaleImage);
            ViewGroup.LayoutParams layoutParams = holder.mIVCar.getLayoutParams();
            layoutParams.height = height;
            holder.mIVCar.setLayoutParams(layoutParams);
            layoutParams = holder.mIVCarBack.getLayoutParams();
            layoutParams.height = height;
            holder.mIVCarBack.setLayoutParams(layoutParams);
        } else if (baseHolder instanceof WarmUpHolder) {
            WarmUpHolder warmUpHolder = (WarmUpHolder) baseHolder;
            // Example: a full time of 300 s with 120 s left sets max to 300 and progress to 180.
            // The animation then runs from 180 to 300 over 120 s.
            if (mPresenter.isWarmUpRun() && mPresenter.getCurrentTime() > 0) {
                warmUpHolder.mSBWarmUp.getThumb().mutate().setAlpha(255);
                warmUpHolder.mSBWarmUp.setMax(mPresenter.getFullTime());
                warmUpHolder.mSBWarmUp.setProgress(mPresenter.getFullTime() - mPresenter.getCurrentTime());
                warmUpHolder.mSBWarmUp.setSelected(true);
                warmUpHolder.mTVTime.setSelected(true);
                warmUpHolder.mTVWarmUp.setSelected(true);
                warmUpHolder.setProgressAnimation();
            } else {
                warmUpHolder.mSBWarmUp.getThumb().mutate().setAlpha(0);
                warmUpHolder.mSBWarmUp.setSelected(false);
                warmUpHolder.mTVTime.setSelected(false);
                warmUpHolder.mTVWarmUp.setSelected(false);
                // When no warm-up is running, the text shows 00:00 if no time is left. Otherwise
                // it shows the full cycle time, not the time remaining.
                if (mPresenter.getCurrentTime() <= 0) {
                    warmUpHolder.mTVTime.setText("00:00");
                } else {
                    String time = DateUtils.formatElapsedTime(mPresenter.getFullTime());
                    warmUpHolder.mTVTime.setText(time);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the header, plus a second for the warm-up row in turbo mode.
        return mIsTurbo ? mPresenter.getCarModes().size() + 2 : mPresenter.getCarModes().size() + 1;
    }

    public void changeScale(float scale) {
        // Only positive offsets change the scale. For example, offset 250 gives 250 / 500 + 1 =
        // 1.5. Offsets at or below 0 keep the last value, and only the header row is redrawn.
        if (scale > 0) {
            mScaleImage = scale / 500 + 1;
            notifyItemChanged(0);
        }
    }

    public void stopAnimation() {
        // Cancelling triggers the animator's cancel listener, which hides the thumb and clears the
        // row's selection.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        ImageView mIVCar;
        ImageView mIVCarBack;
        ImageView mIVLine;
        TextView mTVTitle;

        HeaderViewHolder(View view) {
            super(view);
            mIVCar = view.findViewById(R.id.iv_car);
            mIVCarBack = view.findViewById(R.id.iv_car_background);
            mIVLine = view.findViewById(R.id.iv_line);
            mTVTitle = view.findViewById(R.id.tv_title);
        }
    }

    private class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * tvSmart is only changed in turbo mode; tvMode is the tappable mode title.
         */
        private TextView tvSmart, tvMode;

        ContentViewHolder(View view) {
            super(view);
            tvSmart = view.findViewById(R.id.tv_smart);
            tvMode = view.findViewById(R.id.tv_car_mode);
            tvMode.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_car_mode:
                    // Subtracting the header from the adapter position gives the mode index passed
                    // to the presenter.
                    mPresenter.setCarMode(getAdapterPosition()-1);
                    break;
            }
        }

        void bind(CarModeEnum carModeEnum) {
            // In the non-turbo layout only the first mode row gets a 22 dp top margin. Other rows
            // are set back to zero because recycled views keep their old layout params.
            if (getAdapterPosition() == 1 && !mPresenter.isTurbo()) {
                Float margin = Utils.convertDpToPx(itemView.getContext(), 22);
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                params.setMargins(0, margin.intValue(), 0, 0);
            } else if (!mPresenter.isTurbo()) {
                ((RecyclerView.LayoutParams) itemView.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
            if (mPresenter.isTurbo()) {
                // The smart label appears only for the three smart modes.
                switch (carModeEnum) {
                    case SMART_ECO:
                    case SMART_SPORT:
                    case SMART_DYNAMIC:
                        tvSmart.setVisibility(View.VISIBLE);
                        break;
                    default:
                        tvSmart.setVisibility(View.GONE);
                }
            }
            if (carModeEnum.equals(CarModeEnum.STOCK)) {
                SpannableString spanString = new SpannableString(PreferenceUtils.getString(carModeEnum.getTitleResId()));
                // Shrinks the title from character 6 to the end. A title shorter than 6 characters
                // makes setSpan throw.
                spanString.setSpan(new RelativeSizeSpan(0.8f), 6, spanString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                tvMode.setText(spanString);
            } else {
                tvMode.setText(carModeEnum.getTitleResId());
            }
            // The row matching the presenter's current mode is selected, and every other row is
            // cleared.
            tvMode.setSelected(carModeEnum.equals(mPresenter.getCarMode()));
        }
    }

    private class WarmUpHolder extends RecyclerView.ViewHolder {

        TextView mTVTime;
        private TextView mTVWarmUp;
        SeekBar mSBWarmUp;

        WarmUpHolder(View view) {
            super(view);
            mTVTime = view.findViewById(R.id.tv_time);
            mTVWarmUp = view.findViewById(R.id.tv_warm_up);
            mSBWarmUp = view.findViewById(R.id.sb_warm_up);
            // The thumb stays hidden until a warm-up runs. The max of 100 only holds until binding
            // sets it to the full time.
            mSBWarmUp.setPadding(0, 0, 0, 0);
            mSBWarmUp.setMax(100);
            mSBWarmUp.getThumb().mutate().setAlpha(0);
        }

        private void setProgressAnimation() {
            // A running animation is left alone, so rebinding after a full list redraw does not
            // restart it.
            if (mAnimator != null && mAnimator.isRunning()) return;
            mAnimator = ObjectAnimator.ofInt(mSBWarmUp, "progress", mPresenter.getFullTime());
            mAnimator.setInterpolator(new LinearInterpolator());
            // The duration equals the seconds left and the progress gap equals the same number, so
            // progress moves one unit per second.
            mAnimator.setDuration(mPresenter.getCurrentTime() * 1000);
            mAnimator.addUpdateListener(animation -> {
                int time = (int) animation.getAnimatedValue();

                // Shows the time remaining. For example, an animated value of 180 with a full time
                // of 300 gives 02:00.
                mTVTime.setText(DateUtils.formatElapsedTime(mPresenter.getFullTime() - time));
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // On end or cancel the row goes back to the idle look used by the non-running
                    // branch of onBindViewHolder.
                    mSBWarmUp.getThumb().mutate().setAlpha(0);
                    mSBWarmUp.setSelected(false);
                    mTVTime.setSelected(false);
                    mTVWarmUp.setSelected(false);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mSBWarmUp.getThumb().mutate().setAlpha(0);
                    mSBWarmUp.setSelected(false);
                    mTVTime.setSelected(false);
                    mTVWarmUp.setSelected(false);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mAnimator.start();
        }
    }

}

/*
 * Shows one header row followed by one collapsible row per instruction from the presenter's list.
 * Rows are keyed by adapter position: position 0 is the header and position n shows instruction
 * n-1. mExpandedPositions records which positions are open. Binding restores arrow angle and
 * content visibility from it, and a click on a row's title or arrow toggles the entry and animates
 * the arrow between 0 and 90 degrees.
 */
package com.ub.gan.ui.instruction.adapters;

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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.instruction.presenters.InstructionPresenter;
import com.ub.gan.utils.ExtendTagHandler;
import com.ub.gan.utils.api.models.response.InstructionsResponse.InstructionModel;

import java.util.ArrayList;
import java.util.List;

public class InstructionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  private InstructionPresenter mPresenter;
  private LayoutInflater mInflater;
  /**
   * Holds adapter positions, not list indexes, of rows whose content is shown.
   */
  private List<Integer> mExpandedPositions = new ArrayList<>();

  public InstructionsAdapter(Context context, InstructionPresenter presenter) {
    mPresenter = presenter;
    mInflater = LayoutInflater.from(context);
    // Position 1 is the first instruction, so that row starts expanded.
    mExpandedPositions.add(1);
  }

  @NonNull
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
    // Type 1 comes from getItemViewType for position 0; any other type builds a content row.
    if (viewType == 1) {
      View view = mInflater.inflate(R.layout.recycler_view_item_instruction_header, viewGroup,
          false);
      return new HeaderViewHolder(view);
    }
    View view = mInflater.inflate(R.layout.recycler_view_item_info_content, viewGroup, false);
    return new ContentViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
    if (viewHolder instanceof ContentViewHolder) {
      ContentViewHolder contentViewHolder = ((ContentViewHolder) viewHolder);
      // Minus one skips the header: position 1 binds list item 0.
      InstructionModel instructionModel = mPresenter.getInstructionList().get(position - 1);
      contentViewHolder.mTVTitle.setText(instructionModel.getTitle());

      // From Android N the flags overload is used, where FROM_HTML_SEPARATOR_LINE_BREAK_DIV puts a
      // single line break after a div; both branches pass ExtendTagHandler for tags Html does not
      // handle itself.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        contentViewHolder.mTVContent.setText(
            Html.fromHtml(instructionModel.getContent(), Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV,
                null, new ExtendTagHandler()));
      } else {
        contentViewHolder.mTVContent.setText(
            Html.fromHtml(instructionModel.getContent(), null, new ExtendTagHandler()));
      }

      // Set on every bind because a recycled holder still carries the arrow angle and visibility
      // of the row it showed before.
      if (mExpandedPositions.contains(position)) {
        contentViewHolder.mIVArrow.setRotation(90);
        contentViewHolder.mTVContent.setVisibility(View.VISIBLE);
      } else {
        contentViewHolder.mIVArrow.setRotation(0);
        contentViewHolder.mTVContent.setVisibility(View.GONE);
      }
    }
  }

  @Override
  public int getItemCount() {
    // One extra row for the header, so an empty list still shows the header.
    return mPresenter.getInstructionList().size() + 1;
  }

  @Override
  public int getItemViewType(int position) {
    if (position == 0) return 1;
    return 2;
  }

  private class HeaderViewHolder extends RecyclerView.ViewHolder {

    public HeaderViewHolder(@NonNull View view) {
      super(view);
    }
  }

  private class ContentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected TextView mTVTitle;
    protected TextView mTVContent;
    protected ImageView mIVArrow;

    public ContentViewHolder(@NonNull View view) {
      super(view);
      mTVTitle = view.findViewById(R.id.tv_title);
      mTVContent = view.findViewById(R.id.tv_content);
      mIVArrow = view.findViewById(R.id.iv_arrow);
      mTVTitle.setOnClickListener(this);
      mIVArrow.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
      // Boxed as Integer so remove below calls remove(Object) and drops that value; with an int,
      // collapsing position 5 would remove the element at index 5 instead.
      Integer position = getAdapterPosition();
      RotateAnimation rotateAnimation;
      if (mExpandedPositions.contains(position)) {
        mExpandedPositions.remove(position);
        mTVContent.setVisibility(View.GONE);
        // The animation's angles add to the arrow's current rotation, so from 90 a swing of 0 to
        // -90 shows it turning back to 0; otherwise it is drawn from 90 to 0, and onAnimationEnd
        // stores 0 as the real rotation.
        if (mIVArrow.getRotation() == 90) {
          rotateAnimation = new RotateAnimation(0, -90, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
          rotateAnimation = new RotateAnimation(90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            mIVArrow.setRotation(0);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });
      } else {
        mExpandedPositions.add(position);
        mTVContent.setVisibility(View.VISIBLE);
        // From a stored 90, a swing of -90 to 0 shows the arrow turning from 0 up to 90; from 0 it
        // swings 0 to 90, and onAnimationEnd stores 90.
        if (mIVArrow.getRotation() == 90) {
          rotateAnimation = new RotateAnimation(-90, 0, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
          rotateAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5f,
              Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {

          }

          @Override
          public void onAnimationEnd(Animation animation) {
            mIVArrow.setRotation(90);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {

          }
        });
      }
      // Both directions run for 250 ms at constant speed.
      rotateAnimation.setDuration(250);
      rotateAnimation.setFillEnabled(true);
      rotateAnimation.setInterpolator(new LinearInterpolator());
      mIVArrow.startAnimation(rotateAnimation);
    }
  }
}

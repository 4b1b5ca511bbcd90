/*
 * Shows the presenter's error codes in a RecyclerView, one text row per code, reading the list
 * from the presenter on every count and bind. When the list is empty it still reports one row and
 * fills it with a fixed "none" string instead of indexing the list.
 */
package com.ub.gan.ui.error.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.error.presenters.ErrorPresenter;
import com.ub.gan.utils.PreferenceUtils;

public class ErrorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private LayoutInflater mInflater;
    private ErrorPresenter mPresenter;

    public ErrorAdapter(Context context, ErrorPresenter presenter)
    {
        mPresenter = presenter;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = mInflater.inflate(R.layout.recycler_view_item_error, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ViewHolder viewHolder = (ViewHolder)holder;
        // This check must match getItemCount, which returns 1 for an empty list; without it,
        // position 0 would index an empty list and throw.
        if(mPresenter.getListErrors().isEmpty())
        {
            viewHolder.mTVTitle.setText(PreferenceUtils.getString(R.string.activity_error_content_nope));
        }
        else
        {
            // Rows are numbered from 1, so position 0 passes 1 and the code stored at index 0.
            viewHolder.mTVTitle.setText(PreferenceUtils.getString(R.string.activity_error_content,
                    (position+1), mPresenter.getListErrors().get(position)));
        }
    }

    @Override
    public int getItemCount()
    {
        return mPresenter.getListErrors().isEmpty() ? 1 : mPresenter.getListErrors().size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView mTVTitle;

        public ViewHolder(View itemView)
        {
            super(itemView);
            // The inflated layout root is cast straight to TextView, so the row layout's root must
            // be a TextView.
            this.mTVTitle = (TextView)itemView;
        }
    }
}

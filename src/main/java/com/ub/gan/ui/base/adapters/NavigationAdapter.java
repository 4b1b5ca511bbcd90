/*
 * Fills a RecyclerView with the navigation menu: position 0 is a header row, and each later
 * position shows one entry from NavigationMenuEnum.getMenus, offset by one. The connection flag
 * given to the constructor or to refresh picks which entries appear, and refresh replaces the list
 * and redraws every row. Tapping an entry opens a web address read from preferences for SHOP, or
 * starts that entry's activity otherwise. After either case it notifies the listener passed in at
 * construction.
 */
package com.ub.gan.ui.base.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ub.gan.R;
import com.ub.gan.ui.base.models.NavigationMenuEnum;
import com.ub.gan.utils.PreferenceUtils;

import java.util.List;

public class NavigationAdapter
	extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private LayoutInflater mInflater;
	private List<NavigationMenuEnum> mResult;
	private OnClickItemListener mOnClickItemListener;

	public NavigationAdapter(Context context, boolean isConnect, OnClickItemListener onClickItemListener) {
		this.mInflater = LayoutInflater.from(context);
		this.mResult = NavigationMenuEnum.getMenus(isConnect);
		this.mOnClickItemListener = onClickItemListener;
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// View type 1 inflates the header layout; type 2 and any unexpected value inflate a
		// content row.
		switch (viewType) {
			default:
			case 2: {
					View view = mInflater.inflate(R.layout.recycler_view_navigation_menu_content, parent, false);
					return new ContentViewHolder(view);
				}
			case 1: {
					View view = mInflater.inflate(R.layout.recycler_view_navigation_menu_header, parent, false);
					return new HeaderViewHolder(view);
				}
		}
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder baseHolder, int position) {
		if (baseHolder instanceof ContentViewHolder) {
			ContentViewHolder holder = (ContentViewHolder) baseHolder;
			// The header takes position 0, so the list index is one less: position 1 shows
			// mResult.get(0).
			holder.mTVTitle.setText(this.mResult.get(position - 1).getTitle());
		}
	}

	@Override
	public int getItemCount() {
		// One extra row for the header, so an empty menu list still shows the header.
		return this.mResult.size() + 1;
	}

	public void refresh(boolean isConnected) {
		this.mResult = NavigationMenuEnum.getMenus(isConnected);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		// Only the first row is a header, which matches the one-row offset used when binding and
		// clicking.
		if (position == 0)
			return 1;
		else
			return 2;
	}

	private class HeaderViewHolder extends RecyclerView.ViewHolder {

		public HeaderViewHolder(View itemView) {
			super(itemView);
		}

	}

	private class ContentViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener
	{
		protected TextView mTVTitle;

		public ContentViewHolder(View view) {
			super(view);

			// The root view of the content layout is cast to TextView and also serves as the click
			// target.
			this.mTVTitle = (TextView) view;
			this.mTVTitle.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// Subtract the header row to get the index into mResult.
			int position = getAdapterPosition() - 1;
			switch (mResult.get(position)) {
				case SHOP: {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(PreferenceUtils.getString(R.string.navigation_view_menu_shop_web_url)));
						view.getContext().startActivity(browserIntent);

						break;
					}
				default: {
						Intent intent = new Intent(view.getContext(), mResult.get(position).getActivity());
						// Index 0 is START in both lists from getMenus, so choosing it clears the
						// existing task and starts the activity as the root of a new one.
						if (position == 0) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						}
						view.getContext().startActivity(intent);
						break;
					}
			}

			// Runs after either branch has started its activity.
			mOnClickItemListener.onMenuItemClick();
		}
	}

	public interface OnClickItemListener {
		void onMenuItemClick();
	}
}

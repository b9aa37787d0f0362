/*
 * Builds the navigation drawer's rows and draws each one with an icon, a title and an optional
 * count badge. The constructor makes one row model per DrawerItem constant, in declaration order,
 * so a row's position equals that constant's ordinal. The adapter keeps its own list rather than
 * the ArrayAdapter's internal one, which is why getCount and getItem are overridden. setItemCount
 * changes only the stored model, and a row shows the new value the next time getView binds it.
 */
package com.zalvono.dsnote.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvono.dsnote.R;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends ArrayAdapter<DrawerAdapter.NavItem> {

	public enum DrawerItem{
		SHORTCUT(R.drawable.menu_shortcut, R.string.shortcut),
		ALL_NOTES(R.drawable.menu_notes, R.string.all_notes),
		NOTEBOOKS(R.drawable.menu_notebooks, R.string.notebooks),
		TAG(R.drawable.menu_tag, R.string.tag),
		JOINED_NOTEBOOKS(R.drawable.menu_joined, R.string.joined),
		SEARCH(R.drawable.menu_search, R.string.search),
		SETTING(R.drawable.menu_setting, R.string.settings);

		private int mIconResId;
		private int mTitleResId;

		DrawerItem(int iconResId, int titleResId) {
			mIconResId = iconResId;
			mTitleResId = titleResId;
		}

		/**
		 * A drawer position is the ordinal, so reordering the constants reorders the menu and
		 * shifts every position callers pass in.
		 */
		public int getPosition() {
			return this.ordinal();
		}

		public int getIconResId() {
			return mIconResId;
		}
		public int getTitleResId() {
			return mTitleResId;
		}
		/**
		 * Reverses getPosition; a pos outside 0..6 throws ArrayIndexOutOfBoundsException because
		 * there are seven constants.
		 */
		public static DrawerItem getItem(int pos) {
			return DrawerItem.values()[pos];
		}
	}

	public static class NavItem {
		private int mIconResId;
		private int mTitleResId;
		/**
		 * Badge value; the constructor stores -1, and getView hides the badge for any value of 0
		 * or below.
		 */
		private int mItemCount;

		public NavItem(int iconResId, int titleResId, int itemCount) {
			mIconResId = iconResId;
			mTitleResId = titleResId;
			mItemCount = itemCount;
		}
		public void setItemCount(int itemCount) {
			mItemCount = itemCount;
		}
	}

	private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView itemCount;
	}

	private List<NavItem> mItems;
	private Context mContext;

	public DrawerAdapter(Context context) {
		// No list is passed to super, so the base adapter's own array stays empty and rows come
		// only from mItems.
		super(context, R.layout.drawer_menu_item);
		mContext = context;
		mItems = new ArrayList<NavItem>();

		// add menu items
		for (DrawerItem item : DrawerItem.values())
			mItems.add(new NavItem(item.getIconResId(), item.getTitleResId(), -1));
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public NavItem getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * The position follows the DrawerItem ordinal, e.g. setItemCount(1, 12) sets the ALL_NOTES
	 * badge to "12".
	 */
	public void setItemCount(int position, int itemCount){
		mItems.get(position).setItemCount(itemCount);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		ViewHolder holder;

		// Inflates a row only when there is no recycled one, and caches its child views in the tag
		// so later binds skip findViewById.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.drawer_menu_item, parent, false);
			holder.icon = (ImageView)convertView.findViewById(R.id.icon);
			holder.title = (TextView)convertView.findViewById(R.id.title);
			holder.itemCount = (TextView)convertView.findViewById(R.id.item_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		NavItem item = getItem(position);
		holder.icon.setImageResource(item.mIconResId);
		holder.title.setText(mContext.getString(item.mTitleResId));

		// A count of 0 or -1 hides the badge and 5 shows "5"; VISIBLE must be set again because a
		// recycled row may still be GONE.
		if(item.mItemCount <= 0) {
			holder.itemCount.setVisibility(View.GONE);
		} else {
			holder.itemCount.setVisibility(View.VISIBLE);
			holder.itemCount.setText(Integer.toString(item.mItemCount));
		}

		return convertView;
	}
}

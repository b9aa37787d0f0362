/*
 * Backs a month calendar grid. It wraps each date of the full weeks around the chosen month in a
 * CalendarTime tagged as another month, this month or today. Each item is then drawn as a
 * CheckedTextView cell styled by that tag. Setting the year and month or the selected date
 * rebuilds the whole list and notifies the grid. In a GridView, the cell equal to the selected
 * date is marked checked, and only days of the shown month pass clicks on as item clicks.
 */
package com.roomorama.caldroid;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;

import com.zalvono.dsnote.R;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.Date;

public class DateAdapter extends ArrayAdapter<DateAdapter.CalendarTime> {

	private static final String TAG = DateAdapter.class.getSimpleName();

	public static final int TYPE_OTHER_MONTH = 0;
	public static final int TYPE_THIS_MONTH = 1;
	public static final int TYPE_TODAY = 2;
	/**
	 * There are three view types (0, 1, 2). Every value getItemViewType returns must stay below
	 * this count, so adding a type means raising this bound.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_TODAY + 1;

	private int month;
	private int year;
	protected Resources mRes;
	/**
	 * Today's date as used for classification. getToday fills it lazily and updateToday refreshes
	 * it.
	 */
	protected DateTime mTodayDateTime;
	private DateTime mSelectedDateTime;
	private ArrayList<CalendarTime> mDatetimeList;

	public DateAdapter(Context context, int year, int month) {
		super(context, R.layout.item_calendar_date_cell);
		this.year = year;
		this.month = month;
		mRes = getContext().getResources();
		updateDateTimeList();
	}

	public void setYearMonth(int year, int month) {
		this.year = year;
		this.month = month;
		updateDateTimeList();
	}

	public DateTime getSelectedDateTime() {
		return mSelectedDateTime;
	}

	public void setSelectedDateTime(DateTime dt) {
		mSelectedDateTime = dt;
		updateDateTimeList();
	}

	public ArrayList<CalendarTime> getDatetimeList() {
		return this.mDatetimeList;
	}

	/**
	 * Each CalendarTime reads month and today when it is built. Its tag therefore reflects the
	 * values current when this list was last rebuilt.
	 */
	public void updateDateTimeList() {
		mDatetimeList = new ArrayList<>();
		ArrayList<DateTime> tmpList = CalendarHelper.getFullWeeks(month, year);

		for (DateTime dt : tmpList) {
			mDatetimeList.add(new CalendarTime(dt));
		}
		notifyDataSetChanged();
	}

	public void updateToday() {
		mTodayDateTime = CalendarHelper.convertDateToDateTime(new Date());
		notifyDataSetChanged();
	}

	private DateTime getToday() {
		if (mTodayDateTime == null)
			mTodayDateTime = CalendarHelper.convertDateToDateTime(new Date());
		return mTodayDateTime;
	}

	@Override
	public int getCount() {
		return mDatetimeList.size();
	}

	@Override
	public int getItemViewType(final int position) {
		return mDatetimeList.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public CalendarTime getItem(final int position) {
		return mDatetimeList.get(position);
	}

	@Override
	public long getItemId(final int position) {
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// The cast assumes the cell layout's root is a CheckedTextView. A recycled view can be
		// reused as is, because it shares this position's view type.
		CheckedTextView cellView = (CheckedTextView) convertView;

		if (convertView == null) {
			cellView = (CheckedTextView) LayoutInflater.from(getContext()).inflate(R.layout.item_calendar_date_cell, parent, false);
		}

		final CalendarTime item = mDatetimeList.get(position);
		final DateTime dateTime = item.getDateTime();

		switch (getItemViewType(position)) {
			case TYPE_OTHER_MONTH:
				cellView.setTextColor(mRes.getColor(R.color.todo_other_month_fg_gray));
				cellView.setBackgroundResource(R.color.todo_other_month_bg_gray);
				break;
			case TYPE_THIS_MONTH:
				cellView.setTextColor(mRes.getColorStateList(R.color.calendar_cell_fg));
				cellView.setBackgroundResource(R.drawable.calendar_cell_bg);

				// Checked state is set only when a date is selected. Otherwise the grid keeps
				// whatever checked state it already had for this position.
				if (parent instanceof GridView) {
					if (mSelectedDateTime != null) {
						((GridView) parent).setItemChecked(position, mSelectedDateTime.equals(dateTime));
					}
				}
				break;
			case TYPE_TODAY:
				cellView.setTextColor(mRes.getColorStateList(R.color.calendar_cell_today_fg));
				cellView.setBackgroundResource(R.drawable.calendar_cell_today_bg);

				if (parent instanceof GridView) {
					if (mSelectedDateTime != null) {
						((GridView) parent).setItemChecked(position, mSelectedDateTime.equals(dateTime));
					}
				}
				break;
		}
		int day = dateTime.getDay();
		cellView.setText(Integer.toString(day));

		// Only days of the shown month forward clicks to the grid
		cellView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// For example, while month 3 is shown, a leading cell dated in month 2 ignores the
				// click.
				if (dateTime.getMonth() == month) {
					ViewParent vp = view.getParent();
					if (vp instanceof GridView) {
						((GridView) vp).performItemClick(view, position, getItemId(position));
					}
				}
			}
		});

		return cellView;
	}

	public class CalendarTime {
		private int type = TYPE_TODAY;
		private DateTime dateTime;

		public DateTime getDateTime() {
			return dateTime;
		}

		public void setDateTime(DateTime dateTime) {
			this.dateTime = dateTime;
		}

		/**
		 * As an inner class, it compares against the enclosing adapter's month, so it must be
		 * created through an adapter. For example, with adapter month 5: a date in month 5 equal
		 * to today gives TYPE_TODAY, any other day in month 5 gives TYPE_THIS_MONTH, and a date in
		 * month 4 or 6 gives TYPE_OTHER_MONTH.
		 */
		public CalendarTime(final DateTime dt) {
			dateTime = dt;
			int month = dt.getMonth();

			if (month != DateAdapter.this.month) {
				type = TYPE_OTHER_MONTH;
			} else if (dt.equals(getToday())) {
				type = TYPE_TODAY;
			} else {
				type = TYPE_THIS_MONTH;
			}
		}

		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}
	}
}

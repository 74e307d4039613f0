package com.EvlaLor.iDriveApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Models.Hours;

/**
 * One row per day, Sunday first like the server data: the day name over that day's hours text.
 * No rows when there are no hours saved yet; a day without a value shows "N/A".
 */
public class HoursListAdapter extends BaseAdapter {

	/**
	 * DAYS[i] labels mHours[i]. Both run Sunday to Saturday.
	 */
	private static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
	private LayoutInflater mInflater = null;
	/**
	 * This starts as an empty array, not null, so getCount is 0 before any hours exist.
	 */
	private String[] mHours = new String[0];

	public HoursListAdapter(Context context, Hours hours) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (hours != null)
			mHours = new String[] {hours.sunday, hours.monday, hours.tuesday, hours.wednesday,
					hours.thursday, hours.friday, hours.saturday};
	}

	public int getCount() {
		return mHours.length;
	}

	public Object getItem(int position) {
		// This is null for a day without a value.
		return mHours[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused. Both texts are set every time, so nothing from the old row
		// stays.
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.top_bottom_cell, parent, false);
		((TextView) convertView.findViewById(R.id.textTop)).setText(DAYS[position]);
		((TextView) convertView.findViewById(R.id.textBottom)).setText(mHours[position] != null ? mHours[position] : "N/A");
		return convertView;
	}
}

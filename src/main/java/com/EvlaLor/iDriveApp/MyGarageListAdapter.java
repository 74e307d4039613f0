/*
 * Turns a list of VehicleInfo into single-line list rows, each showing year, make and model in
 * white text at size 20, and reuses recycled row views through a ViewHolder stored in the view's
 * tag.
 */
package com.EvlaLor.iDriveApp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;

import java.util.List;

public class MyGarageListAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private ViewHolder mHolder = null;
	public List<VehicleInfo> list;
	public MyGarageListAdapter(final Context context, List<VehicleInfo> list) {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.list = list;
	}

	public int getCount() {
		return list.size();
	}

	/**
	 * getItem and getItemId both return the position; callers read the vehicle from list directly,
	 * as MyGarageActivity does.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			// A new row gets a fresh holder stored as its tag; a recycled row hands its holder
			// back through getTag.
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.simple_cell, null);
			convertView.setTag(mHolder);
		} else
			mHolder = (ViewHolder) convertView.getTag();

		mHolder.textCell = (TextView) convertView.findViewById(R.id.textCell);
		

		// The fields are joined with single spaces, so year 2018, make "A" and model "B" read
		// "2018 A B".
		String lineText = list.get(position).year + " " +  list.get(position).carMake + " "+  list.get(position).carModel;
		mHolder.textCell.setText(lineText);
		mHolder.textCell.setTextSize(20);
		mHolder.textCell.setTextColor(Color.WHITE);
		return convertView;
	}

	private final class ViewHolder {

		TextView textCell;
	}
}

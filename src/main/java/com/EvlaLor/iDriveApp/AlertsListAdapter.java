/*
 * Adapter that draws each alert as a two-line cell, with the message on top and the load date
 * below in month/day/year form. Rows are recycled through a ViewHolder stored as the view's tag.
 * getItem returns the position, not the alert, so callers must index the list themselves.
 */
package com.EvlaLor.iDriveApp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Models.Alerts;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AlertsListAdapter extends BaseAdapter
{

	private LayoutInflater mInflater = null;
	DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/YYYY");
	public List<Alerts> list;
	private ViewHolder mHolder = null;

	private final class ViewHolder
	{
		TextView topText;
		TextView bottomText;
	}

	public AlertsListAdapter(Context context, List<Alerts> theList)
	{

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		list = theList;

	}

	@Override
	public int getCount()
	{
  		// The list must not be null; an empty list gives zero rows.
  		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the boxed position, not the Alerts element.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.top_bottom_cell, null);

			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}

	  	// The text views are looked up again on every call, even for recycled rows whose holder is
	  	// already filled.
	  	mHolder.topText = (TextView) convertView.findViewById(R.id.textTop);

  		mHolder.topText.setText(list.get(position).alertMessage);

  		mHolder.bottomText = (TextView) convertView.findViewById(R.id.textBottom);
  		// The Date is passed as epoch milliseconds, which Joda prints in the device's default time
  		// zone.
  		mHolder.bottomText.setText(formatter.print(list.get(position).loadDate.getTime()));

		return convertView;
	}

}

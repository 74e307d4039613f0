/*
 * Shows one garage vehicle's service records, newest first, in a list. onCreate reads the vehicle
 * id from the intent and starts fetchDataAsync, which asks ConnectionManager for that vehicle's
 * history on a worker thread. Back on the UI thread, it reads every ServiceHistoryInfo row from
 * the local ActiveAndroid table into the shared list field. ServiceHistoryAdapter draws its rows
 * from that same list, so it is attached only after the list is loaded and holds at least one row.
 * With no rows, a "no history" text is shown instead.
 */
package com.EvlaLor.iDriveApp;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.ServiceHistoryInfo;
import com.activeandroid.query.Select;

import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ServiceHistory extends HomeRootActivity {

    /**
     * Stays 0 when the intent has no extras or no "GarageVehicleId" entry, since getInt defaults
     * to 0.
     */
    public int garageId;
    /**
     * Written in onPostExecute and read by the adapter for both its count and its rows.
     */
    public List<ServiceHistoryInfo> list;
    public TextView noHistoryText;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_history_activity);
        getSupportActionBar().setTitle("Service History");

        try
        {
            Bundle extras = getIntent().getExtras();
            if(extras != null)
            {
                this.garageId = extras.getInt("GarageVehicleId");
            }

            noHistoryText = (TextView)findViewById(R.id.noHistoryText);
            // Hidden until the loaded list turns out to be empty.
            noHistoryText.setVisibility(View.INVISIBLE);

            fetchDataAsync fetch = new fetchDataAsync();
            fetch.execute();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public class fetchDataAsync extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;

        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(ServiceHistory.this, "Connecting", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                publishProgress("Connecting");
                // Failures are swallowed, so onPostExecute still runs and shows whatever rows the
                // local table already holds.
                ConnectionManager.fetchServiceHistory(garageId);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            mProgressHUD.dismiss();
            super.onPostExecute(v);
            try {

                // load it back up
                list = new Select().from(ServiceHistoryInfo.class).orderBy("ServiceDate DESC").execute();
                if (list.size() > 0) {
                   //create the adapter
                    ListView listView = (ListView)findViewById(R.id.listView);
                    // The adapter is created only here, when list is non-empty, so getCount always
                    // has a loaded list to measure.
                    listView.setAdapter(new ServiceHistoryAdapter());
                } else {
                    noHistoryText.setVisibility(View.VISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancel pending tasks
            this.cancel(true);
            // After cancel, AsyncTask skips onPostExecute, so the list is not loaded or shown.
            mProgressHUD.dismiss();
        }
    }

    public class ServiceHistoryAdapter extends BaseAdapter {
        private LayoutInflater mInflater = null;

        /**
         * Joda pattern printing two-digit month and day and the year, separated by slashes.
         */
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/YYYY");

        public ServiceHistoryAdapter() {
            //set the layout inflater
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the row; getView reads rows from list
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * One holder field shared by all calls, pointing only at the holder of the row being
         * built.
         */
        private ViewHolder mHolder = null;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                //reuse an existing cell if we have one
                if (convertView == null) {
                    // A recycled view already carries its holder as a tag, so only new views are
                    // inflated and tagged.
                    mHolder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.service_history_cell, null);
                    convertView.setTag(mHolder);
                } else {
                    // Get the ViewHolder back to get fast access
                    mHolder = (ViewHolder) convertView.getTag();
                }

                //load the cell up
                ServiceHistoryInfo infoRow = list.get(position);

                // Sets the contents of the elements in the row
                mHolder.dateText = (TextView) convertView
                        .findViewById(R.id.dateText);
                // The three views are looked up again on every call, even for a recycled row.
                mHolder.serviceText = (TextView) convertView
                        .findViewById(R.id.serviceText);
                mHolder.mileageText = (TextView) convertView.findViewById(R.id.mileageText);

                if (infoRow.serviceDate != null) {
                    // getTime gives epoch milliseconds, which the Joda formatter prints directly.
                    mHolder.dateText.setText(this.formatter.print(infoRow.serviceDate.getTime()));
                }
                else {
                    mHolder.dateText.setText("N/A");
                }
                if (infoRow.serviceDesc != null) {
                    mHolder.serviceText.setText(infoRow.serviceDesc);
                }
                else {
                    mHolder.serviceText.setText("N/A");
                }
                // Each missing value shows "N/A"; a present odometer prints as a plain number, so
                // 45210 shows as "45210".
                if (infoRow.odometer != null) {
                    mHolder.mileageText.setText(String.valueOf(infoRow.odometer));
                }
                else {
                    mHolder.mileageText.setText("N/A");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //return the view
            return convertView;
        }

        private final class ViewHolder {
            TextView dateText;
            TextView serviceText;
            TextView mileageText;
        }
    }
}

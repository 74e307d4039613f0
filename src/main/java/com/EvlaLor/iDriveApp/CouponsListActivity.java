/*
 * Shows the dealer's coupons in a list, loading them in the background when the screen opens. A
 * background task calls ConnectionManager.fetchCoupons and then, on the main thread, reads every
 * Coupons row from the local ActiveAndroid table into the shared list field. It then attaches an
 * inner adapter that draws one row per entry in that list. The row click listener reads the same
 * list and sends the tapped coupon's image URL to CouponViewerActivity. If the fetch throws, an
 * alert is shown and no adapter is attached.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.Coupons;
import com.activeandroid.query.Select;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Fetches the dealer's coupons, lists them with their image and expiry date, and opens a tapped
 * coupon in CouponViewerActivity.
 */
public class CouponsListActivity extends HomeRootActivity {

    /**
     * Null until the fetch task finishes without error. The adapter and the click listener both
     * index into it, so it is assigned before setAdapter is called.
     */
    public List<Coupons> list;
    DisplayImageOptions options;
    ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list);
        getSupportActionBar().setTitle("Coupons");
        // Rows show the loading drawable until the image arrives, and loaded images are kept in
        // memory and on disc so rows scrolled back into view can reuse them.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(CouponsListActivity.this, CouponViewerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Clicks can only arrive once an adapter is attached, and that happens after list
                // is assigned, so list is not null here.
                intent.putExtra("ImageUrl", list.get(position).imageUrl);
                startActivity(intent);
            }
        });

        // AsyncTask runs doInBackground off the main thread and runs onPreExecute and
        // onPostExecute on it, so the list and views are only touched on the main thread.
        new fetchDataAsync().execute();
    }

    /**
     * The Ok button only closes the dialog. setCancelable(false) means back or an outside tap
     * cannot dismiss it.
     */
    private void showMessage(String title, String message, int icon) {
        AlertDialog alertDialog = new AlertDialog.Builder(CouponsListActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(icon);
        alertDialog.show();
    }

    public class fetchDataAsync extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        /**
         * Written by doInBackground and read in onPostExecute, which AsyncTask runs only after
         * doInBackground has returned.
         */
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            // This task is handed to ProgressHUD as its OnCancelListener; see onCancel below.
            mProgressHUD = ProgressHUD.show(CouponsListActivity.this, "Loading Coupons", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any exception, not only a network failure, is turned into the error flag and the
                // same generic message.
                ConnectionManager.fetchCoupons();
            } catch (Exception e) {
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // On error the list field keeps its earlier value and no adapter is set, so the screen
            // stays blank behind the alert.
            if (didErrorOut) {
                showMessage("Sorry!", "There was a problem getting the coupons. Please try again later.", android.R.drawable.ic_dialog_alert);
                return;
            }
            // Reads every row in the Coupons table, which is whatever the table holds after the
            // fetch.
            list = new Select().from(Coupons.class).execute();
            listView.setAdapter(new CouponsAdapter());
            // An empty result still gets an adapter with zero rows before this notice is shown.
            if (list.isEmpty()) {
                showMessage("Coupons", "No coupons available at this time.", android.R.drawable.ic_dialog_info);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) interrupts the background work, and AsyncTask then skips onPostExecute.
            // That is why the HUD is dismissed here rather than there.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }

    /**
     * One row per coupon: a "Coupon" title, the expiry date below it and the coupon image.
     */
    public class CouponsAdapter extends BaseAdapter {
        private LayoutInflater mInflater = (LayoutInflater) CouponsListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        /**
         * Locale.US fixes the digits and separators whatever the device locale is, giving
         * month/day/four-digit year.
         */
        private SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are. Every field is set again below so no text from
            // an earlier coupon is left behind.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.inventory_results_cell, parent, false);
            }
            Coupons coupon = list.get(position);
            ((TextView) convertView.findViewById(R.id.textTop)).setText("Coupon");
            ((TextView) convertView.findViewById(R.id.textBottom)).setText(
                    coupon.expiresDate == null ? "" : "Expires " + formatter.format(coupon.expiresDate));
            // Because of the loading option, a recycled row first shows the loading drawable
            // instead of the previous coupon's picture.
            ImageLoader.getInstance().displayImage(coupon.imageUrl, (ImageView) convertView.findViewById(R.id.imageView), options);
            return convertView;
        }
    }
}

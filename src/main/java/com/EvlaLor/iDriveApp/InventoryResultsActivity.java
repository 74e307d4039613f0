/*
 * Shows the locally stored vehicle search results in a list that the user can re-sort, and opens a
 * vehicle's details after fetching them in the background. Choosing an entry in the sort spinner
 * sets selectedSortIndex and calls changeSort, which reloads list from the database in the chosen
 * order and installs a fresh InventoryResultsAdapter that reads that same list field. Android's
 * Spinner also reports the initial selection once it is laid out, so the first load also goes
 * through changeSort. Tapping a row records its ids and runs submitData, which calls
 * ConnectionManager.fetchVehicleDetails and starts InventoryDetails only if no exception was
 * thrown.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.activeandroid.query.Select;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class InventoryResultsActivity extends HomeRootActivity {

    /**
     * Rows in the current sort order; null until changeSort first runs, and replaced rather than
     * edited on every sort change.
     */
    public List<InventoryVehicleSearchResults> list;
    /**
     * Local row id of the tapped vehicle, passed to InventoryDetails once the fetch succeeds.
     */
    public Long selectedId;
    public ListView listView;
    /**
     * Server-side inventory key of the tapped vehicle, sent to
     * ConnectionManager.fetchVehicleDetails.
     */
    public Integer inventoryDataId;
    DisplayImageOptions options;
    public List<String> sorts;
    public Spinner sortSpinner;
    /**
     * Index into sorts; it must match the case numbers in changeSort's switch.
     */
    public int selectedSortIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_results_activity);
        getSupportActionBar().setTitle("Inventory Results");
        // Thumbnails show the loading drawable until they arrive, are cached in memory and on
        // disc, honour EXIF orientation and fade in over 100 ms.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.loading)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .build();

        try {

            // The order here sets the spinner positions, so reordering these labels without
            // reordering the switch cases in changeSort would pair labels with the wrong ORDER BY.
            sorts = new ArrayList<String>();
            sorts.add("Highest Price First");
            sorts.add("Lowest Price First");
            sorts.add("Highest Mileage First");
            sorts.add("Lowest Mileage First");
            sorts.add("Newest Year First");
            sorts.add("Oldest Year First");

            listView = (ListView) findViewById(R.id.listView);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions index list directly, which works because the adapter shows list in
                    // the same order and never filters it.
                    selectedId = list.get(position).getId();
                    inventoryDataId = list.get(position).InventoryDataId;
                    submitData sData = new submitData();
                    sData.execute();
                }
            });

            sortSpinner = (Spinner) findViewById( R.id.sortSpinner);
            // This is the only place that calls changeSort, so the list is loaded only through
            // spinner selections.
            sortSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                            selectedSortIndex = arg0.getSelectedItemPosition();
                            changeSort();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    }
            );

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, sorts);
            adapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            sortSpinner.setAdapter(adapter);
            sortSpinner.setSelection(selectedSortIndex);

        } catch (Exception e) {

            // Any failure while building the screen shows this message; its Ok button only closes
            // the dialog.
            AlertDialog errorDialog = new AlertDialog.Builder(InventoryResultsActivity.this).create();
            errorDialog.setTitle("Sorry!");
            errorDialog.setMessage("No results found.");
            errorDialog.setCancelable(false);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
            errorDialog.show();

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory_main, menu);
        return true;
    }

    /**
     * Maps the selected sort to an ORDER BY on the local InventoryVehicleSearchResults table,
     * reloads every row into list and replaces the adapter. A failed query shows the "No results
     * found." dialog and leaves list and the old adapter as they were.
     */
    private void changeSort() {

        try {

            switch (selectedSortIndex) {
                case 0:
                    // Ascending order is the default when DESC is absent, so case 1 lists the
                    // cheapest first and case 0 the most expensive first.
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("SellingPrice DESC").execute();
                    break;
                case 1:
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("SellingPrice").execute();
                    break;
                case 2:
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("Miles DESC").execute();
                    break;
                case 3:
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("Miles").execute();
                    break;
                case 4:
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("Year DESC").execute();
                    break;
                case 5:
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("Year").execute();
                    break;
                // Out-of-range indexes fall back to the same highest-price-first order as case 0.
                default:
                    list = new Select().
                            from(InventoryVehicleSearchResults.class).orderBy("SellingPrice DESC").execute();
                    break;
            }

            // A new adapter is set rather than notifying the old one, since the old one would
            // otherwise keep showing rows until it was told list had changed.
            listView.setAdapter(new InventoryResultsAdapter());

        } catch (Exception e) {
            AlertDialog errorDialog = new AlertDialog.Builder(InventoryResultsActivity.this).create();
            errorDialog.setTitle("Sorry!");
            errorDialog.setMessage("No results found.");
            errorDialog.setCancelable(false);
            errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
            errorDialog.show();

        }
    }

    /**
     * Adapter over the activity's list field, drawing each row from whatever list holds at draw
     * time.
     */
    public class InventoryResultsAdapter extends BaseAdapter {

        private LayoutInflater mInflater = null;
        private ViewHolder mHolder = null;

        public InventoryResultsAdapter() {
            mInflater = (LayoutInflater) InventoryResultsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            // Returns 0 while list is still null, so the ListView can be drawn before the first
            // sort has loaded any rows.
            return list != null ? list.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views and their holder tags, but looks up the three child views
         * again on every call before filling them from list.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                mHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.inventory_results_cell, null);
                convertView.setTag(mHolder);
            } else {
                mHolder = (ViewHolder) convertView.getTag();
            }

            // Builds the title as year, make and model joined by single spaces.
            final String topString = list.get(position).Year +
                    " " + list.get(position).VehicleMake +
                    " " + list.get(position).VehicleModel;

            mHolder.topText = (TextView) convertView.findViewById(R.id.textTop);
            mHolder.topText.setText(topString);

            mHolder.bottomText = (TextView) convertView.findViewById(R.id.textBottom);
            mHolder.bottomText.setText(formatCurrency(list.get(position).SellingPrice.doubleValue()));

            mHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);

            // Loads the thumbnail asynchronously into the recycled ImageView, with the
            // placeholder, caching and fade set up in onCreate.
            ImageLoader.getInstance().displayImage(list.get(position).ThumbnailUrl, mHolder.imageView, options);

            return convertView;
        }

        private final class ViewHolder {
            TextView topText;
            ImageView imageView;
            TextView bottomText;
        }

        /**
         * Prices of 0 or below, or any formatting error, display as "Call for Quote."; otherwise
         * the device locale's currency format is used, so in the US 25995 becomes "$25,995.00".
         */
        private String formatCurrency(double cost){

            String theCurrency = "Call for Quote.";

            try{
                theCurrency = cost <= 0 ? "Call for Quote." : NumberFormat.getCurrencyInstance().format(cost);
            }catch (Exception e){
            }

            return  theCurrency;
        }

    }

    /**
     * Fetches the tapped vehicle's details off the UI thread behind a cancelable progress HUD,
     * then either reports failure or opens InventoryDetails for selectedId.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        /**
         * Set only on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            // The HUD is cancelable and uses this task as its cancel listener, so dismissing it
            // cancels the fetch.
            mProgressHUD = ProgressHUD.show(InventoryResultsActivity.this, "Connecting", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {

                publishProgress("Connecting");
                ConnectionManager.fetchVehicleDetails(inventoryDataId);

            } catch (Exception e) {
                // Any exception from the fetch becomes the generic "Request failed!" dialog; the
                // exception itself is discarded.
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);

            if (didErrorOut) {

                AlertDialog errorDialog = new AlertDialog.Builder(InventoryResultsActivity.this).create();
                errorDialog.setTitle("Request failed!");
                errorDialog.setMessage("There was a problem sending the request. Please try again later.");
                errorDialog.setCancelable(false);
                errorDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
                errorDialog.show();
            } else {

                Intent inventoryDetailsIntent = new Intent(InventoryResultsActivity.this, InventoryDetails.class);
                // CLEAR_TOP brings an existing InventoryDetails to the front and drops the
                // activities above it instead of stacking another copy.
                inventoryDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                inventoryDetailsIntent.putExtra("InventoryRecordId", selectedId);
                startActivity(inventoryDetailsIntent);

            }
        }

        /**
         * After cancel(true) AsyncTask calls onCancelled instead of onPostExecute, so neither the
         * error dialog nor the details screen appears.
         */
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
            mProgressHUD.dismiss();
        }
    }

}

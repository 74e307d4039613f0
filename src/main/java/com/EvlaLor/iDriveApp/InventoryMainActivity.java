/*
 * Inventory landing screen. Search and browse open the configured InventoryUrl in a browser when
 * that string resource is non-empty. Otherwise search opens SearchInventoryActivity, and browse
 * builds a SearchInventoryPost with useGroup false and runs submitData. That task calls
 * ConnectionManager.searchInventory in the background, then reads the local
 * InventoryVehicleSearchResults table and opens the results screen or shows an alert. In a
 * group-based setup the header image also links to the group list and shows a per-group drawable.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.EvlaLor.iDriveApp.Models.SearchInventoryPost;
import com.activeandroid.query.Select;

import java.util.List;

public class InventoryMainActivity extends HomeRootActivity {

    /**
     * Set by the browse button just before submitData runs; doInBackground reads it from the
     * background thread.
     */
    public SearchInventoryPost postObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory_main);
        setupTabsView(1);
        getSupportActionBar().setTitle("Inventory");

        ImageButton searchButton = (ImageButton)findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String inventoryUrl = v.getContext().getString(R.string.InventoryUrl);
                // A configured web inventory replaces both in-app paths, so search and browse do
                // the same thing then.
                if (inventoryUrl.length() > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(inventoryUrl)));
                } else {
                    //Go to Inventory Search
                    Intent searchInventoryIntent = new Intent(InventoryMainActivity.this, SearchInventoryActivity.class);
                    searchInventoryIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(searchInventoryIntent);
                }
            }
        });

        ImageButton browseButton = (ImageButton)findViewById(R.id.browseButton);
        browseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String inventoryUrl = v.getContext().getString(R.string.InventoryUrl);
                if (inventoryUrl.length() > 0) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(inventoryUrl)));
                } else {
                    //Browse Inventory
                    postObject = new SearchInventoryPost();
                    postObject.useGroup = false;
                    // A fresh task per tap, since an AsyncTask can be executed only once.
                    submitData fetch = new submitData();
                    fetch.execute();
                }
            }
        });

        TextView displayNameText = (TextView) findViewById(R.id.dealershipnametext);
        displayNameText.setText(ConnectionManager.defaultDealershipDisplayName);

        // The header click and per-group image are set only for group-based setups; otherwise the
        // layout's own image stays.
        if (ConnectionManager.isGroupBased) {
            ImageView topImageButton = (ImageView) findViewById(R.id.imageView1);
            topImageButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(InventoryMainActivity.this, GroupListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                }
            });

            // For example, groupIndex 2 gives the drawable name "maindealer2inventory".
            String filename = String.format("maindealer%sinventory", ConnectionManager.groupIndex);
            // getIdentifier returns 0 when no drawable has that name.
            int imageId = getResources().getIdentifier(filename, "drawable", getPackageName());
            topImageButton.setImageResource(imageId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory_main, menu);
        return true;
    }

    //Async class for submitting the inventory search post data to the server
    public class submitData extends AsyncTask<Void, String, Void> implements android.content.DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground returns.
         */
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            //display the progress HUD on the main UI thread
            mProgressHUD = ProgressHUD.show(InventoryMainActivity.this, "Connecting", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Loading");

                ConnectionManager.searchInventory(postObject);

            } catch (Exception eDownload) {
                // Any exception from the search counts as a failed request; no results are read
                // afterwards.
                didErrorOut = true;
            }
            return null;
        }

        //Allow updating the progress HUD from this thread
        protected void onProgressUpdate(String... progress) {
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }

        // Callback when the background work is finished.
        @Override
        protected void onPostExecute(Void v) {
            // The HUD closes before any alert, so the two never overlap.
            mProgressHUD.dismiss();
            super.onPostExecute(v);
            if (didErrorOut) {

                AlertDialog dialog = new AlertDialog.Builder(InventoryMainActivity.this).create();
                dialog.setTitle("Request failed!");
                dialog.setMessage("There was a problem sending the request. Please try again later.");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int buttonId) {
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            } else {
                // The results come from whatever the local table holds after the search call, not
                // from a return value.
                List<InventoryVehicleSearchResults> list = null;
                try
                {
                    list = new Select().from(InventoryVehicleSearchResults.class).execute();
                }
                catch(Exception e)
                {
                    // A failed query leaves list null, so the null check below shows the message.
                    e.printStackTrace();
                }
                // A failed query and an empty table both end in the same "No results found."
                // alert.
                if(list == null)
                {
                    showNoResultsMessage();
                }
                else if(list.isEmpty())
                {
                    //show no results alert
                    showNoResultsMessage();
                }
                else {

                    // No extras are passed, so the results screen has to read the same table.
                    Intent resultsIntent = new Intent(InventoryMainActivity.this, InventoryResultsActivity.class);
                    resultsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(resultsIntent);
                }
            }
        }

        private void showNoResultsMessage()
        {
            AlertDialog dialog = new AlertDialog.Builder(InventoryMainActivity.this).create();
            dialog.setTitle("Sorry!");
            dialog.setMessage("No results found.");
            // Only the Ok button closes the alert.
            dialog.setCancelable(false);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int buttonId) {
                }
            });
            dialog.setIcon(android.R.drawable.ic_dialog_alert);
            dialog.show();
        }

        //Callback from mProgressHUD
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling skips onPostExecute, so neither the results screen nor any alert appears.
            this.cancel(true);

            mProgressHUD.dismiss();
        }
    }


}

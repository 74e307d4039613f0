/*
 * Lists the dealerships in ConnectionManager.groupList by name. A tap records the row position in
 * selectedIndex and starts a background task. The task switches ConnectionManager to that
 * dealership and refreshes all data, then opens the home screen. If either step throws, an alert
 * is shown and the list stays on screen.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Models.GroupDealership;

import java.util.ArrayList;
import java.util.List;

/**
 * Dealership picker for group builds. Rows keep the groups.json order, so a row's position is its
 * groupList index; a tap switches the app to that dealership and opens the home screen.
 */
public class GroupListActivity extends HomeRootActivity {

    /**
     * Set on the main thread before the task starts and read by the task in doInBackground.
     */
    int selectedIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list);
        getSupportActionBar().setTitle("Dealerships");

        List<String> names = new ArrayList<String>();
        // A null group list gives an empty list with no rows.
        if (ConnectionManager.groupList != null) {
            for (GroupDealership dealership : ConnectionManager.groupList) {
                names.add(dealership.DealershipDefaultName);
            }
        }
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Names were added in groupList order, so the row position is the groupList index
                // passed to loadGroupDealership.
                selectedIndex = position;
                new loadDealershipAsync().execute();
            }
        });
    }

    /**
     * Switches the API credentials to the chosen dealership, then loads its dealer info, hours,
     * oil types, services and inventory lists before the home screen shows them.
     */
    public class loadDealershipAsync extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(GroupListActivity.this, "Loading Dealership", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The switch has to run first so that refreshAllData loads data for the chosen
                // dealership.
                ConnectionManager.loadGroupDealership(selectedIndex);
                ConnectionManager.refreshAllData();
            } catch (Exception e) {
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // An exception from either call lands here, and the user stays on the list to try
            // again.
            if (didErrorOut) {
                AlertDialog alertDialog = new AlertDialog.Builder(GroupListActivity.this).create();
                alertDialog.setTitle("Sorry!");
                alertDialog.setMessage("There was a problem loading the dealership. Please try again later.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            } else {
                Intent intent = new Intent(GroupListActivity.this, HomePagerActivity.class);
                // CLEAR_TOP closes any activities above an existing HomePagerActivity and brings
                // it forward, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) interrupts the work and AsyncTask then skips onPostExecute, so the HUD
            // is dismissed here.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

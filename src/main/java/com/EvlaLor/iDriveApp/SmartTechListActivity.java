/*
 * Loads the vehicle list in onResume rather than onCreate, so it reloads each time the screen
 * comes back, including on return from the login screen. A flag remembers that the login screen
 * was started, so the next resume either fetches or closes instead of reopening login.
 * fetchDataAsync refreshes the vehicles under a cancelable spinner, then reads the local
 * VehicleInfo table into the list field that the item click handler indexes.
 */
package com.EvlaLor.iDriveApp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.activeandroid.query.Select;

import java.util.List;

/**
 * Lists the logged-in user's garage vehicles; a tap opens that vehicle's SmartTech rewards. Users
 * who are not logged in are sent to the login screen first, and the screen closes if they return
 * without logging in.
 */
public class SmartTechListActivity extends HomeRootActivity {

    /**
     * True only between starting the login screen and the next onResume; without it, a user who
     * backs out of login would be sent there again and again.
     */
    Boolean isLogingIn = false;
    public List<VehicleInfo> list;

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from login: a completed login loads the list and clears the flag, otherwise
        // the screen closes.
        if (isLogingIn) {
            if (isLoggedIn()) {
                isLogingIn = false;
                new fetchDataAsync().execute();
            } else {
                finish();
            }
        } else if (isLoggedIn()) {
            new fetchDataAsync().execute();
        } else {
            isLogingIn = true;
            Intent i = new Intent(this, UserLoginActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_list);
        getSupportActionBar().setTitle("Select a Vehicle");

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SmartTechListActivity.this, SmartTechRewardsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The list is filled in the same onPostExecute that sets the adapter, so a tapped
                // row's position indexes the same ordered list.
                intent.putExtra("vin", list.get(position).vin);
                startActivity(intent);
            }
        });
    }

    private boolean isLoggedIn() {
        UserInfo userData = ModelManager.getLoginData();
        // getLoginData may return null. Both email and password must be non-empty, and their ""
        // defaults allow the length test.
        return userData != null && userData.email.length() > 0 && userData.password.length() > 0;
    }

    public class fetchDataAsync extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(SmartTechListActivity.this, "Connecting", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ConnectionManager.fetchVehicles();
            } catch (Exception e) {
                // Like My Garage, a failed fetch still shows the vehicles stored locally.
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // Runs on the UI thread after the fetch, newest model year first, whether the fetch
            // succeeded or not.
            list = new Select().from(VehicleInfo.class).orderBy("Year DESC").execute();
            ListView listView = (ListView) findViewById(R.id.listView);
            listView.setAdapter(new MyGarageListAdapter(SmartTechListActivity.this, list));
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // After a cancel, AsyncTask skips onPostExecute, so the list and adapter keep their
            // earlier state, which is none on the first load.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

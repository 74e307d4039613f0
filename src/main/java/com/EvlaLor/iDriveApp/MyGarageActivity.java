/*
 * Shows the signed-in user's saved vehicles and routes to vehicle editing, service requests and
 * coupons. Every resume runs loadData, which either sends the user to log in or starts
 * fetchDataAsync. That task downloads vehicles in the background, then reads VehicleInfo rows from
 * the local store, newest year first, and binds them to the list. The isLogingIn flag carries
 * state across the trip to the login screen: it is set before login opens and checked on the next
 * resume, so a user who comes back still logged out is sent home instead of to login again. The
 * list field is shared between the finished task and the item-click handler.
 */
package com.EvlaLor.iDriveApp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.activeandroid.query.Select;

import java.util.List;

public class MyGarageActivity extends HomeRootActivity {
    /**
     * Set when loadData opens the login screen and cleared once a valid login starts a fetch;
     * loadData reads it on the next resume to choose between fetching and leaving.
     */
    Boolean isLogingIn = false;
    /**
     * Rows bound to the list view, in the same order, so a tapped position maps straight to a
     * vehicle; it stays null until the first fetch completes.
     */
    public List<VehicleInfo> list;

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the garage each time the screen comes
        // back, for example after a vehicle is edited or a login finishes.
        loadData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_garage_activity);
        setupTabsView(2);
        getSupportActionBar().setTitle("My Garage");

        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Intent editVehicleIntent = new Intent(MyGarageActivity.this, EditVehicleActivity.class);
                editVehicleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The vehicle id travels as the "GarageVehicleId" extra; the add button below
                // starts the same screen without it.
                editVehicleIntent.putExtra("GarageVehicleId", list.get(position).garageVehicleId);
                startActivity(editVehicleIntent);
            }
        }
        );

        Button newVehicleButton = (Button) findViewById(R.id.addNewVehicleButton);
        newVehicleButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent editVehicleIntent = new Intent(MyGarageActivity.this, EditVehicleActivity.class);
                editVehicleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(editVehicleIntent);
            }
        });

        Button serviceButton = (Button) findViewById(R.id.RequestServicebutton);
        serviceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // There are three outcomes. An empty service URL opens the ScheduleService screen.
                // A URL that contains the matched host, together with a non-empty vid resource,
                // opens the short in-app form. Any other URL opens externally, so a set URL with
                // an empty vid goes to the browser.
                String serivceWebsiteUrl = v.getContext().getString(R.string.RequestServiceUrl);
                String vid = MyGarageActivity.this.getString(R.string.Timehighwayvid);

                if(serivceWebsiteUrl.length() > 0) {
                    if(serivceWebsiteUrl.contains("timehighway.com") && vid.length() > 0)
                    {
                        Intent serviceIntent = new Intent(v.getContext(), ShortServiceFormActivity.class);
                        serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MyGarageActivity.this.startActivity(serviceIntent);
                    }
                    else {
                        MyGarageActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(serivceWebsiteUrl)));
                     }
                }
                else {
                    Intent serviceIntent = new Intent(v.getContext(), ScheduleService.class);
                    serviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    MyGarageActivity.this.startActivity(serviceIntent);
                }
            }
        });

        Button couponsButton = (Button) findViewById(R.id.ServiceCouponsbutton);
        couponsButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                Intent couponsIntent = new Intent(MyGarageActivity.this, CouponsListActivity.class);
                couponsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(couponsIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.my_garage, menu);
        return true;
    }


    public void loadData()
    {
        // Back from the login screen: go home if the user still isn't logged in
        if(isLogingIn) {
            UserInfo userData = ModelManager.getLoginData();
            if(userData == null)
            {
                Intent homeintent = new Intent(this, HomePagerActivity.class);
                homeintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(homeintent);
            }
            else {
                // A login counts only when both email and password are non-empty; a record with
                // either one blank is treated as logged out.
                if(userData.email.length()>0 && userData.password.length()>0) {
                    isLogingIn = false;
                    fetchDataAsync t = new fetchDataAsync();
                    t.execute();
                }
                else  {
                    Intent homeintent = new Intent(this, HomePagerActivity.class);
                    homeintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(homeintent);
                }
            }
        }
        else {
            UserInfo userData = ModelManager.getLoginData();
            if(userData == null)
            {
                // Setting the flag before starting login means the next onResume takes the branch
                // above instead of looping back to login.
                isLogingIn = true;
                Intent loginintent = new Intent(this, UserLoginActivity.class);
                loginintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginintent);
            }
            else {
                if(userData.email.length()>0 && userData.password.length()>0) {
                    isLogingIn = false;
                    fetchDataAsync t = new fetchDataAsync();
                    t.execute();
                }
                else {
                    isLogingIn = true;
                    Intent loginintent = new Intent(this, UserLoginActivity.class);
                    loginintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(loginintent);
                }
            }
        }
    }

    /**
     * Runs the vehicle download off the UI thread under a progress dialog; the task passes itself
     * as the dialog's cancel listener.
     */
    public class fetchDataAsync extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(MyGarageActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Connecting");
                // Any exception is swallowed here, so the list below is still rebuilt from
                // whatever vehicles are already stored locally.
                ConnectionManager.fetchVehicles();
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
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            try {
                // Reads from the local table, not from the result of the fetch, ordered by the
                // Year column descending; a failure in the query or the binding is only printed.
                list = new Select().from(VehicleInfo.class).orderBy("Year DESC").execute();
                ListView listView = (ListView) findViewById(R.id.listView);
                listView.setAdapter(new MyGarageListAdapter(MyGarageActivity.this, list));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the dialog marks the task cancelled, so AsyncTask calls onCancelled
            // instead of onPostExecute and the list keeps its previous contents.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

/*
 * Activity that lists the stored alerts, newest first. Each resume checks the saved login: with
 * both email and password present it starts fetchAlertsAsync, otherwise it opens the login screen
 * and sets isLoggingIn. While that flag is set, the next resume finishes this activity instead of
 * loading. The task downloads alerts in the background, then reads every Alerts row by LoadDate
 * descending and binds them to an AlertsListAdapter, whether or not the download worked.
 */
package com.EvlaLor.iDriveApp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.Alerts;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.activeandroid.query.Select;

import java.util.List;

public class AlertsListActivity extends HomeRootActivity
{

	public List<Alerts> list;
    /**
     * Set whenever the login screen is launched and never cleared in this class, so every later
     * resume finishes the activity.
     */
    Boolean isLoggingIn=false;

	@Override
	protected void onResume()
	{
		super.onResume();

        if (isLoggingIn)
        {
            //go away we are not ready yet!
            finish();
        }
        else
		    loadData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alerts_list_activity);
        try {
            // A failure to set the title is only printed, so the screen still opens.
            getSupportActionBar().setTitle("Alerts");
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	private void loadData() {

        UserInfo userData = ModelManager.getLoginData();

        if (userData != null) {
            // Both fields must be non-empty; a record with only one of them is sent to login like
            // a missing record.
            if (userData.email.length() > 0 && userData.password.length() > 0) {
                fetchAlertsAsync t = new fetchAlertsAsync();
                t.execute();
            } else {
                isLoggingIn = true;
                Intent loginIntent = new Intent(this, UserLoginActivity.class);
                // CLEAR_TOP reuses an existing login activity in the task and removes the
                // activities above it.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(loginIntent);
            }
        } else {
            isLoggingIn = true;
            Intent loginIntent = new Intent(this, UserLoginActivity.class);
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(loginIntent);
        }
	}

	public class fetchAlertsAsync extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener
	{

		ProgressHUD mProgressHUD;

		@Override
		protected void onPreExecute() {
			mProgressHUD = ProgressHUD.show(AlertsListActivity.this, "Connecting", true, true, this);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				publishProgress("Connecting");

                // Any exception is swallowed, so onPostExecute still lists whatever alerts are
                // already stored.
                ConnectionManager.fetchAlerts();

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
                // Reads every stored alert, not only the ones just fetched, sorted on the LoadDate
                // column from newest to oldest.
                list = new Select().from(Alerts.class).orderBy("LoadDate DESC").execute();

                ListView listView = (ListView) AlertsListActivity.this.findViewById(R.id.listView);
                listView.setAdapter(new AlertsListAdapter(AlertsListActivity.this, list));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// After cancel, AsyncTask skips onPostExecute, so the HUD is dismissed here and the
			// list is not rebuilt.
			cancel(true);
			mProgressHUD.dismiss();
		}
	}

}

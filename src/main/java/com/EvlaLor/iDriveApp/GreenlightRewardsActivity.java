/*
 * Shows the user's Greenlight rewards balance, or an enroll button and text when there is no
 * balance. onCreate clears the shared ModelManager.greenlightRewardPoints and draws the enroll
 * state. Each onResume then checks the stored login. With a non-empty email and password it starts
 * fetchRewardData. Otherwise it opens the login screen and sets isLogingIn, so the next onResume
 * either fetches or closes this screen. The fetch runs ConnectionManager.getGreenlightRewards
 * behind a progress HUD, then loadScreen redraws from whatever the shared points field holds.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;

public class GreenlightRewardsActivity extends AppCompatActivity {

    TextView displayPointTextView;
    TextView enrollText;
    Button enrollButton;

    /**
     * True only while the login screen launched by this activity is expected to be on top. It
     * changes what the next onResume does.
     */
    Boolean isLogingIn = false;

    @Override
    protected void onResume() {
        super.onResume();

        if (isLogingIn) {
            UserInfo userData = ModelManager.getLoginData();
            if (userData != null) {
                // Returning from login still without both an email and a password closes this
                // screen instead of calling checkLogin. Calling checkLogin there would open the
                // login screen again.
                if ((userData.email.length() > 0) && (userData.password.length() > 0)) {

                    // Cleared before fetching, so a later resume goes through checkLogin and
                    // fetches again.
                    isLogingIn = false;

                    fetchRewardData fData = new fetchRewardData();
                    fData.execute();
                }
                else {
                    //Just cancel and don't do anything.
                    this.finish();
                }
            }
            else {
                //Just cancel and don't do anything.
                this.finish();
            }
        }
        else {
            checkLogin();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greenlight_rewards);

        displayPointTextView = (TextView)findViewById(R.id.pointText);
        enrollText = (TextView)findViewById(R.id.enrollText);
        enrollButton = (Button)findViewById(R.id.enrollButton);

        enrollButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.GreenlightEnrollUrl))));
            }
        });

        // Clears any balance left over from an earlier visit. onCreate runs before onResume, so
        // the screen starts in the enroll state until a fetch fills the field.
        ModelManager.greenlightRewardPoints = null;

        loadScreen();
    }

    /**
     * Runs on every normal resume, so each return to this screen refetches rewards while the login
     * data stays valid.
     */
    private void checkLogin() {
        UserInfo userData = ModelManager.getLoginData();
        if (userData != null) {
            if ((userData.email.length() > 0) && (userData.password.length() > 0)) {

                isLogingIn = false;

                fetchRewardData fData = new fetchRewardData();
                fData.execute();
            }
            else {
                isLogingIn = true;
                loginPrompt();
            }
        }
        else {
            isLogingIn = true;
            loginPrompt();
        }
    }

    private void loginPrompt() {
        Intent i = new Intent(GreenlightRewardsActivity.this, UserLoginActivity.class);
        //Now, the old activities from this one have to be killed
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    private void loadScreen() {
        if (ModelManager.greenlightRewardPoints == null) {
            enrollButton.setVisibility(View.VISIBLE);
            enrollText.setVisibility(View.VISIBLE);
            displayPointTextView.setVisibility(View.GONE);
        }
        else {
            // The balance is shown as a dollar amount. Example: a stored value "25" displays as
            // "$25".
            displayPointTextView.setText(String.format("$%s", ModelManager.greenlightRewardPoints));
            enrollButton.setVisibility(View.GONE);
            enrollText.setVisibility(View.GONE);
            displayPointTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fetches rewards off the UI thread. didErrorOut is written in doInBackground and read in
     * onPostExecute, which runs on the UI thread.
     */
    public class fetchRewardData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            // This task is passed as the HUD's cancel listener, so cancelling the HUD reaches
            // onCancel below.
            mProgressHUD = ProgressHUD.show(GreenlightRewardsActivity.this,"Connecting", true,false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Connecting");
                ConnectionManager.getGreenlightRewards();

            } catch (Exception ex) {
                // Any exception from the fetch is swallowed here. The error is shown to the user
                // only in onPostExecute.
                didErrorOut = true;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            mProgressHUD.setMessage(progress[0]);

            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            mProgressHUD.dismiss();

            if (didErrorOut) {
                AlertDialog alertDialog = new AlertDialog.Builder(
                        GreenlightRewardsActivity.this).create();

                // Setting Dialog Title
                alertDialog.setTitle("I'm sorry!");

                // Setting Dialog Message
                alertDialog.setMessage("There was a problem getting your information.  Please try again later.");
                // The dialog cannot be cancelled, so only Ok closes it, and Ok always redraws the
                // screen from the shared field.
                alertDialog.setCancelable(false);

                // Setting OK Button
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        loadScreen();
                    }
                });

                alertDialog.setIcon(android.R.drawable.ic_dialog_info);

                // Showing Alert Message
                alertDialog.show();
            }
            else {
                // On success the screen redraws from ModelManager.greenlightRewardPoints. If that
                // field is still null, the enroll state stays visible.
                loadScreen();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so loadScreen and
            // the error dialog do not run after a cancel.
            this.cancel(true);
            mProgressHUD.dismiss();
        }

    }

}

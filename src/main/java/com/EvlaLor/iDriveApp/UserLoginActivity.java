/*
 * Runs a login screen that reads an email and password, rejects empty fields with a dialog, and
 * writes the values into the login record from ModelManager. A successful login runs a chain of
 * AsyncTasks: fetchVehicleInfo, then fetchUserInfo on success, then registerDeviceToken when a
 * device token is stored, and the screen then finishes. Each task shows a ProgressHUD before
 * running and records any exception in didErrorOut during the background call. It then picks its
 * follow-up dialog or next task in onPostExecute on the UI thread. A reset-password path and a
 * signup path share the same email field and login record.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;

import java.util.List;

public class UserLoginActivity extends AppCompatActivity {

    public List<VehicleInfo> list;
    /**
     * Set only by the signup button. onResume reads it so that returning to this screen after
     * starting signup closes it.
     */
    Boolean isSigningUp= false;
    @Override
    protected void onResume(){
        super.onResume();
        // onResume also runs right after onCreate on first launch, while the flag is still false,
        // so the screen stays open then.
        if (isSigningUp)UserLoginActivity.this.finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_login_activity);
        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText emailText = (EditText)findViewById(R.id.emailText);
                EditText passwordText = (EditText)findViewById(R.id.passwordText);
                // Reuses the existing login record when there is one, otherwise starts a fresh
                // one. Either way its email and password are overwritten with the typed text.
                UserInfo userData = ModelManager.getLoginData();
                if (userData==null)userData= new UserInfo();
                userData.email = emailText.getText().toString();
                userData.password = passwordText.getText().toString();
                // Email is checked before password, so at most one dialog appears per tap. The
                // return leaves the record unsaved and starts no task.
                if (userData.email.length()==0){
                    AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                    d.setTitle("Email needed");
                    d.setMessage("Please enter your email address.");
                    d.setCancelable(false);
                    // The empty handler is enough. Pressing an AlertDialog button dismisses it,
                    // and with setCancelable(false) this button is the only way to close it.
                    d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                        }
                    });
                    d.setIcon(android.R.drawable.ic_dialog_alert);
                    d.show();
                    return;
                }
                if (userData.password.length()==0){
                    AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                    d.setTitle("Password needed");
                    d.setMessage("Please enter your password.");
                    d.setCancelable(false);
                    d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                        }
                    });
                    d.setIcon(android.R.drawable.ic_dialog_alert);
                    d.show();
                    return;
                }
                // The record is saved before the task starts. The background call receives no
                // arguments, so the typed values are not handed to it directly.
                userData.save();
                // A new task object is made on every tap because an AsyncTask instance can be
                // executed only once. This is the first step of the login chain.
                fetchVehicleInfo fetchCall = new fetchVehicleInfo();
                fetchCall.execute();
            }
        });
        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel closes the screen without saving anything typed.
                UserLoginActivity.this.finish();
            }
        });
        Button resetPasswordButton = (Button) findViewById(R.id.resetPasswordButton);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText emailText = (EditText)findViewById(R.id.emailText);
                UserInfo userData = ModelManager.getLoginData();
                if (userData==null)userData= new UserInfo();
                userData.email = emailText.getText().toString();
                // Unlike login, the email is saved before the empty check, so an empty entry is
                // stored too.
                userData.save();
                if (userData.email.length()==0){
                    AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                    d.setTitle("Email needed");
                    d.setMessage("Please enter your email address.");
                    d.setCancelable(false);
                    d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                        }
                    });
                    d.setIcon(android.R.drawable.ic_dialog_alert);
                    d.show();
                    return;
                }else{
                    AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                    d.setTitle("Reset Password?");
                    d.setMessage("An email will be sent with further instructions.");
                    // This confirmation can be dismissed with the back button, which sends no
                    // request. Only the Reset button starts the task.
                    d.setCancelable(true);
                    d.setButton(AlertDialog.BUTTON_POSITIVE, "Reset", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                            // ConnectionManager.resetUserPassword takes no arguments; the email
                            // saved just before this dialog is the only value this screen prepared
                            // for it.
                            resetPassword fetch = new resetPassword();
                            fetch.execute();
                        }
                    });
                    d.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {
                        }
                    });
                    d.setIcon(android.R.drawable.ic_dialog_alert);
                    d.show();
                    return;
                }
            }
        });
        Button signupButton = (Button) findViewById(R.id.signupButton);
        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isSigningUp = true;
                Intent signupIntent = new Intent(UserLoginActivity.this, UserSignupActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing signup activity in the
                // task and close anything above it, instead of stacking a second copy.
                signupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(signupIntent);

            }
        });
    }
    /**
     * Sends the password-reset request off the UI thread. It then clears the stored credentials
     * whether or not the request succeeded, and shows a result dialog.
     */
    public class resetPassword extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener{
        ProgressHUD mProgressHUD;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * write visible to the UI-thread callback.
         */
        boolean didErrorOut=false;
        @Override
        protected void onPreExecute() {
            // This task is passed as the dialog's OnCancelListener, so cancelling the HUD reaches
            // onCancel below.
            mProgressHUD = ProgressHUD.show(UserLoginActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // publishProgress hands the text to onProgressUpdate on the UI thread, where it
                // updates the HUD message.
                publishProgress("Connecting");
                ConnectionManager.resetUserPassword();
            } catch (Exception e) {
                didErrorOut=true;
            }
            return null;
        }
        protected void onProgressUpdate(String...progress){
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // The email, password and password2 are all blanked and saved. If no record exists,
            // nothing is cleared.
            UserInfo userData = ModelManager.getLoginData();
            if(userData!=null){
                userData.email="";
                userData.password="";
                userData.password2="";
                userData.save();
            }
            if (didErrorOut){
                AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                d.setTitle("Request failed!");
                d.setMessage("There was a problem sending the request. please try again later.");
                d.setCancelable(false);
                d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                    }
                });
                d.setIcon(android.R.drawable.ic_dialog_alert);
                d.show();
            }else{
                AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                d.setTitle("Congrats!");
                d.setMessage("You should receive an email shortly.");
                d.setCancelable(false);
                d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        // Only success closes the screen, and only after the user taps Ok. After a
                        // failure the user stays on the login screen.
                        UserLoginActivity.this.finish();
                    }
                });
                d.setIcon(android.R.drawable.ic_dialog_info);
                d.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) interrupts the worker thread. After a cancel AsyncTask calls
            // onCancelled instead of onPostExecute, so neither dialog appears and the credentials
            // are not cleared.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
    /**
     * Second step of the login chain, started only after fetchVehicleInfo succeeds. It loads the
     * user's details, then either finishes or moves on to device registration.
     */
    public class fetchUserInfo extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener{
        ProgressHUD mProgressHUD;
        boolean didErrorOut=false;
        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserLoginActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Connecting");
                ConnectionManager.fetchUserInfo();
            } catch (Exception e) {
                didErrorOut=true;
            }
            return null;
        }
        protected void onProgressUpdate(String...progress){
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // At this point the login itself has already succeeded. So even on failure the Ok
            // button closes the screen instead of returning to the form.
            if (didErrorOut){
                AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                d.setTitle("I'm sorry!");
                d.setMessage("Your login is correct, but there was a problem getting your existing information.  Please try again later.");
                d.setCancelable(false);
                d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        UserLoginActivity.this.finish();
                    }
                });
                d.setIcon(android.R.drawable.ic_dialog_info);
                d.show();
            }else{
                AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                d.setTitle("Congrats!");
                d.setMessage("You have registered successfully.");
                d.setCancelable(false);
                d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                        // The device token decides the last step. If one is stored,
                        // registerDeviceToken runs and finishes the screen itself; if it is empty,
                        // the screen finishes here.
                        UserInfo userData = ModelManager.getLoginData();
                        if (userData.devicetoken.length()>0){
                            try {
                                registerDeviceToken fetch = new registerDeviceToken();
                                fetch.execute();
                            }catch(Exception e){
                                e.printStackTrace();
                                UserLoginActivity.this.finish();
                            }
                        }else{
                            UserLoginActivity.this.finish();
                        }
                    }
                });
                d.setIcon(android.R.drawable.ic_dialog_info);
                d.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling skips onPostExecute, so no dialog appears and the screen stays open.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
    /**
     * First step of the login chain, started by the login button. A failure clears the stored
     * credentials and shows an error; a success starts fetchUserInfo.
     */
    public class fetchVehicleInfo extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener{
        ProgressHUD mProgressHUD;
        boolean didErrorOut=false;
        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserLoginActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Connecting");
                ConnectionManager.fetchVehicles();
            } catch (Exception e) {
                didErrorOut=true;
            }
            return null;
        }
        protected void onProgressUpdate(String...progress){
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(Void result) {
            // This HUD is dismissed before the next task shows its own. Two progress dialogs never
            // overlap.
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            if (didErrorOut){
                // The credentials just saved by the login button are blanked after a failed login.
                // The user must type them again.
                UserInfo userData = ModelManager.getLoginData();
                if(userData!=null){
                    userData.email="";
                    userData.password="";
                    userData.password2="";
                    userData.save();
                }
                AlertDialog d = new AlertDialog.Builder(UserLoginActivity.this).create();
                d.setTitle("Sorry");
                d.setMessage("Login failed. Please confirm your password and try again later.");
                d.setCancelable(false);
                d.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int id) {
                    }
                });
                d.setIcon(android.R.drawable.ic_dialog_alert);
                d.show();
            }else{
                // The chain moves on only from here, in onPostExecute on the UI thread, where
                // AsyncTask.execute must be called.
                fetchUserInfo fetch = new fetchUserInfo();
                fetch.execute();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
    /**
     * Last step of the login chain, started from fetchUserInfo's success dialog only when a device
     * token is stored.
     */
    public class registerDeviceToken extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener{
        ProgressHUD mProgressHUD;
        boolean didErrorOut=false;
        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserLoginActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Replaces the HUD's initial "Connecting" text once the background call begins.
                publishProgress("Registering Device");
                ConnectionManager.registerGCM();
            } catch (Exception e) {
                didErrorOut=true;
            }
            return null;
        }
        protected void onProgressUpdate(String...progress){
            mProgressHUD.setMessage(progress[0]);
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // The screen closes here whether registration succeeded or failed; no dialog follows
            // this step.
            UserLoginActivity.this.finish();
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            // After a cancel, onPostExecute does not run, so the screen stays open with the HUD
            // gone.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }    
}

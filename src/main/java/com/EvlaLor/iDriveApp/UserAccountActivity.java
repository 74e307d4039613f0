/*
 * Fills the form from the saved UserInfo and sends changes through accountTask under a cancelable
 * spinner. Save checks first name, last name and phone in that order, writes them into the local
 * record, then runs the profile update. Change Password checks that the password is non-empty and
 * matches its confirmation, then passes it to the task through the newPassword field. Log Out
 * clears the local user data and closes the screen, and showMessage is the single dialog used for
 * both validation and results.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;

/**
 * Account screen for a logged-in user: edits name and phone, changes the password and logs out.
 * The email is shown only, because the update call cannot change it.
 */
public class UserAccountActivity extends HomeRootActivity {

    EditText firstNameText;
    EditText lastNameText;
    EditText phoneText;
    EditText password1Text;
    EditText password2Text;
    /**
     * Set by the Change Password handler before the task starts; read in the background call and
     * again in onPostExecute.
     */
    String newPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_account_activity);
        getSupportActionBar().setTitle("Your Account");

        firstNameText = (EditText) findViewById(R.id.firstNameText);
        lastNameText = (EditText) findViewById(R.id.lastNameText);
        phoneText = (EditText) findViewById(R.id.phoneText);
        password1Text = (EditText) findViewById(R.id.password1Text);
        password2Text = (EditText) findViewById(R.id.password2Text);

        // userData is dereferenced without a null check, so a saved UserInfo record must exist
        // when this screen opens.
        UserInfo userData = ModelManager.getLoginData();
        ((TextView) findViewById(R.id.emailText)).setText(userData.email);
        firstNameText.setText(userData.firstName);
        lastNameText.setText(userData.lastName);
        phoneText.setText(userData.phoneNumber);

        ((Button) findViewById(R.id.saveButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only the first empty field is reported. length() counts characters, so a field
                // holding only spaces passes.
                if (firstNameText.length() == 0) {
                    showMessage("First Name needed", "Please enter your first name.", android.R.drawable.ic_dialog_alert);
                } else if (lastNameText.length() == 0) {
                    showMessage("Last Name needed", "Please enter your last name.", android.R.drawable.ic_dialog_alert);
                } else if (phoneText.length() == 0) {
                    showMessage("Phone needed", "Please enter your phone number.", android.R.drawable.ic_dialog_alert);
                } else {
                    // updateUser posts the saved UserInfo, so the form is saved before the call.
                    UserInfo userData = ModelManager.getLoginData();
                    userData.firstName = firstNameText.getText().toString();
                    userData.lastName = lastNameText.getText().toString();
                    userData.phoneNumber = phoneText.getText().toString();
                    userData.save();
                    new accountTask(false).execute();
                }
            }
        });

        ((Button) findViewById(R.id.changePasswordButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // contentEquals compares exact characters, so "new789" against "New789" shows the
                // mismatch message.
                String password = password1Text.getText().toString();
                if (password.length() == 0) {
                    showMessage("Password needed", "Please enter your password.", android.R.drawable.ic_dialog_alert);
                } else if (!password.contentEquals(password2Text.getText().toString())) {
                    showMessage("Passwords do not match", "Please confirm both passwords.", android.R.drawable.ic_dialog_alert);
                } else {
                    // Kept in a field so onPostExecute can save the same value locally once the
                    // server accepts it.
                    newPassword = password;
                    new accountTask(true).execute();
                }
            }
        });

        ((Button) findViewById(R.id.logoutButton)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After this, the test finds an empty saved email and no VehicleInfo rows.
                ModelManager.clearUserData();
                finish();
            }
        });
    }

    private void showMessage(String title, String message, int icon) {
        AlertDialog alertDialog = new AlertDialog.Builder(UserAccountActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Not cancelable, so only Ok closes the dialog; its listener does nothing beyond the
        // default dismiss.
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(icon);
        alertDialog.show();
    }

    /**
     * Sends the profile update, or the password change when changingPassword is set. The server
     * checks the change against the current saved password, so the new one is saved locally only
     * after it succeeded.
     */
    public class accountTask extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        boolean didErrorOut = false;
        boolean changingPassword;

        accountTask(boolean changingPassword) {
            this.changingPassword = changingPassword;
        }

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserAccountActivity.this, "Saving", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (changingPassword) {
                    ConnectionManager.changePassword(newPassword);
                } else {
                    ConnectionManager.updateUser();
                }
            } catch (Exception e) {
                // Any exception, from the network or a server refusal, ends in the one generic
                // failure message, and the local password stays unchanged.
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            if (didErrorOut) {
                showMessage("Update failed!", "There was a problem saving your information. Please try again later.", android.R.drawable.ic_dialog_alert);
            } else if (changingPassword) {
                // Both password fields get the new value, so the saved record stays consistent
                // with what the server now holds.
                UserInfo userData = ModelManager.getLoginData();
                userData.password = newPassword;
                userData.password2 = newPassword;
                userData.save();
                // The fields are cleared only on success; on failure the typed passwords stay so
                // the user can retry.
                password1Text.setText("");
                password2Text.setText("");
                showMessage("Password changed", "Your password has been changed.", android.R.drawable.ic_dialog_info);
            } else {
                showMessage("Saved", "Your information has been updated.", android.R.drawable.ic_dialog_info);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling skips onPostExecute, so no message appears; the name and phone already
            // saved locally by the Save handler stay saved.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

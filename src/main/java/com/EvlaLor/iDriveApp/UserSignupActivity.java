/*
 * Collects signup details from a form, checks them on the device and then runs a chain of
 * background tasks that call ConnectionManager, each showing a ProgressHUD while it works. The
 * signup button saves the form into the UserInfo from ModelManager.getLoginData() and starts
 * registerUser. If the server answers "Email exists", fetchVehicleInfo runs, and if that succeeds,
 * updateUserProfile runs. A successful registerUser or updateUserProfile shows a dialog whose Ok
 * button starts registerDeviceToken when the stored device token is non-empty, or else closes the
 * activity. Each task records a failure in didErrorOut on the worker thread and picks the next
 * step in onPostExecute on the UI thread.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

/**
 * The task classes are inner, not static, so they can reach UserSignupActivity.this to build
 * dialogs and to finish the activity.
 */
public class UserSignupActivity extends AppCompatActivity {

    /**
     * Last step of the chain: onPostExecute closes the activity whether or not registerGCM threw,
     * so the user is never held on this screen by a device-registration failure.
     */
    public class registerDeviceToken extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        /**
         * Set in onPreExecute, which AsyncTask runs on the UI thread before any other callback, so
         * the later callbacks and onCancel can use it without a null check.
         */
        ProgressHUD mProgressHUD;
        /**
         * Written by doInBackground on the worker thread and only acted on after that method has
         * returned.
         */
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            // Passing this task as the cancel listener routes a cancelled HUD to onCancel below.
            mProgressHUD = ProgressHUD.show(UserSignupActivity.this, "Registering Device", true, false, this);
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                // The HUD may only be touched on the UI thread, so the message goes through
                // publishProgress to onProgressUpdate instead of being set here.
                this.publishProgress("Registering Device");
                // Any exception is swallowed into didErrorOut, so doInBackground itself never
                // fails the task.
                ConnectionManager.registerGCM();
            } catch (Exception e) {
                this.didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first published string is shown, and each publishProgress call here passes
            // exactly one.
            this.mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.mProgressHUD.dismiss();
            super.onPostExecute(result);
            UserSignupActivity.this.finish();
        }

        /**
         * cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead of
         * onPostExecute. A cancelled task therefore neither finishes the activity nor starts the
         * next task in the chain.
         */
        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
            this.mProgressHUD.dismiss();
        }
    }

    /**
     * Reached only from fetchVehicleInfo's success path, that is, after the email was found to
     * exist and fetchVehicles did not throw.
     */
    public class updateUserProfile extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserSignupActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                this.publishProgress("Connecting");
                ConnectionManager.updateUser();
            } catch (Exception e) {
                this.didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            this.mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.mProgressHUD.dismiss();
            super.onPostExecute(result);
            // Unlike the failures in registerUser and fetchVehicleInfo, this path leaves the saved
            // credentials in place, and the activity stays open for another try.
            if (this.didErrorOut) {
                AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                alertDialog.setTitle("Registration failed!");
                alertDialog.setMessage("Please confirm your information and try again.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            } else {
                AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                alertDialog.setTitle("Congrats!");
                alertDialog.setMessage("You have registered successfully.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    // Runs only when the user taps Ok, because the dialog is not cancelable, so
                    // the device-token step cannot start before the user has seen the success
                    // message.
                    public void onClick(DialogInterface dialog, int which) {
                        UserInfo userData = ModelManager.getLoginData();
                        // A non-empty token hands off to registerDeviceToken, which closes the
                        // activity itself. An empty token closes the activity at once.
                        if (userData.devicetoken.length() > 0) {
                            try {
                                registerDeviceToken fetch = new registerDeviceToken();
                                fetch.execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                                UserSignupActivity.this.finish();
                            }
                        } else {
                            UserSignupActivity.this.finish();
                        }
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            }
        }

        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
            this.mProgressHUD.dismiss();
        }
    }

    /**
     * Handles an email that is already registered. Success of fetchVehicles is taken as proof that
     * the entered credentials fit that account, and the profile is then updated. Failure is
     * reported as a wrong password for the existing email.
     */
    public class fetchVehicleInfo extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserSignupActivity.this, "Checking Account", true, false, this);
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                this.publishProgress("Connecting");
                ConnectionManager.fetchVehicles();
            } catch (Exception e) {
                this.didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            this.mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.mProgressHUD.dismiss();
            super.onPostExecute(result);
            if (this.didErrorOut) {
                // Before reporting the failure, email and both passwords are blanked in the stored
                // UserInfo and saved, so the rejected credentials are not kept. The form fields
                // are left as typed, and the next signup click reads them again anyway.
                UserInfo userData = ModelManager.getLoginData();
                if (userData != null) {
                    userData.email = "";
                    userData.password = "";
                    userData.password2 = "";
                    userData.save();
                }
                AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                alertDialog.setTitle("Registration failed!");
                alertDialog.setMessage("This email has already been registered and the password is incorrect.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            } else {
                // Continues the chain: a fresh task is built because an AsyncTask instance can be
                // executed only once.
                updateUserProfile fetch = new updateUserProfile();
                fetch.execute();
            }
        }

        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
            this.mProgressHUD.dismiss();
        }
    }

    /**
     * First task started by the signup button. Depending on the error message it either finishes
     * the flow itself or hands over to fetchVehicleInfo.
     */
    public class registerUser extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {

        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;
        /**
         * Holds the exception message from registerUser. getMessage may return null, so the check
         * in onPostExecute tests for null before comparing.
         */
        String errorMessage = "";

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(UserSignupActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }

        protected Void doInBackground(Void... params) {
            try {
                this.publishProgress("Connecting");
                ConnectionManager.registerUser();
            } catch (Exception e) {
                this.didErrorOut = true;
                this.errorMessage = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            this.mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.mProgressHUD.dismiss();
            super.onPostExecute(result);
            if (this.didErrorOut) {
                // Only an exact, case-sensitive match of "Email exists" takes the existing-account
                // path. For example, "email exists" or a null message falls to the generic failure
                // branch, which clears the saved credentials.
                if (this.errorMessage != null && this.errorMessage.contentEquals("Email exists")) {
                    fetchVehicleInfo fetch = new fetchVehicleInfo();
                    fetch.execute();
                } else {
                    UserInfo userData = ModelManager.getLoginData();
                    if (userData != null) {
                        userData.email = "";
                        userData.password = "";
                        userData.password2 = "";
                        userData.save();
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("Registration failed!");
                    alertDialog.setMessage("Please confirm your information and try again.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
            } else {
                // Success is handled as in updateUserProfile: the user confirms, then the
                // device-token step runs or the activity closes.
                AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                alertDialog.setTitle("Congrats!");
                alertDialog.setMessage("You have registered successfully.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        UserInfo userData = ModelManager.getLoginData();
                        if (userData.devicetoken.length() > 0) {
                            try {
                                registerDeviceToken fetch = new registerDeviceToken();
                                fetch.execute();
                            } catch (Exception e) {
                                e.printStackTrace();
                                UserSignupActivity.this.finish();
                            }
                        } else {
                            UserSignupActivity.this.finish();
                        }
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            }
        }

        public void onCancel(DialogInterface dialog) {
            this.cancel(true);
            this.mProgressHUD.dismiss();
        }
    }

    /**
     * Wires the two buttons. All checks and the start of the network chain happen in the signup
     * click handler, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_signup_activity);

        Button signupButton = (Button) findViewById(R.id.signupButton);
        signupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText email = (EditText) findViewById(R.id.emailText);
                EditText password = (EditText) findViewById(R.id.password1Text);
                EditText password2 = (EditText) findViewById(R.id.password2Text);
                EditText firstName = (EditText) findViewById(R.id.firstNameText);
                EditText lastName = (EditText) findViewById(R.id.lastNameText);
                EditText phone = (EditText) findViewById(R.id.phoneText);
                // Reuses the stored login record when one exists, so fields not on this form, such
                // as devicetoken, keep their saved values. A new UserInfo is made only when
                // getLoginData returns null.
                UserInfo userData = ModelManager.getLoginData();
                if (userData == null) {
                    userData = new UserInfo();
                }
                userData.email = email.getText().toString();
                userData.password = password.getText().toString();
                userData.password2 = password2.getText().toString();
                userData.phoneNumber = phone.getText().toString();
                userData.firstName = firstName.getText().toString();
                userData.lastName = lastName.getText().toString();
                // The checks run in a fixed order and only the first failing one shows a dialog.
                // For example, with email and phone both empty, only "Email needed" appears.
                // password2 has no empty check of its own, but an empty password2 with a non-empty
                // password fails the match test below.
                if (userData.email.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("Email needed");
                    alertDialog.setMessage("Please enter your email address.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (userData.password.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("Password needed");
                    alertDialog.setMessage("Please enter your password.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (userData.phoneNumber.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("Phone needed");
                    alertDialog.setMessage("Please enter your phone number.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (userData.firstName.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("First Name needed");
                    alertDialog.setMessage("Please enter your first name.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (userData.lastName.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("Last Name needed");
                    alertDialog.setMessage("Please enter your last name.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (!userData.password.contentEquals(userData.password2)) {
                    AlertDialog alertDialog = new AlertDialog.Builder(UserSignupActivity.this).create();
                    alertDialog.setTitle("Passwords do not match");
                    alertDialog.setMessage("Please confirm both passwords.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else {
                    // The record is saved before the task starts, so whatever reads the login data
                    // during registration sees the values just entered.
                    userData.save();
                    // A new registerUser is created on each valid click. Tapping again while one
                    // is running starts a second independent chain.
                    registerUser fetchCall = new registerUser();
                    fetchCall.execute();
                }
            }
        });

        Button cancelButton = (Button) findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen without saving, so edits made on the form since the last
                // successful check are not persisted.
                UserSignupActivity.this.finish();
            }
        });
    }
}

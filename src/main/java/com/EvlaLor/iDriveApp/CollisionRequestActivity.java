/*
 * Collects a collision repair request from a form and sends it in the background. onCreate finds
 * seven text fields and prefills name, phone and email from the stored login data. It also
 * attaches a submit handler that checks the fields in a fixed order and stops at the first empty
 * one with an alert. When every field is filled, the handler copies them into the shared
 * postObject and starts a submitData task. That task shows a progress indicator, sends postObject
 * off the UI thread, then reports success or failure in a dialog; postObject must be set before
 * the task executes, because the task reads it and takes no other input.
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
import com.EvlaLor.iDriveApp.Models.ScheduleServicePost;
import com.EvlaLor.iDriveApp.Models.UserInfo;

import java.util.Date;

public class CollisionRequestActivity extends AppCompatActivity {

    /**
     * The seven inputs are looked up once in onCreate and then read by the submit handler;
     * validation looks only at their current length, so a field holding only spaces counts as
     * filled.
     */
    EditText nameText;
    EditText emailText;
    EditText phoneText;
    EditText yearText;
    EditText makeText;
    EditText modelText;
    EditText notesText;
    /**
     * Written on the UI thread by the submit handler just before a new submitData is executed, and
     * read by that task's doInBackground; each valid submit replaces it with a fresh object.
     */
    public ScheduleServicePost postObject;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collision_request_activity);
        getSupportActionBar().setTitle("Collision Request");
        nameText = (EditText) findViewById(R.id.nameText);
        emailText = (EditText) findViewById(R.id.emailText);
        phoneText = (EditText) findViewById(R.id.phoneText);
        notesText = (EditText) findViewById(R.id.notesText);
        yearText = (EditText) findViewById(R.id.yearText);
        makeText = (EditText) findViewById(R.id.makeText);
        modelText = (EditText) findViewById(R.id.modelText);
        // Login data may be absent; in that case the contact fields start empty and the user types
        // them in.
        UserInfo userData = ModelManager.getLoginData();
        if (userData != null) {
            // Each null name part becomes an empty string, so with firstName null and lastName "B"
            // the field shows " B", and with both null it holds a single space of length 1.
            nameText.setText( (userData.firstName == null ? "" : userData.firstName) + " " + (userData.lastName == null ? "" : userData.lastName));
            phoneText.setText(userData.phoneNumber);
            emailText.setText(userData.email);
        }
        Button submitbutton = (Button) findViewById(R.id.submitButton);
        // Validation is a chain of else-if checks in the order name, email, phone, year, make,
        // model, notes; only the first empty field gets a dialog, so a form missing both email and
        // year reports email alone, and nothing is sent until every field is non-empty.
        submitbutton.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(View v) {
                                                if (nameText.length() == 0)
                                                {
                                                    // Every alert here is non-cancelable, so Back does
                                                    // not close it; tapping Ok still dismisses it
                                                    // because an AlertDialog closes itself after any
                                                    // button click, which is why the listener bodies are
                                                    // empty.
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter your Name.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else  if (emailText.length() == 0)
                                                {
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter your Email.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                            // Close dialog
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else  if (phoneText.length() == 0)
                                                {
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter your Phone.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                            // Close dialog
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else  if (yearText.length() == 0)
                                                {
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter your vehicle Year.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                            // Close dialog
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else  if (makeText.length() == 0)
                                                {
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter your vehicle Make.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                            // Close dialog
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else if (modelText.length() == 0)
                                                {
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter vehicle Model.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                            // Close dialog
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else if (notesText.length() == 0)
                                                {
                                                    AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                                                    dialog.setTitle("Information Needed!");
                                                    dialog.setMessage("Please enter a description.");
                                                    dialog.setCancelable(false);
                                                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int buttonId) {
                                                            // Close dialog
                                                        }
                                                    });
                                                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                                                    dialog.show();
                                                }
                                                else {
                                                    // All seven values are copied as the user typed
                                                    // them, as strings, with no trimming and no check
                                                    // that Year is numeric or that Email is well formed.
                                                    postObject = new ScheduleServicePost();
                                                    postObject.Name = nameText.getText().toString();
                                                    postObject.Email = emailText.getText().toString();
                                                    postObject.PhoneNumber = phoneText.getText().toString();
                                                    postObject.Year = yearText.getText().toString();
                                                    postObject.Make = makeText.getText().toString();
                                                    postObject.Model = modelText.getText().toString();
                                                    // ScheduleTime is the moment of submit in the
                                                    // "/Date(ms)/" JSON date form, counting milliseconds
                                                    // since the Unix epoch: getTime() returning 1234
                                                    // gives "/Date(1234)/".
                                                    Date dt = new Date();
                                                    postObject.ScheduleTime = "/Date(" + dt.getTime() +")/";
                                                    postObject.Comments = notesText.getText().toString();
                                                    // An AsyncTask instance can be executed only once,
                                                    // so every valid submit creates a new submitData
                                                    // rather than reusing an earlier one.
                                                    submitData fetch = new submitData();
                                                    fetch.execute();
                                                }
                                            }

                                        }
        );

    }


    /**
     * Follows the AsyncTask lifecycle: onPreExecute, onProgressUpdate and onPostExecute run on the
     * UI thread, and doInBackground runs on a worker thread. The task is also the cancel listener
     * for its own progress indicator.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener  {
        ProgressHUD mProgressHUD;
        /**
         * Set on the worker thread when sending throws and read in onPostExecute to choose the
         * failure dialog; it starts false for each new task, so an earlier failure does not carry
         * over.
         */
        boolean didErrorOut = false;
        @Override
        protected void onPreExecute() {
            // The task itself is passed as the OnCancelListener, which is how onCancel below is
            // reached; the indicator must exist before doInBackground publishes progress, and
            // AsyncTask runs onPreExecute first.
            mProgressHUD = ProgressHUD.show(CollisionRequestActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // publishProgress only queues a UI-thread call to onProgressUpdate; the text
                // matches the indicator's initial message.
                publishProgress("Connecting");
                // Any exception, not only a network error, is caught and reduced to the flag, so
                // the user sees the generic failure dialog with no detail of the cause.
                ConnectionManager.sendCollisionMessage(postObject);
            }
            catch (Exception ex){
                didErrorOut = true;
            }

            // The result type is Void, so the outcome travels through didErrorOut instead of the
            // return value.
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Only the first published string is shown; doInBackground publishes exactly one.
            mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void result) {

            // The indicator is dismissed before either dialog appears. AsyncTask does not call
            // onPostExecute for a task cancelled through onCancel, so a cancelled send shows
            // neither the success nor the failure dialog.
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            if (didErrorOut)
            {
                AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                dialog.setTitle("Request failed!");
                dialog.setMessage("There was a problem sending the request. Please try again later.");
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Close dialog
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            }
            else
            {
                // Success is reported whenever sendCollisionMessage returned without throwing; no
                // response content is examined.
                AlertDialog dialog = new AlertDialog.Builder(CollisionRequestActivity.this).create();
                dialog.setTitle("Thank you!");
                dialog.setMessage("We have received your request.");
                dialog.setCancelable(false);
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        // Close dialog
                    }
                });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) may interrupt the worker thread, and whether the send stops depends on
            // whether it responds to interruption; AsyncTask then calls onCancelled instead of
            // onPostExecute.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

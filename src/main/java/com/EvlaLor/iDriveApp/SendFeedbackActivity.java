/*
 * Collects a feedback message with the sender's name, email and phone, prefilled from the
 * logged-in user's data when there is one, and sends it to the server off the UI thread. The
 * submit handler checks the four fields in order. Once all are filled, it copies them into the
 * shared postObject field and starts a submitData task. That task shows a progress overlay, hands
 * postObject to ConnectionManager on a worker thread, and reports success or failure in a dialog.
 * postObject must be set before the task runs, because the task reads the field rather than taking
 * a parameter.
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
import com.EvlaLor.iDriveApp.Models.SendFeedbackPost;
import com.EvlaLor.iDriveApp.Models.UserInfo;

public class SendFeedbackActivity extends AppCompatActivity {
    EditText nameText;
    EditText emailText;
    EditText phoneText;
    EditText notesText;
    /**
     * Filled by the submit handler just before a submitData task starts, and read from here by
     * that task's background step.
     */
    public SendFeedbackPost postObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_feedback_activity);
        getSupportActionBar().setTitle("Send Feedback");

        nameText = (EditText)findViewById(R.id.nameText);
        emailText = (EditText)findViewById(R.id.emailText);
        phoneText = (EditText)findViewById(R.id.phoneText);
        notesText = (EditText)findViewById(R.id.notesText);

        // fill in the fields
        UserInfo userData = ModelManager.getLoginData();
        // getLoginData may return null, in which case the name, phone and email fields start
        // empty. Otherwise each null part is replaced by an empty string so setText never receives
        // null.
        if (userData != null) {
            // Joins the two parts with a space, so firstName "Ana" with a null lastName gives "Ana
            // ". If both are null the field holds a single space, which has length 1 and passes
            // the empty-name check below.
            String name = (userData.firstName == null ? "" : userData.firstName) + " " + (userData.lastName == null ? "" : userData.lastName);
            nameText.setText(name);
            String phone = (userData.phoneNumber == null ? "" : userData.phoneNumber);
            phoneText.setText(phone);
            String email = (userData.email == null ? "" : userData.email);
            emailText.setText(email);
        }


        Button submitbutton = (Button)findViewById(R.id.submitButton);
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first empty field in the order name, email, phone, notes is reported.
                // The user presses Ok and submits again to see the next one.
                if (nameText.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SendFeedbackActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your Name.");
                    // A non-cancelable dialog ignores the back key. The empty Ok handler is enough
                    // because pressing a dialog button dismisses it.
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
                else if (emailText.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SendFeedbackActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your Email.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
                else if (phoneText.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SendFeedbackActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your Phone.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
                else if (notesText.length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(SendFeedbackActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter a description.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }
                    );
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
                else {
                    // OK, gather the values
                    postObject = new SendFeedbackPost();
                    // Values are copied exactly as typed; no trimming or format check is done on
                    // the email or phone.
                    postObject.Name = nameText.getText().toString();
                    postObject.Email = emailText.getText().toString();
                    postObject.PhoneNumber = phoneText.getText().toString();
                    postObject.Comments = notesText.getText().toString();

                    // submit
                    submitData fetch = new submitData();
                    fetch.execute();
                }
            }
        });
    }

    /**
     * Follows the AsyncTask life cycle: onPreExecute, onProgressUpdate and onPostExecute run on
     * the UI thread, and doInBackground runs on a worker thread. It also listens for cancellation
     * of its own progress overlay.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        /**
         * Set on the worker thread when sending throws, and read in onPostExecute, where AsyncTask
         * makes the write visible.
         */
        boolean didErrorOut = false;

        protected void onPreExecute() {
            // Passes itself as the cancel listener, so cancelling the overlay reaches onCancel
            // below.
            mProgressHUD = ProgressHUD.show(SendFeedbackActivity.this, "Connecting", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... v) {
            try {
                publishProgress("Connecting");
                // Any exception from the send is caught and only recorded in didErrorOut. The
                // exception itself is dropped.
                ConnectionManager.sendFeedbackMessage(postObject);
            }
            catch (Exception e) {
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // values[0] is the single string given to publishProgress, here "Connecting".
            mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void v) {
            // The overlay is closed before either result dialog is shown.
            mProgressHUD.dismiss();
            super.onPostExecute(v);

            // A send that returns without throwing counts as success and shows the thank-you
            // dialog.
            if (didErrorOut) {
                // there was a problem
                AlertDialog alertDialog = new AlertDialog.Builder(SendFeedbackActivity.this).create();
                alertDialog.setTitle("Request failed!");
                alertDialog.setMessage("There was a problem sending the request. Please try again later.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
            else {
                // feedback sent
                AlertDialog alertDialog = new AlertDialog.Builder(SendFeedbackActivity.this).create();
                alertDialog.setTitle("Thank you!");
                alertDialog.setMessage("We value your feedback.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancel them
            this.cancel(true);
            // After cancel, AsyncTask skips onPostExecute, so neither result dialog appears and
            // the overlay has to be dismissed here.
            mProgressHUD.dismiss();
        }
    }
}

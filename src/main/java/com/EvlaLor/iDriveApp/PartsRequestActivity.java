/*
 * Collects a parts request from a form and sends it to the server. onCreate pre-fills name, phone
 * and email from any saved login. The submit button then checks seven fields in a fixed order and
 * stops at the first empty one with an alert. Once all are filled, the values are copied into
 * postObject and submitData posts it in the background, then reports success or failure in a
 * dialog. postObject is written on the UI thread before the task starts and is read by the task's
 * background step.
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
import com.EvlaLor.iDriveApp.Models.PartsMessagePost;
import com.EvlaLor.iDriveApp.Models.UserInfo;

public class PartsRequestActivity extends AppCompatActivity {

    EditText nameText;
    EditText emailText;
    EditText phoneText;
    EditText notesText;
    EditText yearText;
    EditText makeText;
    EditText modelText;
    /**
     * Built fresh on each valid submit; the running submitData reads it from its background
     * thread, so it has to be set before execute is called.
     */
    public PartsMessagePost postObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parts_request_activity);
        getSupportActionBar().setTitle("Request Parts");

        nameText = (EditText) findViewById(R.id.nameText);
        emailText = (EditText) findViewById(R.id.emailText);
        phoneText = (EditText) findViewById(R.id.phoneText);
        notesText = (EditText) findViewById(R.id.notesText);

        yearText = (EditText) findViewById(R.id.yearText);
        makeText = (EditText) findViewById(R.id.makeText);
        modelText = (EditText) findViewById(R.id.modelText);

        // Only name, phone and email are pre-filled; the vehicle fields and the description start
        // empty.
        UserInfo userData = ModelManager.getLoginData();
        if(userData != null) {
            // Null name parts become empty strings before joining, so a record with no first or
            // last name yields " ", a single space, which has length 1 and passes the name check
            // below.
            nameText.setText((userData.firstName == null ? "" : userData.firstName) + " " + (userData.lastName == null ? "" : userData.lastName));
            phoneText.setText(userData.phoneNumber);
            emailText.setText(userData.email);
        }

        Button submitbutton = (Button) findViewById(R.id.submitButton);
        submitbutton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Checks run in the order name, email, phone, year, make, model, description, and
                // each tap reports only the first empty field, so a form missing both email and
                // model shows just the email alert. Only emptiness is tested, not format.
                if (nameText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your Name.");
                    // Not cancelable, so the dialog closes only through its Ok button, whose
                    // listener adds nothing beyond the default dismissal.
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (emailText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your Email.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (phoneText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your Phone.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (yearText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your vehicle Year.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (makeText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter your vehicle Make.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                } else if (modelText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter vehicle Model.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }  else if (notesText.getText().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                    alertDialog.setTitle("Information Needed!");
                    alertDialog.setMessage("Please enter a description.");
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.show();
                }
                else {
                    // A new PartsMessagePost replaces any earlier one on each submission, and
                    // every field is copied as plain text, with the description going into
                    // Comments.
                    postObject = new PartsMessagePost();
                    postObject.Name = nameText.getText().toString();
                    postObject.Email = emailText.getText().toString();
                    postObject.PhoneNumber = phoneText.getText().toString();

                    postObject.Year = yearText.getText().toString();
                    postObject.Make = makeText.getText().toString();
                    postObject.Model = modelText.getText().toString();

                    postObject.Comments = notesText.getText().toString();

                    // An AsyncTask instance can run only once, so a new one is made for every
                    // submission.
                    submitData fetch = new submitData();
                    fetch.execute();
                }
            }
        });
    }

    /**
     * Posts postObject under a progress dialog and then tells the user the outcome; didErrorOut is
     * the only channel from the background step to the result dialog.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        /**
         * Set when sendPartsMessage throws; any exception counts as failure, and a normal return
         * counts as success.
         */
        boolean didErrorOut = false;
        @Override
        protected void onPreExecute() {
            // The task passes itself as the dialog's cancel listener, so cancelling the dialog
            // reaches onCancel below.
            mProgressHUD = ProgressHUD.show(PartsRequestActivity.this, "Connecting", true, false, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                publishProgress("Connecting");
                // Runs off the UI thread; the publishProgress call above hands "Connecting" to
                // onProgressUpdate, which updates the dialog on the UI thread.
                ConnectionManager.sendPartsMessage(postObject);
            } catch (Exception e) {
                didErrorOut = true;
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

            // The form is left filled in after either outcome, so after a failure the user can
            // retry with the same input.
            if(didErrorOut) {
                AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                alertDialog.setTitle("Request failed!");
                alertDialog.setMessage("There was a problem sending the request. Please try again later.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
            else {
                AlertDialog alertDialog = new AlertDialog.Builder(PartsRequestActivity.this).create();
                alertDialog.setTitle("Thank you!");
                alertDialog.setMessage("We have received your request.");
                alertDialog.setCancelable(false);
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling marks the task cancelled, so AsyncTask calls onCancelled instead of
            // onPostExecute and neither result dialog appears, even though the background step may
            // already have sent the request.
            cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

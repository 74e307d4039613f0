/*
 * Collects a quote request from a form and sends it to the dealer in the background. The contact
 * fields are prefilled from the stored login, and the vehicle fields from an inventory record when
 * one is passed in the intent. On submit, the required fields are checked in order, and the first
 * empty one is reported in a dialog. Otherwise the fields are packed into postObject and a
 * submitData task is started. That task shows a progress HUD, sends the message, and ends with a
 * success or failure dialog.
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
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.EvlaLor.iDriveApp.Models.SalesMessagePost;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.activeandroid.query.Select;

public class QuoteRequestActivity extends AppCompatActivity {
    EditText nameText;
    EditText emailText;
    EditText phoneText;
    EditText notesText;
    EditText yearText;
    EditText makeText;
    EditText modelText;


    /**
     * Stays null when no inventory id is passed or the lookup fails. A null value later makes
     * submitData send to the default dealer id instead of the vehicle's store.
     */
    InventoryVehicleSearchResults vehicle;
    /**
     * Rebuilt on the UI thread at each valid submit and read by submitData on its background
     * thread.
     */
    public SalesMessagePost postObject;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quote_request_activity);
        getSupportActionBar().setTitle("Request Quote");

        nameText = (EditText)findViewById(R.id.nameText);
        emailText = (EditText)findViewById(R.id.emailText);
        phoneText = (EditText)findViewById(R.id.phoneText);
        notesText = (EditText)findViewById(R.id.notesText);
        yearText = (EditText)findViewById(R.id.yearText);
        makeText = (EditText)findViewById(R.id.makeText);
        modelText = (EditText)findViewById(R.id.modelText);

        UserInfo userData = ModelManager.getLoginData();

        if (userData != null) {
            // Null parts become empty strings around the space. For example, firstName "Ann" with
            // lastName null gives "Ann ", and both null give " ", which has length 1 and passes
            // the name check.
            nameText.setText((userData.firstName == null ? "" : userData.firstName) + " " + (userData.lastName == null ? "" : userData.lastName));
            phoneText.setText((userData.phoneNumber == null ? "" : userData.phoneNumber));
            emailText.setText((userData.email == null ? "" : userData.email));
        }
    
        try {
            // If the intent carries no extras, getExtras returns null. The resulting exception is
            // caught below, and the form keeps only the login prefill.
            long Id = getIntent().getExtras().getLong("InventoryRecordId", 0);

            // Only positive ids are looked up, so the default of 0 skips the database read.
            if (Id > 0)
            {
                // Loads the local ActiveAndroid row with this Id. executeSingle yields null when
                // no row matches.
                vehicle = new Select().from(InventoryVehicleSearchResults.class).where("Id = ?", Id).executeSingle();

                if (vehicle != null)
                {
                    // Prefilling the notes means the description check on submit passes unless the
                    // user clears it.
                    notesText.setText("I would like to get a quote regarding:\n" + vehicle.VehicleMake + "\n\n" + vehicle.VehicleModel + "\n\nStock # " + vehicle.Stock);
                    yearText.setText(vehicle.Year.toString());
                    makeText.setText(vehicle.VehicleMake);
                    modelText.setText(vehicle.VehicleModel);
                }
            }
        }
        catch (Exception ex) {

        }

        Button submitbutton = (Button)findViewById(R.id.submitButton);
        submitbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order name, email, phone, notes, and only the first empty
                // field gets a dialog. length counts characters, so whitespace alone passes. Year,
                // make and model are never required.
                if (nameText.length() == 0)
                {
                    AlertDialog dialog = new AlertDialog.Builder(QuoteRequestActivity.this).create();
                    dialog.setTitle("Information Needed!");
                    dialog.setMessage("Please enter your Name.");
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int buttonId) {
                                }
                            });
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.show();
                }
                else if (emailText.length() == 0)
                {
                    AlertDialog dialog = new AlertDialog.Builder(QuoteRequestActivity.this).create();
                    dialog.setTitle("Information Needed!");
                    dialog.setMessage("Please enter your Email.");
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int buttonId) {
                                }
                            });
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.show();
                }
                else if (phoneText.length() == 0)
                {
                    AlertDialog dialog = new AlertDialog.Builder(QuoteRequestActivity.this).create();
                    dialog.setTitle("Information Needed!");
                    dialog.setMessage("Please enter your Phone.");
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int buttonId) {
                                }
                            });
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.show();
                }
                else if (notesText.length() == 0)
                {
                    AlertDialog dialog = new AlertDialog.Builder(QuoteRequestActivity.this).create();
                    dialog.setTitle("Information Needed!");
                    dialog.setMessage("Please enter a description.");
                    dialog.setCancelable(false);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int buttonId) {
                                }
                            });
                    dialog.setIcon(android.R.drawable.ic_dialog_alert);
                    dialog.show();
                }
                else //everything is good, send data
                {
                    postObject = new SalesMessagePost();
                    postObject.Name = nameText.getText().toString();
                    postObject.Email = emailText.getText().toString();
                    postObject.PhoneNumber = phoneText.getText().toString();

                    // The vehicle fields are folded into the comments. For example, year 2015,
                    // make A and model B give "Year: 2015 Make: A Model: B", then a newline and
                    // the notes. Empty fields leave blank gaps after each label.
                    String ymm = "Year: " + yearText.getText().toString() + " Make: " + makeText.getText().toString() + " Model: " + modelText.getText().toString();
                    postObject.Comments = ymm + "\n" + notesText.getText().toString();

                    // Each valid tap starts a new task, so tapping again before one finishes sends
                    // another request.
                    submitData fetch = new submitData();
                    fetch.execute();
                }
            }
        });
    }

    /**
     * Shows a progress HUD, sends postObject on a background thread, and reports the outcome in a
     * dialog on the UI thread. It also serves as the HUD's cancel listener.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            // Passing this task as the cancel listener routes a cancel of the HUD to onCancel
            // below.
            mProgressHUD = ProgressHUD.show(QuoteRequestActivity.this, "Connecting", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Triggers onProgressUpdate on the UI thread, which sets the HUD text to this
                // string.
                publishProgress("Connecting");

                // A request tied to an inventory vehicle goes to that vehicle's store id.
                // Otherwise it goes to the dealer id from ModelManager.
                if (vehicle != null)
                    ConnectionManager.sendSalesMessage(postObject, vehicle.StoreMobileInfoId);
                else
                    ConnectionManager.sendSalesMessage(postObject, ModelManager.getDealerId());
            } catch (Exception e) {
                // Any exception from the send is recorded here instead of being rethrown.
                // onPostExecute reads this flag afterwards on the UI thread.
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Each publishProgress call in this task passes exactly one string, so values[0] is
            // that message.
            mProgressHUD.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void x) {
            // The HUD is dismissed before either result dialog is shown.
            mProgressHUD.dismiss();

            super.onPostExecute(x);

            // After cancel(true), AsyncTask calls onCancelled rather than this method, so a
            // cancelled request shows neither dialog.
            if (this.didErrorOut == true) {
                AlertDialog dialog = new AlertDialog.Builder(QuoteRequestActivity.this).create();
                dialog.setTitle("Request failed!");
                dialog.setMessage("There was a problem sending the request. Please try again later.");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int buttonId) {
                            }
                        });
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.show();
            }
            else
            {
                AlertDialog dialog = new AlertDialog.Builder(QuoteRequestActivity.this).create();
                dialog.setTitle("Thank you!");
                dialog.setMessage("We have received your request.");
                dialog.setCancelable(false);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int buttonId) {
                            }
                        });
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // cancel(true) may interrupt the background thread, but a message already sent is not
            // undone. Dismissing the HUD here closes it without waiting for onPostExecute.
            this.cancel(true);
            mProgressHUD.dismiss();
        }
    }
}

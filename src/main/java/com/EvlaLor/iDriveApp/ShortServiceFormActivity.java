/*
 * Opens a service-request web form in the browser with the user's first name, last name and phone
 * number already filled in. onCreate prefills the three fields from the logged-in user. The submit
 * handler checks that none is empty, builds the form address from two string resources and the
 * encoded field values, and hands it to an ACTION_VIEW intent. If that intent cannot start, a
 * dialog reports it instead of the exception leaving the click handler.
 */
package com.EvlaLor.iDriveApp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;

public class ShortServiceFormActivity extends AppCompatActivity {
    EditText firstNameText;
    EditText lastNameText;
    EditText phoneText;
    /**
     * Read once in onCreate to prefill the form; later steps read the text fields, not this
     * object.
     */
    UserInfo user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The user object is dereferenced directly below, so a logged-in user must exist before
        // this screen opens.
        setContentView(R.layout.activity_short_service_form);

        firstNameText = (EditText) findViewById(R.id.firstNameText);
        lastNameText = (EditText) findViewById(R.id.lastNameText);
        phoneText = (EditText) findViewById(R.id.phoneText);

        //pull the user details from the manager
        user = ModelManager.getLoginData();

        //prefill the phone number
        phoneText.setText(user.phoneNumber);

        //prefill the first name
        firstNameText.setText(user.firstName);

        //prefill the last name
        lastNameText.setText(user.lastName);

        // A null value leaves its field empty, since TextView.setText treats null as empty text.
        Button submitButton = (Button) findViewById(R.id.submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                //validate the form, notify user if something is wrong
                if (firstNameText.getText().toString().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(ShortServiceFormActivity.this).create();
                    alertDialog.setTitle("First Name Required");
                    alertDialog.setMessage("Please enter your First Name.");
                    // The dialog closes only through Ok, whose empty handler relies on the button
                    // dismissing the dialog.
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
                else if (lastNameText.getText().toString().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(ShortServiceFormActivity.this).create();
                    alertDialog.setTitle("Last Name Required");
                    alertDialog.setMessage("Please enter your Last Name.");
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
                else if (phoneText.getText().toString().length() == 0) {
                    AlertDialog alertDialog = new AlertDialog.Builder(ShortServiceFormActivity.this).create();
                    alertDialog.setTitle("Phone Number Required");
                    alertDialog.setMessage("Please enter your Phone Number.");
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
                    String formUrl = getString(R.string.RequestServiceUrl);
                    String vid = getString(R.string.Timehighwayvid);
                    // user input is encoded so it cannot alter the query
                    String strWebUrl = String.format("%svid=%s&rid=any&ln=%s&fn=%s&pn=%s", formUrl, vid, Uri.encode(lastNameText.getText().toString()), Uri.encode(firstNameText.getText().toString()), Uri.encode(phoneText.getText().toString()));
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strWebUrl));
                    try {
                        // Throws, for example ActivityNotFoundException, when no app can open the
                        // URL, and that case shows the dialog below.
                        startActivity(myIntent);
                    }
                    catch (Exception e) {
                        AlertDialog alertDialog = new AlertDialog.Builder(ShortServiceFormActivity.this).create();
                        alertDialog.setTitle("Start Error");
                        alertDialog.setMessage("There seems to be a problem launching the website.");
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

                }
            }
        });
    }
}

/*
 * Shows a vehicle form that is prefilled from the cached VehicleInfo row when an id extra is
 * given, and sends it to the server in the background. The save and delete actions each build the
 * shared postObject and set isDeleting, then start submitData. submitData reads those two fields
 * plus garageVehicleId to choose between delete, update and add. It closes the screen on success
 * and shows an alert on failure. Camera and storage actions go through the generated permissions
 * dispatcher, which calls the annotated methods only once permission is granted. Their results
 * come back through onActivityResult or onScanComplete.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.OilTypes;
import com.EvlaLor.iDriveApp.Models.UpdateVehiclePost;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.activeandroid.query.Select;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Adds a garage vehicle, or edits the one whose "GarageVehicleId" extra is given. The VIN can be
 * scanned, and a photo taken or picked is shown on the screen only. My Garage refetches its list
 * on resume, so a successful save or delete just closes this screen.
 */
@RuntimePermissions
public class EditVehicleActivity extends HomeRootActivity {

    // Kept apart from the permission request codes 12-14 used by the dispatcher.
    static final int REQUEST_TAKE_PHOTO = 20;
    static final int REQUEST_CHOOSE_IMAGE = 21;

    /** Null in add mode. */
    Integer garageVehicleId;
    /**
     * The local row. onCreate loads it in edit mode; saveVehicle creates it when it is absent, and
     * add mode passes it to addNewVehicle.
     */
    VehicleInfo vehicle;
    /**
     * Rebuilt before each submitData run and read by that task in the background.
     */
    UpdateVehiclePost postObject;
    /**
     * Must be set before submitData.execute, because both the HUD label and the server call are
     * chosen from it.
     */
    boolean isDeleting = false;
    /**
     * Index 0 is the blank entry; the cached oil type names follow in Name order.
     */
    List<String> oilNames = new ArrayList<String>();

    ImageView vehicleImage;
    EditText vinText, yearText, makeText, modelText, licensePlateText, tireSizeText, entryCodeText,
            radioCodeText, policyNumberText, insuranceProviderText, notesText;
    Spinner oilTypeSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_vehicle_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("GarageVehicleId")) {
            // Assigning the id switches the screen into edit mode, even if the lookup below finds
            // no row; the code after this checks vehicle for null before using it.
            garageVehicleId = extras.getInt("GarageVehicleId");
            vehicle = new Select().from(VehicleInfo.class).where("GarageVehicleId = ?", garageVehicleId).executeSingle();
        }
        getSupportActionBar().setTitle(garageVehicleId == null ? "Add Vehicle" : "Edit Vehicle");

        vehicleImage = (ImageView) findViewById(R.id.vehicleImage);
        vinText = (EditText) findViewById(R.id.vinText);
        yearText = (EditText) findViewById(R.id.yearText);
        makeText = (EditText) findViewById(R.id.makeText);
        modelText = (EditText) findViewById(R.id.modelText);
        licensePlateText = (EditText) findViewById(R.id.licensePlateText);
        tireSizeText = (EditText) findViewById(R.id.tireSizeText);
        entryCodeText = (EditText) findViewById(R.id.entryCodeText);
        radioCodeText = (EditText) findViewById(R.id.radioCodeText);
        policyNumberText = (EditText) findViewById(R.id.policyNumberText);
        insuranceProviderText = (EditText) findViewById(R.id.insuranceProviderText);
        notesText = (EditText) findViewById(R.id.notesText);
        oilTypeSpinner = (Spinner) findViewById(R.id.oilTypeSpinner);

        // The blank first entry means no oil type, which is sent as OilTypeId 0.
        oilNames.add("");
        List<OilTypes> oilTypes = new Select().from(OilTypes.class).orderBy("Name").execute();
        for (OilTypes oilType : oilTypes) {
            oilNames.add(oilType.name);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, oilNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        oilTypeSpinner.setAdapter(adapter);

        if (vehicle != null) {
            vinText.setText(vehicle.vin);
            yearText.setText(vehicle.year == null ? "" : String.valueOf(vehicle.year));
            makeText.setText(vehicle.carMake);
            modelText.setText(vehicle.carModel);
            licensePlateText.setText(vehicle.licensePlate);
            tireSizeText.setText(vehicle.tireSize);
            entryCodeText.setText(vehicle.entryCode);
            radioCodeText.setText(vehicle.radioCode);
            policyNumberText.setText(vehicle.policyNumber);
            insuranceProviderText.setText(vehicle.insuranceProvider);
            notesText.setText(vehicle.notes);
            // indexOf gives -1 for a name that is not in the list, and Math.max turns that into 0,
            // the blank entry. For example, an oil type no longer in the table shows as blank.
            oilTypeSpinner.setSelection(Math.max(0, oilNames.indexOf(vehicle.oilType)));
        }
        // Delete, service history and scheduling all need an existing id, so add mode hides them.
        if (garageVehicleId == null) {
            findViewById(R.id.deleteButton).setVisibility(View.GONE);
            findViewById(R.id.serviceHistoryButton).setVisibility(View.GONE);
            findViewById(R.id.scheduleServiceButton).setVisibility(View.GONE);
        }

        findViewById(R.id.scanVinButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dispatcher asks for the camera permission if needed. It then calls
                // showCamera on grant, or one of the denied or never-ask handlers.
                EditVehicleActivityPermissionsDispatcher.showCameraWithPermissionCheck(EditVehicleActivity.this);
            }
        });
        findViewById(R.id.takePhotoButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditVehicleActivityPermissionsDispatcher.takePhotoWithPermissionCheck(EditVehicleActivity.this);
            }
        });
        findViewById(R.id.choosePhotoButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditVehicleActivityPermissionsDispatcher.chooseImageFromLibraryWithPermissionCheck(EditVehicleActivity.this);
            }
        });
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                saveVehicle();
            }
        });
        findViewById(R.id.deleteButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog alertDialog = new AlertDialog.Builder(EditVehicleActivity.this).create();
                alertDialog.setTitle("Delete Vehicle");
                alertDialog.setMessage("Are you sure you want to delete this vehicle?");
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A delete sends a fresh post that carries only the id.
                        postObject = new UpdateVehiclePost();
                        postObject.GarageVehicleId = garageVehicleId;
                        // Set before execute so the HUD says Deleting and doInBackground takes the
                        // delete branch.
                        isDeleting = true;
                        new submitData().execute();
                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialog.show();
            }
        });
        findViewById(R.id.serviceHistoryButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(EditVehicleActivity.this, ServiceHistory.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The cast unboxes the id. The button is hidden when the id is null, so it is
                // never null here.
                intent.putExtra("GarageVehicleId", (int) garageVehicleId);
                startActivity(intent);
            }
        });
        findViewById(R.id.scheduleServiceButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same routing as My Garage's request service button; only the in-app form takes
                // the vehicle.
                String serviceUrl = getString(R.string.RequestServiceUrl);
                Intent intent;
                // An empty URL resource routes to the in-app form. It receives the year, make and
                // model as they are now on screen, including unsaved edits.
                if (serviceUrl.length() == 0) {
                    intent = new Intent(EditVehicleActivity.this, ScheduleService.class);
                    intent.putExtra("Year", yearText.getText().toString());
                    intent.putExtra("Make", makeText.getText().toString());
                    intent.putExtra("Model", modelText.getText().toString());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else if (serviceUrl.contains("timehighway.com") && getString(R.string.Timehighwayvid).length() > 0) {
                    // Used only when the URL contains that host and the vid resource is not empty.
                    intent = new Intent(EditVehicleActivity.this, ShortServiceFormActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    // Any other URL is opened by whichever app handles ACTION_VIEW for it.
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceUrl));
                }
                startActivity(intent);
            }
        });
    }

    /**
     * Checks the form, copies it into the vehicle row and the post, then sends it. Year must be a
     * number; make and model must not be empty.
     */
    private void saveVehicle() {
        int year;
        try {
            // The text is trimmed before parsing, so " 2015 " is accepted. An empty value or one
            // like "20a5" throws and stops the save. Any integer is allowed, including 0 or
            // negative values.
            year = Integer.parseInt(yearText.getText().toString().trim());
        } catch (NumberFormatException e) {
            showMessage("Missing info", "Please enter the vehicle's year.");
            return;
        }
        // EditText.length counts raw characters, so a make made only of spaces passes, unlike the
        // year, which is trimmed.
        if (makeText.length() == 0) {
            showMessage("Missing info", "Please enter the vehicle's make.");
            return;
        }
        if (modelText.length() == 0) {
            showMessage("Missing info", "Please enter the vehicle's model.");
            return;
        }
        // A new row takes whatever id this screen holds, which is null in add mode.
        if (vehicle == null) {
            vehicle = new VehicleInfo();
            vehicle.garageVehicleId = garageVehicleId;
        }
        vehicle.vin = vinText.getText().toString();
        vehicle.year = year;
        vehicle.carMake = makeText.getText().toString();
        vehicle.carModel = modelText.getText().toString();
        vehicle.licensePlate = licensePlateText.getText().toString();
        vehicle.tireSize = tireSizeText.getText().toString();
        vehicle.entryCode = entryCodeText.getText().toString();
        vehicle.radioCode = radioCodeText.getText().toString();
        vehicle.policyNumber = policyNumberText.getText().toString();
        vehicle.insuranceProvider = insuranceProviderText.getText().toString();
        vehicle.notes = notesText.getText().toString();
        // The selected item is the oil type name, or the blank first entry.
        vehicle.oilType = (String) oilTypeSpinner.getSelectedItem();

        // A fresh post for each save, so no fields from an earlier delete or save carry over.
        postObject = new UpdateVehiclePost();
        if (garageVehicleId != null) {
            postObject.GarageVehicleId = garageVehicleId;
        }
        postObject.VIN = vehicle.vin;
        postObject.Year = year;
        postObject.Make = vehicle.carMake;
        postObject.Model = vehicle.carModel;
        postObject.LicensePlate = vehicle.licensePlate;
        postObject.TireSize = vehicle.tireSize;
        postObject.EntryCode = vehicle.entryCode;
        postObject.RadioCode = vehicle.radioCode;
        postObject.PolicyNumber = vehicle.policyNumber;
        postObject.InsuranceProvider = vehicle.insuranceProvider;
        postObject.Notes = vehicle.notes;
        postObject.OilTypeId = ModelManager.getOilTypeId(vehicle.oilType);
        // Cleared because a failed delete leaves isDeleting true, and the next save must not be
        // sent as a delete.
        isDeleting = false;
        new submitData().execute();
    }

    private void showMessage(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(EditVehicleActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.show();
    }

    /**
     * Deletes, updates or adds the vehicle from postObject.
     */
    public class submitData extends AsyncTask<Void, String, Void> implements DialogInterface.OnCancelListener {
        ProgressHUD mProgressHUD;
        boolean didErrorOut = false;

        @Override
        protected void onPreExecute() {
            mProgressHUD = ProgressHUD.show(EditVehicleActivity.this, isDeleting ? "Deleting" : "Saving", true, true, this);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (isDeleting) {
                    ConnectionManager.deleteVehicle(postObject);
                } else if (garageVehicleId != null) {
                    ConnectionManager.updateVehicle(postObject);
                } else {
                    // Add mode passes the local row along with the post.
                    ConnectionManager.addNewVehicle(postObject, vehicle);
                }
            } catch (Exception e) {
                didErrorOut = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mProgressHUD.dismiss();
            super.onPostExecute(result);
            // On failure the screen and the form stay as they are, so the user can retry.
            if (didErrorOut) {
                showMessage("Request failed!", "There was a problem saving the vehicle. Please try again later.");
            } else {
                finish();
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancel(true);
            mProgressHUD.dismiss();
        }
    }

    /** Called by ScannerFragment with the scanned VIN barcode text. */
    public void onScanComplete(String selectedValue) {
        // Overwrites whatever VIN was typed.
        vinText.setText(selectedValue);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick, or one with no result intent, leaves the current image
        // unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_TAKE_PHOTO && data.getExtras() != null) {
            // Without an output URI, ACTION_IMAGE_CAPTURE returns a small thumbnail Bitmap in the
            // "data" extra. Only this thumbnail is shown.
            vehicleImage.setImageBitmap((Bitmap) data.getExtras().get("data"));
        } else if (requestCode == REQUEST_CHOOSE_IMAGE && data.getData() != null) {
            try {
                // The picked content URI is decoded straight into a Bitmap. If the data cannot be
                // decoded, decodeStream returns null, which clears the image.
                InputStream stream = getContentResolver().openInputStream(data.getData());
                vehicleImage.setImageBitmap(BitmapFactory.decodeStream(stream));
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the dispatcher can call the granted action or the matching denial handler.
        EditVehicleActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Picking from the library asks for the same camera and storage permissions as taking a photo.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void chooseImageFromLibrary() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CHOOSE_IMAGE);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    void showCamera() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment newFragment = new ScannerFragment();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // addToBackStack lets back close the scanner. commitAllowingStateLoss lets the commit go
        // through even after the activity state has been saved, and the fragment may then be lost
        // on restore.
        ft.add(android.R.id.content, newFragment).addToBackStack(null).commitAllowingStateLoss();
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void takePhoto() {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
    }

    /**
     * This pair of handlers covers the two-permission set used by the photo actions.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showDeniedForCamera() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showNeverAskForCamera() {
        Toast.makeText(this, R.string.permission_camera_never_askagain, Toast.LENGTH_SHORT).show();
    }

    /**
     * This pair covers the camera-only set used by the VIN scanner.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    void onCameraDenied() {
        Toast.makeText(this, R.string.permission_camera_denied, Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    void onCameraNeverAskAgain() {
        Toast.makeText(this, R.string.permission_camera_never_askagain, Toast.LENGTH_SHORT).show();
    }
}

/*
 * Drives the My Garage, vehicle editor, service history and coupon screens under Robolectric
 * against the web-service replacement. Robolectric only records the activities the app starts, so
 * next takes each recorded intent and checks its target, and open builds the target screen from
 * that intent. The garage is held in an ActivityController, so that pause and resume stand in for
 * coming back from another screen and make the list reload. The expected results rest on the
 * seeded driver having two vehicles, a 2018 Toyota Camry listed first and a 2016 Honda Civic
 * second, while the server's JSON copy of the user is read to confirm saves and deletes.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class GarageJobsTest extends AppTestBase {

    @Test
    public void garageAsksForLoginThenListsVehiclesAndOpensItsScreens() throws Exception {
        HomePagerActivity home = launch(HomePagerActivity.class);
        // The garage tab starts MyGarageActivity, which is then built from that same intent.
        home.findViewById(R.id.tabGarageButton).performClick();
        ActivityController<MyGarageActivity> c = Robolectric.buildActivity(MyGarageActivity.class,
                next(home, MyGarageActivity.class)).setup();
        MyGarageActivity garage = c.get();
        // With no one signed in, the garage first sends the user to the login screen.
        next(garage, UserLoginActivity.class);
        c.pause().resume(); // back from the login screen without logging in
        // Returning without logging in sends the user on to the home screen.
        next(garage, HomePagerActivity.class);

        logIn("driver@example.com", "drive123");
        // After logging in, resuming makes the garage load its vehicles.
        c.pause().resume();
        // The rows fill in after the load, so the check polls until both are shown.
        waitFor(() -> rows(garage).size() == 2);
        assertEquals(Arrays.asList("2018 Toyota Camry", "2016 Honda Civic"), rows(garage));

        garage.findViewById(R.id.ServiceCouponsbutton).performClick();
        next(garage, CouponsListActivity.class);
        garage.findViewById(R.id.RequestServicebutton).performClick();
        next(garage, ScheduleService.class);
        garage.findViewById(R.id.addNewVehicleButton).performClick();
        // Add New opens the editor with no extras, which the editor treats as a new vehicle.
        assertNull(next(garage, EditVehicleActivity.class).getExtras());
    }

    @Test
    public void addedVehicleIsStoredAndListed() throws Exception {
        ActivityController<MyGarageActivity> c = garage();
        c.get().findViewById(R.id.addNewVehicleButton).performClick();
        EditVehicleActivity edit = open(c.get(), EditVehicleActivity.class);
        type(edit, R.id.vinText, "4S4TEST13N0000103");
        type(edit, R.id.yearText, "2022");
        type(edit, R.id.makeText, "Subaru");
        type(edit, R.id.modelText, "Outback");
        // oil selects the spinner entry by its label.
        oil(edit, "Conventional 5W-30");
        edit.findViewById(R.id.saveButton).performClick();
        // Saving finishes the editor once the server has accepted the change.
        waitFor(edit::isFinishing);

        JsonArray vehicles = server.user("driver@example.com").getAsJsonArray("Vehicles");
        // Index 2 is the new vehicle, added after the two seeded ones.
        JsonObject added = vehicles.get(2).getAsJsonObject();
        assertEquals("4S4TEST13N0000103", added.get("VIN").getAsString());
        assertEquals(2022, added.get("Year").getAsInt());
        // Conventional 5W-30 is sent as oil type id 1.
        assertEquals(1, added.get("OilTypeId").getAsInt());
        c.pause().resume();
        waitFor(() -> rows(c.get()).size() == 3);
        // The new vehicle is listed first.
        assertEquals("2022 Subaru Outback", rows(c.get()).get(0));
    }

    @Test
    public void editedVehicleChangesReachServerAndListThenDeleteRemovesIt() throws Exception {
        ActivityController<MyGarageActivity> c = garage();
        // Row 0 is the seeded Camry.
        EditVehicleActivity edit = openRow(c.get(), 0);
        assertEquals("JTDTEST10J0000101", text(edit, R.id.vinText));
        // The spinner opens on the vehicle's stored oil type.
        assertEquals("Synthetic Blend 5W-20", ((Spinner) edit.findViewById(R.id.oilTypeSpinner)).getSelectedItem());
        type(edit, R.id.modelText, "Camry Hybrid");
        oil(edit, "Full Synthetic 0W-20");
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(edit::isFinishing);

        JsonObject camry = server.user("driver@example.com").getAsJsonArray("Vehicles").get(0).getAsJsonObject();
        assertEquals("Camry Hybrid", camry.get("Model").getAsString());
        // Full Synthetic 0W-20 is sent as oil type id 3.
        assertEquals(3, camry.get("OilTypeId").getAsInt());
        c.pause().resume();
        waitFor(() -> rows(c.get()).contains("2018 Toyota Camry Hybrid"));

        EditVehicleActivity again = openRow(c.get(), 0);
        assertEquals("Full Synthetic 0W-20", ((Spinner) again.findViewById(R.id.oilTypeSpinner)).getSelectedItem());
        again.findViewById(R.id.deleteButton).performClick();
        // Confirms the delete in the app's alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        // Only the Civic is left on the server.
        assertEquals(1, server.user("driver@example.com").getAsJsonArray("Vehicles").size());
        c.pause().resume();
        waitFor(() -> rows(c.get()).equals(Arrays.asList("2016 Honda Civic")));
    }

    @Test
    public void vinScanAndPhotosWithCameraGrantedElseTheAppsMessages() throws Exception {
        logIn("driver@example.com", "drive123");
        EditVehicleActivity edit = launch(EditVehicleActivity.class);
        // Never ask again: denied with no rationale to show.
        edit.findViewById(R.id.scanVinButton).performClick();
        // Answers the scan's camera request with a denial.
        deny(edit);
        assertEquals(edit.getString(R.string.permission_camera_never_askagain), ShadowToast.getTextOfLatestToast());
        // Allowing a rationale makes the next denial show the plain denied message instead.
        shadowOf(edit.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        edit.findViewById(R.id.takePhotoButton).performClick();
        deny(edit);
        assertEquals(edit.getString(R.string.permission_camera_denied), ShadowToast.getTextOfLatestToast());

        // With the camera granted, scanning opens the scanner fragment over the content view.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.scanVinButton).performClick();
        waitFor(() -> edit.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ScannerFragment);
        ((ScannerFragment) edit.getSupportFragmentManager().findFragmentById(android.R.id.content))
                .handleResult(new Result("1FTTEST14K0000104", null, null, BarcodeFormat.QR_CODE));
        // The fragment is removed once it has a result, and the VIN field holds the scanned text.
        waitFor(() -> edit.getSupportFragmentManager().findFragmentById(android.R.id.content) == null);
        assertEquals("1FTTEST14K0000104", text(edit, R.id.vinText));

        // Storage is granted as well before the photo buttons are used.
        shadowOf(edit.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImageView image = (ImageView) edit.findViewById(R.id.vehicleImage);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        edit.findViewById(R.id.takePhotoButton).performClick();
        // The camera is started for a result with the image-capture action.
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The very bitmap object from the "data" extra is the one shown.
        assertSame(photo, ((BitmapDrawable) image.getDrawable()).getBitmap());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registers PNG bytes under the content URI, so the app can decode the picked image.
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        edit.findViewById(R.id.choosePhotoButton).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        // A width of 64 shows the picked image replaced the 40-pixel photo.
        assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void serviceHistoryShowsTheVehiclesRecordsNewestFirst() throws Exception {
        ActivityController<MyGarageActivity> c = garage();
        EditVehicleActivity edit = openRow(c.get(), 0);
        edit.findViewById(R.id.serviceHistoryButton).performClick();
        ServiceHistory history = open(edit, ServiceHistory.class);
        ListView list = (ListView) history.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.dateText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.serviceText)).getText() + " "
                    + ((TextView) row.findViewById(R.id.mileageText)).getText());
        }
        // Expected dates use the MM/dd/yyyy pattern in the JVM's default time zone.
        SimpleDateFormat day = new SimpleDateFormat("MM/dd/yyyy");
        // Records are listed newest first: a smaller epoch value means an earlier date.
        assertEquals(Arrays.asList(day.format(new Date(1720000000000L)) + " Brake Inspection 48000",
                day.format(new Date(1710000000000L)) + " Tire Rotation 45500",
                day.format(new Date(1700000000000L)) + " Oil Change 42000"), shown);
    }

    @Test
    public void couponsListAndTappedCouponShowsZoomable() throws Exception {
        ConnectionManager.initializeAllData();
        CouponsListActivity coupons = launch(CouponsListActivity.class);
        ListView list = (ListView) coupons.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Taps the second coupon.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent tapped = shadowOf(coupons).getNextStartedActivity();
        // The coupon image URL is built from the test server's address.
        assertEquals(server.url() + "/img/coupon-32.png", tapped.getStringExtra("ImageUrl"));

        CouponViewerActivity viewer = Robolectric.buildActivity(CouponViewerActivity.class, tapped).setup().get();
        final ImageViewTouch image = (ImageViewTouch) viewer.findViewById(R.id.image);
        waitFor(() -> image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() != 96);
        // Zooms to scale 2 with a duration of 0.
        image.zoomTo(2f, 0);
        waitFor(() -> image.getScale() > 1.5f);
    }

    @Test
    public void refusedFormsFailuresAndEmptyHistoryShowTheAppsMessages() throws Exception {
        ActivityController<MyGarageActivity> c = garage();
        c.get().findViewById(R.id.addNewVehicleButton).performClick();
        EditVehicleActivity edit = open(c.get(), EditVehicleActivity.class);
        // A new vehicle cannot be deleted, so the delete button is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.deleteButton).getVisibility());
        edit.findViewById(R.id.saveButton).performClick();
        // Validation reports the year, then the make, then the model, one message per save.
        assertEquals("Please enter the vehicle's year.", waitForDialog());
        type(edit, R.id.yearText, "2020");
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter the vehicle's make.", waitForDialog());
        type(edit, R.id.makeText, "Mazda");
        edit.findViewById(R.id.saveButton).performClick();
        assertEquals("Please enter the vehicle's model.", waitForDialog());
        type(edit, R.id.modelText, "CX-5");
        // Logging in with a different password makes the server refuse the save.
        logIn("driver@example.com", "changed-elsewhere");
        edit.findViewById(R.id.saveButton).performClick();
        waitFor(() -> "Request failed!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // After the failure the editor stays open and the server still lists two vehicles.
        assertFalse(edit.isFinishing());
        assertEquals(2, server.user("driver@example.com").getAsJsonArray("Vehicles").size());

        logIn("driver@example.com", "drive123");
        // Row 1 is the Civic, which has no service records.
        EditVehicleActivity civic = openRow(c.get(), 1);
        civic.findViewById(R.id.serviceHistoryButton).performClick();
        ServiceHistory history = open(civic, ServiceHistory.class);
        waitFor(() -> history.findViewById(R.id.noHistoryText).getVisibility() == View.VISIBLE);

        // A wrong key makes the coupon load fail, and the app shows its coupon error message.
        setConnectionField("APIKey", "not-the-key");
        launch(CouponsListActivity.class);
        waitFor(() -> "There was a problem getting the coupons. Please try again later."
                .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
    }

    /** My Garage for the seeded driver, after the first-run data load, with its list shown. */
    private ActivityController<MyGarageActivity> garage() throws Exception {
        // The dealer data is loaded first, because the editor's oil spinner and the coupons use
        // it.
        ConnectionManager.initializeAllData();
        logIn("driver@example.com", "drive123");
        ActivityController<MyGarageActivity> c = Robolectric.buildActivity(MyGarageActivity.class).setup();
        waitFor(() -> rows(c.get()).size() == 2);
        return c;
    }

    /**
     * Returns an empty list while the adapter is null, so polling before the list loads does not
     * throw.
     */
    private static List<String> rows(MyGarageActivity garage) {
        ListAdapter adapter = ((ListView) garage.findViewById(R.id.listView)).getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            rows.add(((TextView) adapter.getView(i, null, null).findViewById(R.id.textCell)).getText().toString());
        return rows;
    }

    private static EditVehicleActivity openRow(MyGarageActivity garage, int position) {
        ListView list = (ListView) garage.findViewById(R.id.listView);
        // Passes the position as both the position and the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return open(garage, EditVehicleActivity.class);
    }

    /**
     * Fails if the queue holds no intent or the next intent targets another class.
     */
    private static Intent next(Activity from, Class<?> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Builds and fully sets up the screen the app asked to start, using the app's own intent and
     * extras.
     */
    private static <T extends Activity> T open(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, next(from, expected)).setup().get();
    }

    /**
     * Answers the most recent permission request by denying every permission in it, calling the
     * activity's result handler directly.
     */
    private static void deny(EditVehicleActivity edit) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(edit).getLastRequestedPermission();
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        edit.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        // The field is cast to EditText, so this works only for editable fields.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * If no entry matches the name, the selection stays as it was; if several match, the last one
     * wins.
     */
    private static void oil(EditVehicleActivity edit, String name) {
        Spinner spinner = (Spinner) edit.findViewById(R.id.oilTypeSpinner);
        for (int i = 0; i < spinner.getCount(); i++)
            if (name.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
    }
}

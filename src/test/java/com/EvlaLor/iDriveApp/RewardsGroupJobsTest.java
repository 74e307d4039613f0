package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Covers the reward, SmartTech, Greenlight and group screens. The fields changed in leaveGroupMode
 * are static, so each test starts from those reset values.
 */
public class RewardsGroupJobsTest extends AppTestBase {

    private static final String DRIVER = "driver@example.com";

    @Test
    public void punchCardAsksLoginPunchesAndRedeems() throws Exception {
        ConnectionManager.initializeAllData();
        ActivityController<RewardsActivity> controller = Robolectric.buildActivity(RewardsActivity.class).setup();
        final RewardsActivity rewards = controller.get();
        // Opening a reward screen with nobody logged in starts UserLoginActivity first.
        assertEquals(UserLoginActivity.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());

        logIn(DRIVER, "drive123");
        // Pausing and resuming acts as the return from the login screen, which makes the screen
        // load the punch card.
        controller.pause().resume();
        final ImageView can = (ImageView) rewards.findViewById(R.id.emptyCanImage);
        // Robolectric records which resource a drawable came from, so the can is checked by
        // resource id.
        waitFor(() -> shadowOf(can.getDrawable()).getCreatedFromResId() == R.drawable.rewards_1more);

        // With the camera already granted, the scan button opens the scanner straight away instead
        // of asking for permission.
        shadowOf(rewards.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan(rewards, "NOT-A-CODE");
        assertEquals("This is an invalid reward code.", waitForDialog());
        // A rejected code never reaches the server.
        assertEquals(0, server.received("AddPunch").size());

        scan(rewards, "PUNCH-1001");
        waitFor(() -> server.received("AddPunch").size() == 1);
        final Button scanButton = (Button) rewards.findViewById(R.id.scanButton);
        waitFor(() -> {
            // Each check moves the main looper clock on by 200 ms, so updates the activity has
            // delayed get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return scanButton.getText().toString().equals("Scan Redeem Code");
        });
        assertEquals(View.VISIBLE, rewards.findViewById(R.id.fullRewardImage).getVisibility());
        // The driver starts with 3 punches, and this punch makes 3 + 1 = 4. That fills the card,
        // so the full-reward image shows and the button switches to redeem.
        assertEquals(4, server.user(DRIVER).getAsJsonArray("Punches").size());

        // Reset so waitForDialog reads the next dialog, not the previous one.
        ShadowAlertDialog.reset();
        // Once the card is full, a punch code is rejected like any unknown code.
        scan(rewards, "PUNCH-1001");
        assertEquals("This is an invalid reward code.", waitForDialog());
        ShadowAlertDialog.reset();
        scan(rewards, "REDEEM-2002");
        assertEquals("You have redeemed a free oil change.", waitForDialog());
        assertEquals(1, server.received("RedeemPunchcard").size());
        // Redeeming gives the user a new card id in place of 501 and empties the punch list.
        assertTrue(server.user(DRIVER).get("PunchCardId").getAsInt() != 501);
        assertEquals(0, server.user(DRIVER).getAsJsonArray("Punches").size());
        // The local punch card follows the server only after it reloads, so wait until the ids
        // match.
        waitFor(() -> ModelManager.getPunchCard().PunchCardId == server.user(DRIVER).get("PunchCardId").getAsInt());
        assertEquals(R.drawable.rewards_4more, shadowOf(can.getDrawable()).getCreatedFromResId());
        assertEquals("Scan Reward Code", scanButton.getText().toString());
    }

    @Test
    public void smartTechListsVehiclesAndShowsTheTappedVinsRewards() throws Exception {
        ConnectionManager.initializeAllData();
        logIn(DRIVER, "drive123");
        final SmartTechListActivity list = launch(SmartTechListActivity.class);
        final ListView listView = (ListView) list.findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter() != null);
        // The driver has two vehicles, one row each.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("2018 Toyota Camry", rowText(listView, 0));

        // tapRow returns the intent the tap started, and open checks that it targets this
        // activity.
        SmartTechRewardsActivity camry = open(tapRow(list, listView, 0), SmartTechRewardsActivity.class);
        assertEquals("JTDTEST10J0000101", camry.vin);
        waitFor(() -> text(camry, R.id.nextVehicleLabel).length() > 0);
        assertEquals("Next Vehicle Credit", text(camry, R.id.nextVehicleLabel));
        assertEquals("250.00", text(camry, R.id.nextVehicleValueLabel));
        assertEquals("40.50", text(camry, R.id.serviceValueLabel));
        assertEquals("Prepaid Oil Changes Left", text(camry, R.id.oilChangeTopLabel));
        assertEquals("3", text(camry, R.id.oilChangeBottomLabel));

        SmartTechRewardsActivity civic = open(tapRow(list, listView, 1), SmartTechRewardsActivity.class);
        waitFor(() -> text(civic, R.id.oilChangeTopLabel).length() > 0);
        assertEquals("75.25", text(civic, R.id.nextVehicleValueLabel));
        assertEquals("3 Oil Changes Left to Get One Free", text(civic, R.id.oilChangeTopLabel));
        // The second RewardsPoints request carries the second row's VIN, so each tap asks for its
        // own vehicle.
        assertEquals("19XTEST11G0000102", server.received("RewardsPoints").get(1).get("VIN").getAsString());
    }

    @Test
    public void greenlightShowsPointsOrTheEnrolOffer() throws Exception {
        ConnectionManager.initializeAllData();
        logIn(DRIVER, "drive123");
        final GreenlightRewardsActivity driver = launch(GreenlightRewardsActivity.class);
        waitFor(() -> driver.findViewById(R.id.pointText).getVisibility() == View.VISIBLE);
        assertEquals("$125", text(driver, R.id.pointText));
        assertEquals(View.GONE, driver.findViewById(R.id.enrollButton).getVisibility());

        // Logging in as a second user replaces the driver's session for the next screen.
        logIn("newbie@example.com", "start456");
        final GreenlightRewardsActivity newbie = launch(GreenlightRewardsActivity.class);
        // There is no result view to wait on, so wait for the progress dialog to close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // One request per screen: the driver's and the newbie's.
        assertEquals(2, server.received("GreenlightRewardsPoints").size());
        assertEquals(View.GONE, newbie.findViewById(R.id.pointText).getVisibility());
        assertEquals(View.VISIBLE, newbie.findViewById(R.id.enrollText).getVisibility());
        newbie.findViewById(R.id.enrollButton).performClick();
        assertEquals(newbie.getString(R.string.GreenlightEnrollUrl), shadowOf(newbie).getNextStartedActivity().getDataString());
    }

    @Test
    public void rewardTermsShowTheTermsPage() {
        RewardTermsActivity terms = launch(RewardTermsActivity.class);
        assertEquals("file:///android_asset/smarttech_reward_terms.html",
                shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void groupListSwitchesDealershipAndSearchesTheWholeGroup() throws Exception {
        // Group mode must be on before the group settings load.
        ConnectionManager.isGroupBased = true;
        ConnectionManager.loadGroupSettings(RuntimeEnvironment.getApplication());
        GroupListActivity groups = launch(GroupListActivity.class);
        ListView listView = (ListView) groups.findViewById(R.id.listView);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Lakeside Motors", listView.getAdapter().getItem(0));
        assertEquals("Hillside Auto", listView.getAdapter().getItem(1));

        // Position 1 is the second dealership, Hillside Auto.
        listView.performItemClick(null, 1, 1);
        waitFor(() -> shadowOf(groups).peekNextStartedActivity() != null);
        final HomePagerActivity home = open(shadowOf(groups).getNextStartedActivity(), HomePagerActivity.class);
        waitFor(() -> text(home, R.id.mainText).startsWith("Hillside Auto offers"));
        assertEquals("Hillside Auto", text(home, R.id.dealershipnametext));
        assertEquals(3, ModelManager.getDealerId());
        assertEquals("555-030-3001", ModelManager.getDealerInfo().salesPhone);

        MoreInfoActivity more = launch(MoreInfoActivity.class);
        more.findViewById(R.id.changeDealershipButton).performClick();
        assertEquals(GroupListActivity.class.getName(), shadowOf(more).getNextStartedActivity().getComponent().getClassName());
        InventoryMainActivity inventory = launch(InventoryMainActivity.class);
        inventory.findViewById(R.id.imageView1).performClick();
        assertEquals(GroupListActivity.class.getName(), shadowOf(inventory).getNextStartedActivity().getComponent().getClassName());

        final SearchInventoryActivity search = launch(SearchInventoryActivity.class);
        Spinner dealers = (Spinner) search.findViewById(R.id.dealerListSpinner);
        assertEquals("Hillside Auto", dealers.getSelectedItem());
        // Index 0 picks the other dealership in the spinner.
        dealers.setSelection(0);
        // Idle so the spinner's selection handling runs before submit.
        shadowOf(Looper.getMainLooper()).idle();
        search.findViewById(R.id.submitButton).performClick();
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        InventoryResultsActivity results = open(shadowOf(search).getNextStartedActivity(), InventoryResultsActivity.class);
        Set<Integer> ids = new TreeSet<Integer>();
        for (InventoryVehicleSearchResults vehicle : results.list)
            ids.add(vehicle.InventoryDataId);
        // The chosen dealership's default make (Honda) stays selected: Hondas of both dealerships.
        assertEquals("[2003, 3001, 3002, 3004]", ids.toString());
        JsonObject sent = server.received("SearchInventoryData").get(0);
        assertEquals("Honda", sent.get("VehicleMake").getAsString());
        assertTrue(sent.get("useGroup").getAsBoolean());
        // One API name per dealership in the group.
        assertEquals(2, sent.getAsJsonArray("APINamesList").size());
    }

    @Test
    public void rewardScreensCloseWhenTheUserComesBackFromLoginWithoutLoggingIn() {
        // Each reward screen must finish when the user backs out of the login it started.
        for (Class<? extends Activity> screen : Arrays.asList(RewardsActivity.class, GreenlightRewardsActivity.class, SmartTechListActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
            assertEquals(UserLoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
            controller.pause().resume();
            assertTrue(screen.getSimpleName(), controller.get().isFinishing());
        }
    }

    @Test
    public void cameraRefusalIsExplainedAndGrantOpensTheScanner() throws Exception {
        ConnectionManager.initializeAllData();
        logIn(DRIVER, "drive123");
        RewardsActivity rewards = launch(RewardsActivity.class);
        rewards.findViewById(R.id.scanButton).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(rewards).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        String[] camera = {Manifest.permission.CAMERA};
        // While a rationale is due, a refusal gives the "denied" message. Once it is not, the
        // "never ask again" message shows.
        shadowOf(rewards.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        rewards.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(rewards.getString(R.string.permission_camera_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(rewards.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        rewards.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(rewards.getString(R.string.permission_camera_never_askagain), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // After a refusal, no scanner fragment is added.
        assertEquals(null, rewards.getSupportFragmentManager().findFragmentById(android.R.id.content));

        rewards.onRequestPermissionsResult(request.requestCode, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rewards.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ScannerFragment);
    }

    @Test
    public void refusedRequestsShowTheAppsMessagesAndChangeNothing() throws Exception {
        ConnectionManager.initializeAllData();
        // With this password the punch request fails. The card image, the local count and the
        // server's 3 punches must stay unchanged.
        logIn(DRIVER, "changed-elsewhere");
        RewardsActivity rewards = launch(RewardsActivity.class);
        shadowOf(rewards.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scan(rewards, "PUNCH-1001");
        assertEquals("There was a problem sending the request to the server. Please check connectivity and try again.", waitForDialog());
        ImageView can = (ImageView) rewards.findViewById(R.id.emptyCanImage);
        assertEquals(R.drawable.rewards_4more, shadowOf(can.getDrawable()).getCreatedFromResId());
        assertEquals(0, ModelManager.getPunchCard().PunchCount);
        assertEquals(3, server.user(DRIVER).getAsJsonArray("Punches").size());

        ShadowAlertDialog.reset();
        GreenlightRewardsActivity greenlight = launch(GreenlightRewardsActivity.class);
        assertEquals("There was a problem getting your information.  Please try again later.", waitForDialog());
        // Dismissing the error leaves the enrol button visible.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, greenlight.findViewById(R.id.enrollButton).getVisibility());
    }

    @After
    public void leaveGroupMode() {
        // These fields are static, so they outlive the test unless they are reset here.
        ConnectionManager.isGroupBased = false;
        ConnectionManager.groupList = null;
        ConnectionManager.APINamesList = null;
    }

    /** Opens the scanner from the scan button and hands it a decoded barcode, as the camera would. */
    private static void scan(RewardsActivity rewards, String text) throws Exception {
        rewards.findViewById(R.id.scanButton).performClick();
        // Idle so the scanner fragment transaction commits before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ScannerFragment scanner = (ScannerFragment) rewards.getSupportFragmentManager().findFragmentById(android.R.id.content);
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
        // Idle so work the result handler posted to the main thread runs before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(ListView listView, int position) {
        // The row view is built fresh from the adapter, which does not need the list to be laid
        // out.
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(R.id.textCell)).getText().toString();
    }

    private static Intent tapRow(Activity activity, ListView listView, int position) {
        // The row view is passed as well as the position, so the click listener gets a real view.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
        // This takes the started intent off the queue, so a later call sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static <T extends Activity> T open(Intent intent, Class<T> activityClass) {
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}

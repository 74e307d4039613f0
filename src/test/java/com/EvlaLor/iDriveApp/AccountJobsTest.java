/*
 * Robolectric tests that drive the account screens through their views, using the fake server and
 * the launch, logIn, waitFor and waitForDialog helpers from AppTestBase. Each test types into
 * fields, clicks buttons and reads the resulting alert text through ShadowAlertDialog. It then
 * checks the requests and users the server recorded, along with the local ActiveAndroid tables.
 * The tests cover sign-up, login, password reset, account edits, alerts, push tokens and the More
 * Information screen's navigation.
 */
package com.EvlaLor.iDriveApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.ToyotaPlano.SLFirebaseInstanceIdService;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.activeandroid.query.Select;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountJobsTest extends AppTestBase {

    /**
     * Read once at class load; the token assertions compare against it, so getToken must return
     * this same value during the tests.
     */
    private static final String TOKEN = FirebaseInstanceId.getInstance().getToken();

    /**
     * Sets the text directly without key events, which is enough for handlers that read getText.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** Runs the action and returns the message of the dialog it leads to, after pressing its positive button. */
    private static String answer(Runnable action) throws Exception {
        // Clears earlier dialogs so getLatestAlertDialog returns the one this action raises.
        ShadowAlertDialog.reset();
        action.run();
        String message = waitForDialog();
        // Pressing Ok can itself start work, as with the reset-password dialog, whose result
        // appears in a second dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    private static void newToken() {
        // Runs the token-refresh service as if a new push token had arrived.
        Robolectric.buildService(SLFirebaseInstanceIdService.class).create().startCommand(0, 1);
    }

    /**
     * The last name is always "Park"; returns the text of the dialog the Sign Up button leads to.
     */
    private static String signUp(String email, String password, String password2, String phone, String first) throws Exception {
        final UserSignupActivity a = launch(UserSignupActivity.class);
        type(a, R.id.emailText, email);
        type(a, R.id.password1Text, password);
        type(a, R.id.password2Text, password2);
        type(a, R.id.phoneText, phone);
        type(a, R.id.firstNameText, first);
        type(a, R.id.lastNameText, "Park");
        return answer(() -> click(a, R.id.signupButton));
    }

    private static UserLoginActivity loginScreen(String email, String password) {
        UserLoginActivity a = launch(UserLoginActivity.class);
        type(a, R.id.emailText, email);
        type(a, R.id.passwordText, password);
        return a;
    }

    @Test
    public void signUpRegistersTheUserAndTheDeviceToken() throws Exception {
        // fetchGuid gives the device a guid first, as in the other token test, where registered
        // tokens are looked up by that guid.
        ConnectionManager.fetchGuid();
        newToken();
        assertEquals("You have registered successfully.", signUp("kim@example.com", "pw1", "pw1", "555-010-9999", "Kim"));
        // The token registration finishes after the dialog, so the test polls the server's user
        // record.
        waitFor(() -> TOKEN.equals(server.user("kim@example.com").get("DeviceToken").getAsString()));

        JsonObject user = server.user("kim@example.com");
        assertEquals("pw1", user.get("Password").getAsString());
        assertEquals("Kim", user.get("FirstName").getAsString());
        assertEquals("555-010-9999", user.get("PhoneNumber").getAsString());
        // Exactly one RegisterPush request, so the token is not registered twice.
        assertEquals(1, server.received("RegisterPush").size());
    }

    @Test
    public void signUpWithAnExistingEmailChecksItsPassword() throws Exception {
        // A known email with its password updates that account instead of creating one.
        assertEquals("You have registered successfully.", signUp("newbie@example.com", "start456", "start456", "555-010-7777", "Samuel"));
        // A known email with its correct password sends an UpdateUserInfo, not a second
        // registration.
        waitFor(() -> server.received("UpdateUserInfo").size() == 1);
        assertEquals("Samuel", server.user("newbie@example.com").get("FirstName").getAsString());
        assertEquals("555-010-7777", server.user("newbie@example.com").get("PhoneNumber").getAsString());

        assertEquals("This email has already been registered and the password is incorrect.",
                signUp("newbie@example.com", "guess", "guess", "555-010-7777", "Samuel"));
        // The refused sign-up saves no login locally, and the server keeps the first password.
        assertEquals("", ModelManager.getLoginData().email);
        assertEquals("start456", server.user("newbie@example.com").get("Password").getAsString());
    }

    @Test
    public void signUpFormChecksShowTheAppsMessages() throws Exception {
        // Each case leaves exactly one field wrong, so each shows the message for that field.
        assertEquals("Please enter your email address.", signUp("", "pw1", "pw1", "555-010-9999", "Kim"));
        assertEquals("Please enter your phone number.", signUp("kim@example.com", "pw1", "pw1", "", "Kim"));
        assertEquals("Please enter your first name.", signUp("kim@example.com", "pw1", "pw1", "555-010-9999", ""));
        assertEquals("Please confirm both passwords.", signUp("kim@example.com", "pw1", "pw2", "555-010-9999", "Kim"));
        // Validation stops every case before any RegisterUser request is sent.
        assertEquals(0, server.received("RegisterUser").size());
    }

    @Test
    public void logInLoadsVehiclesAndDetailsAndRegistersTheToken() throws Exception {
        ConnectionManager.fetchGuid();
        newToken();
        final UserLoginActivity a = loginScreen("driver@example.com", "drive123");
        // A successful login shows the same text as sign-up, and the screen finishes once Ok is
        // pressed.
        assertEquals("You have registered successfully.", answer(() -> click(a, R.id.loginButton)));
        waitFor(a::isFinishing);

        // Two vehicles and punch card 501 come from the fake server's data for this user.
        assertEquals(2, new Select().from(VehicleInfo.class).execute().size());
        UserInfo user = ModelManager.getLoginData();
        assertEquals("Jamie", user.firstName);
        assertEquals("555-010-2233", user.phoneNumber);
        assertEquals(501, ModelManager.getPunchCard().PunchCardId);
        assertEquals(TOKEN, server.user("driver@example.com").get("DeviceToken").getAsString());
    }

    @Test
    public void wrongPasswordIsRefusedAndResetAsksTheServer() throws Exception {
        final UserLoginActivity a = loginScreen("driver@example.com", "wrong");
        assertEquals("Login failed. Please confirm your password and try again later.", answer(() -> click(a, R.id.loginButton)));
        // The failed login saves no email locally.
        assertEquals("", ModelManager.getLoginData().email);

        // Ok on the confirmation dialog sends ResetUserPassword; the second dialog reports the
        // outcome.
        assertEquals("An email will be sent with further instructions.", answer(() -> click(a, R.id.resetPasswordButton)));
        assertEquals("You should receive an email shortly.", waitForDialog());
        assertEquals("driver@example.com", server.received("ResetUserPassword").get(0).get("Email").getAsString());

        // Reset needs only an email; for an address the server does not know, the request fails
        // with the error text.
        final UserLoginActivity b = loginScreen("nobody@example.com", "");
        assertEquals("An email will be sent with further instructions.", answer(() -> click(b, R.id.resetPasswordButton)));
        assertEquals("There was a problem sending the request. please try again later.", waitForDialog());
    }

    @Test
    public void accountEditsDetailsChangesPasswordAndLogsOut() throws Exception {
        logIn("driver@example.com", "drive123");
        // Loads vehicles and details first, so the form shows the last name and the logout can be
        // checked to remove the vehicles.
        ConnectionManager.fetchVehicles();
        ConnectionManager.fetchUserInfo();
        final UserAccountActivity a = launch(UserAccountActivity.class);
        assertEquals("Rivera", ((EditText) a.findViewById(R.id.lastNameText)).getText().toString());
        type(a, R.id.firstNameText, "Jay");
        type(a, R.id.phoneText, "555-010-3344");
        assertEquals("Your information has been updated.", answer(() -> click(a, R.id.saveButton)));
        assertEquals("Jay", server.user("driver@example.com").get("FirstName").getAsString());
        assertEquals("555-010-3344", server.user("driver@example.com").get("PhoneNumber").getAsString());

        type(a, R.id.password1Text, "new789");
        type(a, R.id.password2Text, "new789");
        assertEquals("Your password has been changed.", answer(() -> click(a, R.id.changePasswordButton)));
        assertEquals("new789", server.user("driver@example.com").get("Password").getAsString());
        // Called after the change and must not throw, because the test method lets exceptions
        // propagate.
        ConnectionManager.fetchAlerts();

        click(a, R.id.logoutButton);
        // Logout finishes the activity synchronously, with no dialog in between.
        assertTrue(a.isFinishing());
        assertEquals("", ModelManager.getLoginData().email);
        assertEquals(0, new Select().from(VehicleInfo.class).execute().size());
    }

    private static String alertText(ListView list, int position) {
        // Builds a row through the adapter with no recycled view and reads its top text.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.textTop)).getText().toString();
    }

    @Test
    public void alertsShowNewestFirstAndNeedALogin() throws Exception {
        AlertsListActivity out = launch(AlertsListActivity.class);
        // Without a login, the alerts screen starts the login screen.
        assertEquals(UserLoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

        logIn("driver@example.com", "drive123");
        final AlertsListActivity a = launch(AlertsListActivity.class);
        final ListView list = (ListView) a.findViewById(R.id.listView);
        // The alerts load asynchronously, so the test waits for the adapter before counting rows.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Row 0 holds the newer alert.
        assertEquals("Spring service specials are here.", alertText(list, 0));
        assertEquals("Your vehicle is due for an oil change.", alertText(list, 1));
    }

    @Test
    public void newPushTokenIsStoredThenRegisteredWhenLoggedIn() throws Exception {
        ConnectionManager.fetchGuid();
        newToken();
        // While logged out, the new token is only saved in UserInfo and no RegisterPush is sent.
        assertEquals(TOKEN, ModelManager.getLoginData().devicetoken);
        assertEquals(0, server.received("RegisterPush").size());

        // After login, a fresh token is registered on the server under the device guid.
        logIn("driver@example.com", "drive123");
        newToken();
        assertEquals(TOKEN, server.deviceToken(ModelManager.getDeviceGuid()));
    }

    @Test
    public void moreInformationButtonsOpenTheirScreens() throws Exception {
        // Loads the app data before the More Information screen is launched.
        ConnectionManager.initializeAllData();
        MoreInfoActivity a = launch(MoreInfoActivity.class);
        // Parallel arrays: button i must open screen i. Your Account opens login here because no
        // one is logged in yet.
        int[] buttons = {R.id.contactUsButton, R.id.yourAccountButton, R.id.alertsButton, R.id.calcButton, R.id.privacyPolicyButton};
        Class<?>[] screens = {ContactUsPagerActivity.class, UserLoginActivity.class, AlertsListActivity.class, LoanCalcActivity.class,
                PrivacyPolicyActivity.class};
        Activity screen = null;
        for (int i = 0; i < buttons.length; i++) {
            click(a, buttons[i]);
            Intent intent = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // Each started intent is built into a real activity, so the last one, the privacy
            // policy, can be inspected afterwards.
            screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent).setup().get();
            // Cleared so the next getNextStartedActivity returns only this click's intent.
            shadowOf(a).clearNextStartedActivities();
        }
        // The last screen opened is the privacy policy.
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(screen.getAssets().open("privacy_policy.html").available() > 0);
        // The version label reads "App Version: 1.0".
        assertEquals("App Version: 1.0", ((TextView) screen.findViewById(R.id.appversionText)).getText().toString());

        click(a, R.id.financialButton);
        // These two buttons open web links by their data URL rather than an app screen.
        assertEquals("https://www.example.com/finance", shadowOf(a).getNextStartedActivity().getDataString());
        click(a, R.id.gasBuddyButton);
        assertEquals("https://www.example.com/fuel-prices", shadowOf(a).getNextStartedActivity().getDataString());
        // This layout has no reward rules or change dealership buttons.
        assertNull(a.findViewById(R.id.rewardRulesButton));
        assertNull(a.findViewById(R.id.changeDealershipButton));

        // Once logged in, Your Account opens the account screen instead of login.
        logIn("driver@example.com", "drive123");
        click(a, R.id.yourAccountButton);
        assertEquals(UserAccountActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}

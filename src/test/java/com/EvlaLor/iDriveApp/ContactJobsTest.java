/*
 * Exercises the contact, feedback, service-request and phone-call flows under Robolectric against
 * the web-service replacement that AppTestBase provides. Each test loads dealer data or signs in
 * as it needs, drives screens by typing into fields and clicking views, and then checks one of
 * three things: the intents the app started, the dialog messages it showed, or the JSON bodies the
 * server recorded for each endpoint. Call buttons go through a chain of helpers: call and refuse
 * both use answer, which expects a CALL_PHONE request and replies to it with a granted or denied
 * result. Several helpers reset ShadowAlertDialog or ShadowToast first, so that the latest dialog
 * or toast read afterwards belongs to the action just taken.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactJobsTest extends AppTestBase {

    /**
     * Extra keys of the permission-request intent. answer reads the requested names back from the
     * prompt and returns both keys in the reply data, as the system would.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * The directions address that the top directions button must open on every contact page.
     * Commas are encoded as %2C and spaces as +.
     */
    private static final String MAPS = "http://maps.google.com/maps?daddr=100+Main+Street%2CSuite+100%2CSpringfield%2CTX+75001";

    @Test
    public void contactUsPagesShowTheirHoursAndEveryButtonWorks() throws Exception {
        ConnectionManager.initializeAllData();
        ContactUsPagerActivity contact = launch(ContactUsPagerActivity.class);
        // Pages from position 6000: Service, Sales, Parts, and Collision because CollisionContactUrl is set.
        String[][] pages = {
                {"7:00 AM - 6:00 PM", "https://www.example.com/sample/service", "the service department", "555-010-1002"},
                {"9:00 AM - 8:00 PM", "https://www.example.com/sample/sales", "the sales department", "555-010-1001"},
                {"7:30 AM - 5:30 PM", "https://www.example.com/sample/parts", "the parts department", "555-010-1003"},
                {"8:00 AM - 5:00 PM", "https://www.example.com/collision", "the service department", "555-010-1002"}};
        // The target class of the bottom request button on each page, in the same order as pages.
        // The top request button opens ScheduleService on every page.
        Class<?>[] requests = {ScheduleService.class, QuoteRequestActivity.class, PartsRequestActivity.class,
                CollisionRequestActivity.class};
        // Four pages, so positions 6000 through 6003 are visited in order.
        for (int i = 0; i < 4; i++) {
            View page = page(contact, 6000 + i);
            ListView list = (ListView) page.findViewById(R.id.listView);
            // One row per weekday, with Sunday in row 0, so only the first two days are
            // spot-checked.
            assertEquals(7, list.getAdapter().getCount());
            assertEquals("Sunday: Closed", row(list, 0));
            assertEquals("Monday: " + pages[i][0], row(list, 1));

            // tap takes the next started intent off the shadow's queue, so the taps and the checks
            // must keep the same order.
            assertEquals("https://www.example.com/sample", tap(contact, page, R.id.topWebsiteButton).getDataString());
            assertEquals(MAPS, tap(contact, page, R.id.topDirectionsButton).getDataString());
            assertEquals(SendFeedbackActivity.class.getName(), tap(contact, page, R.id.topFeedbackButton).getComponent().getClassName());
            assertEquals(ScheduleService.class.getName(), tap(contact, page, R.id.topRequestButton).getComponent().getClassName());
            assertEquals(pages[i][1], tap(contact, page, R.id.bottomWebsiteButton).getDataString());
            assertEquals(requests[i].getName(), tap(contact, page, R.id.bottomRequestButton).getComponent().getClassName());

            // call also checks the confirm text, for example "Would you like to call the
            // dealership?". On the collision page, the bottom button names and dials the service
            // department.
            assertEquals("tel:555-010-1000", call(contact, page.findViewById(R.id.topCallUsButton), "the dealership"));
            assertEquals("tel:555-010-1009", call(contact, page.findViewById(R.id.roadSideAssistButton), "Roadside Assistance"));
            assertEquals("tel:" + pages[i][3], call(contact, page.findViewById(R.id.bottomCallButton), pages[i][2]));
        }
    }

    @Test
    public void feedbackReachesTheService() throws Exception {
        // The dealer data is loaded first, and the driver signed in, so that the form can prefill
        // the sender's name.
        ConnectionManager.initializeAllData();
        signIn();
        SendFeedbackActivity feedback = launch(SendFeedbackActivity.class);
        // The signed-in profile's first and last names, joined by a space.
        assertEquals("Jamie Rivera", text(feedback, R.id.nameText));
        type(feedback, R.id.notesText, "Friendly staff.");
        feedback.findViewById(R.id.submitButton).performClick();

        // The thank-you alert confirms the request succeeded before the recorded body is read.
        assertEquals("We value your feedback.", waitForDialog());
        JsonObject sent = server.received("SendFeedback").get(0);
        // The app prefixes the typed notes with a header line and a newline before sending them.
        assertEquals("Feedback from Sample Motors iDrive Android app:\nFriendly staff.", sent.get("Comments").getAsString());
        assertSender(sent);
    }

    @Test
    public void partsAndCollisionRequestsReachTheServiceWithEveryField() throws Exception {
        ConnectionManager.initializeAllData();
        signIn();
        // Taken before the forms are launched, so that the collision request's ScheduleTime stamp
        // can be bounded from below.
        long before = System.currentTimeMillis();
        // Both forms are built up front, and index i pairs each form with the endpoint it posts
        // to.
        Activity[] forms = {launch(PartsRequestActivity.class), launch(CollisionRequestActivity.class)};
        String[] endpoints = {"PartsMessage", "ScheduleCollisionService"};
        for (int i = 0; i < 2; i++) {
            // Cleared each round, so that waitForDialog cannot return the first form's dialog
            // while checking the second.
            ShadowAlertDialog.reset();
            fillVehicle(forms[i], "2018", "Toyota", "Camry", "Front bumper, driver side.");
            forms[i].findViewById(R.id.submitButton).performClick();

            assertEquals("We have received your request.", waitForDialog());
            JsonObject sent = server.received(endpoints[i]).get(0);
            assertSender(sent);
            assertEquals("2018", sent.get("Year").getAsString());
            assertEquals("Toyota", sent.get("Make").getAsString());
            assertEquals("Camry", sent.get("Model").getAsString());
            assertEquals("Front bumper, driver side.", sent.get("Comments").getAsString());
        }
        // The collision request is stamped with the moment it was sent.
        long sentAt = wcfMillis(server.received("ScheduleCollisionService").get(0));
        // The stamp must fall between the test's start and now, which shows it is the sending time
        // and not a fixed value.
        assertTrue(sentAt >= before && sentAt <= System.currentTimeMillis());
    }

    @Test
    public void scheduleServiceSendsTheChosenServiceDateAndVehicleAndCallsTheDealer() throws Exception {
        ConnectionManager.initializeAllData();
        signIn();
        // As a garage vehicle's "schedule service" button opens it.
        Intent fromGarage = new Intent(RuntimeEnvironment.getApplication(), ScheduleService.class)
                .putExtra("Year", "2018").putExtra("Make", "Toyota").putExtra("Model", "Camry");
        // Built from the intent rather than through launch, so that the form receives the Year,
        // Make and Model extras.
        ScheduleService schedule = Robolectric.buildActivity(ScheduleService.class, fromGarage).setup().get();
        Spinner services = (Spinner) schedule.findViewById(R.id.serviceTypeSpinner);
        // A placeholder at index 0 plus five services, so Oil Change at index 4 is the fourth real
        // service.
        assertEquals(6, services.getAdapter().getCount());
        assertEquals("Select Service", services.getAdapter().getItem(0));
        assertEquals("Oil Change", services.getAdapter().getItem(4));
        services.setSelection(4);

        schedule.findViewById(R.id.dateButton).performClick();
        // Runs the click's posted work so that the date picker exists before getLatestDialog reads
        // it.
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based: 0 is January, which is why the button later reads
        // "2030-01-14".
        date.updateDate(2030, 0, 14);
        press(date, DialogInterface.BUTTON_POSITIVE);
        schedule.findViewById(R.id.timeButton).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        press(time, DialogInterface.BUTTON_POSITIVE);
        // The buttons show the picked date as yyyy-MM-dd and the time on a 12-hour clock with AM
        // or PM.
        assertEquals("2030-01-14", text(schedule, R.id.dateButton));
        assertEquals("10:30 AM", text(schedule, R.id.timeButton));

        // Calling the service department is checked before submitting, and it leaves the form
        // open.
        assertEquals("tel:555-010-1002", call(schedule, schedule.findViewById(R.id.callForServiceButton), "the service department"));

        // Clears the call confirmation so that the next dialog read is the submission's answer.
        ShadowAlertDialog.reset();
        type(schedule, R.id.notesText, "Noise when braking.");
        schedule.findViewById(R.id.submitButton).performClick();
        assertEquals("We have received your request.", waitForDialog());
        JsonObject sent = server.received("ScheduleService").get(0);
        assertSender(sent);
        assertEquals("Oil Change", sent.get("Service").getAsString());
        // None of these three fields was typed, so their values show the garage extras travelled
        // through to the request.
        assertEquals("2018 Toyota Camry", sent.get("Year").getAsString() + " " + sent.get("Make").getAsString() + " " + sent.get("Model").getAsString());
        assertEquals("Noise when braking.", sent.get("Comments").getAsString());
        // The wall-clock time the user picked, written as if it were UTC.
        assertEquals(LocalDateTime.of(2030, 1, 14, 10, 30).toInstant(ZoneOffset.UTC).toEpochMilli(),
                wcfMillis(sent) / 60000 * 60000);

        // Thanking closes the form.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(schedule.isFinishing());
    }

    @Test
    public void shortServiceFormOpensTheFormAddressWithTheEncodedNameAndPhone() throws Exception {
        // The dealer data is never loaded here; the form needs only the signed-in profile.
        signIn();
        ShortServiceFormActivity form = launch(ShortServiceFormActivity.class);
        // The profile's name is split across the first-name and last-name fields.
        assertEquals("Jamie", text(form, R.id.firstNameText));
        assertEquals("Rivera", text(form, R.id.lastNameText));
        assertEquals("555-010-2233", text(form, R.id.phoneText));
        // The & and the spaces make the URL check cover encoding: & becomes %26 and a space
        // becomes %20.
        type(form, R.id.lastNameText, "Rivera & Sons");
        type(form, R.id.phoneText, "555 010 2233");
        form.findViewById(R.id.submitButton).performClick();

        // Submitting opens a browser intent instead of posting to the service.
        Intent opened = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // RequestServiceUrl and Timehighwayvid are empty in this build's resources.
        assertEquals("vid=&rid=any&ln=Rivera%20%26%20Sons&fn=Jamie&pn=555%20010%202233", opened.getDataString());
    }

    @Test
    public void homeButtonsRouteAndRoadsideCallsAfterAsking() throws Exception {
        // startHome waits for the home load to finish before the page is read.
        HomePagerActivity home = startHome();
        View page = page(home, 0);

        // The dealership name comes from the loaded dealer info.
        assertEquals("Sample Motors", ((TextView) page.findViewById(R.id.dealershipnametext)).getText().toString());
        // The shipped strings: RequestServiceUrl empty, ShowRewards "yes" with neither reward program.
        assertEquals(ScheduleService.class.getName(), tap(home, page, R.id.serviceButton).getComponent().getClassName());
        assertEquals(CouponsListActivity.class.getName(), tap(home, page, R.id.couponsButton).getComponent().getClassName());
        assertEquals(RewardsActivity.class.getName(), tap(home, page, R.id.rewardsButton).getComponent().getClassName());
        // Roadside calls pass through the same permission and confirmation steps as the contact
        // pages.
        assertEquals("tel:555-010-1009", call(home, page.findViewById(R.id.roadsideButton), "Roadside Assistance"));
    }

    @Test
    public void emptyFieldsAndAnUnreachableServiceGetTheAppsMessages() throws Exception {
        ConnectionManager.initializeAllData();
        signIn();
        SendFeedbackActivity feedback = launch(SendFeedbackActivity.class);
        // The email is cleared so that the first field the app reports is Email, while the notes
        // are valid.
        type(feedback, R.id.emailText, "");
        type(feedback, R.id.notesText, "Hello");
        assertEquals("Please enter your Email.", refused(feedback));

        PartsRequestActivity parts = launch(PartsRequestActivity.class);
        // Only the description is left empty, so the description message is the one expected.
        fillVehicle(parts, "2018", "Toyota", "Camry", "");
        assertEquals("Please enter a description.", refused(parts));

        CollisionRequestActivity collision = launch(CollisionRequestActivity.class);
        // Only the model is missing.
        fillVehicle(collision, "2018", "Toyota", "", "Dent");
        assertEquals("Please enter vehicle Model.", refused(collision));

        ScheduleService schedule = launch(ScheduleService.class);
        // Every field is filled, but the service spinner stays on its placeholder at index 0.
        fillVehicle(schedule, "2018", "Toyota", "Camry", "Oil");
        assertEquals("Please select a service.", refused(schedule));

        ShortServiceFormActivity form = launch(ShortServiceFormActivity.class);
        type(form, R.id.phoneText, "");
        assertEquals("Please enter your Phone Number.", refused(form));
        // A refused short form starts no browser.
        assertNull(shadowOf(form).getNextStartedActivity());

        // None of the refused submissions reached the server.
        for (String endpoint : new String[]{"SendFeedback", "PartsMessage", "ScheduleCollisionService", "ScheduleService"})
            assertTrue(server.received(endpoint).isEmpty());

        // With the service out of reach the form says so and stays open for another try.
        ConnectionManager.serverUrl = "https://localhost:1";
        ((Spinner) schedule.findViewById(R.id.serviceTypeSpinner)).setSelection(1);
        // Lets the spinner's new selection settle before the form is submitted.
        idle();
        // Points at an unreachable local port, so the submission fails and shows the error text.
        assertEquals("There was a problem sending the request. Please try again later.", refused(schedule));
        // Dismisses the error alert.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Unlike the thank-you alert, dismissing the error keeps the form open for another try.
        assertFalse(schedule.isFinishing());
    }

    @Test
    public void refusedCallPermissionShowsTheAppsMessages() throws Exception {
        ConnectionManager.initializeAllData();
        ContactUsPagerActivity contact = launch(ContactUsPagerActivity.class);
        for (int i = 0; i < 4; i++) {
            View page = page(contact, 6000 + i);
            // Each call button on every page is refused twice: once with a rationale and once as
            // never ask again.
            refuse(contact, page.findViewById(R.id.topCallUsButton));
            refuse(contact, page.findViewById(R.id.roadSideAssistButton));
            refuse(contact, page.findViewById(R.id.bottomCallButton));
        }
        HomePagerActivity home = startHome();
        refuse(home, page(home, 0).findViewById(R.id.roadsideButton));
        ScheduleService schedule = launch(ScheduleService.class);
        // The schedule form's call button shows the same refusal messages.
        refuse(schedule, schedule.findViewById(R.id.callForServiceButton));
    }

    /** Logs in as the seeded driver the way the login screen does: the credentials, then the profile. */
    private static void signIn() throws Exception {
        // Uses AppTestBase's logIn, then fetches the profile that the forms prefill from and the
        // requests send.
        logIn("driver@example.com", "drive123");
        ConnectionManager.fetchUserInfo();
    }

    /** Starts the app's home screen and waits until its first-run or refresh load is done. */
    private static HomePagerActivity startHome() throws Exception {
        final HomePagerActivity home = launch(HomePagerActivity.class);
        waitFor(() -> ((TextView) home.findViewById(R.id.mainText)).getText().length() > 0);
        return home;
    }

    /**
     * Every request body must carry the signed-in driver's name, email and phone, store id 1, and
     * this device's guid.
     */
    private static void assertSender(JsonObject sent) {
        assertEquals("Jamie Rivera", sent.get("Name").getAsString());
        assertEquals("driver@example.com", sent.get("Email").getAsString());
        assertEquals("555-010-2233", sent.get("PhoneNumber").getAsString());
        assertEquals(1, sent.get("StoreMobileInfoId").getAsInt());
        // The guid must match the one ModelManager holds for this install.
        assertEquals(ModelManager.getDeviceGuid(), sent.get("DeviceAppGuid").getAsString());
    }

    /**
     * Removes every non-digit from ScheduleTime and parses what is left. For a value such as
     * "/Date(1700000000000)/" this gives 1700000000000.
     */
    private static long wcfMillis(JsonObject sent) {
        return Long.parseLong(sent.get("ScheduleTime").getAsString().replaceAll("\\D", ""));
    }

    /** Shows the pager page at the position and returns its fragment's view. */
    private static View page(final FragmentActivity host, final int position) throws Exception {
        // Works with any pager activity that hosts its pager under R.id.pager.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) host.findViewById(R.id.pager);
        // false turns off smooth scrolling, so the page switches at once with no animation.
        pager.setCurrentItem(position, false);
        // FragmentPagerAdapter tags each fragment it adds as "android:switcher:<pager
        // id>:<position>".
        final String tag = "android:switcher:" + R.id.pager + ":" + position;
        // Both conditions are needed, because a fragment can be added before its view is created.
        waitFor(() -> host.getSupportFragmentManager().findFragmentByTag(tag) != null
                && host.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return host.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /**
     * Builds the row's view straight from the adapter and joins its two texts with ": ", giving
     * for example "Sunday: Closed".
     */
    private static String row(ListView list, int day) {
        View row = list.getAdapter().getView(day, null, list);
        return ((TextView) row.findViewById(R.id.textTop)).getText() + ": " + ((TextView) row.findViewById(R.id.textBottom)).getText();
    }

    /**
     * Returns null if the click started no activity.
     */
    private static Intent tap(Activity host, View page, int button) {
        page.findViewById(button).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    /** Taps a call button, grants CALL_PHONE when asked, says Yes to the confirm dialog; returns the number dialled. */
    private static String call(Activity host, View button, String whom) throws Exception {
        // Clears older alerts so that waitForDialog returns this button's confirmation.
        ShadowAlertDialog.reset();
        // The click must first ask for CALL_PHONE; answer grants it.
        answer(host, button, PERMISSION_GRANTED);
        assertEquals("Would you like to call " + whom + "?", waitForDialog());
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // The dial intent appears only after Yes is pressed.
        Intent dial = shadowOf(host).getNextStartedActivity();
        // The app places the call directly with ACTION_CALL rather than opening the dialer.
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        return dial.getDataString();
    }

    /** Denies CALL_PHONE once while a rationale may still be shown, then as "never ask again". */
    private static void refuse(Activity host, View button) throws Exception {
        // With a rationale allowed, the denial shows the denied toast.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        answer(host, button, PERMISSION_DENIED);
        assertEquals(host.getString(R.string.permission_phone_call_denied), ShadowToast.getTextOfLatestToast());
        // Without a rationale, the same denial counts as never ask again and shows the other
        // toast.
        shadowOf(host.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        answer(host, button, PERMISSION_DENIED);
        assertEquals(host.getString(R.string.permission_call_phone_never_askagain), ShadowToast.getTextOfLatestToast());
        // Neither denial started a call.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    /** Taps the button, which must ask for CALL_PHONE, and answers the system prompt. */
    private static void answer(Activity host, View button, int result) {
        // Cleared so that the toast read afterwards comes from this click.
        ShadowToast.reset();
        button.performClick();
        // Robolectric records the permission request as a started activity intent.
        Intent prompt = shadowOf(host).getNextStartedActivity();
        // Exactly one permission, CALL_PHONE, must be requested.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, prompt.getStringArrayExtra(NAMES));
        // The reply repeats the requested names and gives a one-element result array holding the
        // chosen answer.
        shadowOf(host).receiveResult(prompt, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, prompt.getStringArrayExtra(NAMES)).putExtra(RESULTS, new int[]{result}));
        // Runs the work the app posts after the permission result, such as its toast or dialog.
        idle();
    }

    /** Waits for the app's answer dialog (not the "Connecting" progress) and returns its message. */
    private static String refused(Activity form) throws Exception {
        // Clears older alerts so that the returned message belongs to this submission.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.submitButton).performClick();
        return waitForDialog();
    }

    /**
     * Sets all four fields. An empty string leaves a field blank for the validation checks.
     */
    private static void fillVehicle(Activity form, String year, String make, String model, String notes) {
        type(form, R.id.yearText, year);
        type(form, R.id.makeText, make);
        type(form, R.id.modelText, model);
        type(form, R.id.notesText, notes);
    }

    private static void type(Activity screen, int field, String value) {
        ((EditText) screen.findViewById(field)).setText(value);
    }

    /**
     * Returns the view's text as a plain String, so it can be compared with equals.
     */
    private static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Idling after the click lets the button's listener run, for example one that finishes the
     * form.
     */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Runs every task queued on the main looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

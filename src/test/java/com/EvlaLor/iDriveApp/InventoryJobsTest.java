/*
 * Robolectric tests that walk the inventory screens: main menu, search form, results list, vehicle
 * details, and the description, options, loan calculator, quote and call actions reached from it.
 * They check both what each screen shows and the JSON bodies the test server received. Each step
 * waits for the intent the current activity started, checks its target class, and builds the next
 * activity from that same intent, so extras pass along as in the app. Small helpers read row
 * titles, pick spinner items, drag range-bar thumbs and fill text fields. Others join several view
 * texts or request fields with single spaces, so one assertion covers many values in a fixed
 * order.
 */
package com.EvlaLor.iDriveApp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Helpers.HorizontalListView;
import com.EvlaLor.iDriveApp.Helpers.RangeSeekBar;
import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InventoryJobsTest extends AppTestBase {

    @Test
    public void browseLoadsTheWholeInventoryAndTheGroupLogoOnlyInGroupMode() throws Exception {
        InventoryMainActivity main = launch(InventoryMainActivity.class);
        ImageView logo = (ImageView) main.findViewById(R.id.imageView1);
        // Outside group mode the logo is the dealer logo and has no click action.
        assertEquals(R.drawable.dealer_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertFalse(logo.hasOnClickListeners());

        main.findViewById(R.id.browseButton).performClick();
        InventoryResultsActivity results = open(main, InventoryResultsActivity.class);
        JsonObject sent = lastSent("SearchInventoryData");
        // Gson's JsonObject keeps insertion order, so this checks both the field set and its
        // order: a plain browse sends paging only, with no criteria.
        assertEquals(Arrays.asList("APIName", "Timestamp", "useGroup", "Page", "EntriesPerPage"), new ArrayList<String>(sent.keySet()));
        // Rows appear in the server's order when no sort has been chosen.
        assertEquals(Arrays.asList("2024 Toyota Camry", "2021 Toyota RAV4", "2019 Ford F-150"), rows(results));

        // These static flags switch the screen into group mode; with index 1 the logo shown is
        // maindealer1inventory.
        ConnectionManager.isGroupBased = true;
        ConnectionManager.groupIndex = 1;
        InventoryMainActivity group = launch(InventoryMainActivity.class);
        logo = (ImageView) group.findViewById(R.id.imageView1);
        assertEquals(R.drawable.maindealer1inventory, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // In group mode the logo opens the group list.
        logo.performClick();
        assertEquals(GroupListActivity.class.getName(), started(group).getComponent().getClassName());
    }

    @Test
    public void searchSendsTheChosenCriteriaAndShowsOnlyMatches() throws Exception {
        ConnectionManager.initializeAllData();
        SearchInventoryActivity search = launch(SearchInventoryActivity.class);
        // The models load in the background behind this progress dialog.
        assertEquals("Loading Models", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
        final Spinner make = (Spinner) search.findViewById(R.id.makeSpinner);
        final Spinner model = (Spinner) search.findViewById(R.id.modelSpinner);
        assertEquals("Toyota", make.getSelectedItem());
        // The model list fills asynchronously, so the test waits for its count before reading it.
        waitFor(() -> model.getCount() == 3);
        assertEquals("RAV4", model.getItemAtPosition(2));

        select(make, "Ford");
        // After the make changes, the model list is reloaded; checking F-150 at index 1 as well as
        // the count avoids reading a list not yet replaced.
        waitFor(() -> model.getCount() == 2 && "F-150".equals(model.getItemAtPosition(1)));
        select(model, "F-150");
        select((Spinner) search.findViewById(R.id.bodyTypeSpinner), "Truck");
        select((Spinner) search.findViewById(R.id.colorSpinner), "Black");
        RadioGroup newUsed = (RadioGroup) search.findViewById(R.id.usedOrNewGroup);
        // Child 0 sends "New", child 2 "Used", and child 1 an empty value, as the later assertions
        // show.
        newUsed.getChildAt(0).performClick();
        // Moves the low thumb to the fraction for 2015, with 1980 as the bar's bottom year; with a
        // top year of 2025 that is 35/45, about 0.78.
        slide(search.yearSlider, 0, (2015 - 1980) / (double) (search.maxYearValue - 1980));
        // The high thumb moves from the right end to 0.6 of the bar, which the label shows as
        // 60,000; on the price bar, 0.3 shows as $30,000.00.
        slide(search.mileageSlider, 1, 0.6);
        slide(search.priceSlider, 1, 0.3);
        assertEquals("2015", text(search, R.id.minYearText));
        assertEquals("60,000", text(search, R.id.maxMileageText));
        assertEquals("$30,000.00", text(search, R.id.maxPriceText));

        search.findViewById(R.id.submitButton).performClick();
        assertEquals("No results found.", waitForDialog());
        JsonObject sent = lastSent("SearchInventoryData");
        // Min miles and min price stay 0 because their low thumbs were never moved.
        assertEquals("New Ford F-150 Truck Black 2015 " + search.maxYearValue + " 0 60000 0 30000", fields(sent, "NewUsed", "VehicleMake",
                "VehicleModel", "BodyType", "Color", "MinYear", "MaxYear", "MinMiles", "MaxMiles", "MinSellingPrice", "MaxSellingPrice"));

        newUsed.getChildAt(2).performClick();
        search.findViewById(R.id.submitButton).performClick();
        InventoryResultsActivity results = open(search, InventoryResultsActivity.class);
        assertEquals("Used", lastSent("SearchInventoryData").get("NewUsed").getAsString());
        // Switching to Used with the other criteria unchanged matches only the F-150.
        assertEquals(Arrays.asList("2019 Ford F-150"), rows(results));

        newUsed.getChildAt(1).performClick();
        // The three buttons are exclusive: after a switch exactly one is checked.
        int checked = 0;
        for (int i = 0; i < 3; i++)
            checked += ((RadioButton) newUsed.getChildAt(i)).isChecked() ? 1 : 0;
        assertEquals(1, checked);
        search.findViewById(R.id.submitButton).performClick();
        results = open(search, InventoryResultsActivity.class);
        // The middle choice sends an empty value and still matches the same single row.
        assertEquals("", lastSent("SearchInventoryData").get("NewUsed").getAsString());
        assertEquals(Arrays.asList("2019 Ford F-150"), rows(results));

        // A default make missing from the list leaves the blank make chosen before any models load.
        ConnectionManager.defaultDealershipMake = "Saab";
        search = launch(SearchInventoryActivity.class);
        final ProgressDialog hud = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The test waits for the load to end before reading the spinner.
        waitFor(() -> !hud.isShowing());
        assertEquals("", ((Spinner) search.findViewById(R.id.makeSpinner)).getSelectedItem());
    }

    @Test
    public void resultsSortAndATapOpensTheVehicleDetails() throws Exception {
        InventoryResultsActivity results = browse();
        Spinner sort = (Spinner) results.findViewById(R.id.sortSpinner);
        // One expected order per sort position 0 to 5; rows are compared by their ending because
        // titles begin with year and make.
        String[][] orders = {{"Camry", "RAV4", "F-150"}, {"F-150", "RAV4", "Camry"}, {"F-150", "RAV4", "Camry"},
                {"Camry", "RAV4", "F-150"}, {"Camry", "RAV4", "F-150"}, {"F-150", "RAV4", "Camry"}};
        for (int i = 0; i < orders.length; i++) {
            select(sort, sort.getItemAtPosition(i).toString());
            List<String> rows = rows(results);
            for (int r = 0; r < 3; r++)
                assertTrue(rows.get(r), rows.get(r).endsWith(orders[i][r]));
        }
        ListView list = (ListView) results.findViewById(R.id.listView);
        // After the last sort, row 0 is the F-150, whose price shows as "Call for Quote.".
        assertEquals("Call for Quote.", ((TextView) list.getChildAt(0).findViewById(R.id.textBottom)).getText().toString());
        final ImageView thumb = (ImageView) list.getChildAt(0).findViewById(R.id.imageView);
        // Thumbnails arrive through the image loader after the row is drawn, so the test waits for
        // the 96x72 bitmap.
        waitFor(() -> bitmapSize(thumb).equals("96x72"));

        InventoryDetails details = tap(results, "F-150");
        // The details request carries the tapped row's inventory id, 1003 for the F-150.
        assertEquals(1003, lastSent("InventoryVehicleDetails").get("InventoryDataId").getAsInt());
        assertEquals("Call for Quote.", text(details, R.id.salesPriceText));
        assertEquals("Tow Package,Bed Liner", details.vehicle.Options);
    }

    @Test
    public void detailsShowTheVehicleAndLeadToEveryAction() throws Exception {
        InventoryDetails details = tap(browse(), "RAV4");
        // Thirteen fields are joined by single spaces in the order of the ids given.
        assertEquals("$26,450.00 $25,950.00 $30,500.00 2021 Toyota RAV4 XLE 2T3TEST01M0001002 S1002 Yes 31200 Blue Gray",
                texts(details, R.id.salesPriceText, R.id.internetPriceText, R.id.msrpText, R.id.yearText, R.id.makeText,
                        R.id.modelText, R.id.trimText, R.id.vinText, R.id.stockNumberText, R.id.preownedText, R.id.mileageText,
                        R.id.extColorText, R.id.intColorText));
        assertEquals("2.5L 4-Cylinder 8-Speed Automatic AWD Gasoline 27 35 SUV 4 5 105.9", texts(details, R.id.engineText,
                R.id.transmissionText, R.id.driveTrainText, R.id.fuelTypeText, R.id.cityMPGText, R.id.highwayMPGText,
                R.id.bodyTypeText, R.id.doorsText, R.id.passengersText, R.id.wheelbaseText));

        final ImageView large = (ImageView) details.findViewById(R.id.imageView);
        // The large photo loads asynchronously at 480x360.
        waitFor(() -> bitmapSize(large).equals("480x360"));
        HorizontalListView strip = (HorizontalListView) details.findViewById(R.id.thumbScrollerListView);
        assertEquals(3, strip.getChildCount());
        // Tapping the third thumbnail swaps the large image to that photo's URI.
        strip.performItemClick(strip.getChildAt(2), 2, strip.getAdapter().getItemId(2));
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(large).contains("2T3TEST01M0001002-3.png"));

        details.findViewById(R.id.viewDescButton).performClick();
        InventoryVehicleDescActivity desc = open(details, InventoryVehicleDescActivity.class);
        assertEquals("One owner, certified, service records available.", text(desc, R.id.mainText));
        details.findViewById(R.id.viewOptionsButton).performClick();
        InventoryVehicleOptionsActivity options = open(details, InventoryVehicleOptionsActivity.class);
        assertEquals(Arrays.asList("All-Wheel Drive", "Heated Seats", "Roof Rails"), options.list);

        // The details screen's progress dialog must close before the call flow starts.
        final ProgressDialog hud = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> !hud.isShowing());
        details.findViewById(R.id.callSalesButton).performClick();
        // Robolectric records a permission request as a started activity with this action, and no
        // reply comes back on its own.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(details).getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(details.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The test grants the permission and then delivers the result by hand, using the request's
        // own code.
        details.onRequestPermissionsResult(shadowOf(details).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Would you like to call the sales department?", waitForDialog());
        // Confirming the prompt places a call to the sales number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent call = started(details);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:555-010-1000", call.getData().toString());

        // Opened without a vehicle, the screen stays up and its buttons lead nowhere.
        InventoryDetails empty = launch(InventoryDetails.class);
        // Without a vehicle, none of these four buttons starts a screen.
        for (int id : new int[]{R.id.viewDescButton, R.id.viewOptionsButton, R.id.calcLoanButton, R.id.getQuoteButton})
            empty.findViewById(id).performClick();
        assertNull(shadowOf(empty).getNextStartedActivity());
    }

    @Test
    public void paymentCalculatorFromAVehicleAndFromMoreInformation() throws Exception {
        InventoryDetails details = tap(browse(), "RAV4");
        details.findViewById(R.id.calcLoanButton).performClick();
        LoanCalcActivity calc = open(details, LoanCalcActivity.class);
        assertEquals("$26,450.00", text(calc, R.id.vehicleCostText));
        // $453.04 matches an amortized payment on 26,450 plus 7.5% tax on 26,450, minus 5,000
        // (down payment and trade-in). That is 23,433.75 at 0.5% a month over 60 months.
        assertEquals("$453.04", calculate(calc, null, "2000", "3000", "7.5", "6", "60"));
        // A term of 0 months gives the missing-info message instead of a payment.
        assertEquals("Missing info", calculate(calc, null, "2000", "3000", "7.5", "6", "0"));
        // Outside the US the cost is shown in the device's currency and still read back.
        Locale before = Locale.getDefault();
        // Under a German locale, the prefilled cost and the result use euro formatting, and the
        // cost is still read back to give the same payment.
        Locale.setDefault(Locale.GERMANY);
        try {
            details.findViewById(R.id.calcLoanButton).performClick();
            calc = open(details, LoanCalcActivity.class);
            assertEquals("453,04\u00a0€", calculate(calc, null, "2000", "3000", "7.5", "6", "60"));
        } finally {
            // The default locale is restored even on failure so later tests keep US formatting.
            Locale.setDefault(before);
        }

        MoreInfoActivity more = launch(MoreInfoActivity.class);
        more.findViewById(R.id.calcButton).performClick();
        calc = open(more, LoanCalcActivity.class);
        // Opened from More Info, the calculator has no vehicle cost filled in.
        assertEquals("", text(calc, R.id.vehicleCostText));
        // An empty tax field counts as missing info.
        assertEquals("Missing info", calculate(calc, "12000", "0", "0", "", "0", "48"));
        // At 0% interest the payment is simply 12,000 / 48 = 250.
        assertEquals("$250.00", calculate(calc, "12000", "0", "0", "0", "0", "48"));
    }

    @Test
    public void quoteRequestReachesTheDealerWithTheVehicleLine() throws Exception {
        InventoryDetails details = tap(browse(), "RAV4");
        details.findViewById(R.id.getQuoteButton).performClick();
        QuoteRequestActivity quote = open(details, QuoteRequestActivity.class);
        type(quote, R.id.nameText, "Alex Park");
        type(quote, R.id.emailText, "alex@example.com");
        type(quote, R.id.phoneText, "555-010-7777");
        quote.findViewById(R.id.submitButton).performClick();
        assertEquals("We have received your request.", waitForDialog());
        JsonObject sent = lastSent("SalesMessage");
        assertEquals("Alex Park alex@example.com 555-010-7777 1", fields(sent, "Name", "Email", "PhoneNumber", "StoreMobileInfoId"));
        // The comment text carries the vehicle's year, make, model and stock number.
        assertEquals("Year: 2021 Make: Toyota Model: RAV4\nI would like to get a quote regarding:\nToyota\n\nRAV4\n\nStock # S1002",
                sent.get("Comments").getAsString());

        // Clears the recorded alert dialogs so the message read next comes from the second submit.
        ShadowAlertDialog.reset();
        type(quote, R.id.emailText, "");
        quote.findViewById(R.id.submitButton).performClick();
        assertEquals("Please enter your Email.", waitForDialog());
        // An empty email stops the send: the server still holds only the first request.
        assertEquals(1, server.received("SalesMessage").size());
    }

    @Test
    public void refusedCallPermissionAndAFailedSearchShowTheAppsMessages() throws Exception {
        InventoryDetails details = tap(browse(), "Camry");
        details.findViewById(R.id.callSalesButton).performClick();
        int code = shadowOf(details).getLastRequestedPermission().requestCode;
        String[] call = {Manifest.permission.CALL_PHONE};
        // When a rationale should be shown, a denial gives the "denied" toast; otherwise it gives
        // the "never ask again" toast.
        shadowOf(details.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        details.onRequestPermissionsResult(code, call, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(details.getString(R.string.permission_phone_call_denied), ShadowToast.getTextOfLatestToast());
        shadowOf(details.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, false);
        details.onRequestPermissionsResult(code, call, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(details.getString(R.string.permission_call_phone_never_askagain), ShadowToast.getTextOfLatestToast());

        // A wrong API key makes the server refuse the search, and the app shows its error dialog.
        setConnectionField("APIKey", "not-the-key");
        InventoryMainActivity main = launch(InventoryMainActivity.class);
        main.findViewById(R.id.browseButton).performClick();
        assertEquals("There was a problem sending the request. Please try again later.", waitForDialog());
    }

    /** Waits for the progress HUD to give way to the app's message and returns that message. */
    private InventoryResultsActivity browse() throws Exception {
        // Launches the main menu, taps Browse, and returns the results screen built from the
        // intent that Browse started.
        InventoryMainActivity main = launch(InventoryMainActivity.class);
        main.findViewById(R.id.browseButton).performClick();
        return open(main, InventoryResultsActivity.class);
    }

    /** Taps the result row whose title ends with the model and opens the details it leads to. */
    private InventoryDetails tap(InventoryResultsActivity results, String model) throws Exception {
        // Row i is clicked through child view i, which holds because rows() waits until every row
        // is laid out.
        ListView list = (ListView) results.findViewById(R.id.listView);
        List<String> rows = rows(results);
        for (int i = 0; i < rows.size(); i++)
            if (rows.get(i).endsWith(" " + model))
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        return open(results, InventoryDetails.class);
    }

    private List<String> rows(Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // The test waits until every adapter item has a child view, so no row is missed.
        waitFor(() -> list.getChildCount() == list.getCount());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.textTop)).getText().toString());
        return rows;
    }

    private String calculate(LoanCalcActivity calc, String cost, String down, String tradeIn, String tax, String rate, String term) {
        // A null cost keeps whatever cost the calculator opened with.
        if (cost != null)
            type(calc, R.id.vehicleCostText, cost);
        type(calc, R.id.downpaymentText, down);
        type(calc, R.id.tradeinText, tradeIn);
        type(calc, R.id.salesTaxText, tax);
        type(calc, R.id.interestRateText, rate);
        type(calc, R.id.termsText, term);
        calc.findViewById(R.id.calcButton).performClick();
        return text(calc, R.id.monthlyPaymentText);
    }

    private static void select(Spinner spinner, String item) throws Exception {
        for (int i = 0; i < spinner.getCount(); i++)
            if (item.equals(spinner.getItemAtPosition(i)))
                spinner.setSelection(i);
        // Idles the main looper so the work posted by the new selection runs before the caller
        // continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Drags a range bar thumb from one place to another, each given as a fraction of the bar. */
    private static void slide(RangeSeekBar<?> bar, double from, double to) {
        // The thumbs' radius is 12dp converted to pixels; the usable width drops one radius at
        // each end. For example, at density 1 and width 300, fraction 0.6 lands at 12 + 0.6 × 276
        // = 177.6.
        float radius = 12 * bar.getResources().getDisplayMetrics().density, width = bar.getWidth() - 2 * radius;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, (float) (radius + from * width), 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, (float) (radius + to * width), 10, 0));
    }

    /** The size of the bitmap an image view shows: the server's photos are 480x360, thumbnails 96x72. */
    private static String bitmapSize(ImageView view) {
        // Expects the view to show a BitmapDrawable; any other drawable type fails the cast.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String texts(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids)
            out.append(out.length() > 0 ? " " : "").append(text(activity, id));
        return out.toString();
    }

    private static String fields(JsonObject body, String... keys) {
        StringBuilder out = new StringBuilder();
        for (String key : keys)
            out.append(out.length() > 0 ? " " : "").append(body.get(key).getAsString());
        return out.toString();
    }

    private JsonObject lastSent(String endpoint) {
        List<JsonObject> all = server.received(endpoint);
        // Returns the newest body; with no requests received for that endpoint, get(-1) throws.
        return all.get(all.size() - 1);
    }

    private static Intent started(final Activity activity) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each intent is read only once.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the received intent, so it gets the same extras the app passed.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }
}

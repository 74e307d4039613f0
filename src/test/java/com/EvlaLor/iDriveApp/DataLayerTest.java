/*
 * Calls ConnectionManager against the web-service replacement and checks what ModelManager and the
 * ActiveAndroid tables hold afterwards. The tests cover the first-run load and refresh, refusal of
 * a wrong API key or password, JSON nulls read as blanks, and the user, inventory, coupon, reward
 * and feed calls. Refused calls throw an Exception whose message is "Failed". Stored rows are read
 * back with ActiveAndroid Select queries.
 */
package com.EvlaLor.iDriveApp;

import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.Coupons;
import com.EvlaLor.iDriveApp.Models.InventoryVehicleSearchResults;
import com.EvlaLor.iDriveApp.Models.OilTypes;
import com.EvlaLor.iDriveApp.Models.SearchInventoryPost;
import com.EvlaLor.iDriveApp.Models.Services;
import com.EvlaLor.iDriveApp.Models.SocialFeed;
import com.EvlaLor.iDriveApp.Models.UserInfo;
import com.EvlaLor.iDriveApp.Models.VehicleInfo;
import com.activeandroid.query.Select;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataLayerTest extends AppTestBase {

    @Test
    public void firstRunFillsDealerHoursListsThenRefreshes() throws Exception {
        ConnectionManager.initializeAllData();

        // The dealer id is 1 both in ModelManager and as ConnectionManager's root dealer.
        assertEquals(1, ModelManager.getDealerId());
        assertEquals(1, ConnectionManager.rootDealerId);
        assertEquals("Sample Motors", ModelManager.getDealerInfo().displayName);
        assertEquals("PUNCH-1001", ModelManager.getDealerInfo().punchBarCode);
        assertEquals("9:00 AM - 7:00 PM", ModelManager.getHours("MainHours").monday);
        assertEquals("Closed", ModelManager.getHours("MainHours").sunday);
        assertEquals("Synthetic Blend 5W-20", ModelManager.getOilTypeForId(2));
        // The first run stores three oil types and five services.
        assertEquals(3, new Select().from(OilTypes.class).execute().size());
        assertEquals(5, new Select().from(Services.class).execute().size());
        // Makes are listed with Ford before Toyota.
        assertEquals("Ford", ModelManager.getMakesData().get(0).ListValue);
        assertEquals("Toyota", ModelManager.getMakesData().get(1).ListValue);
        assertFalse(ModelManager.getBodyTypesData().isEmpty());
        assertFalse(ModelManager.getColorsData().isEmpty());

        // A refresh after the first run keeps the dealer info in place.
        ConnectionManager.refreshAllData();
        assertEquals("Sample Motors", ModelManager.getDealerInfo().displayName);
    }

    @Test
    public void wrongSignatureOrPasswordIsRefused() throws Exception {
        // A wrong APIKey makes the server refuse the call.
        setConnectionField("APIKey", "not-the-key");
        try {
            ConnectionManager.fetchOilTypes();
            fail("a wrong key must be refused");
        } catch (Exception e) {
            assertEquals("Failed", e.getMessage());
        }
        // The real key is restored before the next calls, which must succeed.
        setConnectionField("APIKey", "YOUR_API_KEY");
        ConnectionManager.fetchOilTypes();

        // The device guid is fetched before logging in with a wrong password.
        ConnectionManager.fetchGuid();
        logIn("driver@example.com", "wrong");
        try {
            ConnectionManager.fetchVehicles();
            fail("a wrong password must be refused");
        } catch (Exception e) {
            assertEquals("Failed", e.getMessage());
        }
        // The punch card call ignores an empty (refused) reply.
        ConnectionManager.fetchLatestPunchCardId();

        // Logging in again with the right password makes the same call succeed.
        logIn("driver@example.com", "drive123");
        ConnectionManager.fetchVehicles();
        // The driver's two vehicles are stored.
        assertEquals(2, new Select().from(VehicleInfo.class).execute().size());
    }

    @Test
    public void nullFieldsReadAsBlanks() throws Exception {
        // Every field except Id and Make is null in this reply.
        ModelManager.saveVehicles("{\"Success\":true,\"VehicleInfo\":[{\"Id\":7,\"VIN\":null,"
                + "\"HasServiceHistories\":null,\"LicensePlate\":null,\"InsuranceProvider\":null,"
                + "\"PolicyNumber\":null,\"Year\":null,\"Make\":\"Ford\",\"Model\":null,\"EntryCode\":null,"
                + "\"RadioCode\":null,\"OilTypeId\":null,\"TireSize\":null,\"Notes\":null}]}");
        VehicleInfo vehicle = new Select().from(VehicleInfo.class).executeSingle();
        // Null fields read as blanks: strings become "", the year becomes 0 and the history flag
        // becomes false.
        assertEquals(7, (int) vehicle.garageVehicleId);
        assertEquals("", vehicle.vin);
        assertEquals(0, (int) vehicle.year);
        assertEquals("Ford", vehicle.carMake);
        assertFalse(vehicle.hasServiceHistories);
        try {
            // A reply whose Success is false must throw.
            ModelManager.saveVehicles("{\"Success\":false,\"VehicleInfo\":[]}");
            fail("an unsuccessful reply must throw");
        } catch (Exception e) {
            // The failed save left the row stored earlier untouched.
            assertEquals(1, new Select().from(VehicleInfo.class).execute().size());
        }
    }

    @Test
    public void userInventoryRewardsAndFeedCalls() throws Exception {
        ConnectionManager.initializeAllData();
        // A second account is used for the registration step.
        logIn("new.owner@example.com", "pass789");
        UserInfo user = ModelManager.getLoginData();
        user.firstName = "Alex";
        user.lastName = "Morgan";
        user.phoneNumber = "5550106677";
        // The profile is saved locally before registerUser, and the server's copy then shows the
        // new first name.
        user.save();
        ConnectionManager.registerUser();
        assertEquals("Alex", server.user("new.owner@example.com").get("FirstName").getAsString());

        SearchInventoryPost search = new SearchInventoryPost();
        // The search is made with useGroup false and the make set to Toyota.
        search.useGroup = false;
        search.VehicleMake = "Toyota";
        ConnectionManager.searchInventory(search);
        List<InventoryVehicleSearchResults> found = new Select().from(InventoryVehicleSearchResults.class).execute();
        assertEquals(2, found.size());
        // Every result row has the searched make.
        for (InventoryVehicleSearchResults vehicle : found) assertEquals("Toyota", vehicle.VehicleMake);

        ConnectionManager.fetchCoupons();
        assertEquals(2, new Select().from(Coupons.class).execute().size());

        // Punch card and reward calls use the driver's account.
        logIn("driver@example.com", "drive123");
        ConnectionManager.fetchLatestPunchCardId();
        assertEquals(3, ModelManager.getPunchCard().PunchCount);
        ConnectionManager.getGreenlightRewards();
        assertEquals(125L, (long) ModelManager.greenlightRewardPoints);
        // Fetched by the Camry's VIN.
        ConnectionManager.getSmartTechData("JTDTEST10J0000101");
        assertEquals(250.0f, ModelManager.smartTechData.Account1, 0.001f);

        ConnectionManager.fetchSocialFeed();
        assertEquals(2, new Select().from(SocialFeed.class).execute().size());
        // At least one metric was posted during the calls in this test.
        assertTrue(server.received("AddMetric").size() > 0);
    }
}

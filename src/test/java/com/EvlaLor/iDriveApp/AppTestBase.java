package com.EvlaLor.iDriveApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.EvlaLor.iDriveApp.Managers.ModelManager;
import com.EvlaLor.iDriveApp.Models.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import dealerservice.DealerService;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the web-service replacement for each test and points the app at it, as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected DealerService server;

    /**
     * Each test gets its own server, so requests recorded by server.received() and users changed
     * by a test never carry over to the next one.
     */
    @Before
    public void startServer() throws Exception {
        server = DealerService.start();
        // The app's HTTPS calls to the local server would fail certificate checks without this
        // step.
        server.trustClient();
        // Must be set before any ConnectionManager call, because every request is built from this
        // static.
        ConnectionManager.serverUrl = server.url();
        // ConnectionManager's statics outlive a test; begin each one on the root dealership.
        setConnectionField("APIName", "SampleDealer");
        setConnectionField("APIKey", "YOUR_API_KEY");
        // Group index 0 goes with the root dealership names set above.
        ConnectionManager.groupIndex = 0;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setAccessible lets this write the static whatever its declared access; the null target is
     * correct only for static fields.
     */
    protected static void setConnectionField(String name, Object value) throws Exception {
        Field field = ConnectionManager.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds, as a user waits for the screen. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 400 rounds of 25 ms give about 10 s of sleep, plus the time spent idling, before the
        // test fails.
        for (int i = 0; i < 400; i++) {
            // Posted callbacks such as network replies and dialog shows run only when the main
            // looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        fail("timed out waiting");
    }

    protected static <T extends Activity> T launch(Class<T> activityClass) {
        // setup() drives create, start, postCreate, resume and visible, as the launcher would.
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /** Saves a login as the login screen does. */
    protected static void logIn(String email, String password) {
        // Writes into the stored login row, so screens that read it see the new credentials on
        // their next load.
        UserInfo user = ModelManager.getLoginData();
        user.email = email;
        user.password = password;
        user.save();
    }

    /**
     * Waits for an alert dialog other than the progress dialog to show and returns its message;
     * ShadowAlertDialog.reset() forgets earlier ones.
     */
    protected static String waitForDialog() throws Exception {
        // The latest alert dialog can be one left over from an earlier step, which is why callers
        // reset first; the progress dialog is skipped because it shows before the answer.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressHUD));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

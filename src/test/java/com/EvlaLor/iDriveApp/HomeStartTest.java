/*
 * Robolectric tests of the home screen's start-up: a first run that fills the dealer data, and a
 * later run that only refreshes it. The first test reads the data and the count of "AddMetric"
 * requests on the test server. The second uses a helper that holds back serial-executor tasks so
 * the screen is destroyed before they finish. It then checks that a GUID is still stored and that
 * a refused refresh still shows its toast.
 */
package com.EvlaLor.iDriveApp;

import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ModelManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeStartTest extends AppTestBase {

    @Test
    public void appStartsAndFirstRunFillsTheData() throws Exception {
        final HomePagerActivity home = launch(HomePagerActivity.class);
        // The text is filled after start-up, so the test waits for it before reading any field.
        waitFor(() -> ((TextView) home.findViewById(R.id.mainText)).getText().length() > 0);

        assertEquals("Sample Motors", ((TextView) home.findViewById(R.id.dealershipnametext)).getText().toString());
        assertEquals(ModelManager.getDealerInfo().aboutUs, ((TextView) home.findViewById(R.id.mainText)).getText().toString());
        assertTrue(ModelManager.getDeviceGuid().length() > 0);
        assertEquals(1, ModelManager.getDealerId());
        // The first run sends exactly one AddMetric request.
        assertEquals(1, server.received("AddMetric").size());

        // A second start finds the GUID and only refreshes.
        final HomePagerActivity again = launch(HomePagerActivity.class);
        waitFor(() -> ((TextView) again.findViewById(R.id.mainText)).getText().length() > 0);
        // The count stays at 1, so the second start sent no further AddMetric.
        assertEquals(1, server.received("AddMetric").size());
    }

    @Test
    public void closingTheHomeScreenBeforeTheSetupOrRefreshEnds() throws Exception {
        // The first-run setup finishes after its screen is gone and must still store the GUID.
        openAndCloseBeforeTheBackgroundWorkEnds();
        assertTrue(ModelManager.getDeviceGuid().length() > 0);

        // The next start only refreshes; a refused refresh still tells the user.
        setConnectionField("APIKey", "not-the-key");
        openAndCloseBeforeTheBackgroundWorkEnds();
        // The toast still appears even though the activity was destroyed before the refresh
        // failed.
        assertEquals("There seems to be a problem refreshing our information.  Please try again later.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Holds the background tasks until the home screen is closed, then lets them end and delivers
     * their results to the main thread.
     */
    private static void openAndCloseBeforeTheBackgroundWorkEnds() throws Exception {
        // `closed` holds the queue back until the screen is destroyed; `done` reports that the
        // queue has drained.
        final CountDownLatch closed = new CountDownLatch(1), done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in order, so anything queued after this
        // blocker waits until `closed` opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so the interrupt is wrapped.
                throw new RuntimeException(e);
            }
        });
        // The whole lifecycle, through destroy, runs while the background work is still held.
        Robolectric.buildActivity(HomePagerActivity.class).setup().pause().stop().destroy();
        closed.countDown();
        // This marker runs only after every task queued before it, so its countdown means their
        // background parts are done.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // Fails the test if the queue has not drained within 30 seconds.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // Runs the results that the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

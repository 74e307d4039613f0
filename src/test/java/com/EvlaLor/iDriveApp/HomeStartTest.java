package com.EvlaLor.iDriveApp;

import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;
import com.EvlaLor.iDriveApp.Managers.ModelManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HomeStartTest extends AppTestBase {

    @Test
    public void appStartsAndFirstRunFillsTheData() throws Exception {
        final HomePagerActivity home = launch(HomePagerActivity.class);
        waitFor(() -> ((TextView) home.findViewById(R.id.mainText)).getText().length() > 0);

        assertEquals("Sample Motors", ((TextView) home.findViewById(R.id.dealershipnametext)).getText().toString());
        assertEquals(ModelManager.getDealerInfo().aboutUs, ((TextView) home.findViewById(R.id.mainText)).getText().toString());
        assertTrue(ModelManager.getDeviceGuid().length() > 0);
        assertEquals(1, ModelManager.getDealerId());
        assertEquals(1, server.received("AddMetric").size());

        // A second start finds the GUID and only refreshes.
        final HomePagerActivity again = launch(HomePagerActivity.class);
        waitFor(() -> ((TextView) again.findViewById(R.id.mainText)).getText().length() > 0);
        assertEquals(1, server.received("AddMetric").size());
    }
}

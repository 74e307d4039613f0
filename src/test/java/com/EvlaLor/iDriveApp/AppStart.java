package com.EvlaLor.iDriveApp;

import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;

import org.junit.Test;

/**
 * The README's start command: starts the web-service replacement, points the app at it and trusts
 * its certificate (AppTestBase), launches the home screen under Robolectric as the launcher would,
 * waits for the first-run setup and prints what the home and About Us pages show.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // launch() runs the full create-to-resume lifecycle, so the first-run load is already
        // under way when the URL is printed.
        final HomePagerActivity home = launch(HomePagerActivity.class);
        System.out.println("Web service replacement at " + server.url());
        // mainText is filled only after the first-run setup finishes, so printing before this wait
        // would show an empty About Us page.
        waitFor(() -> ((TextView) home.findViewById(R.id.mainText)).getText().length() > 0);

        System.out.println("Home page: " + home.getSupportActionBar().getTitle() + " - "
                + ((TextView) home.findViewById(R.id.dealershipnametext)).getText());
        System.out.println("About Us: " + ((TextView) home.findViewById(R.id.mainText)).getText());
    }
}

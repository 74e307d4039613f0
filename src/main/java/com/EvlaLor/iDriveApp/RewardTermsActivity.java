/*
 * Shows a screen titled Reward Terms that loads the bundled terms HTML page from the app's assets
 * into a WebView.
 */
package com.EvlaLor.iDriveApp;

import android.os.Bundle;
import android.webkit.WebView;

import com.EvlaLor.ToyotaPlano.R;

public class RewardTermsActivity extends HomeRootActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reward_terms);
        getSupportActionBar().setTitle("Reward Terms");

        try {
            // A failure to find or load the WebView is logged by the catch, leaving the screen
            // without the page.
            WebView myWebView = (WebView) findViewById(R.id.webView);
            myWebView.loadUrl("file:///android_asset/smarttech_reward_terms.html");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}

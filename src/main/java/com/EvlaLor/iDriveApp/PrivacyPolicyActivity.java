/*
 * Shows the privacy policy page bundled in the app's assets in a WebView, with the installed app's
 * version name under it, on top of the shared base activity.
 */
package com.EvlaLor.iDriveApp;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.EvlaLor.ToyotaPlano.R;

public class PrivacyPolicyActivity extends HomeRootActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.privacy_policy);
        getSupportActionBar().setTitle("Privacy Policy");

        try {
            WebView myWebView = (WebView) findViewById(R.id.webView);
            myWebView.loadUrl("file:///android_asset/privacy_policy.html");

            TextView appVersionText = (TextView) findViewById(R.id.appversionText);
            // A flags value of 0 requests only basic package info. If this lookup throws, the
            // catch below logs it and the page load started above still goes ahead.
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            String version = pInfo.versionName;
            appVersionText.setText("App Version: " + version);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

}

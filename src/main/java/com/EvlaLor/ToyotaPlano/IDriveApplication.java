/*
 * Application subclass that runs once per process to set up shared state before any screen opens.
 * attachBaseContext installs MultiDex first; onCreate then stores the instance in a static field,
 * configures the global ImageLoader with memory and disk caching, and fills static
 * ConnectionManager fields from string resources and shared preferences. The static context must
 * be set before both setup steps, because each of them reads getContext().
 */
package com.EvlaLor.ToyotaPlano;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.multidex.MultiDex;

import com.EvlaLor.iDriveApp.Managers.ConnectionManager;
import com.activeandroid.app.Application;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class IDriveApplication extends Application {

    /**
     * Static handle to the Application instance; it stays null until onCreate runs.
     */
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();

	    // Must come before the two setup calls below, since both read getContext() and would get
	    // null otherwise.
	    mContext = this;

        setDisplayImageOptions();
        setupConnectionManager();
    }

    private void migrateDb() {
    }

    private void setDisplayImageOptions() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisc(true).build();

        // The disk cache is placed in the app's cache directory, resolved from the context stored
        // just above.
        File cacheDir = StorageUtils.getCacheDirectory(getContext());

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext()).defaultDisplayImageOptions(defaultOptions)
                .discCache(new UnlimitedDiscCache(cacheDir))
                .discCacheSize(52428800) // 50 MB
                .discCacheFileCount(100) // 100 files cached
                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .writeDebugLogs()
                .build();
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config);
    }

    private void setupConnectionManager() {
		ConnectionManager.defaultDealershipMake = getResources().getString(R.string.DefaultDealershipMake);

		ConnectionManager.defaultDealershipDisplayName = getResources().getString(R.string.dealership_name);

		// The preferences file is opened privately, so only this app can read it.
		SharedPreferences pref = getContext().getSharedPreferences("iDriveApp", MODE_PRIVATE);
		// Falls back to 0 when no root dealer id has ever been stored.
		ConnectionManager.rootDealerId = pref.getInt("rootDealerId", 0);

		// compareTo returns 0 only for an exact, case-sensitive "yes"; any other value, including
		// "Yes", selects the non-group branch.
		if (getString(R.string.IsGroupBased).compareTo("yes") == 0)
		{
			ConnectionManager.isGroupBased = true;
			// Group settings are loaded only in group mode, after the make, display name and root
			// dealer id above are set.
			ConnectionManager.loadGroupSettings(mContext);
		}
		else ConnectionManager.isGroupBased = false;
	}

    @Override
    public void onTerminate() {

        super.onTerminate();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so the extra dex files are loaded before any class that lives in
        // them is used.
        MultiDex.install(this);
    }
}

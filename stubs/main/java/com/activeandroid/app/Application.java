// Stand-in for ActiveAndroid's Application: opens (or creates) the app's SQLite database on start
// and hands it to Model, which forgets the tables it created on any earlier database.
package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.Model;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        String name = "Application.db";
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (meta != null && meta.getString("AA_DB_NAME") != null) {
                name = meta.getString("AA_DB_NAME");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default name
        }
        Model.setDatabase(openOrCreateDatabase(name, MODE_PRIVATE, null));
    }
}

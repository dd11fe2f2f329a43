/*
 * Runs once when the process starts. It keeps the application context for static access, fills
 * ServerUtilities.deviceID from the persisted device UUID, starts ACRA, and records the installed
 * version name in CommonUtilities.APP_VERSION.
 */
package com.brisaria.BauliMT.app;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application: keeps its context and starts the crash reporter.
 */
@ReportsCrashes
public class ApplicateApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        ServerUtilities.deviceID = new DeviceUuid(this).getUuid().toString();
        ACRA.init(this);
        // If the version lookup fails, the error is only printed and APP_VERSION keeps whatever
        // value it already had.
        try {
            CommonUtilities.APP_VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Context getContext() {
        return context;
    }
}

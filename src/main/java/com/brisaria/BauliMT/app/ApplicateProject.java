/*
 * This is the main Cordova activity. On creation it stores itself and the application context in
 * static fields and opens either the page named by a tapped notification or the default launch
 * URL. It then starts the download service, version migration, update scheduling and, when
 * AppSettings asks for it, location tracking. Permission results go first to Cordova, then to
 * PermissionManager. A granted location permission starts LocationService again so it can register
 * with the new access.
 */
package com.brisaria.BauliMT.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: loads the page and starts the app's background work.
 */
public class ApplicateProject extends CordovaActivity {

    public static Context appContext;
    private static ApplicateProject instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getInstance returns null until this line has run in the first onCreate.
        instance = this;
        appContext = getApplicationContext();

        // a tapped push notification names the page to open
        String notificationUrl = getIntent().getStringExtra(PushMessageService.EXTRA_URL);
        loadUrl(notificationUrl != null ? notificationUrl : launchUrl);

        startService(new Intent(this, DownloadService.class));
        new AppVersionMigrator().checkVersion(this);
        AppUpdater.remoteConfig = RemoteConfigFetcher.getRemoteConfig();
        AppUpdater.scheduleJob(this, 0, 99929, AppUpdater.jobCallback, 2, "appUpdatePeriodicTag", 60000);
        if (AppSettings.periodicLocationServicesRequired) {
            startService(new Intent(this, LocationService.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop stops at the first location grant, so granting fine and coarse location in one
        // result starts the service once, not twice.
        for (int i = 0; i < grantResults.length; i++) {
            // a location grant made while the app runs: LocationService registers at this start
            if (AppSettings.periodicLocationServicesRequired && permissions[i].endsWith("_LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                startService(new Intent(this, LocationService.class));
                break;
            }
        }
    }

    public static ApplicateProject getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * This reads through ApplicateApp's context rather than appContext, so it works even before
     * this activity has been created.
     */
    public static String getStoredPackageName() {
        return ApplicateApp.getContext().getPackageName();
    }
}

/*
 * Robolectric tests for the GCMPlugin location actions, NewLocationService, the Coordinates
 * singleton, geofence visits of outlets, the outlet distance job, feature-based permission
 * requests and LocationService's position reports. Positions are fed through the shadow
 * LocationManager and the main looper is idled, so listeners receive them as on a device.
 * TestHost.host creates and starts any services the app asked Android to start. Tests change
 * statics in CommonUtilities, AppSettings and GeofenceTracker and set system properties, and
 * tearDown or a finally block restores them. The static fix counter keeps each new fix one minute
 * later in elapsed time than the previous one, across all tests.
 */
package com.brisaria.BauliMT.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brisaria.BauliMT.db.Database;

import org.apache.cordova.LoopbackServer;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(TestHost.Runner.class)
public class LocationJobsTest {
    /**
     * Counts fixes made so far; each new fix's elapsed realtime is this count in minutes, for
     * example the third fix reports 3 minutes.
     */
    private static long fixes;
    private ActivityController<ApplicateProject> controller;
    private LoopbackServer server;
    /**
     * Captured when the test instance is built, so tearDown can put back values a test overwrote.
     */
    private final String serverUrl = CommonUtilities.SERVER_URL;
    private final String userId = CommonUtilities.USER_ID;

    @After
    public void tearDown() {
        TestHost.stop(controller);
        if (server != null) server.close();
        CommonUtilities.SERVER_URL = serverUrl;
        CommonUtilities.USER_ID = userId;
        // Periodic location reporting is enabled by only one test and would otherwise make
        // LocationService start in the tests after it.
        AppSettings.periodicLocationServicesRequired = false;
        System.clearProperty("MIN_TIME_IN_OUTLET");
        System.clearProperty("GEOFENCE_DATA_SENDING_THROUGH");
        System.clearProperty("GEOFENCE_DATA_TABLE");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ApplicateProject start() {
        // A fresh five-row array clears fixes kept from earlier tests; five rows match the "last
        // five" fixes the geofence test relies on.
        ReflectionHelpers.setStaticField(GeofenceTracker.class, "recentLocations", new String[5][3]); // a new process
        // Granted before the activity starts, so its start finds location permission already held.
        shadowOf(app()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        controller = TestHost.start();
        return controller.get();
    }

    private String call(String action, String args) {
        return TestHost.call(controller.get(), "GCMPlugin", action, args).message();
    }

    private static ShadowLocationManager device() {
        return shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
    }

    private static Location fix(String provider, double lat, double lng, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Altitude 900 is the fourth field of the getGPS answer, as in "12.6~77.6~15.0~900.0".
        location.setAltitude(900);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(TimeUnit.MINUTES.toNanos(++fixes));
        return location;
    }

    /** A new position of the device, delivered to the listeners as Android delivers it. */
    private static void moveTo(double lat, double lng, float accuracy) {
        device().simulateLocation(fix(GPS_PROVIDER, lat, lng, accuracy));
        // simulateLocation only queues the delivery; idling the main looper runs the listeners
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The running service of this class that the app asked Android to start (the host creates and starts it). */
    private static <T extends Service> T started(Class<T> type) {
        // Creates and starts the services the app has asked for so far, so a requested service can
        // be looked up.
        TestHost.host();
        T service = TestHost.service(type);
        assertNotNull(type.getSimpleName() + " was not started", service);
        return service;
    }

    private static void outlets() {
        Database.execSQL("CREATE TABLE IF NOT EXISTS OutletMaster(outletCode TEXT, outletName TEXT, latitude TEXT, longitude TEXT)");
        Database.execSQL("DELETE FROM OutletMaster");
        // OUT2 lies 0.01 degrees of latitude north of OUT1, about 1112 m, so a position at one
        // outlet is far outside a 200 m radius of the other.
        Database.execSQL("INSERT INTO OutletMaster(outletCode, outletName, latitude, longitude) VALUES "
                + "('OUT1', 'Shop One', '12.9716', '77.5946'), ('OUT2', 'Shop Two', '12.9816', '77.5946')");
    }

    /** The user dismisses the permission dialog: Android answers empty arrays. */
    private static void dismiss(ApplicateProject activity) {
        // Dispatches a permission result without data for the request code the activity used,
        // which Android delivers as empty arrays, then lets the host run what follows.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 121, Activity.RESULT_OK, null);
        TestHost.host();
    }

    private static JSONObject row(String json) throws Exception {
        return new JSONArray(json).getJSONObject(0);
    }

    @Test
    public void gpsActionsAnswerFromTheDevicesLastFixes() {
        start();
        device().setProviderEnabled(GPS_PROVIDER, true);
        device().setProviderEnabled(NETWORK_PROVIDER, true);
        // isGPSEnabled answers with its status, OK while the GPS provider is on and ERROR once it
        // is off.
        assertEquals(PluginResult.Status.OK.ordinal(), TestHost.call(controller.get(), "GCMPlugin", "isGPSEnabled", "[]").await().getStatus());
        assertEquals("GPS", call("Status", "[]"));
        Location gps = fix(GPS_PROVIDER, 12.5, 77.5, 40);
        device().setLastKnownLocation(GPS_PROVIDER, gps);
        device().setLastKnownLocation(NETWORK_PROVIDER, fix(NETWORK_PROVIDER, 12.6, 77.6, 15));
        // The answer is built as latitude~longitude~accuracy~altitude, here from the network fix
        // (accuracy 15) rather than the GPS fix (accuracy 40).
        assertEquals("12.6~77.6~15.0~900.0", call("getGPS", "[]"));
        // netDate answers with the time of the last GPS fix.
        assertEquals("" + gps.getTime(), call("netDate", "[]"));

        device().setProviderEnabled(GPS_PROVIDER, false);
        assertEquals(PluginResult.Status.ERROR.ordinal(), TestHost.call(controller.get(), "GCMPlugin", "isGPSEnabled", "[]").await().getStatus());
        assertEquals("NETWORK", call("Status", "[]"));
        TestHost.call(controller.get(), "GCMPlugin", "redirectToSettings", "[]");
        // redirectToSettings opens the system location settings screen.
        assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void newLocationServiceKeepsEachPositionInCoordinates() {
        start();
        assertEquals("true", call("NewLocationService", "[]"));
        started(NewLocationService.class);
        moveTo(12.5, 77.5, 8);
        Coordinates coordinates = Coordinates.getInstance();
        assertEquals(12.5, coordinates.getLatitude(), 0);
        assertEquals(77.5, coordinates.getLongitude(), 0);
        assertEquals(8, coordinates.getAccuracy(), 0);
        // The timestamp stored with the position is recent, within a minute of now.
        assertTrue(System.currentTimeMillis() - coordinates.getTimeMillis() < 60000);
        // once Android has destroyed the stopped service, it takes no more fixes
        app().stopService(new Intent(app(), NewLocationService.class));
        // Running the host after stopService lets the service be destroyed; a fix delivered
        // afterwards must leave Coordinates as it was.
        TestHost.host();
        moveTo(13.5, 78.5, 8);
        assertEquals(12.5, coordinates.getLatitude(), 0);
    }

    @Test
    public void getGpsThroughServiceFallsBackToTheLastFixUntilCoordinatesAreAccurate() {
        start();
        Coordinates coordinates = Coordinates.getInstance();
        coordinates.setLatitude(1);
        coordinates.setLongitude(2);
        // An accuracy of 900 makes the stored coordinates too inaccurate to use, so the answer
        // falls back to the last known fix.
        coordinates.setAccuracy(900);
        device().setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 12.5, 77.5, 30));
        assertNull(TestHost.service(NewLocationService.class));
        // Before the service runs, only the first three fields are checked, taken from the last
        // GPS fix.
        assertTrue(call("getGPSThroughService", "[]").startsWith("12.5~77.5~30.0~"));
        started(NewLocationService.class);
        // Once the service runs, the answer's last field equals the time that Coordinates holds.
        assertEquals("12.5~77.5~30.0~" + coordinates.getTimeMillis(), call("getGPSThroughService", "[]"));
        coordinates.setAccuracy(900);
        device().setLastKnownLocation(GPS_PROVIDER, fix(GPS_PROVIDER, 12.5, 77.5, 700));
        // With both sources inaccurate (900 stored, 700 on the last fix), the answer is zero
        // except for the fix's accuracy.
        assertEquals("0.0~0.0~700.0~0.0", call("getGPSThroughService", "[]"));
    }

    @Test
    public void geofenceRecordsVisitsOfTheConfiguredOutlets() throws Exception {
        start();
        outlets();
        Database.execSQL("DELETE FROM NewGeofence");
        Database.execSQL("DELETE FROM AppsJobs");
        // The first Initialize answers with an added SHOWINSTRUCTIONS, the second with just
        // "true".
        assertEquals("true~SHOWINSTRUCTIONS", call("InitalizeOrResetGeofence", "['Initialize', 'alice', '200', 'AUTO', 'DEFAULT', false]"));
        assertEquals("true", call("InitalizeOrResetGeofence", "['Initialize', 'alice', '200', 'AUTO', 'DEFAULT', false]"));
        call("NewLocationService", "[]");
        NewLocationService service = started(NewLocationService.class);
        // NewLocationService runs in the foreground with a notification titled DemoApp.
        assertEquals("DemoApp", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));

        // About 11 m from OUT1, inside the 200 m radius: a visit opens with exitTime Pending and
        // notification 1 names the outlet.
        moveTo(12.9717, 77.5946, 10);
        JSONObject visit = row(call("InitalizeOrResetGeofence", "['Status', 'OUT1']"));
        assertEquals("Pending", visit.getString("exitTime"));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("You have reached to : OUT1", shadowOf(notifications).getNotification(1).extras.getString("android.text"));
        assertEquals("[]", call("InitalizeOrResetGeofence", "['Status', 'OUT2']"));
        // Insert answers differ while the visit is open ("104") and after it is submitted ("99").
        assertEquals("104", call("InitalizeOrResetGeofence", "['Insert', 'OUT1']"));

        // A minimum time of 0 lets the exit below be accepted at once.
        System.setProperty("MIN_TIME_IN_OUTLET", "0");
        // About 1 km south of OUT1, outside the radius, so the visit closes and is submitted with
        // this fix.
        moveTo(12.9626, 77.5946, 5); // the most accurate of the recent fixes is the one used
        visit = row(call("InitalizeOrResetGeofence", "['Status', 'OUT1']"));
        assertEquals("Submitted", visit.getString("status"));
        assertFalse("Pending".equals(visit.getString("exitTime")));
        assertEquals("99", call("InitalizeOrResetGeofence", "['Insert', 'OUT1']"));
        JSONArray jobs = new JSONArray();
        // Polls for up to 10 s for the geofenceOutlet job the submitted visit queues in AppsJobs.
        for (long end = System.currentTimeMillis() + 10000; jobs.length() == 0 && System.currentTimeMillis() < end; TestHost.idle(100)) {
            jobs = Database.readRecords("AppsJobs", "WHERE categoryName='geofenceOutlet'");
        }
        // The job's data is JSON holding objects, whose first entry holds the visit as a further
        // JSON string.
        JSONObject sent = new JSONObject(new JSONObject(jobs.getJSONObject(0).getString("data"))
                .getJSONArray("objects").getJSONObject(0).getString("data"));
        assertEquals("12.9626", sent.getString("latitude"));

        // one inaccurate fix leaves the accurate one among the last five; five of them do not
        moveTo(12.9626, 77.5946, 800);
        assertNull(shadowOf(notifications).getNotification(18018));
        for (int i = 0; i < 4; i++) moveTo(12.9626, 77.5946, 800);
        assertNotNull(shadowOf(notifications).getNotification(18018));

        // Reset clears the visits and OutletMaster and stops the service's foreground state.
        assertEquals("true", call("InitalizeOrResetGeofence", "['Reset']"));
        assertEquals("[]", call("InitalizeOrResetGeofence", "['Status', 'OUT1']"));
        assertEquals(0, Database.readRecords("OutletMaster", "").length());
        assertTrue(shadowOf(TestHost.service(NewLocationService.class)).isForegroundStopped());
    }

    @Test
    public void geofenceHandsTheVisitToThePageWhenItSendsTheData() throws Exception {
        start();
        outlets();
        Database.execSQL("DELETE FROM NewGeofence");
        call("InitalizeOrResetGeofence", "['Initialize', 'bob', '200', 'AUTO', 'DEFAULT', false]");
        call("NewLocationService", "[]");
        started(NewLocationService.class);
        System.setProperty("MIN_TIME_IN_OUTLET", "0");
        // With sending through JS, the submitted visit is left Queued for the page instead of
        // being sent by the app.
        System.setProperty("GEOFENCE_DATA_SENDING_THROUGH", "JS");
        moveTo(12.9716, 77.5946, 10);
        moveTo(12.9626, 77.5946, 5);
        assertEquals("Queued", row(call("InitalizeOrResetGeofence", "['Status', 'OUT1']")).getString("status"));
    }

    @Test
    public void geofenceTransitionsRecordEntryAndQueueTheExit() {
        start();
        long minTime = AppSettings.minTimeInOutlet;
        // A nanoTime user makes the key unique, so records from earlier runs cannot match it; the
        // key is user@@code@@name.
        String visit = "u" + System.nanoTime() + "@@OUT7@@Shop Seven";
        String args = "['" + visit + "', '%s']";
        try {
            assertEquals("Shop Seven ENTERED", call("geofenceTransitionHandler", String.format(args, "ENTER")));
            assertEquals("You've already entered Shop Seven", call("geofenceTransitionHandler", String.format(args, "ENTER")));
            // An exit soon after entry is refused while minTimeInOutlet is above 0.
            assertEquals(visit + "@~@ Not able to send data, as time spent in store is less than 5 minutes",
                    call("geofenceTransitionHandler", String.format(args, "EXIT")));
            // A second exit without a new entry finds no open visit.
            assertEquals(visit + "@~@ You've not entered ", call("geofenceTransitionHandler", String.format(args, "EXIT")));
            call("geofenceTransitionHandler", String.format(args, "ENTER"));
            AppSettings.minTimeInOutlet = 0;
            assertEquals(visit + "@~@ Data sent successfully", call("geofenceTransitionHandler", String.format(args, "EXIT")));
        } finally {
            // minTimeInOutlet is a static, so it is restored even when an assertion fails.
            AppSettings.minTimeInOutlet = minTime;
        }
    }

    @Test
    public void outletDistancesAreWrittenWhileAPositionIsKnown() throws Exception {
        start();
        outlets();
        Coordinates coordinates = Coordinates.getInstance();
        coordinates.setLatitude(12.9716);
        coordinates.setLongitude(77.5946);
        assertEquals("true", call("FetchOutletDistanceThroughJava", "[]"));
        JSONArray sorted = Database.readRecords("OutletMaster", "ORDER BY distance");
        assertEquals("OUT1", sorted.getJSONObject(0).getString("outletCode"));
        // Distances are in metres: 0 for the outlet at the position, about 1112 for the outlet
        // 0.01 degrees away, each within 1 m.
        assertEquals(0, sorted.getJSONObject(0).getDouble("distance"), 1);
        assertEquals(1112, sorted.getJSONObject(1).getDouble("distance"), 1);

        // the job's first run comes before any fix: it writes nothing and goes on; the next after a fix writes
        coordinates.setLatitude(0);
        Database.execSQL("UPDATE OutletMaster SET distance=NULL");
        started(DownloadService.class);
        io.hypertrack.smart_scheduler.SmartScheduler scheduler = io.hypertrack.smart_scheduler.SmartScheduler.getInstance(app());
        // After logCleanDelayMs the job with id 99928 is scheduled and has run once without
        // writing.
        TestHost.idle(DownloadService.logCleanDelayMs + 1000);
        assertTrue(scheduler.contains(99928));
        assertEquals(0, Database.readRecords("OutletMaster", "WHERE distance IS NOT NULL").length());
        coordinates.setLatitude(12.9816);
        // Each later run after outletSortDelayMs uses the current position; OUT2 is now nearest.
        TestHost.idle(DownloadService.outletSortDelayMs + 1000);
        assertEquals("OUT2", Database.readRecords("OutletMaster", "ORDER BY distance").getJSONObject(0).getString("outletCode"));
        assertTrue(scheduler.contains(99928));
        // without an outlet table the job ends
        System.setProperty("GEOFENCE_DATA_TABLE", "");
        TestHost.idle(DownloadService.outletSortDelayMs + 1000);
        assertFalse(scheduler.contains(99928));
    }

    @Test
    public void featureBasedPermissionsAsksAndroidForTheMissingOnes() {
        ApplicateProject activity = start();
        shadowOf(app()).grantPermissions(CAMERA);
        // When every listed permission is already held, the answer is GRANTED without asking
        // Android.
        assertEquals("GRANTED", call("featureBasedPermissions", "['android.permission.CAMERA']"));

        shadowOf(app()).denyPermissions(CAMERA, READ_PHONE_STATE);
        // Permissions come as one comma-separated string, and only the missing ones are requested
        // from Android.
        TestHost.Call asked = TestHost.call(activity, "GCMPlugin", "featureBasedPermissions", "['android.permission.CAMERA,android.permission.READ_PHONE_STATE']");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] { CAMERA, READ_PHONE_STATE }, request.requestedPermissions);
        TestHost.grant(CAMERA);
        // The answer lists the permissions still denied after Android's reply, joined by commas.
        assertEquals(READ_PHONE_STATE, asked.message());

        asked = TestHost.call(activity, "GCMPlugin", "featureBasedPermissions", "['android.permission.CAMERA']");
        TestHost.grant(CAMERA);
        assertEquals("GRANTED", asked.message());

        // a dismissed dialog answers empty arrays: the requested permissions are denied
        asked = TestHost.call(activity, "GCMPlugin", "featureBasedPermissions", "['android.permission.CAMERA,android.permission.READ_PHONE_STATE']");
        dismiss(activity);
        assertEquals(CAMERA + "," + READ_PHONE_STATE, asked.message());

        // OpenPermissionsDialog opens the app's details settings screen for its own package
        // instead of requesting.
        TestHost.call(activity, "GCMPlugin", "featureBasedPermissions", "['OpenPermissionsDialog']");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.brisaria.BauliMT.app", settings.getDataString());
    }

    @Test
    public void periodicLocationServiceReportsEachPositionToTheServer() throws Exception {
        server = new LoopbackServer();
        // The server answers every path with OK, so the position report succeeds.
        server.respond("/", 200, "text/plain", "OK");
        CommonUtilities.SERVER_URL = server.url();
        CommonUtilities.USER_ID = "alice";
        // With periodic reporting enabled, starting the activity starts LocationService.
        AppSettings.periodicLocationServicesRequired = true;
        controller = TestHost.start();
        started(LocationService.class);
        // the user grants location while the app runs: the start's answer starts LocationService again
        TestHost.Call asked = TestHost.call(controller.get(), "GCMPlugin", "featureBasedPermissions", "['" + ACCESS_FINE_LOCATION + "']");
        TestHost.grant(ACCESS_FINE_LOCATION);
        assertEquals("GRANTED", asked.message());
        moveTo(12.5, 77.5, 10);
        // Polls for up to 10 s until the first report reaches the server.
        for (long end = System.currentTimeMillis() + 10000; server.requests.isEmpty() && System.currentTimeMillis() < end; ) {
            TestHost.idle(100);
        }
        LoopbackServer.Request report = server.requests.get(0);
        assertEquals("/index?action=userLocationUpdate", report.path);
        // The report body carries the position and the user as form fields.
        assertTrue(report.body, report.body.contains("latitude=12.5") && report.body.contains("longitude=77.5") && report.body.contains("user=alice"));
        // netDate answers with the time of LocationService's last GPS fix, the one delivered by
        // moveTo.
        assertEquals("" + LocationService.locationManager.getLastKnownLocation(GPS_PROVIDER).getTime(), call("netDate", "[]"));
    }
}

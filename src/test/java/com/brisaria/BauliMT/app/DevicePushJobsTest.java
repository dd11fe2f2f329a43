/*
 * Exercises GCMPlugin's device, network, logging, registration, push and camera actions and
 * PushMessageService under Robolectric through TestHost. setUp starts the app activity, and
 * openedPage can launch a second one from a notification's tap intent, held in opened; tearDown
 * stops both. call sends one GCMPlugin action with JSON array text and returns the result message.
 * deliver runs a push intent through the service and returns the newest notification. Robolectric
 * shadows set the telephony, permission, settings, package manager and notification state that
 * each action reads, and MeasuringActivityManager supplies fixed process memory figures.
 */
package com.brisaria.BauliMT.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.brisaria.BauliMT.db.Database;
import org.apache.cordova.LoopbackServer;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.apache.cordova.device.Device;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(TestHost.Runner.class)
public class DevicePushJobsTest {
    private ActivityController<ApplicateProject> controller;
    /**
     * Set by openedPage and replaced on each call; TestHost.stop is called with it even while it
     * is still null.
     */
    private ActivityController<ApplicateProject> opened;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        controller = TestHost.start();
    }

    @After
    public void tearDown() {
        TestHost.stop(opened);
        TestHost.stop(controller);
    }

    private String call(String action, String args) {
        return TestHost.call(controller.get(), "GCMPlugin", action, args).message();
    }

    @Test
    public void deviceDetailsPermissionsAndDateTime() throws Exception {
        // The device plugin reads ANDROID_ID as Device.uuid, which appears as the IMEI once phone
        // permission is off.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        // await makes sure Device.uuid is set before getdeviceDetails reads it.
        TestHost.call(controller.get(), "Device", "getDeviceInfo", "[]").await();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        JSONObject device = new JSONObject(call("getdeviceDetails", "[]"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.VERSION.SDK_INT, device.getInt("sdkVersion"));
        assertEquals("356938035643809", device.getString("IMEI"));
        assertEquals(new DeviceUuid(app).getUuid().toString(), device.getString("UUID"));
        // A number with a unit suffix; the pattern allows ',' for locales with a decimal comma.
        assertTrue(device.getString("ramMemory").matches("[\\d.,]+ (GB|MB|TB|KB)"));
        assertTrue(device.getString("gpsStatus").matches("Yes|No"));
        // without the phone permission the device plug-in's uuid stands in for the IMEI; the UUID is kept
        shadowOf(telephony).setReadPhoneStatePermission(false);
        JSONObject again = new JSONObject(call("getdeviceDetails", "[]"));
        assertEquals("android-id-1", again.getString("IMEI"));
        assertEquals(Device.uuid, again.getString("IMEI"));
        assertEquals(device.getString("UUID"), again.getString("UUID"));

        shadowOf(app).grantPermissions("android.permission.CAMERA");
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        // Each permission is reported under a short key such as Camera or fineLocation, as Granted
        // or Denied.
        JSONObject permissions = new JSONObject(call("getdevicePermissionsInfo", "[]"));
        assertEquals("Granted", permissions.getString("Camera"));
        assertEquals("Denied", permissions.getString("fineLocation"));

        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // With "false" the action only answers the AUTO_TIME setting.
        assertEquals("true", call("automaticDateTime", "[\"false\"]"));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        assertEquals("false", call("automaticDateTime", "[\"false\"]"));
        // With "true" it answers "true" although AUTO_TIME is 0, and starts the date settings
        // screen.
        assertEquals("true", call("automaticDateTime", "[\"true\"]"));
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // dateSettingRedirect starts the same settings screen directly.
        TestHost.call(controller.get(), "GCMPlugin", "dateSettingRedirect", "[]");
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /** Android's measure of a process's memory, which Robolectric's activity manager leaves out. */
    @Implements(ActivityManager.class)
    public static class MeasuringActivityManager extends ShadowActivityManager {
        /**
         * Fixed figures let getRamDetails be checked exactly: dalvikPrivateDirty becomes totalPP,
         * dalvikPss totalPSS and nativeSharedDirty totalSharedDirty; one entry is returned
         * whatever pids are given.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo info = new Debug.MemoryInfo();
            info.dalvikPss = 300;
            info.dalvikPrivateDirty = 200;
            info.nativeSharedDirty = 100;
            return new Debug.MemoryInfo[] {info};
        }
    }

    @Test
    @Config(shadows = MeasuringActivityManager.class)
    public void storeStatusBarNetworkAndLogs() throws Exception {
        TestHost.call(controller.get(), "GCMPlugin", "redirectToAppStore", "[]");
        // With activity checks off, the market: URI is started as is.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // no store app: the web page of the store opens
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, only the browser entry resolves, so the app opens the store's web URL
        // instead.
        shadowOf(app).checkActivities(true);
        TestHost.call(controller.get(), "GCMPlugin", "redirectToAppStore", "[]");
        assertEquals(web.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
        // Turned off again so later starts are not checked against the package manager.
        shadowOf(app).checkActivities(false);

        TestHost.call(controller.get(), "GCMPlugin", "SetStatusBarColor", "[\"#112233\"]");
        assertEquals(Color.parseColor("#112233"), controller.get().getWindow().getStatusBarColor());

        assertEquals("true", call("checkNetworkStatus", "[]"));
        // on the mobile network the strength is the first cell's dBm; with no cell, an error
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // One GSM cell with RSSI -70 yields "-70".
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder()
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build()));
        assertEquals("-70", call("networkStrength", "[]"));
        // Online but with no cell, the action answers an error status.
        shadowOf(telephony).setAllCellInfo(Collections.emptyList());
        assertEquals(PluginResult.Status.ERROR.ordinal(), TestHost.call(controller.get(), "GCMPlugin", "networkStrength", "[]").await().getStatus());
        JSONObject ram = new JSONArray(call("getRamDetails", "[]")).getJSONObject(0);
        assertTrue(ram.getString("details").contains(app.getPackageName()));
        // put with null removes details, leaving the three totals from MeasuringActivityManager.
        assertEquals("{\"totalPP\":200,\"totalPSS\":300,\"totalSharedDirty\":100}", ram.put("details", null).toString());
        TestHost.network(false);
        assertEquals("false", call("checkNetworkStatus", "[]"));
        // Offline, networkStrength answers "-1" rather than an error.
        assertEquals("-1", call("networkStrength", "[]"));

        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        // Captures GCMPlugin's log to check how page errors and custom logs are written.
        Logger log = (Logger) LoggerFactory.getLogger(GCMPlugin.class);
        log.addAppender(logged);
        try {
            assertEquals("true", call("jserrorlog", "[\"boom\",\"app.js\",\"12\",\"3\",\"TypeError\"]"));
            assertEquals("true", call("jsCustomLog", "[\"hello\",\"page.js\"]"));
        } finally {
            log.detachAppender(logged);
        }
        // The five jserrorlog arguments fill message, URL, line, column and error type in that
        // order.
        assertEquals("JS ERROR (MSG): boom URL : app.js LINE : 12 COLUMN : 3 ERROR : TypeError", logged.list.get(0).getFormattedMessage());
        assertTrue(logged.list.get(1).getFormattedMessage().contains("hello FileName page.js"));
    }

    @Test
    public void registrationTokenIsAnsweredAndPostedWithTheUser() throws Exception {
        // try-with-resources closes the server when the test ends.
        try (LoopbackServer server = new LoopbackServer()) {
            server.respond("/", 200, "text/plain", "");
            // Points the registration post at the local server.
            CommonUtilities.SERVER_URL = server.url();
            // a first registration is new, so getdeviceID answers no id yet
            assertEquals("", new JSONObject(call("getdeviceID", "[]")).getString("regId"));
            // The second argument, secret, later shows up as tokenPass in the lambda request.
            call("user", "[\"user1\",\"secret\",\"+91 98765\",\"acct\",\"key\",\"box\",\"https://blob\"]");
            String token = call("getRegisterationId", "[]");
            // The token begins with the package name and a colon.
            assertTrue(token.startsWith(app.getPackageName() + ":"));
            assertEquals(token, new JSONObject(call("getdeviceID", "[]")).getString("regId"));
            LoopbackServer.Request posted = null;
            // The userContextUpdate post is sent in the background, so the test polls up to 50 ×
            // 200 ms for it.
            for (int i = 0; i < 50 && posted == null; i++) {
                TestHost.idle(200);
                for (LoopbackServer.Request r : server.requests) {
                    if (r.path.contains("action=userContextUpdate")) {
                        posted = r;
                    }
                }
            }
            assertNotNull(posted);
            assertEquals("POST", posted.method);
            assertTrue(posted.body.contains("regId=" + token));
            assertTrue(posted.body.contains("user=user1"));
        }
    }

    @Test
    public void registrationThroughALambdaUrlKeepsTheServerUrl() throws Exception {
        try (LoopbackServer server = new LoopbackServer()) {
            server.respond("/", 200, "text/plain", "");
            CommonUtilities.SERVER_URL = server.url();
            // Routes the registration post to the lambda path; cleared in finally.
            System.setProperty("AWS_LAMBDA_URL", server.url() + "lambda");
            call("user", "[\"user2\",\"secret\",\"+91 98765\",\"acct\",\"key\",\"box\",\"https://blob\"]");
            call("getRegisterationId", "[]");
            for (int i = 0; i < 50 && server.requests.isEmpty(); i++) {
                TestHost.idle(200);
            }
            // The query carries the action, the regId token and tokenPass.
            assertTrue(server.requests.get(0).path.matches("/lambda\\?action=userContextUpdate&regId=.*&tokenPass=secret"));
            // The lambda route leaves SERVER_URL as it was.
            assertEquals(server.url(), CommonUtilities.SERVER_URL);
        } finally {
            System.clearProperty("AWS_LAMBDA_URL");
        }
    }

    @Test
    public void notificationViewIsRecordedAndItsPageOpensAlsoWithoutRecipient() throws Exception {
        // Turns on recording of notification views; cleared in finally.
        System.setProperty("SAVE_ACTION", "true");
        try {
            // A message without recipi opens the entry page with category, true and notification
            // as hash parts.
            assertEquals(AppSettings.entryPage + "#News#true#notification", openedPage(deliver("News", "{\"payload\":\"a\"}")));
            // With recipi, a userAction row for that user name is expected in AppsJobs.
            deliver("News", "{\"recipi\":\"viewer9\",\"payload\":\"b\"}");
            JSONArray rows = new JSONArray();
            // The row is written in the background, so the test polls up to 5 s.
            for (int i = 0; i < 50 && rows.length() == 0; i++) {
                TestHost.idle(100);
                rows = Database.readRecords("AppsJobs", "WHERE userName='viewer9'");
            }
            assertEquals("userAction", rows.getJSONObject(0).getString("categoryName"));
        } finally {
            System.clearProperty("SAVE_ACTION");
        }
    }

    private Notification deliver(String category, String message) {
        // The receive intent carries the sender, category and message extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "backend")
                .putExtra("category", category).putExtra("message", message);
        // One create and startCommand cycle handles the push.
        Robolectric.buildService(PushMessageService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The newest notification is the last one the manager recorded.
        return shadowOf(manager).getAllNotifications().get(shadowOf(manager).size() - 1);
    }

    private String openedPage(Notification notification) {
        // The tap intent is the one saved in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        TestHost.stop(opened);
        // A fresh app activity launched with the tap intent shows which page the notification
        // opens.
        opened = Robolectric.buildActivity(ApplicateProject.class, tap).setup();
        return shadowOf((WebView) TestHost.appView(opened.get()).getView()).getLastLoadedUrl();
    }

    @Test
    public void pushMessageIsStoredNotifiedAndOpensItsPage() throws Exception {
        // Reading latestUpdate empties the stored messages, so the flag starts at false.
        call("latestUpdate", "[]");
        assertEquals("false", call("latestUpdateRequired", "[]"));
        // 150 x characters, longer than pushNotificationTxtLength, so the shown text is cut and
        // ends with "...".
        String longText = new String(new char[150]).replace('\0', 'x');
        Notification tracking = deliver("OrderTracking", "{\"id\":7,\"payload\":\"" + longText + "\"}");
        assertEquals("true", call("latestUpdateRequired", "[]"));
        assertEquals(longText.substring(0, AppSettings.pushNotificationTxtLength) + "...",
                tracking.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // OrderTracking routes to the openFeature#orderTracking page instead of the entry page.
        assertEquals("file:///android_asset/www/index.html#openFeature#orderTracking#true#orderTracking", openedPage(tracking));
        // a plain-text message is wrapped; an unknown category opens the entry page
        Notification other = deliver("Some News", "Hello");
        assertEquals("Hello", other.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The category is URL-encoded in the hash, so Some News becomes Some+News.
        assertEquals(AppSettings.entryPage + "#Some+News#true#notification", openedPage(other));

        // Messages come back oldest first, each as JSON text with category, id or payload, and
        // sender.
        JSONArray stored = new JSONArray(TestHost.call(controller.get(), "GCMPlugin", "latestUpdate", "[]").await().getMessage());
        assertEquals(2, stored.length());
        JSONObject first = new JSONObject(stored.getJSONObject(0).getString("message"));
        assertEquals("OrderTracking", first.getString("category"));
        assertEquals(7, first.getInt("id"));
        JSONObject second = new JSONObject(stored.getJSONObject(1).getString("message"));
        assertEquals("Hello", second.getString("payload"));
        assertEquals("backend", second.getString("sender"));
        // The read emptied the store, so the flag drops to false and a second read answers [].
        assertEquals("false", call("latestUpdateRequired", "[]"));
        assertEquals("[]", TestHost.call(controller.get(), "GCMPlugin", "latestUpdate", "[]").await().getMessage());

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A message with id 7 is posted under notification id 7, which removePushupNotification
        // takes as text.
        assertNotNull(shadowOf(manager).getNotification(7));
        TestHost.call(controller.get(), "GCMPlugin", "removePushupNotification", "[\"7\"]");
        assertNull(shadowOf(manager).getNotification(7));
        // the plain-text message's notification goes by the id the page reads back
        assertTrue(shadowOf(manager).getAllNotifications().contains(other));
        // The wrapped message's id is taken from the stored JSON and passed back as is.
        TestHost.call(controller.get(), "GCMPlugin", "removePushupNotification", new JSONArray().put(second.get("id")).toString());
        assertFalse(shadowOf(manager).getAllNotifications().contains(other));
    }

    @Test
    public void cameraAnswersTheResizedPhotoOrTheStandInsImage() throws Exception {
        // the start opens Camera2Activity, and answers its request as the device's camera app
        String path = TestHost.call(controller.get(), "GCMPlugin", "camera", "[\"x\",\"true\"]").message();
        assertTrue(new File(path).exists());
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // The resized photo fits within 612 × 816 pixels.
        assertTrue(size.outWidth <= 612 && size.outHeight <= 816);

        TestHost.Call cancelled = new TestHost.Call("cancelled", TestHost.appView(controller.get()));
        // Camera2Activity answers through its static callbackContext, so this Call receives the
        // result of an activity built directly.
        Camera2Activity.callbackContext = cancelled;
        ActivityController<Camera2Activity> taking = Robolectric.buildActivity(Camera2Activity.class).setup();
        Intent capture = shadowOf(taking.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A cancelled capture answers "Photo cancelled".
        shadowOf(taking.get()).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals("Photo cancelled", cancelled.message());
        taking.destroy();

        // a resized file that cannot be written is answered as an error
        File images = new File(path).getParentFile();
        for (File f : images.listFiles()) f.delete();
        // A plain file in place of the images folder makes writing the resized photo fail.
        assertTrue(images.delete() && images.createNewFile());
        assertEquals(PluginResult.Status.ERROR.ordinal(), TestHost.call(controller.get(), "GCMPlugin", "camera", "[\"x\",\"true\"]").await().getStatus());
        // Removes the plain file so the folder can be created again.
        images.delete();

        // below Android 10 the camera plug-in's activity takes the photo
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection and restored in finally so other tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            TestHost.Call old = TestHost.call(controller.get(), "GCMPlugin", "camera", "[\"x\",\"true\"]");
            assertTrue(new File(old.message()).exists());
            // The older route writes a different file than the first photo.
            assertNotEquals(path, old.message());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}

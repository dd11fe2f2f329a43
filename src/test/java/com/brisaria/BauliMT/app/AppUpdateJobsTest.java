/*
 * Runs the app in the test host against a local HTTP server and Firestore, and checks the jobs
 * that run at start. It covers the version fetch gated by THRESHOLD_LIMIT, the storing of remote
 * settings, and the rebuild of AppsJobs after a new app version. It also covers how
 * FirestoreRefresh registers and follows this device's document. The helpers poll the main looper
 * until a condition holds, and firebaseUpdates rewrites a static final setting so that each test
 * can pick its own mode.
 */
package com.brisaria.BauliMT.app;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.brisaria.BauliMT.db.Database;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FieldPath;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;

import org.apache.cordova.FirestoreRefresh.FireStoreDB;
import org.apache.cordova.LoopbackServer;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(TestHost.Runner.class)
public class AppUpdateJobsTest {
    private ActivityController<ApplicateProject> controller;
    private LoopbackServer server;

    @Before
    public void setUp() {
        // a fresh database in this test's app, and the update handler chosen anew
        Database.dbHelper = null;
        Database.context = null;
        AppSettings.uiUpdated = true;
        AppUpdater.updateHandler = null;
    }

    @After
    public void tearDown() throws Exception {
        // Restoring the configured firebaseUpdateEnabled keeps a value set by one test from
        // leaking into the next.
        TestHost.stop(controller);
        if (server != null) server.close();
        System.clearProperty("SERVER_URL");
        firebaseUpdates(ConfigStore.getValue("APP_UPDATE_THROUGH_FIREBASE"));
    }

    @Test
    public void updateJobStoresAppVersionsOncePerThreshold() throws Exception {
        firebaseUpdates("false");
        server = new LoopbackServer();
        // The server answers with one version row whose otherValues is itself a JSON string
        // carrying MIN_VERSION.
        server.respond("/app/index", 200, "application/json",
                "[{\"appVersion\":\"2.0\",\"appPkgName\":\"com.brisaria.BauliMT.app\",\"lob\":\"demo\",\"typeOfUpdate\":\"Force\",\"otherValues\":\"{\\\"MIN_VERSION\\\":\\\"1.5\\\"}\"}]");
        // With "app" appended to the server's address, the app's requests arrive under
        // "/app/index".
        System.setProperty("SERVER_URL", server.url() + "app");
        controller = TestHost.start();

        // awaitRows polls for up to 10 seconds until the start's fetch has stored its row.
        JSONObject row = awaitRows("SELECT * FROM App_version", 1).getJSONObject(0);
        assertTrue(server.requests.get(0).path.startsWith("/app/index?action=fetchdata&cnName=App_Version&cnVal@@lob=demo&cnVal@@appPkgName=com.brisaria.BauliMT.app"));
        assertEquals("2.0", row.getString("appVersion"));
        assertEquals("Force", row.getString("typeOfUpdate"));
        JSONObject otherValues = new JSONObject(row.getString("otherValues"));
        // The stored otherValues merge the remote-setting defaults with the server's own keys.
        assertEquals("3600000", otherValues.getString("THRESHOLD_LIMIT"));
        assertEquals("NODB", otherValues.getString("FIRESTORE_DB_NAME"));
        assertEquals("1.5", otherValues.getString("MIN_VERSION")); // the server's own settings are kept

        // within THRESHOLD_LIMIT of the last sync, and with a stored time of 0, the job fetches nothing
        runUpdateJob();
        Database.execSQL("UPDATE App_version SET LAST_UPDATED_TIME='0'");
        runUpdateJob();
        // The count is still 1, the start's own fetch, because neither later run fetched.
        assertEquals(1, versionFetches());
        // A sync 3600001 ms ago is one millisecond past the default THRESHOLD_LIMIT of 3600000, so
        // the job must fetch again.
        Database.execSQL("UPDATE App_version SET LAST_UPDATED_TIME='" + (System.currentTimeMillis() - 3600001) + "'");
        // The job is called directly rather than through runUpdateJob so that await can wait up to
        // 10 seconds for the second request.
        AppUpdater.jobCallback.onJobScheduled(controller.get(), null);
        assertTrue(await(() -> versionFetches() == 2));
    }

    /**
     * Only requests naming the App_Version collection are counted, so other traffic from the app
     * does not change the result.
     */
    private long versionFetches() {
        return server.requests.stream().filter(r -> r.path.contains("cnName=App_Version")).count();
    }

    @Test
    public void updateJobThroughFirebaseStoresRemoteSettings() throws Exception {
        firebaseUpdates("true");
        // The time-based name gives each run its own collection, so no documents from earlier runs
        // are seen.
        String collection = "project" + System.nanoTime();
        // a remote value given on this machine goes ahead of the default, and FirestoreRefresh listens on it
        System.setProperty("FIRESTORE_DB_NAME", collection);
        try {
            controller = TestHost.start();

            // Ordered by key, the three rows come as FIRESTORE_DB_NAME, LAST_UPDATED_TIME,
            // THRESHOLD_LIMIT.
            JSONArray rows = awaitRows("SELECT * FROM FirebaseRemoteData ORDER BY key", 3);
            assertEquals("FIRESTORE_DB_NAME=" + collection, rows.getJSONObject(0).getString("key") + "=" + rows.getJSONObject(0).getString("value"));
            assertEquals("LAST_UPDATED_TIME", rows.getJSONObject(1).getString("key"));
            // LAST_UPDATED_TIME must have been written within the last minute.
            assertTrue(System.currentTimeMillis() - Long.parseLong(rows.getJSONObject(1).getString("value")) < 60000);
            assertEquals("THRESHOLD_LIMIT=3600000", rows.getJSONObject(2).getString("key") + "=" + rows.getJSONObject(2).getString("value"));
            // With a collection name stored, initialize answers OK.
            assertEquals(PluginResult.Status.OK.ordinal(), TestHost.call(controller.get(), "FirestoreRefresh", "initialize", "[\"doc\"]").await().getStatus());
        } finally {
            // Clearing the property restores the default collection name for the other tests.
            System.clearProperty("FIRESTORE_DB_NAME");
        }
    }

    @Test
    public void newAppVersionRebuildsAppsJobsAndAppUpdateAnswers() throws Exception {
        Database.execSQL("DROP TABLE IF EXISTS AppsJobs");
        Database.execSQL("CREATE TABLE AppsJobs (reqId TEXT PRIMARY KEY, data TEXT, dropped TEXT)"); // a column the new schema lacks
        Database.execSQL("INSERT INTO AppsJobs VALUES ('r1', 'kept', 'x')");
        Database.execSQL("CREATE TABLE deviceInfo (model TEXT)");
        Database.execSQL("INSERT INTO deviceInfo VALUES ('Pixel')");
        Database.execSQL("CREATE TABLE application_data (property TEXT, value TEXT)");
        Database.execSQL("INSERT INTO application_data VALUES ('userName', 'u1')");
        // A logged version of 0.9, differing from the app's, makes this start count as an upgrade.
        RuntimeEnvironment.getApplication().getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE).edit()
                .putString("LOGGED_APP_VERSION", "0.9").commit();
        controller = TestHost.start();
        ApplicateProject activity = controller.get();

        // Row r1 keeps its data through the rebuild, and the new schema's columns such as
        // isEngaged are added.
        JSONObject kept = ((JSONArray) Database.executeRawQuery("SELECT * FROM AppsJobs WHERE reqId='r1'")).getJSONObject(0);
        assertEquals("kept", kept.getString("data"));
        assertTrue(Database.isFieldExist("AppsJobs", "isEngaged"));
        String[] node = new String[1];
        // The one-element array lets the lambda hand the found node back to the test.
        assertTrue(await(() -> (node[0] = appDetailsNode()) != null));
        // The node must gather the user name from application_data, the model from deviceInfo and
        // the app's version.
        assertTrue(node[0].contains("u1") && node[0].contains("Pixel") && node[0].contains("1.0.0"));
        // The pattern matches a "dd-MM-yyyy HH:mm:ss" time; seconds allow one or more digits.
        java.util.regex.Matcher posted = java.util.regex.Pattern.compile("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d+").matcher(node[0]);
        assertTrue(posted.find()); // the node's time is the clock's hours, minutes and seconds
        // The parsed time must lie within 60000 ms of now.
        assertEquals(System.currentTimeMillis(), new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss").parse(posted.group()).getTime(), 60000);

        // DropTables reports "true" after an upgrade start until ResetDropTables clears it.
        assertEquals("true", TestHost.call(activity, "GCMPlugin", "AppUpdate", "[\"DropTables\"]").message());
        TestHost.call(activity, "GCMPlugin", "AppUpdate", "[\"ResetDropTables\"]").await();
        assertEquals("false", TestHost.call(activity, "GCMPlugin", "AppUpdate", "[\"DropTables\"]").message());
        // The version given with NoUpdate is what NoUpdateVersion answers afterwards.
        TestHost.call(activity, "GCMPlugin", "AppUpdate", "[\"NoUpdate\",\"2.0\"]").await();
        assertEquals("2.0", TestHost.call(activity, "GCMPlugin", "AppUpdate", "[\"NoUpdateVersion\"]").message());

        // a start of the same version leaves the tables alone
        TestHost.stop(controller);
        controller = TestHost.start();
        assertEquals("false", TestHost.call(controller.get(), "GCMPlugin", "AppUpdate", "[\"DropTables\"]").message());
    }

    /** Firebase updates on, with a new Firestore collection as the stored remote value. */
    private static String firestoreCollection() throws Exception {
        firebaseUpdates("true");
        String collection = "project" + System.nanoTime();
        // The table is created if absent so that the stored collection name is in place before the
        // app starts.
        Database.execSQL("CREATE TABLE IF NOT EXISTS FirebaseRemoteData(key TEXT PRIMARY KEY,value Text)");
        Database.execSQL("INSERT INTO FirebaseRemoteData VALUES ('FIRESTORE_DB_NAME','" + collection + "'),('LAST_UPDATED_TIME','" + System.currentTimeMillis() + "')");
        return collection;
    }

    @Test
    public void firestoreRefreshListensForThisDevice() throws Exception {
        String collection = firestoreCollection();
        // Phone-state permission and a device id are set so that FireStoreDB can read a device id;
        // the test then names the device document by whatever getIMEI returns.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        controller = TestHost.start();
        ApplicateProject activity = controller.get();
        WebView webView = (WebView) TestHost.appView(activity).getView();

        assertEquals(PluginResult.Status.OK.ordinal(), TestHost.call(activity, "FirestoreRefresh", "initialize", "[\"doc\"]").await().getStatus());
        // Device documents live under collection/doc/devices.
        CollectionReference devices = new FirebaseFirestore().collection(collection).document("doc").collection("devices");
        String device = FireStoreDB.init().getIMEI();
        // initialize registers this device's document with an empty collections list, read back as
        // "[]".
        assertTrue(await(() -> "[]".equals(collectionsOf(devices, device))));

        // another client's change reaches the page
        devices.document(device).set(Collections.singletonMap("collections", Arrays.asList("a", "b")), SetOptions.merge());
        // A change made by another client must reach the page as this javascript URL carrying the
        // new list.
        String refresh = "javascript:getCallbackContext('FIREBASE_REFRESH','[a, b]','triggerRefresh')";
        assertTrue(await(() -> refresh.equals(shadowOf(webView).getLastLoadedUrl())));

        // After removeTable with "x,y", the device's collections are exactly x and y.
        TestHost.call(activity, "FirestoreRefresh", "removeTable", "[\"doc\",\"x,y\"]").await();
        assertTrue(await(() -> "[x, y]".equals(collectionsOf(devices, device))));

        TestHost.call(activity, "FirestoreRefresh", "detach", "[]").await();
        devices.document(device).set(Collections.singletonMap("collections", Arrays.asList("c")), SetOptions.merge());
        // After detach, a further change must not reach the page even after 200 ms of idling.
        TestHost.idle(200);
        assertFalse(shadowOf(webView).getLastLoadedUrl().contains("[c]"));

        // An unknown action answers INVALID_ACTION, and with Firebase updates off initialize
        // answers NO_RESULT.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), TestHost.call(activity, "FirestoreRefresh", "bogus", "[]").await().getStatus());
        firebaseUpdates("false");
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), TestHost.call(activity, "FirestoreRefresh", "initialize", "[\"doc\"]").await().getStatus());
    }

    @Test
    public void firestoreRefreshWithoutPhoneStateListensUnderTheDeviceUuid() throws Exception {
        String collection = firestoreCollection();
        for (String name : new String[] {"INSTANCE", "IMEI"}) { // the helper as a new process builds it
            Field field = FireStoreDB.class.getDeclaredField(name);
            field.setAccessible(true);
            // INSTANCE set to null and IMEI set to an empty string make the next init build a new
            // helper; without phone-state permission it falls back to DeviceUuid.
            field.set(null, name.equals("IMEI") ? "" : null);
        }
        controller = TestHost.start();

        assertEquals(PluginResult.Status.OK.ordinal(), TestHost.call(controller.get(), "FirestoreRefresh", "initialize", "[\"doc\"]").await().getStatus());
        CollectionReference devices = new FirebaseFirestore().collection(collection).document("doc").collection("devices");
        String device = new DeviceUuid(controller.get()).getUuid().toString();
        assertTrue(await(() -> "[]".equals(collectionsOf(devices, device))));
    }

    @Test
    public void getFireStoreDataAnswersTheDevicesCollections() throws Exception {
        // dev1 holds a list and dev2 an empty one, so the plug-in must answer "[a, b]" and ""
        // respectively.
        String collection = "project" + System.nanoTime();
        CollectionReference devices = new FirebaseFirestore().collection(collection).document("doc").collection("devices");
        devices.document("dev1").set(Collections.singletonMap("collections", Arrays.asList("a", "b")), SetOptions.merge());
        devices.document("dev2").set(Collections.singletonMap("collections", Collections.emptyList()), SetOptions.merge());
        controller = TestHost.start();

        assertEquals("[a, b]", TestHost.call(controller.get(), "GCMPlugin", "getFireStoreData", "[\"" + collection + "\",\"doc\",\"dev1\"]").message());
        assertEquals("", TestHost.call(controller.get(), "GCMPlugin", "getFireStoreData", "[\"" + collection + "\",\"doc\",\"dev2\"]").message());
    }

    private static String collectionsOf(CollectionReference devices, String device) {
        // Gives the first matching document's collections as text, for example "[a, b]", or null
        // when no document has that id.
        for (QueryDocumentSnapshot doc : devices.whereEqualTo(FieldPath.documentId(), device).get().getResult()) {
            return String.valueOf(doc.get("collections"));
        }
        return null;
    }

    /** The device-details node: taken off JobQueue, or in AppsJobs when a consumer (started by another test) wrote it. */
    private static String appDetailsNode() {
        try {
            // The private static jobQueue is read by reflection to find the node before a consumer
            // takes it.
            Field field = JobQueue.class.getDeclaredField("jobQueue");
            field.setAccessible(true);
            for (JSONObject job : ((BlockingQueue<JSONObject>) field.get(null)).toArray(new JSONObject[0])) {
                // remove returns true only if the job is still queued, so a job that a consumer
                // took meanwhile is not returned here.
                if ("AppDetails".equals(job.optString("categoryName")) && ((BlockingQueue<?>) field.get(null)).remove(job)) {
                    return job.toString();
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Otherwise the node is looked for in AppsJobs; null means it was found in neither place
        // yet.
        JSONArray rows = (JSONArray) Database.executeRawQuery("SELECT * FROM AppsJobs WHERE categoryName='AppDetails'");
        return rows.length() > 0 ? rows.toString() : null;
    }

    private void runUpdateJob() {
        AppUpdater.jobCallback.onJobScheduled(controller.get(), null);
        // Letting the host idle for 500 ms gives the job time to act before the caller counts the
        // requests.
        TestHost.idle(500);
    }

    private static boolean await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 seconds, running pending main-looper work before each
        // check; it returns false on timeout or interrupt.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    private static JSONArray awaitRows(String sql, int count) {
        JSONArray[] rows = new JSONArray[1];
        // The last query result is kept, and the assert then demands exactly count rows, so extra
        // rows fail as well.
        await(() -> (rows[0] = (JSONArray) Database.executeRawQuery(sql)).length() >= count);
        assertEquals(sql, count, rows[0].length());
        return rows[0];
    }

    /** AppUpdater.firebaseUpdateEnabled is a setting read once into a final field: each test sets the value it needs. */
    private static void firebaseUpdates(String value) throws Exception {
        Field field = AppUpdater.class.getField("firebaseUpdateEnabled");
        // Reading the field first runs AppUpdater's static initializer, so that initializer cannot
        // later overwrite the value written below.
        field.get(null);
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        // Unsafe writes the static final field directly, which an ordinary Field.set refuses to
        // do.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
    }
}

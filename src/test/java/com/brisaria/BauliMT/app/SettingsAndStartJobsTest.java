/*
 * Robolectric tests that drive ApplicateProject through TestHost. Each test gets a freshly started
 * activity in setUp and stops it in tearDown. Plugin actions are invoked by service name, action
 * and a JSON-array argument string, and their results are read with message() or await(). Between
 * them the tests cover configuration lookup and overrides, user registration with and without
 * network, encryption and crash-report data, reopening the database, the app-details settings
 * intent, and the version bookkeeping done at startup.
 */
package com.brisaria.BauliMT.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brisaria.BauliMT.db.Database;

import org.acra.ACRA;
import org.apache.cordova.FirestoreRefresh.ApplicateJSBridge;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(TestHost.Runner.class)
public class SettingsAndStartJobsTest {
    private ActivityController<ApplicateProject> controller;
    private ApplicateProject activity;

    @Before
    public void setUp() {
        controller = TestHost.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        TestHost.stop(controller);
        // The SERVER_URL override set in the configuration test would otherwise leak into later
        // tests, because the plugin and ConfigStore both read it.
        System.clearProperty("SERVER_URL");
    }

    @Test
    public void clientFilesConfigurationAnswersAllOrOnePartAndPropertiesOverride() throws Exception {
        // Passing the string "null" as the only argument asks for the whole configuration; the
        // values asserted are this build's packaged defaults.
        JSONObject all = new JSONObject(TestHost.call(activity, "GCMPlugin", "clientFilesConfiguration", "[\"null\"]").message());
        assertEquals("com.brisaria.BauliMT.app", all.getString("PACKAGE_NAME"));
        assertEquals("DemoApp", all.getString("CLIENT_NAME"));
        assertEquals("http://localhost", all.getString("SERVER_URL"));
        assertTrue(all.has("CHANGELESS_TABLES"));

        // A system property with the same name as a configuration key takes precedence over the
        // packaged value, both in the plugin's answer and in ConfigStore.getValue.
        System.setProperty("SERVER_URL", "http://127.0.0.1:1");
        JSONObject part = new JSONObject(TestHost.call(activity, "GCMPlugin", "clientFilesConfiguration", "[\"SERVER_URL\"]").message());
        // Asking for one key gives an object with exactly two members; only SERVER_URL among them
        // is checked.
        assertEquals(2, part.length());
        assertEquals("http://127.0.0.1:1", part.getString("SERVER_URL"));
        assertEquals("http://127.0.0.1:1", ConfigStore.getValue("SERVER_URL"));

        JSONObject missing = new JSONObject(TestHost.call(activity, "GCMPlugin", "clientFilesConfiguration", "[\"AWS_LAMBDA_URL\"]").message());
        // A key the configuration lacks is still present in the answer, holding JSON null rather
        // than being left out.
        assertTrue(missing.isNull("AWS_LAMBDA_URL"));
        assertNull(ConfigStore.getValue("INTER_SERVER_ENABLE"));
    }

    @Test
    public void userIsSetAndAnsweredOrRefusedWithoutNetwork() {
        // Arguments in order are user id, password, phone, account name, account key, container
        // and blob URL.
        String args = "[\"agent7\",\"p w\",\"+91 98-765\",\"acct\",\"key\",\"box\",\"blob\"]";
        assertEquals("User Location Updated!!", TestHost.call(activity, "GCMPlugin", "user", args).message());
        assertEquals("agent7", CommonUtilities.USER_ID);
        // The space in "p w" is stored as a plus sign.
        assertEquals("p+w", CommonUtilities.PASS_ID);
        assertEquals("acct", CommonUtilities.Account_Name);
        assertEquals("key", CommonUtilities.Account_Key);
        assertEquals("box", CommonUtilities.Container);
        assertEquals("blob", CommonUtilities.Blob_Url);
        assertEquals("agent7", DownloadService.userId);
        // Only the digits of the phone number are kept, so "+91 98-765" becomes "9198765".
        assertEquals("9198765", DownloadService.phoneNumber);

        // another action called while the location task runs keeps its own callback
        PausedExecutorService tasks = new PausedExecutorService();
        // With AsyncTasks queued on a paused executor, the location task cannot finish before
        // checkNetworkStatus is invoked; runAll then drains the queue, so both calls are in flight
        // together.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        TestHost.Call user = TestHost.call(activity, "GCMPlugin", "user", args);
        TestHost.Call other = TestHost.call(activity, "GCMPlugin", "checkNetworkStatus", "[]");
        tasks.runAll();
        assertEquals("User Location Updated!!", user.message());
        // The second action got exactly one result of its own, and it was not taken over by the
        // user call's answer.
        assertEquals(1, other.results.size());

        TestHost.network(false);
        // With the network reported down, the user call is answered with ERROR and a fixed
        // message.
        PluginResult refused = TestHost.call(activity, "GCMPlugin", "user", args.replace("agent7", "agent8")).await();
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertEquals("Registration Failed due to Network Connection Unavailability", refused.getStrMessage());
    }

    @Test
    public void encryptedDataDecryptsWithTheSettingsKeyAndCrashReportGetsTheUser() {
        // The input includes a non-ASCII character so the round trip also covers multibyte text.
        String encrypted = TestHost.call(activity, "GCMPlugin", "getEncryptedData", "[\"secret t\u00ebxt\"]").message();
        assertNotEquals("secret t\u00ebxt", encrypted);
        // A default-constructed DesEncryptor decrypts the plugin's output, so both use the same
        // key.
        assertEquals("secret t\u00ebxt", new DesEncryptor().decrypt(encrypted));

        assertEquals(PluginResult.Status.OK.ordinal(),
                TestHost.call(activity, "GCMPlugin", "userNameInCrashReport", "[\"agent7\"]").await().getStatus());
        assertEquals("agent7", ACRA.getErrorReporter().getCustomData("userName"));
    }

    @Test
    public void changeJavaConfigurationReopensTheDatabaseAfterDropAllTable() {
        // Empty tableName, condition and data are enough for DROP_ALL_TABLE, which leaves the
        // WRITE connection null.
        TestHost.call(activity, "GCMPlugin", "JAVADB",
                "[{\"methodName\":\"DROP_ALL_TABLE\",\"tableName\":\"\",\"condition\":\"\",\"data\":\"\"}]").await();
        assertNull(Database.getDatabase("WRITE"));
        assertEquals("SUCCESS", TestHost.call(activity, "GCMPlugin", "CHANGE_JAVA_CONFIGURATION",
                "[{\"key\":\"enableSqliteConnection\"}]").message());
        assertNotNull(Database.getDatabase("WRITE"));
    }

    @Test
    public void openCacheOpensThisAppsDetailsScreen() {
        TestHost.call(activity, "Settings", "openCache", "[]");
        // Robolectric records the intent rather than launching anything, so it can be inspected
        // here.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:com.brisaria.BauliMT.app", intent.getDataString());
    }

    @Test
    public void startStartsDownloadServiceAndRecordsTheAppVersion() {
        assertNotNull(TestHost.service(DownloadService.class));
        SharedPreferences details = activity.getSharedPreferences("APP_DETAILS", Context.MODE_PRIVATE);
        assertEquals("1.0.0", details.getString("LOGGED_APP_VERSION", null));
        assertFalse(details.contains("DropTables"));
        assertSame(activity, new ApplicateJSBridge().getApplicateProjectInstance());

        // Restarting after storing an older version makes startup rewrite the version to "1.0.0"
        // and set DropTables to "true"; on the first start, where the version was new, the flag
        // was absent.
        TestHost.stop(controller);
        details.edit().putString("LOGGED_APP_VERSION", "0.9").commit();
        controller = TestHost.start();
        assertEquals("1.0.0", details.getString("LOGGED_APP_VERSION", null));
        assertEquals("true", details.getString("DropTables", null));
    }
}

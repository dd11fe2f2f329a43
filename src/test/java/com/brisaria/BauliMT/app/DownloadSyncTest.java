/*
 * Robolectric tests that drive the GCMPlugin actions for file downloads, background image
 * download, the notification XML and background data sync against a LoopbackServer, then check the
 * disk, the database and the server's request log. setUp points the SERVER_URL system property at
 * the loopback server and starts the activity. tearDown stops the activity, closes the server and
 * clears the properties a test may set, so each test begins from the same host state. Tests that
 * need DownloadService's download thread or scheduled jobs restart it only after arranging tables,
 * responses and properties, so that the thread and jobs started in onCreate see them. Waits
 * advance app time through TestHost.idle instead of sleeping.
 */
package com.brisaria.BauliMT.app;

import android.os.Environment;

import com.brisaria.BauliMT.db.Database;

import org.apache.cordova.LoopbackServer;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Downloads, the file actions, background image download, notification config, data sync and the service's jobs. */
@RunWith(TestHost.Runner.class)
public class DownloadSyncTest {
    /**
     * First page of a sync answer for the single table Stock: %s fills dropAndInsert (true or
     * false) and %d the row count the server reports, while the page itself always carries the two
     * rows a and b; a count above the page limit makes the sync ask for further pages.
     */
    private static final String FIRST_PAGE = "{\"BACKEND_SYNC_TABLES\":{\"Stock\":\"Stock\"},\"dropAndInsert\":%s,"
            + "\"schema\":{\"Stock\":{\"fields\":\"code,qty\",\"parameter\":\"code TEXT PRIMARY KEY, qty INTEGER\"}},"
            + "\"data\":{\"ROW_COUNT_TABLE_WISE\":{\"Stock\":%d},\"Stock\":[{\"code\":\"a\",\"qty\":1},{\"code\":\"b\",\"qty\":2}]}}";

    private LoopbackServer server;
    private ActivityController<ApplicateProject> controller;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so its request log and responses start empty and requestsTo
        // counts only this test's calls.
        server = new LoopbackServer();
        String url = server.url();
        // Drops the last character of server.url(), the trailing slash that the paths built as
        // server.url() + "img/..." in this class rely on, so the app can append its own paths to
        // SERVER_URL.
        System.setProperty("SERVER_URL", url.substring(0, url.length() - 1));
        // The stop-request test shows that a true value makes a running sync end with an error, so
        // every test starts with it false.
        DownloadService.syncEnabled = false;
        controller = TestHost.start();
        // Download target under external storage; mkdirs is needed because the download actions
        // are given this folder and only then write into it.
        folder = new File(Environment.getExternalStorageDirectory(), "imgs");
        folder.mkdirs();
    }

    @After
    public void tearDown() {
        TestHost.stop(controller);
        server.close();
        System.clearProperty("SERVER_URL");
        System.clearProperty("RUN_BACKGROUND_DATA_SYNC_JOB");
    }

    /** Restarts DownloadService on the test's state: its onCreate starts the download thread and schedules the jobs. */
    private static void startService() {
        TestHost.restart(DownloadService.class);
    }

    private TestHost.Call call(String action, Object... args) {
        // Serialises the arguments into one JSON array string, the form the page's cordova.exec
        // passes, and sends it to the GCMPlugin service.
        return TestHost.call(controller.get(), "GCMPlugin", action, new JSONArray(java.util.Arrays.asList(args)).toString());
    }

    private static void waitFor(BooleanSupplier condition) {
        // At most 50 rounds of 200 ms, so a condition gets about 10 s of app time before the
        // assertion fails.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            TestHost.idle(200);
        }
        // Checked once more after the loop, so a condition still false after the last round fails
        // the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }

    private long requestsTo(String part) {
        // Matches anywhere in the path including its query, so a fragment such as "SKIP=2&LIMIT=2"
        // or "evil" counts each request that carries it.
        return server.requests.stream().filter(r -> r.path.contains(part)).count();
    }

    /** The app's own key-value rows, as the page stores them; only the keys the jobs read are replaced. */
    private static void storeAppData(String... propertyValues) {
        Database.execSQL("CREATE TABLE IF NOT EXISTS application_data (property TEXT, value TEXT)");
        Database.execSQL("DELETE FROM application_data WHERE property IN ('user','isLoggedOut')");
        // Arguments come in property, value pairs; an odd count makes the last index run past the
        // array.
        for (int i = 0; i < propertyValues.length; i += 2) {
            Database.execSQL("INSERT INTO application_data (property, value) VALUES ('" + propertyValues[i] + "','" + propertyValues[i + 1] + "')");
        }
    }

    private static JSONArray rows(String sql) {
        // Raw queries here are read as JSON arrays of row objects, so length() is the number of
        // matching rows.
        return (JSONArray) Database.executeRawQuery(sql);
    }

    @Test
    public void downloadsAndFileActionsAnswerFromDisk() throws Exception {
        server.respond("/img/", 200, "image/png", "PNGDATA");
        startService();
        String urlA = server.url() + "img/a.png";
        // The download action answers at once with the target path, before any bytes arrive.
        assertEquals(folder.getPath() + "a.png", call("download", "a.png", urlA, folder.getPath()).message());
        File a = new File(folder, "a.png");
        // "PNGDATA" is seven bytes, so a length of 7 means the whole response body reached the
        // file.
        waitFor(() -> a.length() == 7);
        // a name that leads out of the folder is not written
        call("download", "../evil.png", server.url() + "img/evil.png", folder.getPath()).await();

        // a file already of the expected size is not fetched again; a corrupted one is
        File b = new File(folder, "b.png");
        Files.write(b.toPath(), "bad".getBytes(StandardCharsets.UTF_8));
        // a.png is already 7 bytes and the expected size "7.0" matches, so it is not requested
        // again; b.png holds the three bytes "bad" against an expected 7, so it is fetched anew.
        assertEquals("SUCCESS", call("removeCorruptedImage", urlA, "a.png", a.getPath(), "7.0").message());
        assertEquals("SUCCESS", call("removeCorruptedImage", server.url() + "img/b.png", "b.png", b.getPath(), "7").message());
        waitFor(() -> b.length() == 7);
        // One request for a.png in total: the first download, with none from the size check.
        assertEquals(1, requestsTo("/img/a.png"));
        assertEquals(0, requestsTo("evil"));
        assertFalse(new File(folder.getParentFile(), "evil.png").exists());
        // An empty queue shows every download handed to the thread so far has finished, before the
        // next download is added.
        waitFor(() -> "0".equals(call("queuesize").message()));
        // a folder given as a one-slash file URI is the same folder
        call("download", "c.png", server.url() + "img/c.png", "file:" + folder.getPath()).await();
        waitFor(() -> new File(folder, "c.png").length() == 7);

        assertEquals("true", call("check", urlA).message());
        // a server that takes the request and holds its answer: "false" while the fetch lasts
        String held;
        // A socket with a backlog of 5 accepts the connection at the system level but never
        // answers, so the fetch of held.png hangs until the socket is closed when the try block
        // ends.
        try (ServerSocket socket = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            held = "http://127.0.0.1:" + socket.getLocalPort() + "/held.png";
            call("download", "held.png", held, folder.getPath()).await();
            waitFor(() -> "false".equals(call("check", held).message()));
        }
        // After the socket closes, the hung fetch ends and check turns back to "true".
        waitFor(() -> "true".equals(call("check", held).message()));
        assertEquals("7", call("size", "file://" + a.getPath()).message());
        // checkongoingdownload takes a JSON object with a file URI path and reports the file's
        // current size as currSize.
        assertEquals(7, new JSONObject(call("checkongoingdownload", "{\"path\":\"file://" + a.getPath() + "\"}").message()).getInt("currSize"));
        assertEquals("true", call("checkFilePathExistOrNot", a.getPath()).await().getMessage());
        // autoDeleteFiles takes a JSON array of file URIs and deletes each file.
        assertEquals("success", call("autoDeleteFiles", new JSONArray().put("file://" + b.getPath())).message());
        assertFalse(b.exists());

        // The app's files folder is built from the project key and folder name under Android/data
        // on external storage, with a trailing slash.
        String appFolder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + AppSettings.projectKey + "/" + AppSettings.filesFolderName + "/";
        assertEquals(appFolder, call("getFilePath").message());
        File doomed = new File(appFolder, "old.txt");
        doomed.getParentFile().mkdirs();
        assertTrue(doomed.createNewFile());
        // deleteFile takes names relative to the folder that getFilePath reports.
        call("deleteFile", new JSONArray().put("old.txt"));
        assertFalse(doomed.exists());

        assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", call("getNotfFilePath").message());
        File notification = new File(Environment.getExternalStorageDirectory(), "pkg/app/n.json");
        notification.getParentFile().mkdirs();
        assertTrue(notification.createNewFile());
        // Arguments are folder, file name and package, and resolve to storage root/pkg/app/n.json.
        call("deleteNotificationFile", "app", "n.json", "pkg");
        assertFalse(notification.exists());
    }

    @Test
    public void backgroundImageDownloadFillsEmptyFilePaths() throws Exception {
        server.respond("/img/", 200, "image/png", "PNGDATA");
        Database.execSQL("DROP TABLE IF EXISTS Outlet");
        // Column names are a prefix plus the suffix listed under downloadImgConfig: fileName,
        // blobKey and filePath followed by Img, with blobKey holding the image URL and filePath
        // empty until recorded.
        Database.execSQL("CREATE TABLE Outlet (id TEXT, fileNameImg TEXT, blobKeyImg TEXT, filePathImg TEXT)");
        Database.execSQL("INSERT INTO Outlet VALUES ('r1','p1.png','" + server.url() + "img/p1.png',''),"
                + "('r2','p2.png','" + server.url() + "img/p2.png',''),('r3','p3.png','" + server.url() + "img/p3.png',''),"
                + "('r4','p4.png','" + server.url() + "gone/p4.png','')");
        startService();
        // A one-byte p2.png already on disk: the job records its path without fetching it.
        Files.write(new File(folder, "p2.png").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        // dirName is a file URI with a trailing slash, yet the recorded paths are plain paths, for
        // example folder + "/p1.png"; filterCond is appended to the row query and leaves r3 out.
        JSONObject config = new JSONObject().put("dirName", "file://" + folder.getPath() + "/")
                .put("downloadImgConfig", new JSONObject().put("Outlet", new JSONArray().put("Img")))
                .put("filterCond", " AND id != 'r3'");

        assertEquals("SUCCESS", call("DOWNLOAD_IMAGE_IN_BACKGROUND", config).message());
        waitFor(() -> rows("SELECT * FROM Outlet WHERE id='r1' AND filePathImg != ''").length() == 1);
        assertEquals(7, new File(folder, "p1.png").length());
        assertEquals(folder.getPath() + "/p1.png", rows("SELECT * FROM Outlet WHERE id='r1'").getJSONObject(0).getString("filePathImg"));
        // a file already on disk is only recorded; a row left out by the filter is not touched
        assertEquals(folder.getPath() + "/p2.png", rows("SELECT * FROM Outlet WHERE id='r2'").getJSONObject(0).getString("filePathImg"));
        assertEquals(0, requestsTo("p2.png") + requestsTo("p3.png"));
        assertEquals("", rows("SELECT * FROM Outlet WHERE id='r3'").getJSONObject(0).getString("filePathImg"));
        // a failed download is not recorded
        waitFor(() -> requestsTo("gone/p4.png") == 1);
        // Gives the job time to record a path for r4 after its failed request, so the empty value
        // below shows nothing was recorded.
        TestHost.idle(500);
        assertEquals("", rows("SELECT * FROM Outlet WHERE id='r4'").getJSONObject(0).getString("filePathImg"));
    }

    @Test
    public void notificationXmlCreatesThenUpdatesItsEntry() throws Exception {
        // logDirectory is a private static path of the notification XML, read by reflection so the
        // test can delete and then read the same file.
        Field field = DownloadService.class.getDeclaredField("logDirectory");
        field.setAccessible(true);
        File xml = new File((String) field.get(null));
        // Deleted first, so the first call has to create the file.
        xml.delete();
        call("notificationXml", "u1");
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("<UserName>u1</UserName>"));
        call("notificationXml", "u2");
        String text = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("<UserName>u2</UserName>"));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one is the number
        // of occurrences: one NotificationConfig entry after two calls, updated in place.
        assertEquals(1, text.split("<configType>NotificationConfig</configType>", -1).length - 1);
        call("notificationXml", ""); // an empty user name is saved as an empty element, updated later
        call("notificationXml", "u3");
        assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("<UserName>u3</UserName>"));
    }

    @Test
    public void backgroundDataSyncStoresTablesAndRestartsOnLogin() throws Exception {
        // Row count 2 with the default limit of 10000 fits on one page, and dropAndInsert is true.
        server.respond("/index?origin=mobile&action=dataFetchFromServerConfig", 200, "application/json", String.format(FIRST_PAGE, true, 2));
        // Requested after a drop-and-insert sync stores its rows, so the test waits on it as the
        // sign that the sync has finished.
        server.respond("/index?action=dataFetch&method=updateUserDropAndInsertValue", 200, "application/json", "{}");
        Database.execSQL("DROP TABLE IF EXISTS Stock");
        // Dropped so the sync has to create the timestamp table itself and record Stock in it.
        Database.execSQL("DROP TABLE IF EXISTS TABLE_TIMESTAMP");
        Database.execSQL("CREATE TABLE Stock (code TEXT PRIMARY KEY, qty INTEGER)");
        // A row missing from the server's data; its removal shows the table was emptied before the
        // insert.
        Database.execSQL("INSERT INTO Stock VALUES ('stale', 9)");

        assertEquals("SUCCESS", call("START_BACKGROUND_DATASYNC", "u1").message());
        waitFor(() -> requestsTo("updateUserDropAndInsertValue") == 1);
        assertEquals(2, rows("SELECT * FROM Stock WHERE code IN ('a','b')").length());
        assertEquals(0, rows("SELECT * FROM Stock WHERE code='stale'").length());
        assertEquals(1, rows("SELECT * FROM TABLE_TIMESTAMP WHERE tableName='Stock'").length());
        // The first request carries the user name and the background sync schema flag.
        assertEquals(1, requestsTo("userName=u1&SCHEMACONF=BACKGROUND_SYNC"));
        assertEquals(1, requestsTo("SKIP=0&LIMIT=10000"));

        // on login, an isLoggedOut row restarts the sync job for the stored user
        storeAppData("isLoggedOut", "true", "user", "u2");
        // The start-on-login action runs the job only while this property is RUN.
        System.setProperty("RUN_BACKGROUND_DATA_SYNC_JOB", "RUN");
        assertEquals("SUCCESS", call("START_BACKGROUND_DATASYNC_ON_LOGIN").message());
        waitFor(() -> requestsTo("userName=u2&SCHEMACONF") == 1);
        // The table now has a Stock timestamp from the first sync, so the restarted sync asks for
        // changes since then.
        assertTrue(server.requests.stream().anyMatch(r -> r.path.contains("lastModifiedDate=")));
    }

    @Test
    public void stopRequestEndsTheSyncWithAnError() throws Exception {
        Database.execSQL("DROP TABLE IF EXISTS Stock");
        server.respond("/index?origin=mobile&action=dataFetchFromServerConfig", 200, "application/json", String.format(FIRST_PAGE, false, 2));
        DownloadService.syncEnabled = true;
        // syncEnabled true while the sync runs acts as a stop request: the sync answers with an
        // error, clears the flag and stores no rows.
        TestHost.Call call = call("START_BACKGROUND_DATASYNC", "u1");
        assertEquals("Stock Updation Failed...!", syncError(call).getStrMessage());
        assertFalse(DownloadService.syncEnabled);
        assertEquals(0, rows("SELECT * FROM Stock").length());
    }

    /** The sync thread's error answer; it may come before or after the SUCCESS that starting the sync answers. */
    private static PluginResult syncError(TestHost.Call call) {
        // Waits for two results, the SUCCESS of starting and the sync thread's error, in either
        // order, then picks the first with ERROR status.
        call.await(2);
        return call.results.stream().filter(r -> r.getStatus() == PluginResult.Status.ERROR.ordinal()).findFirst().get();
    }

    @Test
    public void failedPageRequestEndsTheSyncWithAnError() throws Exception {
        // A count of 20000 against the default page limit of 10000 makes the sync ask for a second
        // page, for which the server has no response.
        server.respond("/index?origin=mobile&action=dataFetchFromServerConfig", 200, "application/json", String.format(FIRST_PAGE, false, 20000));
        TestHost.Call call = call("START_BACKGROUND_DATASYNC", "u1"); // the second page gets no answer
        assertEquals("Stock Updation Failed...!", syncError(call).getStrMessage());
        assertEquals(1, requestsTo("stageWiseFetchDataWithNativeQuery"));
    }

    @Test
    public void serviceJobsTakeParametersSyncPagesAndLog() throws Exception {
        server.respond("/index?action=fetchdata", 200, "application/json",
                "[{\"BACKGROUND_JOB_RUN_INTERVAL\":600000,\"STREAM_ITEM_PERSIST_LIMIT\":1,\"DATA_FETCH_LIMIT\":2}]");
        server.respond("/index?origin=mobile&action=dataFetchFromServerConfig", 200, "application/json", String.format(FIRST_PAGE, false, 3));
        server.respond("/index?action=stageWiseFetchDataWithNativeQuery", 200, "application/json", "[{\"code\":\"c\",\"qty\":3}]");
        storeAppData("user", "u1");
        Database.execSQL("DROP TABLE IF EXISTS Stock");
        Database.execSQL("DROP TABLE IF EXISTS TABLE_TIMESTAMP");
        Database.execSQL("CREATE TABLE TABLE_TIMESTAMP (tableName TEXT PRIMARY KEY, timestamp INTEGER)");
        // A stored timestamp makes the sync send lastModifiedDate=123 with each page request and
        // move the timestamp past 123 when it finishes.
        Database.execSQL("INSERT INTO TABLE_TIMESTAMP VALUES ('Stock', 123)"); // an incremental sync
        System.setProperty("RUN_BACKGROUND_DATA_SYNC_JOB", "RUN");
        startService();
        try {
            waitFor(() -> requestsTo("&lastModifiedDate=123&SKIP=2&LIMIT=2") == 1);
            waitFor(() -> rows("SELECT * FROM TABLE_TIMESTAMP WHERE tableName='Stock' AND timestamp > 123").length() == 1);
            assertEquals(600000, DownloadService.backgroundJobIntervalMs);
            assertEquals(3, rows("SELECT * FROM Stock").length());
            assertTrue(server.requests.stream().anyMatch(r -> r.path.contains("queryName=Stock_LIMIT_WISE")));
            File log = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + AppSettings.projectKey
                    + "/" + AppSettings.filesFolderName + "/" + AppSettings.logsFileName + ".txt");
            assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("JobId : 99926 created successfully"));
        } finally {
            // These statics outlive the test, so they are put back to the defaults the other tests
            // expect.
            DownloadService.backgroundJobIntervalMs = DownloadService.periodicIntervalMs;
            DownloadService.streamItemPersistLimit = 1000;
            DownloadService.dataFetchLimit = 10000;
        }
    }
}

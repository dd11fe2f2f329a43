/*
 * Drives the app's Cordova plugins through TestHost under Robolectric and checks what they leave
 * in the SQLite store and what they send to a local LoopbackServer. setUp starts a fresh activity
 * before each test, and that activity's DownloadService starts the job consumer. tearDown stops
 * the activity and the server. The call and db helpers pass arguments as the JSON array text the
 * page would send, and node and multipart build saveInventoryXML argument lists by position.
 * Background work is observed by polling AppsJobs rows with field and await, and server traffic is
 * counted with posts. System properties that a test sets are cleared in tearDown.
 */
package com.brisaria.BauliMT.app;

import android.os.Environment;

import com.brisaria.BauliMT.db.Database;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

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
import org.robolectric.shadows.ShadowToast;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The page's database (JAVADB), the offline store of form submissions (AppsJobs) and the jobs that post it. */
@RunWith(TestHost.Runner.class)
public class DatabaseJobsTest {
    /**
     * Activity started for each test; call hands its activity to TestHost.
     */
    private ActivityController<ApplicateProject> controller;
    /**
     * Records each request in server.requests; target URLs are built from server.url().
     */
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        Database.dbHelper = null; // Robolectric keeps statics: open this test's own database
        Database.context = null;
        // The tests treat uiUpdated as the switch that lets Database act;
        // javadbRunsThePagesDatabase shows DROP_ALL_TABLE turning it off, so it is set again here.
        AppSettings.uiUpdated = true;
        // Matches the user "u1" that node puts at index 9 of every saveInventoryXML argument list.
        CommonUtilities.USER_ID = "u1";
        server = new LoopbackServer();
        controller = TestHost.start(); // its DownloadService starts the job consumer
    }

    @After
    public void tearDown() {
        TestHost.stop(controller);
        server.close();
        // The code under test reads these properties, so clearing them keeps one test's settings
        // out of the next.
        System.clearProperty("CHANGELESS_TABLES");
        System.clearProperty("INTER_SERVER_ENABLE");
        System.clearProperty("INTER_SERVER_URL");
    }

    /**
     * Returns the result's message text, the answer the page would receive.
     */
    private String call(String service, String action, String args) {
        return TestHost.call(controller.get(), service, action, args).message();
    }

    /**
     * Packs one JAVADB request into the single-element array the JAVADB action reads; condition
     * and data are a string, object or array depending on the method, as the calls below show.
     */
    private String db(String method, String table, Object condition, Object data) throws Exception {
        JSONObject payload = new JSONObject().put("methodName", method).put("tableName", table)
                .put("condition", condition).put("data", data);
        return call("GCMPlugin", "JAVADB", new JSONArray().put(payload).toString());
    }

    /** saveInventoryXML's arguments, in the page's order. */
    private String node(String reqId, String url, String upChoice, String category, String pKey, String fKey) throws Exception {
        // details is the JSON text {"objects":[{"data":{reqId:"v"}}]}, so the request id appears
        // as a key inside the posted form data.
        String details = new JSONObject().put("objects", new JSONArray().put(new JSONObject()
                .put("data", new JSONObject().put(reqId, "v")))).toString();
        // The order matters: index 1 is the url, 2 the post parameter name, 5 a boolean, 7 the
        // upload choice, 9 the user, 10 the category, 12 the node's own key that children name and
        // 13 the key of the parent it waits for; "N/A" means none.
        return new JSONArray().put(details).put(url).put("SimpleUpload").put("null").put("d").put(true).put("cd")
                .put(upChoice).put("null").put("u1").put(category).put("log").put(pKey).put(fKey).put("false")
                .put("N/A").put("lob").put("true").toString();
    }

    /** A multipart node of these images, posted at once. */
    private String multipart(String reqId, File... images) throws Exception {
        JSONArray objects = new JSONArray();
        for (File image : images) {
            // A few bytes are written so that each image exists on disk before the node names its
            // path under img.
            Files.write(image.toPath(), "JPG".getBytes());
            objects.put(new JSONObject().put("data", new JSONObject().put(reqId, "v")).put("img", image.getPath()));
        }
        // Starts from a plain node that posts to /ok with Send and no parent or child key.
        JSONArray args = new JSONArray(node(reqId, server.url() + "ok", "Send", "c", "N/A", "N/A"));
        // put(index, value) replaces entries in place: 0 gets the multi-object details, 2 the
        // parameter name MultiUpload and 3 the image field name img.
        return args.put(0, new JSONObject().put("objects", objects).toString()).put(2, "MultiUpload").put(3, "img").toString();
    }

    /**
     * Reads one AppsJobs column straight from the database; it yields null when the row is absent
     * and, through the optString fallback, when the column is missing. reqId is pasted into the
     * WHERE clause, so it must not contain a quote.
     */
    private static String field(String reqId, String column) throws Exception {
        JSONArray rows = Database.readRecords("AppsJobs", "WHERE reqId='" + reqId + "'");
        return rows.length() == 0 ? null : rows.getJSONObject(0).optString(column, null);
    }

    private static void await(String reqId, String column, String expected) throws Exception {
        // Polls every 20 ms for up to 10 s. String.valueOf turns a null expected value or a null
        // field into "null", so await(reqId, column, null) waits for the row to disappear.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (String.valueOf(expected).equals(String.valueOf(field(reqId, column)))) {
                return;
            }
        }
        // On timeout this reports the expected value against the last value read.
        assertEquals(expected, field(reqId, column));
    }

    private int posts(String path) {
        // Counts the recorded requests whose path starts with the prefix, so posts("/") counts
        // every request.
        int count = 0;
        for (LoopbackServer.Request request : server.requests) {
            count += request.path.startsWith(path) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void javadbRunsThePagesDatabase() throws Exception {
        // The condition object carries the statement plus index settings; here it also asks for
        // the index T_name on the column name.
        JSONObject create = new JSONObject().put("query", "CREATE TABLE T (id TEXT PRIMARY KEY, name TEXT, qty TEXT)")
                .put("indexRequired", true).put("indexName", "T_name").put("indexCols", "name");
        assertEquals("true", db("CREATE_TABLE", "T", create, ""));
        // One row inserted answers "1". The next insert mixes an object with a plain string,
        // answers "-1" and keeps no row: id 9 never shows up in the reads below.
        assertEquals("1", db("INSERT", "T", "", new JSONArray("[{id:'1',name:'a',qty:'1'}]")));
        assertEquals("-1", db("INSERT", "T", "", new JSONArray("[{id:'9',name:'a'},'x']"))); // rolled back
        // Row 1 becomes name b, qty 2, and that qty 2 survives to the final reads.
        db("INSERT_OR_UPDATE", "T", "", new JSONArray("[{id:'1',name:'b',qty:'2'}]"));
        // Only the listed fieldNames are written, so row 2's qty 9 is dropped; qty is set to 5 by
        // the WHERE update next.
        assertEquals("SUCCESS", db("INSERT_OR_REPLACE_SPECIFIED_COLUMNS", "T", new JSONObject("{fieldNames:'id,name'}"),
                new JSONArray("[{id:'2',name:'c',qty:'9'}]")));
        db("UPDATE_WITH_CONDITION", "T", "WHERE id='2'", new JSONObject("{qty:'5'}"));
        // The condition names the key column, and each data object updates the row whose id
        // matches, so row 2's name becomes d.
        db("UPDATE_BASED_ON_PRIMARY_KEY", "T", "id", new JSONArray("[{id:'2',name:'d'}]"));
        // Updates the rows where id equals 1, so row 1's name becomes e.
        db("UPDATE_BASED_ON_COLUMNNAME_COLUMNVALUE", "T", new JSONObject("{columnName:'id',columnValue:'1'}"),
                new JSONObject("{name:'e'}"));
        // The condition text runs as SQL, and the answer is SUCCESS or FAILURE rather than an
        // exception, as the missing table shows.
        assertEquals("SUCCESS", db("EXECUTE_SQL_QUERY", "T", "INSERT INTO T (id, name) VALUES ('3', 'f')", ""));
        assertEquals("FAILURE", db("EXECUTE_SQL_QUERY", "T", "INSERT INTO Nowhere VALUES (1)", ""));
        assertEquals("SUCCESS", db("DELETE", "T", "WHERE id='3'", ""));
        // Row 1 reads name e from the column update and qty 2 from INSERT_OR_UPDATE; values come
        // back as strings.
        assertEquals("[{\"id\":\"1\",\"name\":\"e\",\"qty\":\"2\"}]", db("READ_RECORDS", "T", "WHERE id='1'", ""));
        assertEquals("[{\"name\":\"e\",\"qty\":\"2\"},{\"name\":\"d\",\"qty\":\"5\"}]",
                db("RAW_QUERY", "T", "SELECT name, qty FROM T ORDER BY id", ""));

        // The batch maps each table name to its rows and answers an object whose T entry is the
        // new row's SQLite rowid, checked on the next line.
        JSONObject ids = new JSONObject(db("INSERT_MULTIPLE_TABLE_DATA_ASYNC", "", "", new JSONArray("[{T:[{id:'4',name:'g'}]}]")));
        assertEquals("[{\"rowid\":\"" + ids.getLong("T") + "\"}]", db("RAW_QUERY", "T", "SELECT rowid FROM T WHERE id='4'", ""));
        db("INSERT_DATA_ASYNC", "T", "", new JSONObject("{id:'5',name:'h'}"));
        db("UPDATE_WITH_CONDITION_ASYNC", "T", "WHERE id='4'", new JSONObject("{qty:'7'}"));
        // The _ASYNC methods are queued, so the test idles before reading. Row 5 has no qty, and
        // RAW_QUERY leaves the null column out of its object.
        TestHost.idle(500);
        assertEquals("[{\"id\":\"4\",\"qty\":\"7\"},{\"id\":\"5\"}]",
                db("RAW_QUERY", "T", "SELECT id, qty FROM T WHERE id > '3' ORDER BY id", ""));
        // The asynchronous failure is only logged, not answered, so SqliteAsyncInsert's log is
        // captured.
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        ((Logger) LoggerFactory.getLogger(SqliteAsyncInsert.class)).addAppender(logged);
        // Passing the condition as an object instead of a WHERE string makes the queued update
        // fail with a ClassCastException.
        db("UPDATE_WITH_CONDITION_ASYNC", "T", new JSONObject("{id:'4'}"), new JSONObject("{qty:'8'}"));
        TestHost.idle(500);
        ((Logger) LoggerFactory.getLogger(SqliteAsyncInsert.class)).detachAppender(logged);
        assertEquals(ClassCastException.class.getName(), logged.list.get(0).getThrowableProxy().getClassName());

        // Keep is listed in CHANGELESS_TABLES below, so DROP_ALL_TABLE must leave it and its row.
        db("CREATE_TABLE", "Keep", new JSONObject().put("query", "CREATE TABLE Keep (k TEXT)").put("indexRequired", false)
                .put("indexName", "").put("indexCols", ""), "");
        db("INSERT", "Keep", "", new JSONArray("[{k:'x'}]"));
        // latestUpdate is not listed, so its row is expected to be gone (count 0) after the drop.
        db("INSERT", "latestUpdate", "", new JSONArray("[{message:'m'}]"));
        assertEquals("SUCCESS", db("DROP_TABLE", "T", "", ""));
        assertEquals("false", db("CHECK_TABLE_EXIST_OR_NOT", "T", "", ""));
        // T is recreated so that DROP_ALL_TABLE has an unprotected table to drop.
        db("CREATE_TABLE", "T", create, "");
        // The keys of this JSON object name the tables to keep.
        System.setProperty("CHANGELESS_TABLES", "{\"Keep\":\"\"}");
        assertEquals("SUCCESS", db("DROP_ALL_TABLE", "", "", ""));
        assertFalse(Database.isFieldExist("Keep", "k")); // the database is off until the page turns it on
        AppSettings.uiUpdated = true; // the page turns the database on again (CHANGE_JAVA_CONFIGURATION)
        assertFalse(Database.checkExistingTables("T"));
        assertEquals(1, Database.getCount("Keep", ""));
        assertEquals(0, Database.getCount("latestUpdate", ""));
        // AppsJobs is expected back after the drop with its full schema, including isEngaged.
        assertTrue(Database.isFieldExist("AppsJobs", "isEngaged"));
    }

    @Test
    public void saveInventoryXmlPostsOnlineAndKeepsOfflineNodes() throws Exception {
        // The third argument is the response's content type, which the app reads as the outcome:
        // "success" marks the row submitted, and "NO_ACCESS" marks it Failed with that text as its
        // reason.
        server.respond("/ok", 200, "success", "");
        server.respond("/denied", 200, "NO_ACCESS", "");
        call("GCMPlugin", "saveInventoryXML", node("A1", server.url() + "ok", "Send", "c", "P1", "N/A"));
        call("GCMPlugin", "saveInventoryXML", node("A2", server.url() + "denied", "Send", "c", "N/A", "N/A"));
        await("A1", "status", "submitted");
        await("A1", "isEngaged", "N");
        await("A2", "status", "Failed");
        await("A2", "reason", "NO_ACCESS");
        // The details are form-encoded under the parameter name taken from node index 2.
        assertTrue(server.requests.get(0).body.contains("SimpleUpload=%7B%22objects"));
        assertTrue(server.requests.get(0).body.contains("deviceID=" + new DeviceUuid(RuntimeEnvironment.getApplication()).getUuid()));

        // a child waits for its parent's submission, even online
        call("GCMPlugin", "saveInventoryXML", node("A3", server.url() + "ok", "Save", "c", "P3", "N/A"));
        // Save only stores the node, so A3 stays Pending and its key P3 is never submitted.
        await("A3", "status", "Pending");
        call("GCMPlugin", "saveInventoryXML", node("A4", server.url() + "ok", "Send", "c", "N/A", "P3"));
        // A4 names P3 as its parent, so it is not posted and stays unengaged even though the
        // network is up.
        await("A4", "status", "Pending");
        assertEquals("N", field("A4", "isEngaged"));

        TestHost.network(false);
        call("GCMPlugin", "saveInventoryXML", node("A5", server.url() + "ok", "Send", "c", "N/A", "N/A"));
        await("A5", "status", "Pending");
        TestHost.idle(200);
        // Only the A1 and A2 posts exist; A5 was stored while offline.
        assertEquals(2, posts("/"));
        // the app-jobs job comes due offline, waits, and posts A5 once the network is back
        TestHost.idle(31000);
        // 31 s covers the job's due time, yet while offline the node stays Pending.
        assertEquals("Pending", field("A5", "status"));
        TestHost.network(true);
        TestHost.idle(2000);
        await("A5", "status", "submitted");
    }

    @Test
    public void pageReadsAndChangesTheNodes() throws Exception {
        // Offline, so every node below is only stored.
        TestHost.network(false);
        call("GCMPlugin", "saveInventoryXML", node("B1", "http://x/", "Save", "visit", "N/A", "N/A"));
        call("GCMPlugin", "saveInventoryXML", node("B2", "http://x/", "Save", "order", "N/A", "N/A"));
        call("GCMPlugin", "saveInventoryXML", node("B3", "http://x/", "Save", "order", "N/A", "N/A"));
        await("B3", "uploadChoice", "Save");
        // a node that cannot be read is answered as an error and kept nowhere
        String unread = node("B4", "http://x/", "Save", "visit", "N/A", "N/A").replace("true,\"cd\"", "\"yes\",\"cd\"");
        assertEquals(PluginResult.Status.ERROR.ordinal(), TestHost.call(controller.get(), "GCMPlugin", "saveInventoryXML", unread).await().getStatus());
        JSONArray all = new JSONArray(call("GCMPlugin", "fetchAppsJob", "[]"));
        // With no filter, all three rows come back, B3 (saved last) first; B4 is not among them.
        assertEquals("B3", all.getJSONObject(0).getString("reqId"));
        assertEquals(3, all.length());
        // categoryName filters by category, while fetchAppsJobwithCondition takes a raw WHERE
        // clause.
        assertEquals(1, new JSONArray(call("GCMPlugin", "fetchAppsJob", "[{categoryName:'visit'}]")).length());
        assertEquals(2, new JSONArray(call("GCMPlugin", "fetchAppsJobwithCondition",
                "[{condition:\"WHERE categoryName='order'\"}]")).length());

        // The argument is JSON text listing reqIds whose rows switch to Send; B3 is not listed and
        // keeps Save.
        TestHost.call(controller.get(), "GCMPlugin", "saveOrsend", "['[\"B1\",\"B2\"]']");
        await("B2", "uploadChoice", "Send");
        assertEquals("Save", field("B3", "uploadChoice"));
        // The second argument holds the reqIds to delete.
        call("GCMPlugin", "deleteLogs", "['x','[\"B1\",\"B3\"]']");
        await("B1", "reqId", null);
        await("B3", "reqId", null); // the job deletes the nodes one after the other

        // a table whose columns no longer match its schema is rebuilt with its rows kept
        Database.execSQL("DROP TABLE AppsJobs");
        Database.execSQL("CREATE TABLE AppsJobs (reqId TEXT PRIMARY KEY, status TEXT)");
        Database.execSQL("INSERT INTO AppsJobs VALUES ('old', 'Pending')");
        // readAppJobsTable is expected to add missing columns such as dateInMilli and keep the one
        // row.
        call("GCMPlugin", "readAppJobsTable", "[]");
        assertTrue(Database.isFieldExist("AppsJobs", "dateInMilli"));
        assertEquals("Pending", field("old", "status"));
        assertEquals(1, Database.getCount("AppsJobs", ""));
    }

    @Test
    public void logUpdaterPostsOneNodeNow() throws Exception {
        server.respond("/ok", 200, "success", "");
        // Offline, so C1 and C2 are only stored until startRefresh sends them.
        TestHost.network(false);
        call("GCMPlugin", "saveInventoryXML", node("C1", server.url() + "ok", "Send", "c", "N/A", "N/A"));
        // C2's url is not a URL, so its refresh fails with an invalid url message.
        call("GCMPlugin", "saveInventoryXML", node("C2", "no url", "Send", "c", "N/A", "N/A"));
        await("C2", "status", "Pending");
        // Posts the one named node at once and answers TASK_DONE; C2 is untouched.
        TestHost.Call done = TestHost.call(controller.get(), "LogUpdater", "startRefresh", "['C1']");
        assertEquals("TASK_DONE", done.await().getStrMessage());
        await("C1", "status", "submitted");
        assertEquals(1, posts("/ok"));
        assertEquals("Pending", field("C2", "status"));

        TestHost.Call failed = TestHost.call(controller.get(), "LogUpdater", "startRefresh", "['C2']");
        String error = failed.await().getStrMessage();
        assertTrue(error, error.contains("invalid url"));
        // two refreshes at once: the other one ends while the failed one sends its answer, and answers its own outcome
        TestHost.Call[] other = new TestHost.Call[1];
        // This call's onResult parks up to 100 times 50 ms (5 s) until the second call has a
        // result, so the second refresh finishes while the first is still answering.
        TestHost.call(controller.get(), "LogUpdater", "startRefresh", "['C2']", new TestHost.Call("C2", TestHost.appView(controller.get())) {
            @Override
            protected void onResult(PluginResult result) {
                for (int i = 0; i < 100 && (other[0] == null || other[0].results.isEmpty()); i++) LockSupport.parkNanos(50_000_000L);
            }
        });
        // Filled after the first call starts; the one-element array lets the anonymous class read
        // it.
        other[0] = TestHost.call(controller.get(), "LogUpdater", "startRefresh", "['C1']");
        assertEquals("TASK_DONE", other[0].await().getStrMessage());

        // with the inter-server, a node already sent gets its answer from DownloadService.processPendingResponses
        call("GCMPlugin", "saveInventoryXML", node("C3", server.url() + "ok", "Send", "c", "N/A", "N/A"));
        // updateStatusByID queue jobs set a row's status directly; "Request in process" marks C3
        // as sent and awaiting its answer.
        JobQueue.enqueue(new JSONObject("{methodName:'updateStatusByID',reqID:'C3',status:'Request in process'}"));
        JobQueue.enqueue(new JSONObject("{methodName:'updateStatusByID',reqID:'C2',status:'submitted'}"));
        await("C3", "status", "Request in process");
        await("C2", "status", "submitted");
        String reference = field("C3", "referenceId");
        // The inter-server reply maps C3's referenceId to headers whose Content-Type carries the
        // outcome, success.
        server.respond("/inter", 200, "application/json",
                "{\"" + reference + "\":{\"headers\":{\"Content-Type\":\"success\"},\"statusCode\":200}}");
        System.setProperty("INTER_SERVER_ENABLE", "true");
        System.setProperty("INTER_SERVER_URL", server.url() + "inter");
        assertEquals("TASK_DONE", TestHost.call(controller.get(), "LogUpdater", "startRefresh", "['C3']").await().getStrMessage());
        await("C3", "status", "submitted");
        // The last request is the inter-server lookup: a referenceId form field holding a
        // bracketed list of the one id.
        assertEquals("referenceId=[" + reference + "]", server.requests.get(server.requests.size() - 1).body);
    }

    @Test
    public void serviceJobsPostDueNodesWarnAndCleanOldOnes() throws Exception {
        server.respond("/ok", 200, "success", "");
        TestHost.network(false);
        String url = server.url() + "ok";
        call("GCMPlugin", "saveInventoryXML", node("D1", url, "Send", "c", "P1", "N/A"));
        call("GCMPlugin", "saveInventoryXML", node("D2", url, "Send", "c", "N/A", "P1")); // waits for D1
        // A Save in category StoreIn, aged past 8 hours below, triggers the toast checked later.
        call("GCMPlugin", "saveInventoryXML", node("D3", url, "Save", "StoreIn", "N/A", "N/A"));
        // serializeData writes a node row directly from the queue; D4 is engaged as of now, so it
        // stays Pending.
        JobQueue.enqueue(new JSONObject().put("methodName", "serializeData").put("postReqID", "D4").put("details", "{}")
                .put("targetUrl", url).put("postParametrName", "SimpleUpload").put("upChoice", "Send")
                .put("userName", "u1").put("postStatus", "Pending").put("postReason", "N/A").put("fKey", "N/A")
                .put("engageStatus", "Y").put("engagedAt", "" + System.currentTimeMillis())); // held by an immediate post
        // D5 is written already submitted, so it qualifies for cleanup once it is old.
        JobQueue.enqueue(new JSONObject().put("methodName", "serializeData").put("postReqID", "D5").put("details", "{}")
                .put("targetUrl", url).put("postParametrName", "SimpleUpload").put("upChoice", "Send")
                .put("userName", "u1").put("postStatus", "submitted").put("postReason", "N/A").put("fKey", "N/A"));
        await("D5", "status", "submitted");
        // One day in milliseconds: 86,400,000.
        long day = 24 * 3600 * 1000L;
        // 9 hours ago is older than the 8-hour Store-In limit in the toast.
        Database.execSQL("UPDATE AppsJobs SET dateInMilli=" + (System.currentTimeMillis() - 9 * 3600 * 1000L) + " WHERE reqId='D3'");
        // 10 days ago makes D5 and D2 old; the cleanup removes only the submitted one.
        Database.execSQL("UPDATE AppsJobs SET dateInMilli=" + (System.currentTimeMillis() - 10 * day) + " WHERE reqId IN ('D5','D2')");

        TestHost.network(true);
        TestHost.restart(DownloadService.class); // on these nodes
        // 31 s lets the service jobs come due.
        TestHost.idle(31000);
        await("D1", "status", "submitted");
        assertNull(field("D5", "reqId")); // old and submitted: cleaned
        assertEquals("Pending", field("D2", "status")); // old but not submitted: kept, and its parent was pending
        assertEquals("Pending", field("D4", "status"));
        // Only D1 is posted; D2, D3 and D4 are not sent in this pass.
        assertEquals(1, posts("/ok"));
        TestHost.idle(200);
        assertEquals("Your Store-In have been more than 8 hours. Please Store-Out now!", ShadowToast.getTextOfLatestToast());
        // The app config file under external storage records the log check, as its LogsConfig
        // entry shows.
        File config = new File(Environment.getExternalStorageDirectory(), "Android/data/" + AppSettings.projectKey + "/"
                + AppSettings.filesFolderName + "/" + AppSettings.appConfigFileName);
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains("LogsConfig"));

        // the log check comes again after a day already cleaned, and cleans on a later day
        String today = AppUtils.formatDateMillis("" + System.currentTimeMillis());
        TestHost.idle(DownloadService.storeInTimeoutMs);
        Files.write(config.toPath(), new String(Files.readAllBytes(config.toPath())).replace(today, "01-01-2000").getBytes());
        TestHost.idle(DownloadService.storeInTimeoutMs);
        // Waits up to 5 s (50 × 100 ms) for the rewrite.
        for (int i = 0; i < 50 && !new String(Files.readAllBytes(config.toPath())).contains(today); i++) Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(config.toPath())).contains(today));
    }

    @Test
    public void multipartPostUploadsItsImagesAndKeepsOthers() throws Exception {
        Locale locale = Locale.getDefault();
        // Under the French locale the x-ms-date headers must still parse as RFC 1123 dates; the
        // old locale is restored in finally.
        Locale.setDefault(Locale.FRANCE);
        DesEncryptor enc = new DesEncryptor();
        // The blob account settings are set in the encrypted form DesEncryptor produces.
        CommonUtilities.Account_Name = enc.encrypt("acct");
        CommonUtilities.Account_Key = enc.encrypt("a2V5");
        CommonUtilities.Container = enc.encrypt("box");
        CommonUtilities.Blob_Url = enc.encrypt(server.url() + "blob/");
        DownloadService.userId = "u1";
        // The content type carries a token before ";" and the outcome after it; the token a+b=
        // must come back URL-encoded as token=a%2Bb%3D.
        server.respond("/ok", 200, "EncrytedToken~a+b=;success", "");
        // Blob paths answer 500 except /blob/u1_a, and the test expects a to be uploaded and
        // deleted while b stays.
        server.respond("/blob/", 500, "text/plain", "");
        server.respond("/blob/u1_a", 201, "text/plain", "");
        File folder = new File(Environment.getExternalStorageDirectory(), "Teem/Images");
        folder.mkdirs();
        // other.jpg belongs to no node and must survive every upload.
        File a = new File(folder, "a.jpg"), b = new File(folder, "b.jpg"), c = new File(folder, "c.jpg"), other = new File(folder, "other.jpg");
        Files.write(other.toPath(), "JPG".getBytes());
        try {
            call("GCMPlugin", "saveInventoryXML", multipart("M1", a, b));
            await("M1", "blopUpload", "false"); // one of its images failed
            await("M1", "status", "submitted");
            assertFalse(a.exists());
            assertTrue(b.exists() && other.exists());
            assertTrue(server.requests.stream().anyMatch(r -> r.body.contains("token=a%2Bb%3D")));
            for (LoopbackServer.Request request : server.requests) {
                if (request.path.startsWith("/blob/")) {
                    // parse throws if a blob request's x-ms-date is not an RFC 1123 date.
                    DateTimeFormatter.RFC_1123_DATE_TIME.parse(request.headers.get("x-ms-date"));
                }
            }
            call("GCMPlugin", "saveInventoryXML", multipart("M2", c));
            await("M2", "blopUpload", "false");
            // the service job uploads the rest; only the uploaded images are deleted
            server.respond("/blob/", 201, "text/plain", "");
            // With every blob path now answering 201, the restarted service retries M2's image c.
            TestHost.restart(DownloadService.class);
            TestHost.idle(31000);
            await("M2", "blopUpload", "true");
            assertFalse(c.exists());
            assertTrue(other.exists());
        } finally {
            Locale.setDefault(locale);
            // Clears the token taken from the /ok reply so later tests start without one.
            ServerUtilities.token = null;
        }
    }
}

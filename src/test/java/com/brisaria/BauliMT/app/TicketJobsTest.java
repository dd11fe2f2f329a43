/*
 * Tests the help-desk ticket actions against a LoopbackServer created for each test, whose URL
 * becomes the apiEndPoint the plugin posts to. The call helper wraps one parameter object in a
 * JSON array and blocks until the plugin answers. Each test primes canned answers by path and then
 * inspects the recorded requests: method, path, Basic auth header and multipart form fields. The
 * tests also check how a created ticket, a status of 400 or more, and an unreachable server are
 * reported back.
 */
package com.brisaria.BauliMT.app;

import org.apache.cordova.LoopbackServer;
import org.apache.cordova.PluginResult;
import org.apache.cordova.TestHost;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(TestHost.Runner.class)
public class TicketJobsTest {
    /**
     * The expected header is the API key followed by ":X", Base64-encoded, as Basic auth for
     * apiKey "key123".
     */
    private static final String AUTH = "Basic " + Base64.getEncoder().encodeToString("key123:X".getBytes(StandardCharsets.UTF_8));
    private ActivityController<ApplicateProject> controller;
    private LoopbackServer server;
    private String endpoint;

    @Before
    public void setUp() throws Exception {
        controller = TestHost.start();
        server = new LoopbackServer();
        endpoint = server.url() + "api/v2/tickets";
    }

    @After
    public void tearDown() {
        server.close();
        TestHost.stop(controller);
    }

    private PluginResult call(String action, JSONObject params) {
        // await blocks until the plugin delivers its result, so the server has recorded the
        // request by the time it returns.
        return TestHost.call(controller.get(), "GCMPlugin", action, "[" + params + "]").await();
    }

    @Test
    public void createTicketPostsTheMultipartTicketWithBasicAuth() throws Exception {
        File image = File.createTempFile("shelf", ".jpg");
        // The image holds a known marker so the multipart body can be searched for the file
        // contents.
        Files.write(image.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        JSONObject ticket = new JSONObject().put("apiEndPoint", endpoint).put("apiKey", "key123").put("name", "Ada")
                .put("email", "ada@example.com").put("priorityCnt", "2").put("statusCnt", "3").put("responderId", "9")
                .put("complaintKey", "Screen broken").put("image1", image.getPath());
        // The plugin maps the response's id to tokenID and its Location header to ticketIdLoc.
        server.respond("/api/v2/tickets", 201, "application/json", "{\"id\":42}", "Location", endpoint + "/42");
        JSONObject created = new JSONObject(call("CREATE_FRESHDESK_TICKET", ticket).getMessage());
        assertEquals(42, created.getInt("tokenID"));
        assertEquals(endpoint + "/42", created.getString("ticketIdLoc"));
        assertEquals("success", created.getString("fStatus"));
        // The last recorded request is the one just made; the server is shared across the three
        // calls in this test.
        LoopbackServer.Request sent = server.requests.get(server.requests.size() - 1);
        assertEquals("POST", sent.method);
        assertEquals("/api/v2/tickets", sent.path);
        assertEquals(AUTH, sent.headers.get("authorization"));
        // The boundary is generated per request, so only the prefix is checked.
        assertTrue(sent.headers.get("content-type").startsWith("multipart/form-data; boundary="));
        // Each form field appears as its name, a blank line and the value. Subject is fixed to
        // HelpDesk and source to 3, description comes from complaintKey, priorityCnt, statusCnt
        // and responderId become priority, status and responder_id, and image1 is sent as
        // attachments[] under the temp file's name.
        for (String part : new String[] {"name=\"name\"\r\n\r\nAda", "name=\"email\"\r\n\r\nada@example.com",
                "name=\"subject\"\r\n\r\nHelpDesk", "name=\"description\"\r\n\r\nScreen broken", "name=\"source\"\r\n\r\n3",
                "name=\"priority\"\r\n\r\n2", "name=\"status\"\r\n\r\n3", "name=\"responder_id\"\r\n\r\n9",
                "name=\"attachments[]\"; filename=\"" + image.getName() + "\""}) {
            assertTrue(part, sent.body.contains(part));
        }
        assertTrue(sent.body.contains("JPEGDATA"));

        // above 400 the help desk's answer and status come back instead
        server.respond("/api/v2/tickets", 500, "application/json", "{\"code\":\"invalid\"}", "X-Request-Id", "r-1");
        JSONObject failed = new JSONObject(call("CREATE_FRESHDESK_TICKET", ticket).getMessage());
        assertEquals(500, failed.getInt("response_status"));
        assertEquals("{\"code\":\"invalid\"}", failed.getString("response"));
        // With the server closed, the connection fails and the action answers with ERROR and a
        // fixed message instead of a status.
        server.close();
        PluginResult unreachable = call("CREATE_FRESHDESK_TICKET", ticket);
        assertEquals(PluginResult.Status.ERROR.ordinal(), unreachable.getStatus());
        assertEquals("Ticket Creation Failed...!", unreachable.getStrMessage());
    }

    @Test
    public void statusUpdateIsPutAndNoteIsPostedToTheTicket() throws Exception {
        // Both prefixes match the notes path; LoopbackServer picks the longer one, so the note
        // request gets 201 and the update gets 200.
        server.respond("/api/v2/tickets/42", 200, "application/json", "{\"id\":42}");
        server.respond("/api/v2/tickets/42/notes", 201, "application/json", "{\"id\":7}");
        // The tokenID is appended to the endpoint to form /api/v2/tickets/42.
        JSONObject update = new JSONObject().put("apiEndPoint", endpoint).put("apiKey", "key123").put("tokenID", 42).put("status", "4");
        assertEquals(200, new JSONObject(call("UPDATE_FRESHDESK_TICKET", update).getMessage()).getInt("response_status"));
        // The server is new for this test, so index 0 is the update and index 1 the note.
        LoopbackServer.Request put = server.requests.get(0);
        assertEquals("PUT", put.method);
        assertEquals("/api/v2/tickets/42", put.path);
        assertEquals(AUTH, put.headers.get("authorization"));
        assertTrue(put.body.contains("name=\"status\"\r\n\r\n4"));

        JSONObject note = new JSONObject().put("apiEndPoint", endpoint).put("apiKey", "key123").put("tokenID", 42).put("note", "Fixed today");
        assertEquals(201, new JSONObject(call("UPDATE_NOTE_FRESHDESK_TICKET", note).getMessage()).getInt("response_status"));
        LoopbackServer.Request posted = server.requests.get(1);
        assertEquals("POST", posted.method);
        assertEquals("/api/v2/tickets/42/notes", posted.path);
        assertEquals(AUTH, posted.headers.get("authorization"));
        assertTrue(posted.body.contains("name=\"body\"\r\n\r\nFixed today"));
        // Notes are posted with private set to false.
        assertTrue(posted.body.contains("name=\"private\"\r\n\r\nfalse"));
    }
}

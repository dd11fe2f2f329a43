/*
 * Sends tickets, notes and status changes to a REST ticketing API over HTTP with Basic
 * authentication, taking every input (endpoint, API key, fields, attachment paths) from a
 * JSONObject and reporting the outcome in a JSONObject. createTicket POSTs a multipart form and,
 * on a 201, stores the server's id under tokenID. addNote and updateTicketStatus read that tokenID
 * to build their ticket-specific URLs, so they need an id from a ticket created earlier. Each call
 * builds its own client, credentials and preemptive auth cache, reads the whole response body, and
 * closes the client before returning. Any exception, checked or not, is rethrown unchecked through
 * sneakyThrow.
 */
package com.brisaria.BauliMT.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketApiClient {
    public JSONObject createTicket(JSONObject ticketDetails) {
        // A missing apiEndPoint becomes an empty string, which new URL rejects with
        // MalformedURLException; that is rethrown unchecked.
        String action_url = ticketDetails.optString("apiEndPoint", "");
        org.apache.http.impl.client.HttpClientBuilder client;
        try {
            // getting authentication totken
            String frshUserPassword = ticketDetails.optString("apiKey", "");
            // The API key is sent as the Basic-auth user name with the fixed password "X"; a
            // missing key gives an empty user name.
            String userPassword = frshUserPassword;

            client = org.apache.http.impl.client.HttpClientBuilder.create();
            org.apache.http.client.methods.RequestBuilder request = org.apache.http.client.methods.RequestBuilder.post();
            org.apache.http.client.config.RequestConfig.Builder configBuilder = org.apache.http.client.config.RequestConfig.custom();

            URL url = new URL(action_url);
            String host = url.getHost();
            // getPort returns -1 when the URL names no port, and AuthScope treats -1 as any port,
            // so the credentials then match this host on every port.
            int port = url.getPort();
            String scheme = url.getProtocol();

            request.setUri(url.toURI());
            List<String> authTokens = new ArrayList<String>();
            authTokens.add("Basic");
            // Basic is the only scheme offered when the server challenges.
            configBuilder.setTargetPreferredAuthSchemes(authTokens);
            org.apache.http.impl.client.BasicCredentialsProvider credentialsProvider = new org.apache.http.impl.client.BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    new AuthScope(host, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(userPassword, "X"));
            client.setDefaultCredentialsProvider(credentialsProvider);


            org.apache.http.client.AuthCache authCache = new org.apache.http.impl.client.BasicAuthCache();
            org.apache.http.impl.auth.BasicScheme basicAuth = new org.apache.http.impl.auth.BasicScheme();
            // A BasicScheme cached for this host makes the client send the credentials with the
            // first request, without waiting for a 401 challenge and a second round trip.
            authCache.put(new HttpHost(host, port, scheme), basicAuth);


            org.apache.http.client.protocol.HttpClientContext localContext = org.apache.http.client.protocol.HttpClientContext.create();
            // The cache takes effect only because localContext is passed to execute below.
            localContext.setAuthCache(authCache);

            // constructing multipart data
            org.apache.http.entity.mime.MultipartEntityBuilder multiPartContent = org.apache.http.entity.mime.MultipartEntityBuilder.create();
            multiPartContent.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
            // Throws JSONException, rethrown unchecked, when a required field is missing; see
            // addTicketFields for which fields are required.
            multiPartContent = addTicketFields(multiPartContent, ticketDetails);

            // Each key that is present adds one more part under the same name attachments[], so up
            // to four files reach the server as one array, in key order. A file is read only when
            // the request is sent, so an unreadable path fails inside execute.
            if (ticketDetails.has("image1")) {
                File imageFile = new File(ticketDetails.optString("image1", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }

            if (ticketDetails.has("image2")) {
                File imageFile = new File(ticketDetails.optString("image2", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }

            if (ticketDetails.has("image3")) {
                File imageFile = new File(ticketDetails.optString("image3", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }

            if (ticketDetails.has("image4")) {
                File imageFile = new File(ticketDetails.optString("image4", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }

            request.setEntity(multiPartContent.build());
            request.setConfig(configBuilder.build());
            // A new client for each call, closed once the body has been read, so no connections
            // are shared between calls.
            org.apache.http.impl.client.CloseableHttpClient httpClient = client.build();
            HttpResponse response = httpClient.execute(request.build(), localContext);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Charset charset = Charset.forName("utf-8");
            // The body is decoded as UTF-8 whatever charset the response declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, so a multi-line body is joined into a single line in sb.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            httpClient.close();

            // The status line is held in the response object, so it can still be read after the
            // client is closed.
            int resp_st = response.getStatusLine().getStatusCode();
            // Only a 201 keeps and extends the caller's object. Every other status, above 400 or
            // not (400 itself, 200, redirects), replaces ticketDetails with a new object holding
            // only response and response_status. For example, 404 and 400 give the same result,
            // but only 404 prints the request id.
            if (resp_st > 400) {
                ticketDetails = new JSONObject();
                ticketDetails.put("response", sb.toString());
                ticketDetails.put("response_status", resp_st);

                // Prints the server's x-request-id for tracing, or null when the header is absent.
                String reqId = response.getFirstHeader("x-request-id") != null ? response.getFirstHeader("x-request-id").getValue() : null;
                System.out.println("X-Request-Id: " + reqId);

            } else if (resp_st == 201) {
                try {
                    JSONObject jsonResp = new JSONObject(sb.toString());
                    // The id is stored as tokenID, the key that addNote and updateTicketStatus
                    // read with getInt, so it has to be a number or a numeric string for those
                    // calls to work.
                    ticketDetails.put("tokenID", jsonResp.get("id"));
                    // ticketIdLoc keeps the ticket's URL from the Location header, next to its
                    // numeric id.
                    ticketDetails.put("ticketIdLoc", response.getFirstHeader("location").getValue());
                    ticketDetails.put("fStatus", "success");
                    ticketDetails.put("response_status", resp_st);

                } catch (JSONException e) {
                    // A 201 body that is not a JSON object with an id leaves a result with only
                    // response_status, still 201, and no tokenID.
                    ticketDetails = new JSONObject();
                    ticketDetails.put("response_status", resp_st);

                    e.printStackTrace();
                }
            } else {
                ticketDetails = new JSONObject();
                ticketDetails.put("response", sb.toString());
                ticketDetails.put("response_status", resp_st);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        // Callers must use the returned object, because for every outcome except a parsed 201 it
        // is not the one passed in.
        return ticketDetails;
    }

    /**
     * Adds a public note to an existing ticket; tokenID must hold the id of a ticket created
     * earlier.
     */
    public JSONObject addNote(JSONObject ticketNoteDetails) {
        String action_url = ticketNoteDetails.optString("apiEndPoint", "");
        org.apache.http.impl.client.HttpClientBuilder client;
        try {
            HttpResponse response;
            // getInt accepts a number or a numeric string and throws JSONException otherwise; an
            // endpoint ending in /tickets with tokenID 42 gives /tickets/42/notes.
            int ticketId = ticketNoteDetails.getInt("tokenID");
            action_url = action_url + "/" + ticketId + "/notes";
            // getting authentication totken
            String frshUserPassword = ticketNoteDetails.optString("apiKey", "");
            String userPassword = frshUserPassword;

            // Client, credentials and preemptive Basic auth are set up the same way as in
            // createTicket.
            client = org.apache.http.impl.client.HttpClientBuilder.create();
            org.apache.http.client.methods.RequestBuilder request = org.apache.http.client.methods.RequestBuilder.post();
            org.apache.http.client.config.RequestConfig.Builder configBuilder = org.apache.http.client.config.RequestConfig.custom();

            URL url = new URL(action_url);
            String host = url.getHost();
            int port = url.getPort();
            String scheme = url.getProtocol();

            request.setUri(url.toURI());
            List<String> authTokens = new ArrayList<String>();
            authTokens.add("Basic");
            configBuilder.setTargetPreferredAuthSchemes(authTokens);
            org.apache.http.impl.client.BasicCredentialsProvider credentialsProvider = new org.apache.http.impl.client.BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    new AuthScope(host, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(userPassword, "X"));
            client.setDefaultCredentialsProvider(credentialsProvider);


            org.apache.http.client.AuthCache authCache = new org.apache.http.impl.client.BasicAuthCache();
            org.apache.http.impl.auth.BasicScheme basicAuth = new org.apache.http.impl.auth.BasicScheme();
            authCache.put(new HttpHost(host, port, scheme), basicAuth);


            org.apache.http.client.protocol.HttpClientContext localContext = org.apache.http.client.protocol.HttpClientContext.create();
            localContext.setAuthCache(authCache);

            // constructing multipart data
            org.apache.http.entity.mime.MultipartEntityBuilder multiPartContent = org.apache.http.entity.mime.MultipartEntityBuilder.create();
            multiPartContent.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
            // A missing note is sent as a single space, and the note is always marked with private
            // set to false.
            multiPartContent.addTextBody("body", ticketNoteDetails.optString("note", " "));
            multiPartContent.addTextBody("private", "false");


            request.setEntity(multiPartContent.build());
            request.setConfig(configBuilder.build());
            org.apache.http.impl.client.CloseableHttpClient httpClient = client.build();
            response = httpClient.execute(request.build(), localContext);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Charset charset = Charset.forName("utf-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            httpClient.close();

            // Whatever the status, it is only recorded as response_status on the caller's own
            // object; the body is read but not returned.
            int resp_st = response.getStatusLine().getStatusCode();

            if (resp_st == 201) {

                ticketNoteDetails.put("response_status", resp_st);
            } else {
                ticketNoteDetails.put("response_status", resp_st);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        // Returns the same object that was passed in, now carrying response_status.
        return ticketNoteDetails;
    }

    /**
     * Changes a ticket's status with a PUT to the endpoint plus tokenID, for example /tickets/42
     * for tokenID 42, along with a description and optional attachments.
     */
    public JSONObject updateTicketStatus(JSONObject ticketDetails) {
        String action_url = ticketDetails.optString("apiEndPoint", "");
        org.apache.http.impl.client.HttpClientBuilder client;
        try {
            int tokenId = ticketDetails.getInt("tokenID");
            action_url = action_url + "/" + tokenId;
            // getting authentication totken
            String frshUserPassword = ticketDetails.optString("apiKey", "");
            String userPassword = frshUserPassword;

            client = org.apache.http.impl.client.HttpClientBuilder.create();
            // PUT instead of POST, with the same multipart encoding and authentication as
            // createTicket.
            org.apache.http.client.methods.RequestBuilder request = org.apache.http.client.methods.RequestBuilder.put();
            org.apache.http.client.config.RequestConfig.Builder configBuilder = org.apache.http.client.config.RequestConfig.custom();

            URL url = new URL(action_url);
            String host = url.getHost();
            int port = url.getPort();
            String scheme = url.getProtocol();

            request.setUri(url.toURI());
            List<String> authTokens = new ArrayList<String>();
            authTokens.add("Basic");
            configBuilder.setTargetPreferredAuthSchemes(authTokens);
            org.apache.http.impl.client.BasicCredentialsProvider credentialsProvider = new org.apache.http.impl.client.BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                    new AuthScope(host, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(userPassword, "X"));
            client.setDefaultCredentialsProvider(credentialsProvider);


            org.apache.http.client.AuthCache authCache = new org.apache.http.impl.client.BasicAuthCache();
            org.apache.http.impl.auth.BasicScheme basicAuth = new org.apache.http.impl.auth.BasicScheme();
            authCache.put(new HttpHost(host, port, scheme), basicAuth);


            org.apache.http.client.protocol.HttpClientContext localContext = org.apache.http.client.protocol.HttpClientContext.create();
            localContext.setAuthCache(authCache);

            // constructing multipart data
            org.apache.http.entity.mime.MultipartEntityBuilder multiPartContent = org.apache.http.entity.mime.MultipartEntityBuilder.create();
            multiPartContent.setMode(org.apache.http.entity.mime.HttpMultipartMode.BROWSER_COMPATIBLE);
            // status must be present and stored as a string; see setStatusFields.
            multiPartContent = setStatusFields(multiPartContent, ticketDetails);

            // The attachment keys here are localImage, then localImage1 to localImage3, unlike
            // image1 to image4 in createTicket; each one that is present adds one attachments[]
            // part.
            if (ticketDetails.has("localImage")) {
                File imageFile = new File(ticketDetails.optString("localImage", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }
            if (ticketDetails.has("localImage1")) {
                File imageFile = new File(ticketDetails.optString("localImage1", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }
            if (ticketDetails.has("localImage2")) {
                File imageFile = new File(ticketDetails.optString("localImage2", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }
            if (ticketDetails.has("localImage3")) {
                File imageFile = new File(ticketDetails.optString("localImage3", ""));
                multiPartContent.addBinaryBody("attachments[]", imageFile, org.apache.http.entity.ContentType.TEXT_PLAIN.withCharset("utf-8"), imageFile.getName());
            }
            request.setEntity(multiPartContent.build());
            request.setConfig(configBuilder.build());
            org.apache.http.impl.client.CloseableHttpClient httpClient = client.build();
            HttpResponse response = httpClient.execute(request.build(), localContext);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Charset charset = Charset.forName("utf-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            httpClient.close();

            int resp_st = response.getStatusLine().getStatusCode();

            // 200 is the expected success here, not the 201 of creation; either way only
            // response_status is written to the caller's object.
            if (resp_st == 200) {
                ticketDetails.put("response_status", resp_st);
            } else {
                ticketDetails.put("response_status", resp_st);
            }
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        return ticketDetails;
    }

    private org.apache.http.entity.mime.MultipartEntityBuilder setStatusFields(org.apache.http.entity.mime.MultipartEntityBuilder multiPartContent, JSONObject ticketDetails) throws JSONException {
        // get followed by a String cast: a missing status throws JSONException and a non-string
        // value throws ClassCastException, and both reach the caller unchecked.
        multiPartContent.addTextBody("status", (String) ticketDetails.get("status"));
        // The description falls back to a fixed placeholder text when complaintKey is absent.
        multiPartContent.addTextBody("description", ticketDetails.optString("complaintKey", "Some details on the issue ..."));
        return multiPartContent;
    }

    private org.apache.http.entity.mime.MultipartEntityBuilder addTicketFields(org.apache.http.entity.mime.MultipartEntityBuilder multiPartContent, JSONObject ticketDetails) throws JSONException {

        // name, priorityCnt, statusCnt and responderId must be present and stored as strings, or
        // the same JSONException or ClassCastException ends the request before anything is sent.
        multiPartContent.addTextBody("name", (String) ticketDetails.get("name"));
        multiPartContent.addTextBody("description", ticketDetails.optString("complaintKey", "Some details on the issue ..."));
        // A missing complaintType gives the subject "HelpDesk"; source is always sent as the
        // constant 3.
        multiPartContent.addTextBody("subject", ticketDetails.optString("complaintType", "HelpDesk"));
        multiPartContent.addTextBody("email", ticketDetails.getString("email"));
        multiPartContent.addTextBody("source", "3");
        multiPartContent.addTextBody("priority", (String) ticketDetails.get("priorityCnt"));
        multiPartContent.addTextBody("status", (String) ticketDetails.get("statusCnt"));
        multiPartContent.addTextBody("responder_id", (String) ticketDetails.get("responderId"));

        return multiPartContent;
    }

    // lets checked exceptions propagate without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The caught exception itself is rethrown, so callers of the three request methods can
        // receive checked exceptions such as IOException that none of their signatures declares.
        throw (T) throwable;
    }
}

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
import org.apache.http.client.HttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketApiClient {
    public JSONObject createTicket(JSONObject ticketDetails) {
        String action_url = ticketDetails.optString("apiEndPoint", "");
        org.apache.http.impl.client.j_2 client;
        try {
            // getting authentication totken
            String frshUserPassword = ticketDetails.optString("apiKey", "");
            String userPassword = frshUserPassword;

            client = org.apache.http.impl.client.j_2.b();
            j.a.b.e.i.j_2 request = j.a.b.e.i.j_2.b();
            j.a.b.e.g.a_2.a_3 configBuilder = j.a.b.e.g.a_2.p();

            URL url = new URL(action_url);
            String host = url.getHost();
            int port = url.getPort();
            String scheme = url.getProtocol();

            request.a(url.toURI());
            List<String> authTokens = new ArrayList<String>();
            authTokens.add("Basic");
            configBuilder.a(authTokens);
            org.apache.http.impl.client.d_2 credentialsProvider = new org.apache.http.impl.client.d_2();
            credentialsProvider.setCredentials(
                    new AuthScope(host, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(userPassword, "X"));
            client.a(credentialsProvider);


            j.a.b.e.a_2 authCache = new org.apache.http.impl.client.b_2();
            j.a.b.k.g.c_2 basicAuth = new j.a.b.k.g.c_2();
            authCache.a(new HttpHost(host, port, scheme), basicAuth);


            j.a.b.e.k.a_2 localContext = j.a.b.e.k.a_2.r();
            localContext.a(authCache);

            // constructing multipart data
            j.a.b.j.g.j_2 multiPartContent = j.a.b.j.g.j_2.c();
            multiPartContent.a(j.a.b.j.g.e_2.BROWSER_COMPATIBLE);
            multiPartContent = addTicketFields(multiPartContent, ticketDetails);

            if (ticketDetails.has("image1")) {
                File imageFile = new File(ticketDetails.optString("image1", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }

            if (ticketDetails.has("image2")) {
                File imageFile = new File(ticketDetails.optString("image2", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }

            if (ticketDetails.has("image3")) {
                File imageFile = new File(ticketDetails.optString("image3", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }

            if (ticketDetails.has("image4")) {
                File imageFile = new File(ticketDetails.optString("image4", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }

            request.a(multiPartContent.a());
            request.a(configBuilder.a());
            HttpResponse response = ((HttpClient) client.a()).execute(request.a(), localContext);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Charset charset = Charset.forName("utf-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            int resp_st = response.getStatusLine().getStatusCode();
            if (resp_st > 400) {
                ticketDetails = new JSONObject();
                ticketDetails.put("response", sb.toString());
                ticketDetails.put("response_status", resp_st);

                String reqId = response.getFirstHeader("x-request-id").getValue();
                System.out.println("X-Request-Id: " + reqId);

            } else if (resp_st == 201) {
                try {
                    JSONObject jsonResp = new JSONObject(sb.toString());
                    ticketDetails.put("tokenID", jsonResp.get("id"));
                    ticketDetails.put("ticketIdLoc", response.getFirstHeader("location").getValue());
                    ticketDetails.put("fStatus", "success");
                    ticketDetails.put("response_status", resp_st);

                } catch (JSONException e) {
                    ticketDetails = new JSONObject();
                    ticketDetails.put("response_status", resp_st);

                    e.printStackTrace();
                }
            } else {
                ticketDetails = new JSONObject();
                ticketDetails.put("response", sb.toString());
                ticketDetails.put("response_status", resp_st);
            }
        } catch (Exception e1) {
            throw sneakyThrow(e1);
        }
        return ticketDetails;
    }

    public JSONObject addNote(JSONObject ticketNoteDetails) {
        String action_url = ticketNoteDetails.optString("apiEndPoint", "");
        org.apache.http.impl.client.j_2 client;
        try {
            HttpResponse response;
            int ticketId = ticketNoteDetails.getInt("tokenID");
            action_url = action_url + "/" + ticketId + "/notes";
            // getting authentication totken
            String frshUserPassword = ticketNoteDetails.optString("apiKey", "");
            String userPassword = frshUserPassword;

            client = org.apache.http.impl.client.j_2.b();
            j.a.b.e.i.j_2 request = j.a.b.e.i.j_2.b();
            j.a.b.e.g.a_2.a_3 configBuilder = j.a.b.e.g.a_2.p();

            URL url = new URL(action_url);
            String host = url.getHost();
            int port = url.getPort();
            String scheme = url.getProtocol();

            request.a(url.toURI());
            List<String> authTokens = new ArrayList<String>();
            authTokens.add("Basic");
            configBuilder.a(authTokens);
            org.apache.http.impl.client.d_2 credentialsProvider = new org.apache.http.impl.client.d_2();
            credentialsProvider.setCredentials(
                    new AuthScope(host, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(userPassword, "X"));
            client.a(credentialsProvider);


            j.a.b.e.a_2 authCache = new org.apache.http.impl.client.b_2();
            j.a.b.k.g.c_2 basicAuth = new j.a.b.k.g.c_2();
            authCache.a(new HttpHost(host, port, scheme), basicAuth);


            j.a.b.e.k.a_2 localContext = j.a.b.e.k.a_2.r();
            localContext.a(authCache);

            // constructing multipart data
            j.a.b.j.g.j_2 multiPartContent = j.a.b.j.g.j_2.c();
            multiPartContent.a(j.a.b.j.g.e_2.BROWSER_COMPATIBLE);
            multiPartContent.a("body", ticketNoteDetails.optString("note", " "));
            multiPartContent.a("private", "false");


            request.a(multiPartContent.a());
            request.a(configBuilder.a());
            response = ((HttpClient) client.a()).execute(request.a(), localContext);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Charset charset = Charset.forName("utf-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            int resp_st = response.getStatusLine().getStatusCode();

            if (resp_st == 201) {

                ticketNoteDetails.put("response_status", resp_st);
            } else {
                ticketNoteDetails.put("response_status", resp_st);
            }
        } catch (Exception e1) {
            throw sneakyThrow(e1);
        }
        return ticketNoteDetails;
    }

    public JSONObject updateTicketStatus(JSONObject ticketDetails) {
        String action_url = ticketDetails.optString("apiEndPoint", "");
        org.apache.http.impl.client.j_2 client;
        try {
            int tokenId = ticketDetails.getInt("tokenID");
            action_url = action_url + "/" + tokenId;
            // getting authentication totken
            String frshUserPassword = ticketDetails.optString("apiKey", "");
            String userPassword = frshUserPassword;

            client = org.apache.http.impl.client.j_2.b();
            j.a.b.e.i.j_2 request = j.a.b.e.i.j_2.c();
            j.a.b.e.g.a_2.a_3 configBuilder = j.a.b.e.g.a_2.p();

            URL url = new URL(action_url);
            String host = url.getHost();
            int port = url.getPort();
            String scheme = url.getProtocol();

            request.a(url.toURI());
            List<String> authTokens = new ArrayList<String>();
            authTokens.add("Basic");
            configBuilder.a(authTokens);
            org.apache.http.impl.client.d_2 credentialsProvider = new org.apache.http.impl.client.d_2();
            credentialsProvider.setCredentials(
                    new AuthScope(host, port, AuthScope.ANY_REALM),
                    new UsernamePasswordCredentials(userPassword, "X"));
            client.a(credentialsProvider);


            j.a.b.e.a_2 authCache = new org.apache.http.impl.client.b_2();
            j.a.b.k.g.c_2 basicAuth = new j.a.b.k.g.c_2();
            authCache.a(new HttpHost(host, port, scheme), basicAuth);


            j.a.b.e.k.a_2 localContext = j.a.b.e.k.a_2.r();
            localContext.a(authCache);

            // constructing multipart data
            j.a.b.j.g.j_2 multiPartContent = j.a.b.j.g.j_2.c();
            multiPartContent.a(j.a.b.j.g.e_2.BROWSER_COMPATIBLE);
            multiPartContent = setStatusFields(multiPartContent, ticketDetails);

            if (ticketDetails.has("localImage")) {
                File imageFile = new File(ticketDetails.optString("localImage", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }
            if (ticketDetails.has("localImage1")) {
                File imageFile = new File(ticketDetails.optString("localImage1", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }
            if (ticketDetails.has("localImage2")) {
                File imageFile = new File(ticketDetails.optString("localImage2", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }
            if (ticketDetails.has("localImage3")) {
                File imageFile = new File(ticketDetails.optString("localImage3", ""));
                multiPartContent.a("attachments[]", imageFile, j.a.b.j.d_2.f.a("utf-8"), imageFile.getName());
            }
            request.a(multiPartContent.a());
            request.a(configBuilder.a());
            HttpResponse response = ((HttpClient) client.a()).execute(request.a(), localContext);
            HttpEntity entity = response.getEntity();
            InputStream stream = entity.getContent();
            Charset charset = Charset.forName("utf-8");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            int resp_st = response.getStatusLine().getStatusCode();

            if (resp_st == 200) {
                ticketDetails.put("response_status", resp_st);
            } else {
                ticketDetails.put("response_status", resp_st);
            }
        } catch (Exception e1) {
            throw sneakyThrow(e1);
        }
        return ticketDetails;
    }

    private j.a.b.j.g.j_2 setStatusFields(j.a.b.j.g.j_2 multiPartContent, JSONObject ticketDetails) throws JSONException {
        multiPartContent.a("status", (String) ticketDetails.get("status"));
        multiPartContent.a("description", ticketDetails.optString("complaintKey", "Some details on the issue ..."));
        return multiPartContent;
    }

    private j.a.b.j.g.j_2 addTicketFields(j.a.b.j.g.j_2 multiPartContent, JSONObject ticketDetails) throws JSONException {

        multiPartContent.a("name", (String) ticketDetails.get("name"));
        multiPartContent.a("description", ticketDetails.optString("complaintKey", "Some details on the issue ..."));
        multiPartContent.a("subject", ticketDetails.optString("complaintType", "HelpDesk"));
        multiPartContent.a("email", ticketDetails.getString("email"));
        multiPartContent.a("source", "3");
        multiPartContent.a("priority", (String) ticketDetails.get("priorityCnt"));
        multiPartContent.a("status", (String) ticketDetails.get("statusCnt"));
        multiPartContent.a("responder_id", (String) ticketDetails.get("responderId"));

        return multiPartContent;
    }

    // lets checked exceptions propagate without a throws clause
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

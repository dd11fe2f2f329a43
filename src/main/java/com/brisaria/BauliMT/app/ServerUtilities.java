/*
 * Sends this app's records to its servers as HTTP form posts, uploads attached image files to a
 * blob storage service, and turns each server reply into status updates that are either queued
 * through JobQueue or returned as JSON. Most post paths share one handshake: they post once, and
 * when the reply's Content-Type carries an EncrytedToken~ marker they keep that token in the
 * static token field, open a new connection and post again with it. The outcome is then read from
 * the final reply's Content-Type header rather than its body. Image files named in the data's
 * objects array are signed with a shared-key HMAC and sent one PUT at a time, and local copies are
 * deleted once the service answers Created. The static token and deviceID fields are shared by
 * every post, and the runAsync overloads move blocking work onto AsyncTask background threads.
 */
package com.brisaria.BauliMT.app;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.brisaria.BauliMT.app.DataInventoryXML.DataInventoryModel;
import com.brisaria.BauliMT.db.Database;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {
	/**
	 * Upper bound of the posting loop in postGcmRegistration; that loop's body returns after its
	 * first pass, so one post is started per call.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Number of checks for a non-empty USER_ID before registration gives up; 19 of them can sleep,
	 * so with the 2000 to 2999 ms backoff the total wait tops out between about 38 and 57 seconds.
	 */
	private static final int USERID_MAX_ATTEMPTS = 20;
	/**
	 * Base pause in milliseconds; a random 0 to 999 ms is added once per loop, giving one fixed
	 * wait between 2000 and 2999 ms that does not grow from one attempt to the next.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();
	/**
	 * Server-issued token, null until a reply's Content-Type carries EncrytedToken~; once set it
	 * is added to every later post's parameters and replaced by each new handshake. It is shared
	 * by all threads that post.
	 */
	public static String token = null;
	/**
	 * Device identifier sent as the deviceID parameter; this class reads it but never assigns it,
	 * and a null value is written into the body as the text null by buildRequestBody.
	 */
	public static String deviceID = null;
	static Logger log = LoggerFactory.getLogger(ServerUtilities.class);
	/**
	 * Register this account/device pair within the server.
	 *
	 * @return whether the registration succeeded or not.
	 */
	private static boolean postGcmRegistration(String regId) {
		// When the AWS_LAMBDA_URL config value exists, registration goes to that URL instead of
		// SERVER_URL, with the same fields repeated in the query string as well as in the form
		// body.
		String awsLambdaURL = ConfigStore.getValue("AWS_LAMBDA_URL");
		String serverUrl = CommonUtilities.SERVER_URL+ "index?action=userContextUpdate";
		if(awsLambdaURL != null){



			serverUrl =  awsLambdaURL
					+ "?action=userContextUpdate"
					+ "&regId=" + regId
					+ "&user=" + CommonUtilities.USER_ID
					+ "&tokenUser=" + CommonUtilities.USER_ID
					+ "&tokenPass=" + CommonUtilities.PASS_ID
					;
		}

		// This delay is drawn once and reused for every retry of the wait loop below.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 0; i < USERID_MAX_ATTEMPTS; i++) {
			log.debug("Attempt #" + i + " to get userID");
			// An empty USER_ID makes this pass sleep and try again; the last pass (i == 19)
			// returns false instead of sleeping, so registration never posts an empty user.
			if (CommonUtilities.USER_ID.isEmpty() || "".equals(CommonUtilities.USER_ID) || CommonUtilities.USER_ID == null) {
				if (i == USERID_MAX_ATTEMPTS - 1) {
					return false;
				} else {
					try {
						Thread.sleep(backoff);
					} catch (InterruptedException e) {
						// Restores the interrupt flag so code further up the thread can still see
						// it, then abandons registration.
						Thread.currentThread().interrupt();
						return false;
					}
				}
			} else {
				break;
			}
		}
		// Guards the post itself: only a non-empty USER_ID goes out as user and tokenUser.
		if (CommonUtilities.USER_ID.isEmpty() || "".equals(CommonUtilities.USER_ID)) {
			return false;
		}
		// tokenUser reuses USER_ID and tokenPass carries PASS_ID; the values go into the body
		// unencoded, since post joins them as given.
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		params.put("user", CommonUtilities.USER_ID);
		params.put("tokenUser", CommonUtilities.USER_ID);
		params.put("tokenPass", CommonUtilities.PASS_ID);

		backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		// Once GCM returns a registration id, we need to register on our server
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			log.debug("Attempt #" + i + " to post");
			// Hands the post to a background AsyncTask and returns true at once, so true means the
			// post was started, not that the server accepted it.
			runAsync(serverUrl, params);
			return true;
		}

		return false;
	}

	/**
	 * Entry point for registering regId: postGcmRegistration sleeps and does network I/O, so it is
	 * run on an AsyncTask background thread. Its boolean result is not read anywhere; unexpected
	 * exceptions are only printed.
	 */
	public static void runAsync(final String regId) {

		new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... objects) {
				try {
					postGcmRegistration(regId);
					return true;
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}.execute(null, null, null);
	}

	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param params   request parameters.
	 *
	 * @throws IOException propagated from POST.
	 */
	static String simplePost(String endpoint, Map<String, String> params)
			throws IOException {
		// Returns the reply's Content-Type header rather than its body, as other methods here read
		// server outcomes from that header. A malformed endpoint becomes IllegalArgumentException
		// and any status other than 200 becomes IOException.
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			// Keys and values are joined without URL encoding, so values must arrive already
			// encoded; for {a=1, b=2} the body is a=1&b=2 in HashMap iteration order.
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String postBody = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting to " + url.getHost());
		byte[] bytes = postBody.getBytes();
		OutputStream out = null;
		HttpURLConnection conn = null;
		try {
			// HTTPS URLs open an HttpsURLConnection; both branches are then driven through the
			// same HttpURLConnection calls.
			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection)	url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming announces the exact byte count before sending, so the body
			// must not change after this, and the connection does not buffer the whole body in
			// memory.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);
			// handle the response
			int status = conn.getResponseCode();
			if (status != HttpStatus.SC_OK) {
				throw new IOException("Post failed with error code " + status);
			}
			// getResponseCode has already read the reply headers, so the Content-Type is available
			// here before finally disconnects.
			return conn.getContentType();
		} finally {
			// Runs on success and failure alike; disconnect releases this connection's socket.
			AppUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Issue a POST request to the server with additional request headers.
	 *
	 * @param endpoint POST address.
	 * @param headers  request headers, one per key.
	 * @param params   request parameters.
	 *
	 * @return the response body.
	 * @throws IOException propagated from POST.
	 */
	static String simplePost(String endpoint, JSONObject headers, Map<String, String> params)
			throws IOException, JSONException {
		// Same form post as the two-argument version, but it also copies each key of headers onto
		// the request and returns the whole response body as one string through parseInputStream.
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String postBody = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting to " + url.getHost());
		byte[] bytes = postBody.getBytes();
		OutputStream out = null;
		HttpURLConnection conn = null;
		try {
			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection)	url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// copy the given headers onto the request
			JSONArray headerNames = headers.names();
			// names() gives null for an empty JSONObject, so an empty headers object makes this
			// loop throw; each header value is read with getString.
			for (int i = 0; i < headerNames.length(); i++) {
				conn.setRequestProperty(headerNames.getString(i), headers.getString(headerNames.getString(i)));
			}
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);
			// handle the response
			int status = conn.getResponseCode();
			if (status != HttpStatus.SC_OK) {
				throw new IOException("Post failed with error code " + status);
			}
			// The body is read while the connection is still open; finally disconnects only after
			// parseInputStream returns.
			return parseInputStream(conn.getInputStream());
		} finally {
			AppUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Issue a POST request to the server.
	 *
	 * @param endpoint POST address.
	 * @param params   request parameters.
	 *
	 * @throws IOException propagated from POST.
	 */
	static void post(String endpoint, Map<String, String> params)
			throws IOException {
		// Same form post as simplePost but the reply content is discarded; only the status code
		// matters, and anything but 200 is thrown as IOException.
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String postBody = bodyBuilder.toString();
		Log.v("GCMDemo", "Posting to " + url.getHost());
		byte[] bytes = postBody.getBytes();
		OutputStream out = null;
		HttpURLConnection conn = null;
		try {
			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection)	url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			out = conn.getOutputStream();
			out.write(bytes);
			// handle the response
			int status = conn.getResponseCode();
			if (status != HttpStatus.SC_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {

			AppUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String parseInputStream(InputStream pResponse) throws IOException {

		// readLine drops line terminators and nothing is added back, so a body with lines a and b
		// comes back as ab. The stream is read to its end but not closed here; closing is left to
		// the caller.
		StringBuilder vResponse = new StringBuilder();
		BufferedReader vReader = new BufferedReader(new InputStreamReader(pResponse));
		String vCurrentReadLine;
		while ((vCurrentReadLine = vReader.readLine()) != null) {
			vResponse.append(vCurrentReadLine);
		}

		return vResponse.toString();
	}

	static boolean updateUserContext(String pLatitude, String pLongitude) {

		// Posts the user's latitude and longitude to the location action; failures are only
		// printed, and every path returns false, so the result carries no outcome.
		String serverUrl = CommonUtilities.SERVER_URL + "index?action=userLocationUpdate";

		Map<String, String> params = new HashMap<String, String>();
		params.put("user", CommonUtilities.USER_ID);
		params.put("latitude", pLatitude);
		params.put("longitude", pLongitude);
		try {
			post(serverUrl, params);
		} catch (Exception e) {e.printStackTrace();}

		return false;
	}

	public static InputStream commonGET(String url) {
		HttpURLConnection conn = null;
		URL mURL = null;
		try {
			// Returns the live response stream of a GET; the connection is not disconnected here,
			// so the caller reads and closes the stream. Any failure, including an error status of
			// 400 or above that makes getInputStream throw, is printed and yields null.
			mURL = new URL(url);
			if (mURL.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection) mURL.openConnection();
			} else {
				conn = (HttpURLConnection) mURL.openConnection();
			}
			conn.setDoOutput(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			return conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			AppUtils.closeQuietly(new Closeable[]{null});
		}
		return null;
	}
	private static String createAuthorizationHeader( String stringToSign ){
		// Builds the shared-key Authorization value: HMAC-SHA256 over stringToSign keyed with the
		// decoded account key, then SharedKey, the account name, a colon and the Base64 signature.
		// Any failure is swallowed and null is returned.
		String authorizationHeader = null;

		try
		{DesEncryptor enc=new DesEncryptor(); SecretKey key  =   null;
// Initialize a SecretKey object with the key parameter.
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

			// Account_Key is held encrypted; it is decrypted with DesEncryptor and then
			// Base64-decoded into the raw HMAC key bytes.
			byte[] decodedBytes = Base64.decode(enc.decrypt(CommonUtilities.Account_Key), Base64.NO_WRAP);
			key = new SecretKeySpec(decodedBytes, "HmacSHA256");
			sha256_HMAC.init(key);



			//Encode the string into bytes using utf-8 and digest it
			byte[] utf8Bytes = stringToSign.getBytes("UTF-8");
			// The string to sign is digested as UTF-8 bytes; any change to its layout in putBlob
			// changes this signature, and the service checks it against its own computation.
			byte[] digestedBytes = sha256_HMAC.doFinal(utf8Bytes);

			String signature = new String (Base64.encode(digestedBytes, Base64.NO_WRAP));
			System.out.println(signature);
			// The account name here must be the same one written in the canonical resource line of
			// the string to sign.
			authorizationHeader = "SharedKey "+enc.decrypt(CommonUtilities.Account_Name)+":"+signature;

		}
		catch (Exception ex) {
			System.out.println("Error");
		}

		return authorizationHeader;
	}

	public static String putBlob(String containerName,String fileName,File file, long length) {
		// Uploads one file with a single PUT and returns the reply's reason phrase, which callers
		// compare with Created; null means the request itself threw. The target is the decrypted
		// Blob_Url with fileName appended.
		String result=null;

		URI uri=null;
		// Locale.US and GMT keep day and month names in English and the time in UTC, as the
		// x-ms-date header expects, whatever the device settings are.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

		// This one date string goes both into the signed text and into the x-ms-date header; the
		// two must match exactly for the signature to verify.
		String date = sdf.format(Calendar.getInstance().getTime())+ " GMT";

		DesEncryptor enc=new DesEncryptor();

		// Shared-key string to sign: the verb, then one line per standard header in a fixed order
		// with most left blank, Content-Length in its slot, then the x-ms headers sorted by name,
		// then /account/container/blob. For a 2048-byte file the lines start PUT, empty, empty,
		// 2048, so length must equal the bytes actually sent.
		String vStringToSign = "PUT"
				+ "\n"
				+ "\n"
				+ "\n"
				+ length //Content-Length
				+ "\n\n\n\n\n\n\n\n\n"
				+ "x-ms-blob-type:BlockBlob"
				+ "\n"
				+ "x-ms-date:" + date
				+ "\n"
				+ "x-ms-version:2009-09-19"
				+ "\n"
				+ "/"+enc.decrypt(CommonUtilities.Account_Name)+"/" + enc.decrypt(CommonUtilities.Container) + "/" + fileName;

		String authorizationHeader = null;
		try
		{
			authorizationHeader = createAuthorizationHeader(vStringToSign);
			// An IllegalStateException from signing or a bad URI is printed here and leaves uri
			// null.
			uri = new URI(enc.decrypt(CommonUtilities.Blob_Url) + fileName);

		} catch (IllegalStateException | URISyntaxException e) {
			e.printStackTrace();
		}

		/* try to create the connection */
		final DefaultHttpClient client = new DefaultHttpClient();

		// create HttpPut
		HttpPut putRequest = new HttpPut(uri);

		// These three header values must equal the ones written into vStringToSign, since the
		// service recomputes the signature from the headers it receives.
		putRequest.setHeader("x-ms-blob-type", "BlockBlob");
		putRequest.setHeader("x-ms-date",date);
		putRequest.setHeader("x-ms-version", "2009-09-19");

		putRequest.setHeader("Authorization",authorizationHeader);



		// FileEntity streams the file with an empty content type and takes Content-Length from the
		// file size, which must agree with the length that was signed.
		putRequest.setEntity(new FileEntity(file, ""));
		try {
			HttpResponse response = client.execute(putRequest);
			// The reason phrase, not the status code, is the result; a 201 reply gives Created,
			// the value every caller here tests for.
			result = response.getStatusLine().getReasonPhrase();
		} catch(IOException e) {
			e.printStackTrace();
		}

		finally{

			// Shutting the connection manager down frees this one-off client's connections after
			// every upload, success or failure.
			client.getConnectionManager().shutdown();

		}
		return result;
	}

	public static void putBlobkey(DataInventoryModel datainventryModel) throws JSONException {
		// Uploads the images named in the model's data and records progress through JobQueue:
		// objects whose upload fails stay in the data, uploaded local files are deleted, and when
		// none remain the record is marked uploaded. Nothing happens when the image attribute is
		// null or the text null, or when the data has no objects array.
		ArrayList<String> arraySuccess = new ArrayList<String>();
		ArrayList<String> uploadedNames = new ArrayList<String>();
		DesEncryptor enc = new DesEncryptor();
		// getImageURIAttribute names the key inside each object that holds a local image path.
		if(datainventryModel.getImageURIAttribute()!=null && !"null".equals(datainventryModel.getImageURIAttribute()))
		{
			String blobName = null;
			// The model data is parsed here outside any try, so malformed data throws
			// JSONException to the caller.
			JSONObject data = new JSONObject(datainventryModel.getData());
			if(data.has("objects")){

				JSONArray jsonMainArr = data.getJSONArray("objects");

				JSONArray updatedJSONArray = new JSONArray();

				// Each object ends one of three ways: uploaded, with its path added to
				// arraySuccess; kept for retry in updatedJSONArray when the result is not Created,
				// which includes a missing file whose result stays empty; or dropped when its path
				// is empty.
				for(int i = 0;i<jsonMainArr.length();i++){
					try{
					// A missing attribute or a non-object entry throws here, and the catch keeps
					// that object for retry.
					String BlobImagesUri = jsonMainArr.getJSONObject(i).get(datainventryModel.getImageURIAttribute()).toString();
					if (BlobImagesUri != null && !BlobImagesUri.isEmpty()){
						File f = new File(BlobImagesUri);
						String result= "";
						if(f.exists()){
							// Blob names prefix the file name with the user ID, so user 7 and
							// photo.jpg give 7_photo.jpg; updateblopUploadUrls builds the same
							// name, so recorded URLs and uploaded blobs line up.
							blobName = DownloadService.userId + "_" + f.getName();
							result = putBlob(enc.decrypt(CommonUtilities.Container),blobName,f,f.length());
						}

						if(!"".equals(result)&&result!=null&&result.equalsIgnoreCase("Created"))
						{
							arraySuccess.add(BlobImagesUri);
						}
						if(result==null || !result.equalsIgnoreCase("Created")){
							updatedJSONArray.put(jsonMainArr.getJSONObject(i));
						}
					}
					}catch(Exception e){
						updatedJSONArray.put(jsonMainArr.getJSONObject(i));
					}
				}
				// Example: three objects with two uploaded and one file missing leave one kept
				// object; 1 differs from 3, so the partial branch runs. If all three are kept,
				// nothing is queued and the data stays as it was.
				if(updatedJSONArray.length() > 0){
					if(jsonMainArr.length() == updatedJSONArray.length()){

					}else{
						for(String successPath : arraySuccess){
							System.out.println(successPath);
					        File destroje = new File(successPath);
					        String destroyName=destroje.getName().toLowerCase();
					        // Files whose names contain .jso, .xml or .txt are kept on disk even
					        // after upload; only other uploaded files are removed.
					        if(!destroyName.contains(".jso") && !destroyName.contains(".xml") && !destroyName.contains(".txt") ) {
					            boolean result=destroje.delete();
					            System.out.println("Compressed delete Status "+result);
					        }
					    }
						// The stored data is rewritten to hold only the objects still waiting, so
						// a later pass retries just those.
						data.put("objects",updatedJSONArray);

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateDataByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("data", data);
	    				// The data change is queued as an updateDataByID job carrying reqID and
	    				// the trimmed data, not written here.
	    				JobQueue.enqueue(jsonObject);
					}

				}else{

				// Reached when no object is left waiting; with no successes either, such as when
				// every path was empty, nothing is queued.
				if(arraySuccess.size()>0){
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateblopUploadByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("blopUpload", "true");
					JobQueue.enqueue(jsonObject);

					// Phase-2 is the status processDataInventoryModel queues after an accepted
					// post whose blobs were not yet uploaded; only such a record is also moved to
					// submitted here.
					if(datainventryModel.getStatus().equalsIgnoreCase("Phase-2")){
						JSONObject jsonObject3 = new JSONObject();
						jsonObject3.put("methodName", "updateStatusByID");
						jsonObject3.put("reqID", datainventryModel.getReqid());
						jsonObject3.put("status", "submitted");
						JobQueue.enqueue(jsonObject3);

					}

					for(String successPath : arraySuccess){
						System.out.println(successPath);
				        File destroje = new File(successPath);
				        uploadedNames.add(destroje.getName());
				        String destroyName=destroje.getName().toLowerCase();
				        if(!destroyName.contains(".jso") && !destroyName.contains(".xml") && !destroyName.contains(".txt") ) {
				            boolean result=destroje.delete();
				            System.out.println("Compressed delete Status "+result);
				        }
				    }  File folder = new File(Environment.getExternalStorageDirectory().getPath(), "Teem/Images");
					  // The Teem/Images folder on external storage is also scanned, and entries
					  // whose names match an uploaded file are deleted under the same extension
					  // exceptions.
					  if(folder.exists()&&folder.list().length > 0){
						  for (String fileName : folder.list())
						    {
							  	File destroje = new File(folder, fileName);
							  	String destroyName=destroje.getName().toLowerCase();
						        if(!destroyName.contains(".jso") && !destroyName.contains(".xml") && !destroyName.contains(".txt") && uploadedNames.contains(fileName)) {
						            destroje.delete();

						        }
						    }    }



				}
			}
			}
		}

	}

	public static void processDataInventoryModel(DataInventoryModel datainventryModel) throws Exception {


		// Sends one queued record to its target and queues status updates from the reply.
		// blopUpload and blopUploadUrls pick the step: URLs recorded but not uploaded goes to
		// putBlobkey; no URLs yet, or uploads already done, goes to the data post; any other pair,
		// such as blopUpload true with URLs N/A, does nothing.
		String blopUpload =datainventryModel.getBlopUpload();

		String blopUploadUrls =datainventryModel.getBlopUploadUrls();

		if(!"N/A".equalsIgnoreCase(blopUploadUrls) &&("false".equalsIgnoreCase(blopUpload) || "N/A".equalsIgnoreCase(blopUpload)))
		{
			putBlobkey(datainventryModel);
		}
		else if (("false".equalsIgnoreCase(blopUpload) || "N/A".equalsIgnoreCase(blopUpload)) &&  "N/A".equalsIgnoreCase(blopUploadUrls)
				 || ("true".equalsIgnoreCase(blopUpload) && !"N/A".equalsIgnoreCase(blopUploadUrls))) {
		JSONObject dataInventoryBlopUrls = new JSONObject();
		String realTargetUrl = "";
		/** Get Destination URL from request */

		if (datainventryModel.getInterServerEnable() != null && datainventryModel.getInterServerEnable().equals("true")) {
			realTargetUrl = datainventryModel.getTargetUrl();
			datainventryModel.setTargetUrl(datainventryModel.getInterServerURL());
		}




		URL url;
		try {
			url = new URL(datainventryModel.getTargetUrl());
		} catch (MalformedURLException e) {
			// A malformed target URL throws out of this method before any status job is queued.
			throw new IllegalArgumentException("invalid url: " + datainventryModel.getTargetUrl());
		}
		// Fills dataInventoryBlopUrls with the blob URL each existing image will get; it runs
		// outside the try, so malformed data throws to the caller, and the same map is stored
		// after a successful post.
		updateblopUploadUrls(datainventryModel,dataInventoryBlopUrls);
		// The data is URL-encoded here because buildRequestBody joins values without encoding.
		String encodedString = URLEncoder.encode(datainventryModel.getData(), "UTF-8");

		Map<String, String> params = new HashMap<String, String>();
		// The data parameter's name comes from the model, so each target can receive the data
		// under its own field name.
		params.put(datainventryModel.getDataParam(), encodedString);
		params.put("nodeTime", datainventryModel.getDateInMilli());
		params.put("BlobUploadUrls", dataInventoryBlopUrls.toString());
		params.put("tokenUser", CommonUtilities.USER_ID);
		params.put("deviceID", deviceID);
		params.put("tokenPass", CommonUtilities.PASS_ID);

		// A token kept from an earlier handshake is sent on this first post; a reply without the
		// EncrytedToken~ marker then goes straight to updateStatusProcessDataInventryModel.
		if (token != null) {
			params.put("token", token);
		}


		String postBody = buildRequestBody(params);
		/**
		 * Check for validation before converting it to the bytes
		 */
		if ("null".equals(postBody))
			throw new Exception();
		// The body check above sits outside the try, so an empty body throws out of this method
		// instead of queuing Failed.
		byte[] bytes = postBody.getBytes();

		HttpURLConnection conn = null;
		OutputStream out = null;
		try {


			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection)	url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			/** ADD META DATA TO HEADER */
			if(datainventryModel.getInterServerEnable()!=null&&datainventryModel.getInterServerEnable().equals("true"))
			ServerUtilities.appendMetaDataToInterServer(conn, datainventryModel, realTargetUrl, datainventryModel.getStatus());
			out = conn.getOutputStream();
			out.write(bytes);
			out.flush();
			/**
			 * CHECK FOR TOKEN ENCRYPTE
			 */
			String serverResponseMessage = conn.getContentType();

			// The server's outcome comes back in the Content-Type header, and reading it waits for
			// the reply. A null header makes indexOf throw, which lands in the catch and queues
			// Failed.
			if (!"".equals(serverResponseMessage) && serverResponseMessage.indexOf("EncrytedToken~") != -1) {
				//CHECK FOR RECEIVING OF TOKEN
				token = URLEncoder.encode(serverResponseMessage.split("~")[1].split(";")[0], "UTF-8");
				// Token example: a Content-Type of EncrytedToken~abc;charset=UTF-8 splits to abc,
				// which is URL-encoded, kept in the static token for later posts and added to this
				// request's parameters.
				params.put("token", token);

				postBody = buildRequestBody(params);
				if ("null".equals(postBody))
					throw new Exception();
				bytes = postBody.getBytes();

				// A new connection is opened because an HttpURLConnection carries one request; the
				// old stream and connection are closed first.
				AppUtils.closeQuietly(out);
				conn.disconnect();
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn = (HttpsURLConnection)	url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				/** ADD META DATA TO HEADER */
				if(datainventryModel.getInterServerEnable()!=null&&datainventryModel.getInterServerEnable().equals("true"))
				ServerUtilities.appendMetaDataToInterServer(conn, datainventryModel, realTargetUrl, datainventryModel.getStatus());
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();
				/** HANDLE THE RESPONSE************************************************************* */
				if (conn.getResponseCode() == HttpStatus.SC_OK) {
					// After the repost, only a 200 reply updates anything; any other code leaves
					// the record's status untouched.
					String tokenResponseMessage = conn.getContentType();

					// Exact match: the date-mismatch reply must be the whole Content-Type value,
					// with no charset suffix.
					if ("Server-Client Date Mismatch".equals(tokenResponseMessage)) {
						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "Failed");
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason", "Server-Client Date Mismatch");
	    				JobQueue.enqueue(jsonObject2);
					}
					else if (tokenResponseMessage != null && tokenResponseMessage.indexOf("success") > -1) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				// Accepted data becomes submitted when blobs were already uploaded,
	    				// otherwise Phase-2, which putBlobkey later moves on once the uploads
	    				// finish.
	    				if("true".equalsIgnoreCase(blopUpload) && !"N/A".equalsIgnoreCase(blopUploadUrls)){
	    				jsonObject.put("status", "submitted");
	    				}else{
	    				jsonObject.put("status", "Phase-2");

	    				}
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "N/A");
	    				JobQueue.enqueue(jsonObject2);

	    				JSONObject jsonObject3 = new JSONObject();
	    				jsonObject3.put("methodName", "updateblopUploadUrlsByID");
	    				jsonObject3.put("reqID", datainventryModel.getReqid());
	    				// The map sent as BlobUploadUrls is the one stored, so the stored URLs
	    				// match what the server received.
	    				jsonObject3.put("blopUploadUrls", dataInventoryBlopUrls.toString());
	    				JobQueue.enqueue(jsonObject3);


					}  else if(tokenResponseMessage != null && tokenResponseMessage.indexOf("Request in process") > -1) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "Request in process");
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "N/A");
	    				JobQueue.enqueue(jsonObject2);
					}

				}

			} else {
				// Without a token marker the first reply is final; its status code and
				// Content-Type are interpreted by updateStatusProcessDataInventryModel.
				updateStatusProcessDataInventryModel(conn.getResponseCode(), serverResponseMessage, datainventryModel,
						dataInventoryBlopUrls, blopUploadUrls, blopUpload);
			}

		} catch (Exception e) {
			// Failures while sending or reading are recorded rather than thrown: Failed normally,
			// while inter-server records keep their current status, with reason N/A either way.
			log.info("Exception for node"+datainventryModel.getReqid()+"is"+e);
			String failStatus = 	"Failed";
			JSONObject jsonObject = new JSONObject();
			if (datainventryModel.getInterServerEnable() != null && datainventryModel.getInterServerEnable().equals("true")) {
				jsonObject.put("status", datainventryModel.getStatus());
			}else{
				jsonObject.put("status", failStatus);
			}
			jsonObject.put("methodName", "updateStatusByID");
			jsonObject.put("reqID", datainventryModel.getReqid());
			JobQueue.enqueue(jsonObject);

			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put("methodName", "updateReasonByID");
			jsonObject2.put("reqID", datainventryModel.getReqid());
			jsonObject2.put("reason",  "N/A");
			JobQueue.enqueue(jsonObject2);
		} finally {


			// Also closes the reposted connection, since conn and out were reassigned to it.
			AppUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	}

	public static void processSimpleInventoryModel(DataInventoryModel datainventryModel) throws Exception {

		// Posts a record that has no blob step and queues its status from the reply; it uses the
		// same token handshake as processDataInventoryModel, but replies can also carry order
		// results that change the REJECTEDORDERDETAILS table.
		String realTargetUrl = "";
		/** Get Destination URL from request */

		if (datainventryModel.getInterServerEnable() != null && datainventryModel.getInterServerEnable().equals("true")) {
			// As in processDataInventoryModel, the model's target URL is overwritten with the
			// inter-server URL and the real one goes into the targetUrl header.
			realTargetUrl = datainventryModel.getTargetUrl();
			datainventryModel.setTargetUrl(datainventryModel.getInterServerURL());
		}

		URL url;
		try {
			url = new URL(datainventryModel.getTargetUrl());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + datainventryModel.getTargetUrl());
		}

		String encodedString = URLEncoder.encode(datainventryModel.getData(), "UTF-8");

		Map<String, String> params = new HashMap<String, String>();
		params.put(datainventryModel.getDataParam(), encodedString);
		params.put("nodeTime", datainventryModel.getDateInMilli());
		params.put("tokenUser", CommonUtilities.USER_ID);
		params.put("deviceID", deviceID);
		params.put("tokenPass", CommonUtilities.PASS_ID);

		if (token != null) {
			params.put("token", token);
		}


		String postBody = buildRequestBody(params);
		/**
		 * Check for validation before converting it to the bytes
		 */
		if ("null".equals(postBody))
			throw new Exception();
		byte[] bytes = postBody.getBytes();

		HttpURLConnection conn = null;
		OutputStream out = null;
		try {

			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection)	url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			/** ADD META DATA TO HEADER */
			if(datainventryModel.getInterServerEnable() != null)
			if(datainventryModel.getInterServerEnable().equals("true"))
			ServerUtilities.appendMetaDataToInterServer(conn, datainventryModel, realTargetUrl, datainventryModel.getStatus());
			out = conn.getOutputStream();
			out.write(bytes);
			out.flush();
			/**
			 * CHECK FOR TOKEN ENCRYPTE
			 */
			String serverResponseMessage = conn.getContentType();
			// responseStatus is the Content-Type text before the first semicolon, so Order
			// Submitted~R1;charset=UTF-8 gives Order Submitted~R1. A null header throws here and
			// ends in the catch.
			String responseStatus = serverResponseMessage.split(";")[0];

			if (!"".equals(serverResponseMessage) && serverResponseMessage.indexOf("EncrytedToken~") != -1) {
				//CHECK FOR RECEIVING OF TOKEN
				token = URLEncoder.encode(serverResponseMessage.split("~")[1].split(";")[0], "UTF-8");
				// The new token replaces any earlier one for all later posts from this class.
				params.put("token", token);

				postBody = buildRequestBody(params);
				if ("null".equals(postBody))
					throw new Exception();
				bytes = postBody.getBytes();
				
				AppUtils.closeQuietly(out);
				conn.disconnect();
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn = (HttpsURLConnection)	url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				/** ADD META DATA TO HEADER */
				if(datainventryModel.getInterServerEnable() != null)
				if(datainventryModel.getInterServerEnable().equals("true"))
				ServerUtilities.appendMetaDataToInterServer(conn, datainventryModel, realTargetUrl, datainventryModel.getStatus());
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();
				/** HANDLE THE RESPONSE************************************************************* */
				if (conn.getResponseCode() == HttpStatus.SC_OK) {
					String tokenResponseMessage = conn.getContentType();
					// Recomputed from the second reply so the checks below see its status part,
					// not the first reply's.
					responseStatus = tokenResponseMessage.split(";")[0];
					// Checks run in this order and the first match wins: NO_ACCESS anywhere, exact
					// date mismatch, Order Submitted, Order Rejected, the client-specific order
					// rule, lowercase success, then Request in process; a 200 reply matching none
					// queues nothing.
					if (tokenResponseMessage != null && tokenResponseMessage.contains("NO_ACCESS")) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "Failed");
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "NO_ACCESS");
	    				JobQueue.enqueue(jsonObject2);

					} else if (responseStatus != null && "Server-Client Date Mismatch".equals(responseStatus)) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "Failed");
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "Server-Client Date Mismatch");
	    				JobQueue.enqueue(jsonObject2);

					} else if (responseStatus != null && responseStatus.contains("Order Submitted")) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "submitted");
	    				JobQueue.enqueue(jsonObject);

	    				// Order Submitted~ref carries the order reference after the first tilde;
	    				// its rejected-order row is deleted, with single quotes doubled so the
	    				// value stays inside the SQL string literal.
	    				Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"+responseStatus.split("~")[1].replace("'", "''")+"'");

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "N/A");
	    				JobQueue.enqueue(jsonObject2);

					} else if (responseStatus != null && responseStatus.contains("Order Rejected")) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "Failed");
	    				JobQueue.enqueue(jsonObject);

	    				// Order Rejected~ref~reason: the row for ref is marked rejected and the
	    				// third part becomes the queued reason, so Order Rejected~R9~No stock
	    				// gives ref R9 and reason No stock. A reply missing either part throws
	    				// into the catch.
	    				Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"+responseStatus.split("~")[1].replace("'", "''")+"'");
	    				String reason=responseStatus.split("~")[2];

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  reason);
	    				JobQueue.enqueue(jsonObject2);

					} else if((AppSettings.clientName.equalsIgnoreCase("Relaxo") || AppSettings.clientName.equalsIgnoreCase("Britannia")  || AppSettings.clientName.equalsIgnoreCase("ims") || AppSettings.clientName.equalsIgnoreCase("Whirlpool")) && datainventryModel.getCategoryName().equalsIgnoreCase("Order")){

						// For these client names with the Order category the reply must contain
						// uppercase SUCCESS, anything else is Failed, and the lowercase success
						// check below is not reached for them.
						if (tokenResponseMessage != null && !"".equals(tokenResponseMessage) && tokenResponseMessage.indexOf("SUCCESS") != -1) {

							JSONObject jsonObject = new JSONObject();
		    				jsonObject.put("methodName", "updateStatusByID");
		    				jsonObject.put("reqID", datainventryModel.getReqid());
		    				jsonObject.put("status", "submitted");
		    				JobQueue.enqueue(jsonObject);

		    				JSONObject jsonObject2 = new JSONObject();
		    				jsonObject2.put("methodName", "updateReasonByID");
		    				jsonObject2.put("reqID", datainventryModel.getReqid());
		    				jsonObject2.put("reason",  "N/A");
		    				JobQueue.enqueue(jsonObject2);

						} else {

							JSONObject jsonObject = new JSONObject();
		    				jsonObject.put("methodName", "updateStatusByID");
		    				jsonObject.put("reqID", datainventryModel.getReqid());
		    				jsonObject.put("status", "Failed");
		    				JobQueue.enqueue(jsonObject);

		    				JSONObject jsonObject2 = new JSONObject();
		    				jsonObject2.put("methodName", "updateReasonByID");
		    				jsonObject2.put("reqID", datainventryModel.getReqid());
		    				jsonObject2.put("reason",  "N/A");
		    				JobQueue.enqueue(jsonObject2);

						}

					} else if (tokenResponseMessage != null && tokenResponseMessage.indexOf("success") > -1) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "submitted");
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "N/A");
	    				JobQueue.enqueue(jsonObject2);

					} else if (tokenResponseMessage != null && tokenResponseMessage.indexOf("Request in process") > -1) {

						JSONObject jsonObject = new JSONObject();
	    				jsonObject.put("methodName", "updateStatusByID");
	    				jsonObject.put("reqID", datainventryModel.getReqid());
	    				jsonObject.put("status", "Request in process");
	    				JobQueue.enqueue(jsonObject);

	    				JSONObject jsonObject2 = new JSONObject();
	    				jsonObject2.put("methodName", "updateReasonByID");
	    				jsonObject2.put("reqID", datainventryModel.getReqid());
	    				jsonObject2.put("reason",  "N/A");
	    				JobQueue.enqueue(jsonObject2);

					}

				}

			} else {
				// No token marker: the first reply decides the status through
				// updateStatusSimpleDataInventryModel.
				updateStatusSimpleDataInventryModel(conn.getResponseCode(), serverResponseMessage, responseStatus, datainventryModel);
			}


		} catch (Exception e) {
			// Failures end as Failed, or keep the current status for inter-server records, with
			// reason N/A.
			log.info("Exception for node"+datainventryModel.getReqid()+"is"+e);
			JSONObject jsonObject = new JSONObject();
			if(datainventryModel.getInterServerEnable()!=null&&datainventryModel.getInterServerEnable().equals("true")){
			jsonObject.put("status", datainventryModel.getStatus());
			}else{
			jsonObject.put("status", "Failed");
			}
			jsonObject.put("methodName", "updateStatusByID");
			jsonObject.put("reqID", datainventryModel.getReqid());
			JobQueue.enqueue(jsonObject);

			JSONObject jsonObject2 = new JSONObject();
			jsonObject2.put("methodName", "updateReasonByID");
			jsonObject2.put("reqID", datainventryModel.getReqid());
			jsonObject2.put("reason",  "N/A");
			JobQueue.enqueue(jsonObject2);
		} finally {

			AppUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static String uploadBlobs( String BlobRootAttr,JSONObject jsonObj) throws JSONException {
		// Uploads every existing image named by BlobRootAttr in jsonObj's objects and returns N/A
		// if nothing was uploaded, false if any existing file's upload did not return Created, or
		// true if at least one succeeded and none failed. Missing files, empty paths and objects
		// that throw change neither outcome.
		ArrayList<String> arraySuccess = new ArrayList<String>();
		ArrayList<String> uploadedNames = new ArrayList<String>();
		DesEncryptor enc = new DesEncryptor();
		String returnVal = "N/A";
			String blobName = null;
			if(jsonObj.has("objects")){

				JSONArray jsonMainArr = jsonObj.getJSONArray("objects");
				for(int i = 0;i<jsonMainArr.length();i++){
					try {

					String BlobImagesUri = jsonMainArr.getJSONObject(i).get(BlobRootAttr).toString();
					if (BlobImagesUri != null && !BlobImagesUri.isEmpty()){
						File f = new File(BlobImagesUri);
						if(f.exists()){
							blobName = DownloadService.userId + "_" + f.getName();
							// Blob names are userId_filename, matching the URLs
							// immediateMultiPartPost sent as BlobUploadUrls.
							String result = putBlob(enc.decrypt(CommonUtilities.Container),blobName,f,f.length());
							if(!"".equals(result)&&result!=null&&result.equalsIgnoreCase("Created")){
								arraySuccess.add(BlobImagesUri);
							}else{
								returnVal = "false";
							}
						}
					}
					// This cleanup runs inside the per-object loop, so each pass walks every
					// success so far; a file already deleted just reports false.
					if(arraySuccess.size()>0){
						if(!"false".equals(returnVal))
							returnVal = "true";
						for(String successPath : arraySuccess){
								System.out.println(successPath);
						        File destroje = new File(successPath);
						        uploadedNames.add(destroje.getName());
						        String destroyName=destroje.getName().toLowerCase();
						        // Names containing .jso, .xml or .txt are kept on disk.
						        if(!destroyName.contains(".jso") && !destroyName.contains(".xml") && !destroyName.contains(".txt") ) {
						            boolean result=destroje.delete();
						            System.out.println("Compressed delete Status "+result);
						        }
						    }  File folder = new File(Environment.getExternalStorageDirectory().getPath(), "Teem/Images");
							  // Teem/Images entries named like an uploaded file are removed as
							  // well.
							  if(folder.exists()&&folder.list().length > 0){
								  for (String fileName : folder.list())
								    {
									  	File destroje = new File(folder, fileName);
									  	String destroyName=destroje.getName().toLowerCase();
								        if(!destroyName.contains(".jso") && !destroyName.contains(".xml") && !destroyName.contains(".txt") && uploadedNames.contains(fileName)) {
								            destroje.delete();

								        }
								    }    }
					}
				} catch (Exception e) {
						// One object's failure is logged and the loop moves on to the next object.
						log.error("Exception while deleting images in immPost");
					}
				}

			}

		return returnVal;
	}

	public static JSONObject immediateMultiPartPost(JSONObject object) throws Exception
	{
		// Posts a record with images right away and returns reqID, status, reason, blobUpload and
		// blobUrls in one JSON object. Blob URLs are planned first; the images themselves go up
		// through uploadBlobs only after the server's reply gives submitted, and any other outcome
		// reports blobUrls as N/A.
		JSONObject output = new JSONObject();

		DesEncryptor enc = new DesEncryptor();
		// Each listed key must exist in object; a missing one throws JSONException out of the
		// method before anything is posted.
		String object_details = object.get("details").toString();
		String reqId = object.get("postReqID").toString();
		String targetUrl = object.get("targetUrl").toString();
		String paramNmae = object.get("postParametrName").toString();
		String BlobRootAttr = object.get("imageURIAttribute").toString();
		// nodeTime is the current epoch time in milliseconds, taken when the call starts.
		String time=new Date().getTime()+"";
		String CatName =  object.get("categoryName").toString();

		String realTargetUrl = "";

		java.net.URL url;

		JSONObject checkBlobUrl = new JSONObject();
		// imageURIAttribute may hold the text null, meaning the record has no image field.
		if( BlobRootAttr !=null && !"null".equals(BlobRootAttr)){
			JSONObject jsonObj=new JSONObject(object_details);
			if(jsonObj.has("objects"))
			{
				JSONArray jsonMainArr = jsonObj.getJSONArray("objects");
				for(int i = 0;i<jsonMainArr.length();i++)
				{
					  try{
					String BlobImagesUri = jsonMainArr.getJSONObject(i).get(BlobRootAttr).toString();
					if (BlobImagesUri != null && !BlobImagesUri.isEmpty())
					{
						File f = new File(BlobImagesUri);
						if(f.exists())
						{
							// Each existing image maps its file name to the blob URL it will have;
							// a missing file adds FILE_NOT_EXISTS_ with its index and an empty
							// value. Duplicate file names keep only the last URL.
							String blobName = enc.decrypt(CommonUtilities.Blob_Url) + DownloadService.userId + "_" + f.getName();
							checkBlobUrl.put( f.getName(), blobName);
						}else
						{
							checkBlobUrl.put( "FILE_NOT_EXISTS_"+i, "");
						}
					}
					  }
					  catch (Exception e) {
						log.error("Exception while creating blobkeys in immPost for id "+reqId);
					}
				}
			}
		}
		// Only records with at least one image entry, existing or not, are posted; with none the
		// method returns Failed, with reason, blobUpload and blobUrls all N/A, without contacting
		// the server.
		boolean anyBlobImage = checkBlobUrl.length() > 0 ? true : false;
		String valueString = "N/A"; String blobUploadStatus = "N/A"; String newStatus = "Failed";
		if(anyBlobImage)
		{
			// Inter-server posts go to interServerURL and pass the original target in the
			// targetUrl header; otherwise the post goes to targetUrl directly and targetUrl is
			// blanked, as the header code is skipped then.
			if(object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true"))
			{
				realTargetUrl = object.get("interServerURL").toString();
			}else
			{
				realTargetUrl = targetUrl;
				targetUrl = "";
			}

				try
				{url = new URL(realTargetUrl);
				} catch (MalformedURLException e) {
					// A malformed URL throws out of the method; no result object is returned.
					throw new IllegalArgumentException("invalid url: " + realTargetUrl);
				}
				// The details are URL-encoded because buildRequestBody joins values without
				// encoding.
				String encodedString = URLEncoder.encode(object_details,"UTF-8");

			Map<String, String> params = new HashMap<String, String>();	//POST PARAMETERS
			params.put(paramNmae, encodedString);						//DATA
			params.put("nodeTime", time);								//TIME
			// The planned blob URLs go out with the data, before any image is uploaded.
			params.put("BlobUploadUrls", checkBlobUrl.toString());		//BLOBURLS
			params.put("tokenUser", CommonUtilities.USER_ID);			//TOKENUSER
			params.put("deviceID", deviceID);							//DEVICEID
			params.put("tokenPass", CommonUtilities.PASS_ID);			//TOKENPASS

			if(token !=null)
			{ //IS NULL FOR FIRST TIME REQUEST
				params.put("token", token);
				//TOKEN IS RECEIVED FROM SERVER VIA RESPONSE CONTENT-TYPE HEADER SEE BELOW
			}
			String postBody = buildRequestBody(params);					//CREATES BODY STRING

			// This check is outside the try below, so an empty body throws out of the method
			// instead of producing a Failed result.
			if("null".equalsIgnoreCase(postBody)){
				throw new Exception();
			}

			byte[] bytes = postBody.getBytes();							//CONVERT TO BYTESTREAM
			/********************************************** FIRST CALL ******************************************************/
			HttpURLConnection conn = null;								//INITIALIZING OBJECT TO NULL
			OutputStream out = null;
			try {
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn = (HttpsURLConnection)	url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}													//OPENING A CONNECTION TO SERVER
				conn.setDoOutput(true);									//ENABLING THE POST REQUEST
				conn.setUseCaches(false);								//DISABLE  CACHE
				conn.setFixedLengthStreamingMode(bytes.length);			//SETTING THE LENGTH PARAMETER UPTO THE LENGTH OF BYTESTREAM TO BE POSTED
				conn.setRequestMethod("POST");							//SETTING THE REQUEST METHOD TO POST
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				/** ADD META DATA TO HEADER */
				if(object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true")){
				// The first call's metadata reports Pending; the repost reports the object's own
				// status field.
				appendMetaDataToInterServer(conn, object, targetUrl, "Pending");
				}
				out = conn.getOutputStream();					//GETTING OUTPUTSTREAM REFERENCE FOR ONLY POST
				out.write(bytes);										//CALL POSTING DATA TO POST
				out.flush();
				String serverResponseMessage = conn.getContentType(); 	//GET SERVER CONTENT-TYPE RESPONSE HEADER
				// Defaults after the first reply: the Request in process branches below keep
				// newStatus as set here, while the other branches overwrite it.
				newStatus = "Request in process"; valueString = "NO_ACCESS";
				// Same handshake as the queued paths: the token is cut from the Content-Type, kept
				// for later posts, and the request is sent again on a new connection.
				if (!"".equals(serverResponseMessage) && serverResponseMessage.indexOf("EncrytedToken~") != -1) {
					//CHECK FOR RECEIVING OF TOKEN
					token = URLEncoder.encode(serverResponseMessage.split("~")[1].split(";")[0], "UTF-8");
					params.put("token", token);
					postBody = buildRequestBody(params);
					if("null".equalsIgnoreCase(postBody)){throw new Exception();}
							 			//CONVERT TO BYTESTREAM
					bytes = postBody.getBytes();
					AppUtils.closeQuietly(out);
					conn.disconnect();
					if (url.getProtocol().toLowerCase().equals("https")) {
						conn = (HttpsURLConnection)	url.openConnection();
					} else {
						conn = (HttpURLConnection) url.openConnection();
					}
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setFixedLengthStreamingMode(bytes.length);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded;charset=UTF-8");
					/** ADD META DATA TO HEADER */
					if(object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true"))
					appendMetaDataToInterServer(conn, object, targetUrl, object.get("status").toString());
					out = conn.getOutputStream();
					out.write(bytes);
					out.flush();
					/******************************************************* SECOND CALL *************************************************************/
					int check_status = conn.getResponseCode();				//GETTING  RESPONSE CODE
					// Only the repost's 200 reply is read; any other code gives Failed with reason
					// N/A.
					if(check_status == HttpStatus.SC_OK){					//IS SERVER RESPONSE CODE EQUALS TO SC_OK
						String tokenResponseMessage = conn.getContentType(); 		//GET SERVER CONTENT-TYPE RESPONSE HEADER
						// First match wins: exact date mismatch, NO_ACCESS anywhere, the
						// client-specific Order rule needing uppercase SUCCESS, lowercase success,
						// then Request in process keeping its status; everything else fails. A
						// null Content-Type throws at the NO_ACCESS check and is caught as a
						// failure.
						if("Server-Client Date Mismatch".equals(tokenResponseMessage))
						{
							newStatus = "Failed";
							valueString = "Server-Client Date Mismatch";
						}
						else if (tokenResponseMessage.contains("NO_ACCESS"))
						{
							newStatus = "Failed";
							valueString = "NO_ACCESS";
						}else if((AppSettings.clientName.equalsIgnoreCase("Relaxo") || AppSettings.clientName.equalsIgnoreCase("Britannia") || AppSettings.clientName.equalsIgnoreCase("ims") || AppSettings.clientName.equalsIgnoreCase("Whirlpool")) && CatName.equalsIgnoreCase("Order"))
						{
							if (tokenResponseMessage != null && !"".equals(tokenResponseMessage) && tokenResponseMessage.indexOf("SUCCESS") != -1)
							{
								newStatus = "submitted";
								valueString = "N/A";
							} else
							{
								newStatus = "Failed";
								valueString = "N/A";
							}

						}else if (tokenResponseMessage != null &&  tokenResponseMessage.indexOf("success") > -1)
						{
							//upload blob

							newStatus = "submitted";
							valueString = "N/A";
						} else
						{
							valueString = "N/A";
							if(tokenResponseMessage != null && tokenResponseMessage.indexOf("Request in process") > -1)
							{
								//keep the status as it is
							}else{
								newStatus = "Failed";
							}
						}
						// Images are uploaded only after the data is accepted; otherwise the URL
						// map is emptied, which makes blobUrls N/A in the result.
						if("submitted".equals(newStatus)){
							blobUploadStatus = uploadBlobs(BlobRootAttr,new JSONObject(object_details));
						}else{
							checkBlobUrl = new JSONObject();
							blobUploadStatus = "N/A";
						}
					} else{
						valueString = "N/A";
						newStatus = "Failed";
					}
				}
				else if (!"".equals(serverResponseMessage) && serverResponseMessage.indexOf("FAiLUreERrOR@@@@~~~~") != -1)
				{
					// The failure marker in the first reply ends the post as Failed without
					// reading the status code.
					newStatus = "Failed";
					valueString = "N/A";
					log.info("Server returned failure for imm_post node_id "+reqId);
					checkBlobUrl = new JSONObject();
				}
				else if (conn.getResponseCode() == HttpStatus.SC_OK){

					// contentTypeHeader is the same header read again; the client-specific rule
					// tests it while the other rules test serverResponseMessage.
					String contentTypeHeader = conn.getContentType();

					if ("Server-Client Date Mismatch".equals(serverResponseMessage))
					{
						newStatus = "Failed";
						valueString = "Server-Client Date Mismatch";
					}else if (serverResponseMessage.contains("NO_ACCESS")) {

						newStatus = "Failed";
						valueString = "NO_ACCESS";
					}else if((AppSettings.clientName.equalsIgnoreCase("Relaxo") || AppSettings.clientName.equalsIgnoreCase("Britannia") || AppSettings.clientName.equalsIgnoreCase("ims") || AppSettings.clientName.equalsIgnoreCase("Whirlpool")) && CatName.equalsIgnoreCase("Order"))
					{
						if (contentTypeHeader != null && !"".equals(contentTypeHeader) && contentTypeHeader.indexOf("SUCCESS") != -1)
						{
							newStatus = "submitted";
							valueString = "N/A";
						} else
						{
							valueString = "N/A";
							newStatus = "Failed";
						}

					}else if (serverResponseMessage != null && serverResponseMessage.indexOf("success") > -1)
					{
						//upload blob
						newStatus = "submitted";
						valueString = "N/A";
					}
					else
					{
						valueString = "N/A";
						if(serverResponseMessage != null && serverResponseMessage.indexOf("Request in process") > -1)
						{
							//update staus as same
						}else
						{
							newStatus = "Failed";
						}
					}

					if("submitted".equals(newStatus)){
						blobUploadStatus = uploadBlobs(BlobRootAttr,new JSONObject(object_details));
					}else{
						checkBlobUrl = new JSONObject();
						blobUploadStatus = "N/A";
					}

				}
				else {
							newStatus = "Failed";
							valueString = "N/A";
				}
			} catch (Exception e) {
				log.info("Exception for imm_post node id "+reqId+" is "+ e.getMessage());
				// On any exception, inter-server records report their postStatus field and others
				// Failed; blob upload and URLs are reported as N/A.
				newStatus = object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true") ? object.get("postStatus").toString() : "Failed";
				valueString = "N/A";
				blobUploadStatus = "N/A";
				checkBlobUrl = new JSONObject();
			} finally {
				AppUtils.closeQuietly(out);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		output.put("reqID",reqId);
		output.put("status",newStatus);
		output.put("reason",valueString);
		output.put("blobUpload", blobUploadStatus);
		// An empty URL map, whether never filled or emptied above, is reported as the text N/A.
		if(checkBlobUrl.length()==0)
		{
			output.put("blobUrls", "N/A");
		}else
		{
			output.put("blobUrls", checkBlobUrl.toString());
		}
		return output;

	}

	public static JSONObject immediateSimplePost(JSONObject object) throws Exception
	{
		// Posts a record without images right away and returns reqID, status and reason, with
		// blobUpload and blobUrls fixed at N/A. Status starts as Failed, and only branches that
		// recognise a reply change it.
		JSONObject output = new JSONObject();

		// Each listed key must exist in object; a missing one throws JSONException before anything
		// is posted.
		String object_details = object.get("details").toString();
		String reqId = object.get("postReqID").toString();
		String targetUrl = object.get("targetUrl").toString();
		String paramNmae = object.get("postParametrName").toString();
		String time=new Date().getTime()+"";

		String CatName =  object.get("categoryName").toString();

		String realTargetUrl = "";

		// Inter-server posts go to interServerURL with the original target sent as a header;
		// otherwise targetUrl is blanked after becoming the destination.
		if(object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true")){
		realTargetUrl = object.get("interServerURL").toString();
		}else{
		realTargetUrl = targetUrl;
		targetUrl = "";
		}

		java.net.URL url;

		String result = "Failed";
		String valueString = "N/A";
			try {
				url = new URL(realTargetUrl);
			} catch (MalformedURLException e) {
				// A malformed URL throws out of the method; no result object is returned.
				throw new IllegalArgumentException("invalid url: " + realTargetUrl);
			}
			String encodedString = URLEncoder.encode(object_details,"UTF-8");

		Map<String, String> params = new HashMap<String, String>();	//POST PARAMETERS
		params.put(paramNmae, encodedString);						//DATA
		params.put("nodeTime", time);								//TIME
		params.put("tokenUser", CommonUtilities.USER_ID);			//TOKENUSER
		params.put("deviceID", deviceID);							//DEVICEID
		params.put("tokenPass", CommonUtilities.PASS_ID);			//TOKENPASS

		if(token !=null)
		{ //IS NULL FOR FIRST TIME REQUEST
			params.put("token", token);
			//TOKEN IS RECEIVED FROM SERVER VIA RESPONSE CONTENT-TYPE HEADER SEE BELOW
		}
		String postBody = buildRequestBody(params);					//CREATES BODY STRING
		// Outside the try, so an empty body throws out of the method.
		if("null".equalsIgnoreCase(postBody)){
			throw new Exception();
		}
		byte[] bytes = postBody.getBytes();							//CONVERT TO BYTESTREAM
		/********************************************** FIRST CALL ******************************************************/
		HttpURLConnection conn = null;								//INITIALIZING OBJECT TO NULL
		OutputStream out = null;
		try {
			if (url.getProtocol().toLowerCase().equals("https")) {
				conn = (HttpsURLConnection)	url.openConnection();
			} else {
				conn = (HttpURLConnection) url.openConnection();
			}													//OPENING A CONNECTION TO SERVER
			conn.setDoOutput(true);									//ENABLING THE POST REQUEST
			conn.setUseCaches(false);								//DISABLE  CACHE
			conn.setFixedLengthStreamingMode(bytes.length);			//SETTING THE LENGTH PARAMETER UPTO THE LENGTH OF BYTESTREAM TO BE POSTED
			conn.setRequestMethod("POST");							//SETTING THE REQUEST METHOD TO POST
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			/** ADD META DATA TO HEADER */
			if(object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true"))
			appendMetaDataToInterServer(conn, object, targetUrl, "Pending");
			out = conn.getOutputStream();					//GETTING OUTPUTSTREAM REFERENCE FOR ONLY POST
			out.write(bytes);										//CALL POSTING DATA TO POST
			out.flush();
			String serverResponseMessage = conn.getContentType();	//GET SERVER CONTENT-TYPE RESPONSE HEADER
			// Text before the first semicolon of the first reply's Content-Type, used by the
			// no-token branch below; a null header throws here and the catch reports failure.
			String responseStatus = serverResponseMessage.split(";")[0];
			if (!"".equals(serverResponseMessage) && serverResponseMessage.indexOf("EncrytedToken~") != -1) {

				//CHECK FOR RECEIVING OF TOKEN

				token = URLEncoder.encode(serverResponseMessage.split("~")[1].split(";")[0], "UTF-8");
				params.put("token", token);

				postBody = buildRequestBody(params);
				if ("null".equals(postBody))
					throw new Exception();

				bytes = postBody.getBytes();							 			//CONVERT TO BYTESTREAM
				AppUtils.closeQuietly(out);
				conn.disconnect();
				if (url.getProtocol().toLowerCase().equals("https")) {
					conn = (HttpsURLConnection)	url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");
				/** ADD META DATA TO HEADER */
				if(object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true")){
				// The repost's metadata reports the status as pending.
				appendMetaDataToInterServer(conn, object, targetUrl, "pending");
				}
				out = conn.getOutputStream();
				out.write(bytes);
				out.flush();
				/******************************************************* SECOND CALL *************************************************************/
				if(conn.getResponseCode() == HttpStatus.SC_OK){					//IS SERVER RESPONSE CODE EQUALS TO SC_OK
					//CHECK FOR SUCCESS
					String tokenResponseMessage = conn.getContentType(); 		//GET SERVER CONTENT-TYPE RESPONSE HEADER
					// A null Content-Type on the repost throws here and is reported as a failure.
					String tokenResponseStatus = tokenResponseMessage.split(";")[0];
					// The date, order and rejection checks use the part before the semicolon,
					// while NO_ACCESS and the success tests search the whole header; the first
					// match wins.
					if("Server-Client Date Mismatch".equals(tokenResponseStatus)){

						valueString = "Server-Client Date Mismatch";
						result = "Failed";

					} else if (tokenResponseStatus != null && tokenResponseStatus.contains("Order Submitted")) {

						// The reference after the first tilde clears its rejected-order row;
						// single quotes are doubled for the SQL literal.
						Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"+tokenResponseStatus.split("~")[1].replace("'", "''")+"'");
						valueString = "N/A";
						result = "submitted";

					} else if (tokenResponseStatus.contains("Order Rejected")) {

						// Order Rejected~ref~reason: the row is marked rejected and the third part
						// becomes the returned reason; a missing part throws into the catch.
						Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"+tokenResponseStatus.split("~")[1].replace("'", "''")+"'");
						valueString = tokenResponseStatus.split("~")[2];
						result = "Failed";

					} else if(tokenResponseMessage.contains("NO_ACCESS")){

						valueString = "NO_ACCESS";
						result = "Failed";

					}else if((AppSettings.clientName.equalsIgnoreCase("Relaxo") || AppSettings.clientName.equalsIgnoreCase("Britannia") || AppSettings.clientName.equalsIgnoreCase("ims") || AppSettings.clientName.equalsIgnoreCase("Whirlpool")) && CatName.equalsIgnoreCase("Order")){
						if (tokenResponseMessage != null && !"".equals(tokenResponseMessage) && tokenResponseMessage.indexOf("SUCCESS") != -1)
						{
							result = "submitted";

						} else
						{
							result =  "Failed";
						}
						valueString = "N/A";
					}else if (tokenResponseMessage != null && tokenResponseMessage.indexOf("success") > -1)
					{
						result = "submitted";
						valueString = "N/A";
					}
					else if(tokenResponseMessage != null && tokenResponseMessage.indexOf("Request in process") > -1)
					{
						result =  "Request in process";
						valueString = "N/A";
					}
					else
					{
						result =  "Failed";
						valueString = "N/A";
					}

				}else
				{
					result =  "Failed";
					valueString = "N/A";
				}

			}
			else if (serverResponseMessage.indexOf("FAiLUreERrOR@@@@~~~~") != -1)
			{
				// The failure marker keeps the defaults, Failed and N/A, and is only logged.
				log.info("Server returned failure for immediate post node "+reqId);
			}
			else if (conn.getResponseCode() == HttpStatus.SC_OK){

				// Without a token the first reply is final; here result changes only for Order
				// Submitted, the client-specific SUCCESS, lowercase success and Request in
				// process, so date mismatch, rejection and NO_ACCESS stay Failed with their
				// reason.
				if("Server-Client Date Mismatch".equals(responseStatus))
				{
					valueString = "Server-Client Date Mismatch";
				}
				else if (responseStatus != null && responseStatus.contains("Order Submitted")) {

					Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"+responseStatus.split("~")[1].replace("'", "''")+"'");
					result = "submitted";

				} else if (responseStatus.contains("Order Rejected")) {

					Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"+responseStatus.split("~")[1].replace("'", "''")+"'");
					valueString = responseStatus.split("~")[2];

				} else if(responseStatus.contains("NO_ACCESS")){

					valueString = "NO_ACCESS";

				}else
				if((AppSettings.clientName.equalsIgnoreCase("Relaxo") || AppSettings.clientName.equalsIgnoreCase("Britannia") || AppSettings.clientName.equalsIgnoreCase("ims") || AppSettings.clientName.equalsIgnoreCase("Whirlpool")) && CatName.equalsIgnoreCase("Order"))
				{
					if (serverResponseMessage != null && !"".equals(serverResponseMessage) && serverResponseMessage.indexOf("SUCCESS") != -1)
					{
						result = "submitted";
					}

				}else if (serverResponseMessage != null && serverResponseMessage.indexOf("success") > -1)
				{

					result = "submitted";
				}
				else if(serverResponseMessage != null && serverResponseMessage.indexOf("Request in process") > -1)
				{
					result = "Request in process";
				}
			}
		} catch (Exception e) {
			log.info("Exception for immdiate post node "+reqId+" is "+ e.getMessage());
			// Inter-server records report their postStatus field on failure, others Failed.
			result = object.has("interServerEnable") && object.get("interServerEnable").toString().equals("true") ? object.get("postStatus").toString() : "Failed";
			valueString = "N/A";
		} finally {

			AppUtils.closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}

		output.put("reqID",reqId);
		output.put("status",result);
		output.put("reason",valueString);
		output.put("blobUpload", "N/A");
		output.put("blobUrls", "N/A");
		return output;
	}

	public static void runAsync(final String urlString, final Map<String, String> params) {

		// Runs post on an AsyncTask background thread and returns at once; a failure only shows as
		// a printed stack trace and never reaches the caller.
		new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... objects) {
				try {
				post(urlString, params);
					return true;
				} catch(Exception e) {
					e.printStackTrace();
					return false;
				}
			}
		}.execute(null, null, null);
	}



	public static void runAsync(Callback callback) {
		// Calls callback.handle on a background thread; execute passes an array holding one null
		// element, which handle receives as objects. Exceptions from handle are not caught here.
		new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... objects) {
				callback.handle(objects);
				return true;
			}

		}.execute(new Object[]{null});
	}

	public static void appendMetaDataToInterServer(HttpURLConnection conn,DataInventoryModel datainventryModel,String targetUrl,String status){
		// Copies the model's routing metadata into request headers for the inter-server hop; it
		// must run before the output stream is opened. requestTime is the current epoch
		// millisecond count as text.
		conn.setRequestProperty("lob", datainventryModel.getClientLob());
		conn.setRequestProperty("online", datainventryModel.getOnline());
		conn.setRequestProperty("referenceId", datainventryModel.getReferenceId());
		conn.setRequestProperty("targetUrl", targetUrl);
		conn.setRequestProperty("requestStatus", status);
		conn.setRequestProperty("requestTime", System.currentTimeMillis() + "");

	}
	public static void appendMetaDataToInterServer(HttpURLConnection conn,JSONObject jSONObject,String targetUrl,String status) throws JSONException{
		// JSON form of the model version: reads clientLob, online and referenceId from the object
		// and throws JSONException if any is absent.
		conn.setRequestProperty("lob", jSONObject.get("clientLob").toString());
		conn.setRequestProperty("online", jSONObject.get("online").toString());
		conn.setRequestProperty("referenceId", jSONObject.get("referenceId").toString());
		conn.setRequestProperty("targetUrl", targetUrl);
		conn.setRequestProperty("requestStatus", status);
		conn.setRequestProperty("requestTime", System.currentTimeMillis() + "");

	}

	/**
	 * Builds the form body from the parameters; returns "null" when the body is empty or cannot be built.
	 */
	private static String buildRequestBody(Map<String, String> params) {

		// Values are appended as given, so callers pre-encode the data; a null value becomes the
		// text null, so an unset deviceID gives deviceID=null. Pair order follows HashMap
		// iteration and is not fixed.
		try {
			StringBuilder bodyBuilder = new StringBuilder();
			Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
			/** constructs the POST body using the parameters */
			while (iterator.hasNext()) {
				Map.Entry<String, String> param = iterator.next();
				bodyBuilder.append(param.getKey()).append('=').append(param.getValue());
				if (iterator.hasNext()) {
					bodyBuilder.append('&');
				}
			}
			String postBody = bodyBuilder.toString();

			if(postBody.isEmpty())
			{
				postBody = "null";
			}
			return postBody;
		}
		catch (Exception e) {
			return "null";

		}
	}

	public static void updateStatusProcessDataInventryModel(int server_status, String contentType,DataInventoryModel datainventryModel,JSONObject dataInventoryBlopUrls,String blopUploadUrls,String blopUpload) throws JSONException {

			// Turns a final first reply into queued status jobs: the failure marker wins whatever
			// the status code, then only a 200 reply is read, and a non-200 reply without the
			// marker queues nothing. contentType must not be null, as indexOf is called on it
			// first.
			if(contentType.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
				log.info("Server returned failure for node"+datainventryModel.getReqid());


				JSONObject jsonObject = new JSONObject();
				jsonObject.put("methodName", "updateStatusByID");
				jsonObject.put("reqID", datainventryModel.getReqid());
				jsonObject.put("status", "Failed");
				JobQueue.enqueue(jsonObject);

				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("methodName", "updateReasonByID");
				jsonObject2.put("reqID", datainventryModel.getReqid());
				jsonObject2.put("reason",  "N/A");
				JobQueue.enqueue(jsonObject2);
			}
			else if(server_status==HttpStatus.SC_OK){

				// The date mismatch must be the entire header value to match.
				if("Server-Client Date Mismatch".equals(contentType))
				{


					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "Failed");
					JobQueue.enqueue(jsonObject);

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason", "Server-Client Date Mismatch");
					JobQueue.enqueue(jsonObject2);
				}else if(contentType != null && contentType.indexOf("success") > -1){


					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					// Same rule as the reposted path: submitted when blobs were already uploaded,
					// Phase-2 otherwise.
					if("true".equalsIgnoreCase(blopUpload) && !"N/A".equalsIgnoreCase(blopUploadUrls)){
					jsonObject.put("status", "submitted");
					}else{
					jsonObject.put("status", "Phase-2");

					}
					JobQueue.enqueue(jsonObject);


					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason",  "N/A");
					JobQueue.enqueue(jsonObject2);

					JSONObject jsonObject3 = new JSONObject();
					jsonObject3.put("methodName", "updateblopUploadUrlsByID");
					jsonObject3.put("reqID", datainventryModel.getReqid());
					jsonObject3.put("blopUploadUrls", dataInventoryBlopUrls.toString());
					JobQueue.enqueue(jsonObject3);

				}else if(contentType != null && contentType.indexOf("Request in process") > -1) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "Request in process");
					JobQueue.enqueue(jsonObject);

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason",  "N/A");
					JobQueue.enqueue(jsonObject2);

				}
			}
	}

	public static void updateStatusSimpleDataInventryModel(int server_status, String contentType,String responseStatus,DataInventoryModel datainventryModel) throws JSONException {
			// Simple-record form of the status mapping, using both the whole Content-Type and its
			// pre-semicolon responseStatus; the failure marker is checked first whatever the
			// status code, and a non-200 reply without it queues nothing.
			if(contentType.indexOf("FAiLUreERrOR@@@@~~~~") != -1){
				log.info("Server returned failure for node"+datainventryModel.getReqid());


				JSONObject jsonObject = new JSONObject();
				jsonObject.put("methodName", "updateStatusByID");
				jsonObject.put("reqID", datainventryModel.getReqid());
				jsonObject.put("status", "Failed");
				JobQueue.enqueue(jsonObject);

				JSONObject jsonObject2 = new JSONObject();
				jsonObject2.put("methodName", "updateReasonByID");
				jsonObject2.put("reqID", datainventryModel.getReqid());
				jsonObject2.put("reason",  "N/A");
				JobQueue.enqueue(jsonObject2);
			}
			else if(server_status==HttpStatus.SC_OK){

				// The order of checks mirrors the reposted path in processSimpleInventoryModel,
				// and the first match wins.
				if(contentType!= null && contentType.contains("NO_ACCESS")){


					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "Failed");
					JobQueue.enqueue(jsonObject);

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason",  "NO_ACCESS");
					JobQueue.enqueue(jsonObject2);

				}  else if(responseStatus != null && "Server-Client Date Mismatch".equals(responseStatus)) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "Failed");
					JobQueue.enqueue(jsonObject);

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason",  "Server-Client Date Mismatch");
					JobQueue.enqueue(jsonObject2);

				}
				else if (responseStatus != null && responseStatus.contains("Order Submitted")) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "submitted");
					JobQueue.enqueue(jsonObject);

					// The reference is the text after the first tilde; its rejected-order row is
					// deleted.
					Database.executeRawQuery("DELETE FROM REJECTEDORDERDETAILS where referenceNo='"+responseStatus.split("~")[1].replace("'", "''")+"'");

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason",  "N/A");
					JobQueue.enqueue(jsonObject2);

				}
				else if (responseStatus != null && responseStatus.contains("Order Rejected")) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "Failed");
					JobQueue.enqueue(jsonObject);

					// Reference and reason are the second and third tilde-separated parts; a reply
					// with fewer parts throws after the Failed job is queued but before the reason
					// job.
					Database.executeRawQuery("UPDATE REJECTEDORDERDETAILS set ordSta='rejected' where referenceNo='"+responseStatus.split("~")[1].replace("'", "''")+"'");
					String reason=responseStatus.split("~")[2];

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason",  reason);
					JobQueue.enqueue(jsonObject2);



				}else if((AppSettings.clientName.equalsIgnoreCase("Relaxo") || AppSettings.clientName.equalsIgnoreCase("Britannia") || AppSettings.clientName.equalsIgnoreCase("ims") || AppSettings.clientName.equalsIgnoreCase("Whirlpool")) && datainventryModel.getCategoryName().equalsIgnoreCase("Order")){

					if (contentType != null && !"".equals(contentType) && contentType.indexOf("SUCCESS") != -1) {

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", datainventryModel.getReqid());
						jsonObject.put("status", "submitted");
						JobQueue.enqueue(jsonObject);


						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", datainventryModel.getReqid());
						jsonObject2.put("reason",  "N/A");
						JobQueue.enqueue(jsonObject2);


					} else {

						JSONObject jsonObject = new JSONObject();
						jsonObject.put("methodName", "updateStatusByID");
						jsonObject.put("reqID", datainventryModel.getReqid());
						jsonObject.put("status", "Failed");
						JobQueue.enqueue(jsonObject);

						JSONObject jsonObject2 = new JSONObject();
						jsonObject2.put("methodName", "updateReasonByID");
						jsonObject2.put("reqID", datainventryModel.getReqid());
						jsonObject2.put("reason",  "N/A");
						JobQueue.enqueue(jsonObject2);

					}

				}else if(contentType != null && contentType.indexOf("success") > -1){

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "submitted");

					JobQueue.enqueue(jsonObject);


					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason", "N/A");
					JobQueue.enqueue(jsonObject2);

				}  else if (contentType != null && contentType.indexOf("Request in process") > -1) {

					JSONObject jsonObject = new JSONObject();
					jsonObject.put("methodName", "updateStatusByID");
					jsonObject.put("reqID", datainventryModel.getReqid());
					jsonObject.put("status", "Request in process");
					JobQueue.enqueue(jsonObject);

					JSONObject jsonObject2 = new JSONObject();
					jsonObject2.put("methodName", "updateReasonByID");
					jsonObject2.put("reqID", datainventryModel.getReqid());
					jsonObject2.put("reason", "N/A");
					JobQueue.enqueue(jsonObject2);

				}
			}
	}
	public static void updateblopUploadUrls(DataInventoryModel datainventryModel,JSONObject checkBlobUrl) throws JSONException{
		// Adds entries to checkBlobUrl in place, one per object whose image path is set: existing
		// files map their name to the decrypted Blob_Url plus userId_name, the name putBlobkey
		// uploads under, and missing files map FILE_NOT_EXISTS_ with their index to an empty
		// string. Errors on single objects are ignored.
		if(datainventryModel.getImageURIAttribute()!=null && !"null".equals(datainventryModel.getImageURIAttribute()))
		{
			String blobName = null;
			DesEncryptor enc = new DesEncryptor();
			// Malformed data throws JSONException to the caller, which in
			// processDataInventoryModel happens before its try block.
			JSONObject jsonObj=new JSONObject(datainventryModel.getData());
			if(jsonObj.has("objects")){

				JSONArray jsonMainArr = jsonObj.getJSONArray("objects");
				for(int i = 0;i<jsonMainArr.length();i++){
					 try{
						String BlobImagesUri = jsonMainArr.getJSONObject(i).get(datainventryModel.getImageURIAttribute()).toString();
						if (BlobImagesUri != null && !BlobImagesUri.isEmpty()){
							File f = new File(BlobImagesUri);
							if(f.exists()){
								// Example: userId 7 and image /x/p.jpg give key p.jpg and value
								// Blob_Url followed by 7_p.jpg.
								blobName = enc.decrypt(CommonUtilities.Blob_Url) + DownloadService.userId + "_" + f.getName();
								checkBlobUrl.put(f.getName(), blobName);
							}else
							{
								checkBlobUrl.put( "FILE_NOT_EXISTS_"+i, "");
							}
						}
						} catch (Exception e) {
						}
				}
			}
		}
	}
}

/*
 * Runs the app's background work as an Android service. On creation it starts three Handler loops
 * on the main thread: draining queued downloads, a daily log-clean check and a store-in duration
 * warning. It also registers SmartScheduler jobs for settings refresh, data sync, upload of queued
 * inventory items and outlet sorting. The settings job copies server tuning values into static
 * fields that the sync and upload jobs read, and starts the sync job when it is absent. Callbacks
 * re-add themselves under fixed job ids after removing the old entry, and onDestroy cancels the
 * loops and all four ids.
 */
package com.brisaria.BauliMT.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.brisaria.BauliMT.db.Database;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.hypertrack.smart_scheduler.Job;
import io.hypertrack.smart_scheduler.SmartScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import needle.Needle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadService extends Service {

    /**
     * Set only from the QUICK_BJ_RUN key of the server job parameters in backendTimeUpdateJob;
     * stays 0 until that key arrives.
     */
    public static int quickJobRun;
    /**
     * Drained in full by downloadRunnable on each wake-up, which hands the whole batch to one
     * DownloadWorker.
     */
    private static Vector<DownloadTask> pendingDownloads = new Vector<>();
    /**
     * URLs still being fetched; downloadFile removes a URL only after its file is fully written,
     * so isNotDownloaded stays false for a URL whose download failed.
     */
    public static Vector<String> downloadedUrls = new Vector<>();
    public static Vector<DownloadTask> blobBatchCount = new Vector<>();
    /**
     * Starts as a path directly under external storage and is replaced by the per-project path on
     * the first log-clean run; storeNotificationConfig reads whichever value is current at the
     * time.
     */
    private static String logDirectory = Environment.getExternalStorageDirectory().getPath() + "/" + AppSettings.appConfigFileName;
    private Handler downloadHandler = new Handler();
    /**
     * 10 * 1000 = 10,000 ms before downloadRunnable first runs after onCreate.
     */
    public static int initialDelayMs = 10 * 1000;
    /**
     * Delay between downloadRunnable runs; 60 * 1000 = 60,000 ms.
     */
    public static int periodicIntervalMs = 60 * 1000;
    /**
     * -1 means no user has been seen yet; otherwise it counts downloadRunnable wake-ups since the
     * user id was last copied.
     */
    private static int syncCounter = -1;
    /**
     * Evaluated once at class load from the initial 60,000 ms, so it is 60,000 * 360 = 21,600,000
     * ms (six hours) and does not follow later changes to periodicIntervalMs.
     */
    public static int jobUpdateIntervalMs = periodicIntervalMs * 360;
    /**
     * Reschedule interval for the sync and upload jobs; starts at 60,000 ms and can be replaced by
     * BACKGROUND_JOB_RUN_INTERVAL from the server.
     */
    public static int backgroundJobIntervalMs = periodicIntervalMs;
    /**
     * 8 * 60 * 60 * 1000 = 28,800,000 ms. It is both the store-in age that triggers the warning
     * and the delay between runs of the log cleaner and the store-in check. The long literal math
     * stays within int range because the product is below 2,147,483,647.
     */
    public static long storeInTimeoutMs = 8 * 60 * 60 * 1000;
    /**
     * Delay of the first log-clean run, and also the interval of the first outlet-sort job
     * scheduled in onCreate.
     */
    public static int logCleanDelayMs = 8 * 1000;
    private Handler logCleanHandler = new Handler();
    private Handler storeInTimeoutHandler = new Handler();
    /**
     * Interval used when the outlet-sort job reschedules itself after a successful update.
     */
    public static int outletSortDelayMs = 20 * 1000;
    public static String imageDirectory = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+ AppSettings.projectKey +"/" + AppSettings.filesFolderName + "/images/";
    /**
     * The three limits below are passed straight to TableSync.syncDataFromServer and can each be
     * overridden by backendTimeUpdateJob.
     */
    public static int streamItemPersistLimit = 1000;
    public static int dataFetchLimit = 10000;
    public static boolean downloadImagesInBackend = false;
    /**
     * Copied into CommonUtilities.USER_ID by downloadRunnable when non-empty.
     */
    public static String userId = "";
    public static String phoneNumber = "";
    private static Context appContext = null;
    public static boolean progressBarEnabled = false;
    /**
     * Cleared when the backend sync job starts a run and set by startBackendSync.
     */
    public static boolean syncEnabled = false;
    /**
     * Created while the service object is constructed on the main thread, so toasts posted to it
     * from background callbacks are shown on the main thread.
     */
    private Handler toastHandler = new Handler();
    Logger logger = LoggerFactory.getLogger(DownloadService.class);
    public static String extraValue;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        logger.error("DownloadService Started");

        // Posting the three Runnables here starts their self-repeating loops; each one posts
        // itself again at the end of its run.
        downloadHandler.postDelayed(downloadRunnable, initialDelayMs);
        if(logCleanHandler != null){
            logCleanHandler.postDelayed(logCleanerRunnable, logCleanDelayMs);
        }
        if(storeInTimeoutHandler != null){
            storeInTimeoutHandler.postDelayed(storeInTimeoutRunnable, outletSortDelayMs);
        }

        String backgroundJobSync = ConfigStore.getValue("RUN_BACKGROUND_DATA_SYNC_JOB");
        // The settings job is scheduled only when the stored flag is exactly "RUN"; it is also
        // what starts the sync job, so without it job 99926 runs only after startBackendSync.
        if(backgroundJobSync != null && backgroundJobSync.equals("RUN")) {
            scheduleJob(getApplicationContext(), 0, 99925, backendTimeUpdateJob, 2, "backendJobTimeUpdatorCallbackTag", 1000);
        }

        // Schedule app jobs job
        scheduleJob(getApplicationContext(), 0, 99927, appJobsJob, 2, "appJobsPeriodicTag", 30000);
        // appContext is assigned only after the first two jobs are scheduled, which is why those
        // calls use getApplicationContext() directly.
        appContext = getApplicationContext();
        // The outlet-sort job first fires on the 8,000 ms interval; later runs use
        // outletSortDelayMs.
        scheduleJob(appContext, 2, 99928, outletSortJob, 2, "outletSortPeriodicTag", logCleanDelayMs);
        try {
            // Logging is configured after the jobs are scheduled, so messages logged before this
            // point go to the default logback setup rather than the rolling file.
            initLogging();
            // If initLogging throws, the queue consumer and the download thread below are not
            // started, and the error is only logged.
            JobQueue.startConsumer();
            DownloadQueue.startDownloadThread();
            logger.info("Confugurations Done.");
        } catch (Exception e) {
            logger.error("Error while initializing. " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service's Handlers and jobs outlive nothing on their own, so each loop and job id
        // started in onCreate or by a job is cancelled here.
        downloadHandler.removeCallbacks(downloadRunnable);
        logCleanHandler.removeCallbacks(logCleanerRunnable);
        storeInTimeoutHandler.removeCallbacks(storeInTimeoutRunnable);
        try{
            SmartScheduler scheduler = SmartScheduler.getInstance(getApplicationContext());
            scheduler.removeJob(99925);
            // Id 99926 is removed even though onCreate never schedules it directly; the settings
            // job or startBackendSync may have added it.
            scheduler.removeJob(99926);
            scheduler.removeJob(99927);
            scheduler.removeJob(99928);
        }catch(Exception callBackGetCallException){
            callBackGetCallException.printStackTrace();
        }
    }

    // Download service for pending downloads
    private Runnable downloadRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("PeriodicTimerService", "Awake");
            // The queue is copied and cleared before the worker starts, so tasks added while the
            // worker runs wait for the next wake-up.
            while (pendingDownloads.size() > 0) {
                // If there are pending downloads, take them all and start a worker to do them all
                DownloadTask[] tasks = pendingDownloads.toArray(new DownloadTask[0]);
                pendingDownloads.clear();
                new DownloadWorker().execute(tasks);
            }
            // Post-increment compares the old value: from 0, runs with values 0 to 14 only
            // increment, and the run that finds 15 enters, so after the first entry the user id is
            // re-copied every 16 wake-ups (16 minutes at 60,000 ms). The -1 check short-circuits,
            // so no increment happens while waiting for a user.
            if (syncCounter == -1 || syncCounter++ == 15) {
                if (userId != null && !userId.isEmpty()) {
                    CommonUtilities.USER_ID = userId;
                    syncCounter = 0;
                    // Resets the loop delay to 60,000 ms each time the user id is copied.
                    periodicIntervalMs = 60 * 1000;
                } else {
                    // Without a user id the counter goes back to -1, so every following wake-up
                    // checks again until one is set.
                    syncCounter = -1;
                }
            }
            downloadHandler.postDelayed(downloadRunnable, periodicIntervalMs);
        }
    };

    private Runnable logCleanerRunnable = new Runnable(){
        @Override
        public void run() {
            logger.info("LogCleaner", "Awake");
            if(AppSettings.filesFolderName != null) {
                // Once the files folder is known, the config file moves under the project's
                // external data directory; the same path is then used by storeNotificationConfig.
                logDirectory = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+AppSettings.projectKey+"/" + AppSettings.filesFolderName + "/" + AppSettings.appConfigFileName;
            }
            AppConfigXml appConfigCreator = new AppConfigXml(logDirectory);
            try {
                AppConfigXml.AppConfigEntry logConfiguration = appConfigCreator.readConfig("LogsConfig");
                // A missing LogsConfig entry means no clean has been recorded, so one is run and
                // the entry is created.
                if (logConfiguration == null) {
                    saveLogCleanTimestamp(appConfigCreator, true);
                } else {
                    String lastDate = logConfiguration.getLastLogDeleteDate();
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                    long logCurTS = calendar.getTimeInMillis();
                    String curDate = AppUtils.formatDateMillis(logCurTS+"");
                    // Dates are compared as formatted strings, so a clean is queued at most once
                    // per calendar day as formatAppUtils produces it; two runs on the same day
                    // leave the logs alone.
                    if(!lastDate.equals(curDate)){
                        logger.info("AutoCleanLogs - Date different and it will clean the logs");
                        saveLogCleanTimestamp(appConfigCreator, false);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The next log check is queued on every run, also when the day was already cleaned
            // or the config could not be read.
            logCleanHandler.postDelayed(logCleanerRunnable, storeInTimeoutMs);
        }

        private void saveLogCleanTimestamp(final AppConfigXml appConfigCreator, final boolean isCreate){
            // The queueing and config write happen off the main thread through
            // ServerUtilities.runAsync; the Handler loop does not wait for them.
            ServerUtilities.runAsync(new Callback() {
                @Override
                public void handle(Object... args) {
                    try{
                        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                        long currentTSInMillis = calendar.getTimeInMillis();
                        String logCurrentTSInMillis = currentTSInMillis+"";
                        JSONObject object = new JSONObject();
                        object.put("methodName", "periodicLogsCleaner");
                        object.put("CurrentTimeInMilli", logCurrentTSInMillis);
                        // The actual log deletion is done by whatever JobQueue consumer handles
                        // the "periodicLogsCleaner" method name, not here.
                        JobQueue.enqueue(object);
                        logger.info("AutoLogDelete: Added to JobsQueue");
                        // isCreate chooses between writing a new LogsConfig entry and updating the
                        // existing one, both with the same timestamp and its formatted date.
                        if(isCreate){
                            appConfigCreator.saveLogsConfig("LogsConfig", logCurrentTSInMillis, AppUtils.formatDateMillis(logCurrentTSInMillis));
                            logger.info("AutoLogDelete: Created config xml file");
                        }else{
                            appConfigCreator.updateLogsConfig(logCurrentTSInMillis, AppUtils.formatDateMillis(logCurrentTSInMillis));
                            logger.info("AutoLogDelete: Updated config xml file");
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Wraps a toast so it can be posted to toastHandler from a background thread and shown on the
     * thread that owns the Handler.
     */
    public class ToastRunnable implements Runnable {
        private String message;
        private int duration;

        public ToastRunnable(String message, int duration) {
            this.message = message;
            this.duration = duration;
        }
        @Override
        public void run() {
            Toast.makeText(getApplicationContext(), message, duration).show();
        }
    }

    private Runnable storeInTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.v("storeInTimeout", "Awake");
            DataInventoryXML dataInventoryXml = null;
            // Reads the same jobs file as appJobsJob, under the project folder when known,
            // otherwise directly under external storage.
            if(AppSettings.filesFolderName != null){
                dataInventoryXml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+AppSettings.projectKey+"/" + AppSettings.filesFolderName + "/" + AppSettings.appJobsFileName);
            }else {
                dataInventoryXml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/" + AppSettings.appJobsFileName);
            }
            try {
                DataInventoryXML finalDataInventoryXml = dataInventoryXml;
                ServerUtilities.runAsync(new Callback() {
                    @Override
                    public void handle(Object... args) {
                        try{
                            List<DataInventoryXML.DataInventoryModel> storeInTimeoutModels = finalDataInventoryXml.getTimeLimitModels();
                            if (storeInTimeoutModels != null) {
                                for (DataInventoryXML.DataInventoryModel storeInTimeoutModel : storeInTimeoutModels) {
                                    // Each stored value is parsed as epoch milliseconds; a
                                    // non-numeric value throws and ends the loop for all remaining
                                    // models through the catch below.
                                    long storeInTimestampInMilli = Long.parseLong(storeInTimeoutModel.getDateInMilli());
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));
                                    long currentTSInMillis = calendar.getTimeInMillis();
                                    // A negative age means the device clock is behind the stored
                                    // store-in time, so a clock warning is shown instead of the
                                    // timeout check.
                                    if (currentTSInMillis - storeInTimestampInMilli < 0) {
                                        ToastRunnable toastTask = new ToastRunnable("Your mobile date is incorrect. Please set date and time.", 20000);
                                        toastHandler.post(toastTask);
                                        logger.debug("Mobile date Incorrect while checking storeIn Timeout.");
                                    } else {
                                        // check if 8 hours is passed after in timestamp
                                        long storeInTimeInMillis = currentTSInMillis - storeInTimestampInMilli;
                                        // Example: store-in stored at T and now T + 9 h gives
                                        // 32,400,000 ms, which is at least 28,800,000, so the
                                        // toast appears; at T + 7 h (25,200,000) nothing is shown.
                                        if (storeInTimeInMillis >= storeInTimeoutMs) {
                                            ToastRunnable toastTask = new ToastRunnable("Your Store-In have been more than 8 hours. Please Store-Out now!", 20000);
                                            toastHandler.post(toastTask);
                                            logger.debug("Store-In timeout for Store-In at " + storeInTimeoutModel.getDateInMilli());
                                        }
                                    }
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Rescheduled on the main thread right after handing the check to runAsync, so the
            // next check comes eight hours later regardless of the async result.
            storeInTimeoutHandler.postDelayed(storeInTimeoutRunnable, storeInTimeoutMs);

        }
    };

    private SmartScheduler.JobScheduledCallback backendSyncJob = new SmartScheduler.JobScheduledCallback(){

            @Override
            public void onJobScheduled(final Context context, Job job) {

                Log.v("backendDataSyncTask","backendDataSyncTask Awake");

                // Read the logged-in user from the application data
                JSONArray appSettingsObjects = (JSONArray) Database.executeRawQuery("SELECT * FROM application_data WHERE property='user'");
                final SmartScheduler scheduler = SmartScheduler.getInstance(context);
                if(appSettingsObjects.length() > 0) {
                    try {
                        // Marks that a regular scheduled run has begun, clearing the flag that
                        // startBackendSync sets.
                        syncEnabled = false;

                        final String methodName = "BackendUserDataSync";

                        Log.v(methodName, "BackendUserDataSynchroniser Started");

                        long startTime = System.currentTimeMillis();

                        try {
                            final String userId = appSettingsObjects.getJSONObject(0).getString("value");

                            // Sync the data
                            TableSync.syncDataFromServer(userId, streamItemPersistLimit, downloadImagesInBackend, imageDirectory, dataFetchLimit, progressBarEnabled);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Reschedule sync
                            scheduler.removeJob(99926);
                            scheduleJob(context, 0, 99926, backendSyncJob, 2, "JobTestPeriodicTaskTag", backgroundJobIntervalMs);
                        }
                        long endTime = System.currentTimeMillis();

                        Log.v(methodName, "BackendUserDataSynchroniser TimeTaken : " + ((endTime - startTime) / 1000));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        };

    private SmartScheduler.JobScheduledCallback backendTimeUpdateJob = new SmartScheduler.JobScheduledCallback() {

        @Override
        public void onJobScheduled(final Context appContext, final Job job) {
            InputStream responseStream = null;
            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            Log.v("backendJobTimeUpdator","backendJobTimeUpdatorCallback Awake");
            final SmartScheduler scheduler = SmartScheduler.getInstance(appContext);
            try {
                // The request asks the server for the JOBPARAMS option data of the configured
                // client LOB, compressed.
                String url = ConfigStore.getValue("SERVER_URL") + "/index?action=fetchdata&cnName=OptionData&supressGlobalFilter=true&&cnVal@@key=JOBPARAMS&isToCompress=true&lob=" + ConfigStore.getValue("CLIENT_LOB");
                responseStream = ServerUtilities.commonGET(url);
                if (responseStream != null) {
                    inputStreamReader = new InputStreamReader(responseStream, "UTF-8");
                    bufferedReader = new BufferedReader(inputStreamReader);
                    JsonParser jsonParse = new JsonParser();
                    // Gson parses the stream into a tree, which is serialized back to a string so
                    // org.json can read it as an array; the first element holds the parameters.
                    JsonElement je = jsonParse.parse(bufferedReader);
                    String callBackString = je.toString();
                    JSONArray callBackArr = new JSONArray(callBackString);

                    if(callBackArr.length() > 0){
                        JSONObject firstObj = callBackArr.getJSONObject(0);
                        // Each key is optional; keys missing from the response leave the current
                        // static value unchanged.
                        if(firstObj.has("BACKGROUND_JOB_RUN_INTERVAL")) {
                            backgroundJobIntervalMs = (firstObj.getInt("BACKGROUND_JOB_RUN_INTERVAL"));
                        }

                        if(firstObj.has("QUICK_BJ_RUN")){
                            quickJobRun = firstObj.getInt("QUICK_BJ_RUN");
                        }

                        if(firstObj.has("STREAM_ITEM_PERSIST_LIMIT")) {
                            streamItemPersistLimit = (firstObj.getInt("STREAM_ITEM_PERSIST_LIMIT"));
                        }

                        if(firstObj.has("DOWNLOAD_IMAGES_IN_BACKEND")) {
                            downloadImagesInBackend = (firstObj.getBoolean("DOWNLOAD_IMAGES_IN_BACKEND"));
                        }

                        if(firstObj.has("DATA_FETCH_LIMIT")) {
                            dataFetchLimit = (firstObj.getInt("DATA_FETCH_LIMIT"));
                        }

                        if(firstObj.has("DATA_PROGRESS_BAR_FEATURE_ENABLE")) {
                            progressBarEnabled = (firstObj.getBoolean("DATA_PROGRESS_BAR_FEATURE_ENABLE"));
                        }
                    }

                    // Only a non-null response reaches this remove-and-re-add at the six-hour
                    // jobUpdateIntervalMs.
                    scheduler.removeJob(99925);
                    scheduleJob(appContext, 0, 99925, backendTimeUpdateJob, 2, "backendJobTimeUpdatorCallbackTag", jobUpdateIntervalMs);
                }
            } catch (Exception callBackGetCallException) {
                callBackGetCallException.printStackTrace();
            } finally {
                // Start the sync job if it is not scheduled yet
                if(!scheduler.contains(99926)) {
                    scheduleJob(appContext, 0, 99926, backendSyncJob, 2, "JobTestPeriodicTaskTag", 1000);
                }
                // Closes the reader chain and the raw stream whichever of them were opened.
                AppUtils.closeQuietly(inputStreamReader,bufferedReader,responseStream);
            }
        }

    };


    private SmartScheduler.JobScheduledCallback appJobsJob = new SmartScheduler.JobScheduledCallback() {

        @Override
        public void onJobScheduled(final Context context, Job job) {

            Log.v("appJobsSyncTask","appJobsSyncTask Awake");

            final SmartScheduler scheduler = SmartScheduler.getInstance(context);

            // Without a network the callback returns at once and does not reschedule itself from
            // here.
            if(isNetworkAvailable()){
                DataInventoryXML dataInventoryXml = null;
                if(AppSettings.filesFolderName != null){
                    dataInventoryXml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/Android/data/"+AppSettings.projectKey+"/" + AppSettings.filesFolderName + "/" + AppSettings.appJobsFileName);
                }else {
                    dataInventoryXml = new DataInventoryXML(Environment.getExternalStorageDirectory().getPath() + "/" + AppSettings.appJobsFileName);
                }

                final DataInventoryXML finalDataInventoryXml = dataInventoryXml;
                try {
                    // The file read and uploads run on a Needle background thread, and the
                    // reschedule at the end of that Runnable runs after the uploads finish.
                    Needle.onBackgroundThread().execute(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                List<DataInventoryXML.DataInventoryModel>  dataInventoryModels = finalDataInventoryXml.getInventoryModels();
                                if(dataInventoryModels != null){

                                    // With the inter-server flag set to "true", only Pending items
                                    // are uploaded and all others get a status query; otherwise
                                    // every item is uploaded again whatever its status.
                                    if(ConfigStore.getValue("INTER_SERVER_ENABLE") != null && ConfigStore.getValue("INTER_SERVER_ENABLE").equals("true")) {
                                        List<String> referenceIdsList = new ArrayList<String>();
                                        JSONObject mediaBlopKeyJsonObject = new JSONObject();
                                        for (DataInventoryXML.DataInventoryModel dataInventoryModel : dataInventoryModels) {
                                            // Pending items are uploaded; the reference ids of the others are collected for the status check.
                                            if (dataInventoryModel.getStatus().equalsIgnoreCase("Pending")) {
                                                if (dataInventoryModel.getDataParam().equals("MultiUpload")) {
                                                    ServerUtilities.processDataInventoryModel(dataInventoryModel);
                                                } else if (dataInventoryModel.getDataParam().equals("SimpleUpload")) {
                                                    ServerUtilities.processSimpleInventoryModel(dataInventoryModel);
                                                }
                                            } else {
                                                referenceIdsList.add(dataInventoryModel.getReferenceId());
                                            }
                                        }

                                        // Status results for the non-pending items are applied in
                                        // processPendingResponses using the same model list.
                                        processPendingResponses(referenceIdsList, dataInventoryModels);
                                    }else{
                                        logger.info("JobsTimerService" + "  wokeup with " + dataInventoryModels.size() + " number of pending nodes.");
                                        for (DataInventoryXML.DataInventoryModel dataInventoryModel : dataInventoryModels) {
                                            if (dataInventoryModel.getDataParam().equals("MultiUpload")) {
                                                ServerUtilities.processDataInventoryModel(dataInventoryModel);
                                            } else if (dataInventoryModel.getDataParam().equals("SimpleUpload")) {
                                                ServerUtilities.processSimpleInventoryModel(dataInventoryModel);
                                            }
                                        }
                                        logger.info("JobsTimerService" + "  wokeup with " + dataInventoryModels.size() + " number of pending nodes.");
                                    }
                                }
                            }catch(Exception e){
                                Log.e("appJobsSyncTask",String.valueOf(e.getMessage()));
                                logger.info("TimerTask");
                                e.printStackTrace();
                            }
                            // Rescheduling
                            scheduler.removeJob(99927);
                            scheduleJob(context, 0, 99927, appJobsJob, 2, "appJobsPeriodicTag", backgroundJobIntervalMs);
                        }
                    });
                } catch (Exception callBackGetCallException) {
                    // Rescheduling
                    scheduler.removeJob(99927);
                    scheduleJob(context, 0, 99927, appJobsJob, 2, "appJobsPeriodicTag", backgroundJobIntervalMs);
                    callBackGetCallException.printStackTrace();
                }
            }
        }
    };

    private SmartScheduler.JobScheduledCallback outletSortJob = new SmartScheduler.JobScheduledCallback() {

        @Override
        public void onJobScheduled(final Context context, Job job) {

            Log.v("outletSortTask","outletSortTask Awake");
            final SmartScheduler scheduler = SmartScheduler.getInstance(context);
            try {
                Needle.onBackgroundThread().execute(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            OutletDistanceUpdater outletDistanceUpdater = new OutletDistanceUpdater();
                            // A true result keeps the job running every outletSortDelayMs; false
                            // removes it for good until onCreate schedules it again.
                            boolean success = outletDistanceUpdater.updateConfiguredTables();
                            if(success) {
                                scheduler.removeJob(99928);
                                scheduleJob(context, 2, 99928, outletSortJob, 2, "outletSortPeriodicTag", outletSortDelayMs);
                            }else{
                                scheduler.removeJob(99928);
                            }
                        }catch(Exception e){
                            // An exception inside the update neither reschedules nor removes the
                            // job, so what happens next depends on the scheduler's own handling of
                            // id 99928.
                            Log.e("outletSortTask",String.valueOf(e.getMessage()));
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception callBackGetCallException) {
                scheduler.removeJob(99928);
                scheduleJob(context, 2, 99928, outletSortJob, 2, "outletSortPeriodicTag", outletSortDelayMs);
                callBackGetCallException.printStackTrace();
            }

        }
    };

    private static void downloadFile(DownloadTask downloadTask) {
        OutputStream output = null;
        InputStream input = null;
        try {

            // Two reads of the URL happen: connect() on one connection, then url.openStream() for
            // the data itself; the content length value is not used.
            URL url = new URL(downloadTask.getUrl());
            URLConnection connection = url.openConnection();
            connection.connect();
            connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream());
            // A "file:/" prefix is stripped from the folder so a file URI string becomes a plain
            // path; the file name is appended after "/".
            output = new FileOutputStream(downloadTask.getFolder().replace("file:/","") + "/" + downloadTask.getFileName());

            // Copies in 1,024-byte chunks until read returns -1 at end of stream.
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();

            // DownloadProcessor keeps downloadedUrls (the URLs being fetched); this worker never adds to it.
            downloadedUrls.remove(downloadTask.getUrl());

        } catch (IOException e) {
            // Only IOException is caught here, so a failed file leaves its URL in downloadedUrls
            // and the worker moves on to the next task.
            e.printStackTrace();
        } finally {
            // Streams are closed in both outcomes; a partly written file is left on disk after an
            // IOException.
            AppUtils.closeQuietly(input,output);
        }
    }

    class DownloadWorker extends AsyncTask<DownloadTask, Void, Boolean> {
        @Override
        protected Boolean doInBackground(DownloadTask... params) {
            try {
                // Tasks run one after another on the AsyncTask's background thread; because
                // downloadFile handles IO errors itself, one bad URL does not stop the rest of the
                // batch.
                for (DownloadTask downloadTask : params) {
                    downloadFile(downloadTask);
                }
                return true;
            } catch (Exception e) {
                // False is returned only for exceptions other than IOException, which end the loop
                // early.
                return false;
            }
        }
    }

    public static void storeNotificationConfig(final String notificationDate) {
        // Uses the current logDirectory, which is the fallback external-storage path until the log
        // cleaner has run once.
        final AppConfigXml appConfigCreator = new AppConfigXml(logDirectory);
        try {
            AppConfigXml.AppConfigEntry notificationConfiguration = appConfigCreator.readConfig("NotificationConfig");
            // Creates the NotificationConfig entry when missing and updates it otherwise; the
            // passed date is stored along with the current time.
            if (notificationConfiguration == null) {
                writeConfigTimestamp(notificationDate, appConfigCreator, true);
            }else{
                writeConfigTimestamp(notificationDate, appConfigCreator, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeConfigTimestamp(String notificationDate, AppConfigXml appConfigCreator, boolean isCreate) {
        try{
            SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            Date date = new Date();
            String formattedDate = formatter.format(date);
            // Formatting to whole seconds and parsing back drops the milliseconds: 12:00:05.789
            // becomes 12:00:05.000, so backendUTime is a multiple of 1,000.
            date = formatter.parse(formattedDate);
            String backendUTime = date.getTime() + "";

            if(isCreate){
                appConfigCreator.saveNotificationConfig("NotificationConfig", formattedDate, backendUTime, notificationDate);
            }else{
                appConfigCreator.updateNotificationConfig(formattedDate, backendUTime, notificationDate);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void startBackendSync(Context context){
        try{
            String backgroundJobSync = ConfigStore.getValue("RUN_BACKGROUND_DATA_SYNC_JOB");
            if(backgroundJobSync != null && backgroundJobSync.equals("RUN")) {
                syncEnabled = true;
                JSONArray appSettingsObjects = (JSONArray) Database.executeRawQuery("SELECT * FROM application_data WHERE property='isLoggedOut'");
                // The sync is restarted only when an isLoggedOut row exists and TableSync reports
                // no changeless tables.
                if(appSettingsObjects.length() > 0 && TableSync.changelessTables.length() == 0){
                    final SmartScheduler scheduler = SmartScheduler.getInstance(context);
                    // Restart the sync job right away
                    scheduler.removeJob(99926);
                    scheduleJob(context, 0, 99926, backendSyncJob, 2, "JobTestPeriodicTaskTag",1000);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isNotDownloaded(String url){
        // True for any URL not currently in downloadedUrls, including ones never queued.
        return !downloadedUrls.contains(url);
    }

    public boolean isNetworkAvailable() {
        // check if network is available
        try{
            ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
            // Counts a network that is still connecting as available; no active network or any
            // exception yields false.
            return ((networkInfo != null) && networkInfo.isConnectedOrConnecting());
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    private void initLogging() {

        ch.qos.logback.classic.LoggerContext loggerContext=(ch.qos.logback.classic.LoggerContext)org.slf4j.LoggerFactory.getILoggerFactory();
        // Resetting the logback context drops any appenders and levels set before, so this file
        // appender becomes the root logger's only output.
        loggerContext.reset();
        String baseDirectory = "";
        if(AppSettings.filesFolderName != null) {
            baseDirectory = Environment.getExternalStorageDirectory().getPath()+ "/Android/data/"+AppSettings.projectKey+"/" + AppSettings.filesFolderName;
        }else {
            baseDirectory = Environment.getExternalStorageDirectory().getPath();
        }
        ch.qos.logback.core.rolling.RollingFileAppender<ch.qos.logback.classic.spi.ILoggingEvent> fileAppender = new ch.qos.logback.core.rolling.RollingFileAppender<>();
        fileAppender.setAppend(true);
        fileAppender.setContext(loggerContext);
        // The live log file is the logs file name with ".txt" in the project folder, or at the
        // root of external storage when no folder name is set.
        fileAppender.setFile(baseDirectory + "/"+AppSettings.logsFileName+".txt");

        ch.qos.logback.core.rolling.TimeBasedRollingPolicy<ch.qos.logback.classic.spi.ILoggingEvent> rollingPolicy = new ch.qos.logback.core.rolling.TimeBasedRollingPolicy<>();
        // With a bare %d logback rolls the file once per day, naming old files by date; maxHistory
        // 3 keeps three rolled files and deletes older ones.
        rollingPolicy.setFileNamePattern(baseDirectory + "/" + AppSettings.logsFileName +".%d.txt");
        rollingPolicy.setMaxHistory(3);
        // The policy needs its parent appender and context set before start(), and the appender
        // needs the started policy and encoder before its own start().
        rollingPolicy.setParent(fileAppender);
        rollingPolicy.setContext(loggerContext);
        rollingPolicy.start();
        fileAppender.setRollingPolicy(rollingPolicy);

        ch.qos.logback.classic.encoder.PatternLayoutEncoder encoder = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
        encoder.setPattern("%d{dd:MM HH:mm:ss.SSS} [%thread] %-5level - %msg%n");
        encoder.setContext(loggerContext);
        encoder.start();
        fileAppender.setEncoder(encoder);
        fileAppender.start();

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger)org.slf4j.LoggerFactory.getLogger("ROOT");
        // At INFO level the logger.debug calls in this class are not written to the file.
        rootLogger.setLevel(ch.qos.logback.classic.Level.INFO);
        rootLogger.addAppender(fileAppender);

        // Prints logback's internal status messages, which shows whether the appender and policy
        // started.
        ch.qos.logback.core.util.StatusPrinter.print(loggerContext);
    }
    /**
     * Schedules a job with the smart scheduler.
     * @param appContext  Context
     * @param networkType network type that the job requires
     * @param jobId       job ID
     * @param callBack    callback run when the job fires
     * @param jobType     type passed to the job builder
     * @param tag         periodic task tag of the job
     * @param interval    interval in milliseconds
     */
    private void scheduleJob(final Context appContext, int networkType, int jobId, final SmartScheduler.JobScheduledCallback callBack, int jobType, String tag, long interval) {

        // The scheduler identifies a job by jobId, and callers cancel that id before rescheduling
        // so that each id has only one pending job.
        Job.Builder appJob = new Job.Builder(jobId, callBack, jobType, tag);
        // The same interval serves as the first delay and as the period between runs, as passed to
        // the job builder.
        appJob.setIntervalMillis(interval);
        appJob.setRequiredNetworkType(networkType);

        final SmartScheduler scheduler = SmartScheduler.getInstance(appContext);

        // A rejected job is not logged or retried; the caller simply has no job under that id.
        if (scheduler.addJob(appJob.build())) {
            logger.info("JobId : " + jobId +  " created successfully");
        }
    }

    public static void processPendingResponses( List<String> referenceIdsList, List<DataInventoryXML.DataInventoryModel> dataInventoryModels) throws IOException, JSONException {
        // Process interserver APIs

        if(referenceIdsList.size() > 0) {
            String bulkResponseURL = ConfigStore.getValue("INTER_SERVER_URL");

            Map<String, String> pendingHeaders = new HashMap<String, String>();
            // The ids travel as one header in List.toString form, for example "[id1, id2]".
            pendingHeaders.put("referenceId", referenceIdsList.toString());
            JSONObject requestStatusObj = new JSONObject();
            requestStatusObj.put("online", "false");
            requestStatusObj.put("requestStatus", "Request in process");
            String interSeverResponse = ServerUtilities.simplePost(bulkResponseURL, requestStatusObj, pendingHeaders);
            JSONObject responseJson = new JSONObject(interSeverResponse);
            // The response is an object keyed by reference id; names() returns null for an empty
            // object, which the loop condition treats as no entries.
            JSONArray keys = responseJson.names();
            // process interserver response
            for (int refIndex = 0; keys != null && refIndex < keys.length(); refIndex++) {
                String referenceKey = keys.getString(refIndex);
                JSONObject responseObj = responseJson.getJSONObject(referenceKey);

                DataInventoryXML.DataInventoryModel dataInventoryModel = null;
                for (DataInventoryXML.DataInventoryModel dataInventoryModelIngoing : dataInventoryModels) {
                    // Ids are matched case-insensitively. A response key that matches no model
                    // is skipped.
                    if (dataInventoryModelIngoing.getReferenceId().equalsIgnoreCase(referenceKey)) {
                        dataInventoryModel = dataInventoryModelIngoing;
                        break;
                    }
                }
                if (dataInventoryModel == null) {
                    continue;
                }

                JSONObject headers = responseObj.getJSONObject("headers");
                String contentType = headers.getString("Content-Type");
                // Drops parameters after the first ";", so "application/json; charset=utf-8" gives
                // "application/json".
                String mimeType = contentType.split(";")[0];
                int statusCode = responseObj.getInt("statusCode");

                if (dataInventoryModel.getDataParam().equals("MultiUpload")) {
                    List<String> failedURL = new ArrayList<String>();

                    String blopUploadStatus = dataInventoryModel.getBlopUpload();
                    String blopUploadUrlStatus = dataInventoryModel.getBlopUploadUrls();

                    DesEncryptor encryptor = new DesEncryptor();

                    // When upload URLs exist but the blob upload status is false or N/A, the blob
                    // key is sent first and the status update waits for a later run.
                    if (!"N/A".equalsIgnoreCase(blopUploadUrlStatus) && ("false".equalsIgnoreCase(blopUploadStatus) || "N/A".equalsIgnoreCase(blopUploadStatus))) {
                        ServerUtilities.putBlobkey(dataInventoryModel);
                    } else if (("false".equalsIgnoreCase(blopUploadStatus) || "N/A".equalsIgnoreCase(blopUploadStatus)) && "N/A".equalsIgnoreCase(blopUploadUrlStatus) || "true".equalsIgnoreCase(blopUploadStatus) && !"N/A".equalsIgnoreCase(blopUploadUrlStatus)) {
                        JSONObject ammentJsonObj = new JSONObject();
                        ServerUtilities.updateblopUploadUrls(dataInventoryModel, ammentJsonObj);
                        // The freshly built JSON object is filled by updateblopUploadUrls and then
                        // passed on so the status update can use it.
                        ServerUtilities.updateStatusProcessDataInventryModel(statusCode, contentType,dataInventoryModel,ammentJsonObj,blopUploadUrlStatus,blopUploadStatus);
                    }
                }else if (dataInventoryModel.getDataParam().equals("SimpleUpload")){
                    // Simple uploads get the full content type plus the bare mime type and the
                    // status code for their update.
                    ServerUtilities.updateStatusSimpleDataInventryModel(statusCode, contentType,mimeType,dataInventoryModel);
                }
            }
        }
    }
}

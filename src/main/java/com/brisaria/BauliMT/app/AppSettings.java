/*
 * Loads application-wide settings once, when the class is first used, by reading named keys from
 * ConfigStore into public static fields that other code reads directly; DesEncryptor, for example,
 * takes its key from credentialEncryptKey. Numeric keys go through Integer.parseInt or
 * Long.parseLong, so a missing or non-numeric value makes the static initializer throw and leaves
 * the class unusable for the rest of the process. Boolean keys use Boolean.parseBoolean, which
 * gives true only for "true" in any letter case and false for anything else, including null.
 */
package com.brisaria.BauliMT.app;

public class AppSettings {
    public static final String clientName;
    public static final String filesFolderName;
    public static final String appConfigFileName;
    public static final String appJobsFileName;
    public static final String logsFileName;
    public static final String appJobsCopyFile;
    public static final String entryPage;
    public static final String senderId;
    public static final String projectKey;
    public static final int logsKeepingDuration;
    public static final String credentialEncryptKey;
    public static final int defaultDownloadThreadCount;
    public static final int xmlNodeUnlockThreshold;
    public static final boolean reqIdIgnore;
    /**
     * lastUpdateNotification, xmlEnabled, periodicLocationServicesRequired, minTimeInOutlet,
     * maxTime and uiUpdated are not final, so any code can reassign them after loading; the
     * remaining fields keep the values read here.
     */
    public static boolean lastUpdateNotification;
    public static boolean xmlEnabled;
    public static boolean periodicLocationServicesRequired;
    public static long minTimeInOutlet;
    public static final int pushNotificationTxtLength;
    public static long maxTime;
    public static boolean uiUpdated;

    static {
        clientName = ConfigStore.getValue("CLIENT_NAME");
        filesFolderName = ConfigStore.getValue("Files_Folder_Name");
        appConfigFileName = ConfigStore.getValue("APP_CONFIG_FILE_NAME");
        appJobsFileName = ConfigStore.getValue("APPJOBS_FILE_NAME");
        logsFileName = ConfigStore.getValue("LOGS_FILE_NAME");
        appJobsCopyFile = ConfigStore.getValue("APPJOBS_COPY_FILE");
        entryPage = ConfigStore.getValue("ENTRY_PAGE");
        senderId = ConfigStore.getValue("SENDER_ID");
        // Unlike the values around it, projectKey does not come from ConfigStore but from the
        // package name that ApplicateProject has stored.
        projectKey = ApplicateProject.getStoredPackageName();
        logsKeepingDuration = Integer.parseInt(ConfigStore.getValue("LOGS_KEEPING_DURATION"));
        credentialEncryptKey = ConfigStore.getValue("CRENDENTIAL_ENCRYPKEY");
        defaultDownloadThreadCount = Integer.parseInt(ConfigStore.getValue("DEFAULT_DOWNLOAD_THREAD_COUNT"));
        xmlNodeUnlockThreshold = Integer.parseInt(ConfigStore.getValue("XML_NODE_UNLOCK_THRESHOLD"));
        reqIdIgnore = Boolean.parseBoolean(ConfigStore.getValue("REQIDIGNORE"));
        lastUpdateNotification = Boolean.parseBoolean(ConfigStore.getValue("lastUpdateNotification"));
        xmlEnabled = Boolean.parseBoolean(ConfigStore.getValue("XML"));
        periodicLocationServicesRequired = Boolean.parseBoolean(ConfigStore.getValue("PERIODIC_LOCATION_SERVICES_REQUIRED"));
        // the isupdatedUI value is read but not kept
        Boolean.parseBoolean(ConfigStore.getValue("isupdatedUI"));
        minTimeInOutlet = Long.parseLong(ConfigStore.getValue("MIN_TIME_IN_OUTLET"));
        pushNotificationTxtLength = Integer.parseInt(ConfigStore.getValue("Push_Notification_Txt_Length"));
        maxTime = Long.parseLong(ConfigStore.getValue("maxTime"));
        // uiUpdated starts as true on every load, whatever the configuration holds.
        uiUpdated = true;
    }
}

package com.brisaria.BauliMT.app;

/**
 * State shared by the plug-ins and services: the signed-in user and the blob store account.
 */
public class CommonUtilities {
    public static String USER_ID = "";
    public static String PASS_ID = "";
    public static String Account_Name;
    public static String Account_Key;
    public static String Container;
    public static String Blob_Url;
    public static String SERVER_URL = ConfigStore.getValue("SERVER_URL") + "/";
    public static String APP_VERSION;
}

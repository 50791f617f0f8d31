package com.galnovel2.config;

import com.galnovel.csj.PrefsStore;

/** The app's settings; the remote config and earlier launches fill in the rest. */
public class config {
    public static String appname = "Galnovel";
    public static String appkey = "galnovel";
    public static String ispopup = "y";
    /** The class name of the screen the splash leaves for. */
    public static String pkg = "com.galnovel.csj.ad.activity.MainActivity";

    /**
     * Empty means no token yet. HttpRequester then sends no token header.
     */
    public static String token = "";
    /**
     * Empty until the remote config fills it.
     */
    public static boolean[] tableAdjust = new boolean[0];
    public static int adsInterval;
    public static int adsPoptime;
    public static int rateTolerance;
    public static int tablescrTimes;
    public static int spreaddlRate;
    public static int tablescrdlRate;
    public static boolean isOpenAd;

    /** Restores the token and the download rates stored by earlier launches. */
    public static void init() {
        // The casts depend on the stored types. token must be stored as a String and the rates as
        // ints.
        token = (String) PrefsStore.get("token", "");
        // The field's current value is the default, so a missing key leaves the rate unchanged.
        spreaddlRate = (int) PrefsStore.get("spreaddlRate", spreaddlRate);
        tablescrdlRate = (int) PrefsStore.get("tablescrdlRate", tablescrdlRate);
    }
}

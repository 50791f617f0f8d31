/*
 * Holds the endpoint URLs, each built once from SERVER when the class loads, and the field names
 * the app reads from the server's JSON replies.
 */
package com.galnovel.csj;

/** The app server's addresses and the names in its JSON replies. */
public class ConfigKeys {
    /** The server; the system property galnovel.server points the app at another one. */
    public static final String SERVER = System.getProperty("galnovel.server", "http://127.0.0.1:8080");
    /**
     * These are fixed when the class initialises, so setting the system property after that does
     * not change them.
     */
    public static final String CONFIG_URL = SERVER + "/config";
    public static final String FIRST_OPEN_URL = SERVER + "/firstOpen";
    public static final String LAUNCH_URL = SERVER + "/launch";
    /**
     * Ends in a slash because an event name is appended directly, so StatTracker requests
     * EVENT_URL followed by, for example, splash_loaded.
     */
    public static final String EVENT_URL = SERVER + "/event/";

    public static final String DATA = "data";
    public static final String TOKEN = "token";
    public static final String COOPEN_OFF = "coopenOff";
    public static final String TABLE_ADJUST = "tableAdjust";
    public static final String SWITCHES = "switches";
    public static final String AD_INFO = "adInfo";
    public static final String ADS_INTERVAL = "adsInterval";
    public static final String ADS_POPTIME = "adsPoptime";
    public static final String RATE_TOLERANCE = "rateTolerance";
    public static final String TABLESCR_TIMES = "tablescrTimes";
    public static final String SPREADDL_RATE = "spreaddlRate";
    public static final String TABLESCRDL_RATE = "tablescrdlRate";
    public static final String SPLASH_CONFIG = "splash";
    public static final String IS_OPEN = "isOpen";
    public static final String IS_OPEN_AD = "isOpenAd";
    public static final String DEVICE_INFO = "deviceInfo";
}

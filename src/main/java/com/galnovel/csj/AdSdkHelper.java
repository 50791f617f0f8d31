/*
 * Keeps the ad SDK manager and the splash slot's code id in statics, both read from the passed
 * adInfo object; get returns null until init has run.
 */
package com.galnovel.csj;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

import org.json.JSONObject;

/** Starts the ad SDK with the remote config's ad info. */
public class AdSdkHelper {
    public static String SPLASH_CODE_ID = "";
    private static TTAdManager manager;

    public static void init(Context context, JSONObject adinfo) {
        SPLASH_CODE_ID = adinfo.optString("splashId");
        manager = TTAdManager.start(context, adinfo.optString("appId"));
    }

    public static TTAdManager get() {
        return manager;
    }
}

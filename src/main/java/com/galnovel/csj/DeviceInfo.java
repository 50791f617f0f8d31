/*
 * Gathers build facts and display size into one JSON object. collect reads the context saved by
 * AppLauncher.init, so that call must come first.
 */
package com.galnovel.csj;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's hardware info. */
public class DeviceInfo {
    public static JSONObject collect() throws JSONException {
        Context context = AppLauncher.getContext();
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("android", Build.VERSION.RELEASE)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("screenWidth", getScreenWidth(context))
                .put("screenHeight", getScreenHeight(context));
    }

    /**
     * Both sizes are raw pixels from the resources' display metrics, not density-independent
     * units.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}

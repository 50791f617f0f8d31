package com.galnovel.csj;

import android.app.Activity;
import android.content.Context;

import com.galnovel2.config.config;

/** Keeps the application context that the app's helpers use. */
public class AppLauncher {
    private static Context context;

    /**
     * Keeps the application context rather than the activity, so this static field does not hold
     * the activity after it ends.
     */
    public static void init(Activity activity) {
        context = activity.getApplicationContext();
    }

    /**
     * Null until init has run, and PrefsStore and DeviceInfo need it.
     */
    public static Context getContext() {
        return context;
    }

    /** Re-reads the stored settings into config, so the rest of the app sees what was just stored. */
    public static void refresh() {
        config.init();
    }
}

/* Stand-in for the ad SDK, which no registry here serves: the SDK started with the app's id. */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {
    private final String appId;

    private TTAdManager(String appId) {
        this.appId = appId;
    }

    public static TTAdManager start(Context context, String appId) {
        return new TTAdManager(appId);
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context, appId);
    }
}

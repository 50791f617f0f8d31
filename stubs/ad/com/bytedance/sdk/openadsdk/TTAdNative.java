/*
 * Stand-in for the ad SDK, which no registry here serves: serves a placeholder splash ad on the main
 * thread, or an error when the SDK has no app id or the slot no code id.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class TTAdNative {
    public interface SplashAdListener {
        void onError(int code, String message);

        void onTimeout();

        void onSplashAdLoad(TTSplashAd ad);
    }

    /** The interaction type of the ads served: 3 opens a page, 4 downloads an app. */
    public static int servedInteractionType = 3;

    private final Context context;
    private final String appId;

    TTAdNative(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * The timeout is ignored, and this stub never calls onTimeout, unlike the SDK.
     */
    public void loadSplashAd(AdSlot adSlot, SplashAdListener listener, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(appId))
                listener.onError(40001, "the ad SDK was not started with an app id");
            else if (TextUtils.isEmpty(adSlot.getCodeId()))
                listener.onError(40002, "the ad slot has no code id");
            else
                listener.onSplashAdLoad(new TTSplashAd(context, servedInteractionType));
        });
    }
}

/*
 * Receives the splash-ad load result from the ad SDK for one SplashActivity. Errors and timeouts
 * leave the splash. A loaded ad's view replaces the container's contents. Interaction callbacks
 * use the activity's reportedFlags so that the load and click statistics are tracked at most once
 * per activity. A skip, or the end of the countdown while the activity is not stopped, leaves the
 * splash. Download-type ads also get a download listener.
 */
package com.galnovel.csj.ad.activity;

import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.galnovel.csj.StatTracker;
import com.galnovel.csj.StatEvents;

class SplashAdLoadListener implements TTAdNative.SplashAdListener {

    final SplashActivity activity;

    SplashAdLoadListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(int code, String message) {
        // String.valueOf turns a null message into the text "null" before logging. The error code
        // is not used.
        Log.d("SplashActivity", String.valueOf(message));
        SplashActivity.callJumpToNext(activity);
    }

    @Override
    public void onTimeout() {
        SplashActivity.callJumpToNext(activity);
    }

    @Override
    public void onSplashAdLoad(TTSplashAd ad) {
        if (ad == null) {
            return;
        }
        // Flag 0 makes sure SPLASH_LOADED is tracked once per activity, even if a load is reported
        // again.
        if (!SplashActivity.getReportedFlags(activity)[0]) {
            StatTracker.track(StatEvents.SPLASH_LOADED);
            SplashActivity.getReportedFlags(activity)[0] = true;
        }
        View view = ad.getSplashView();
        // The view is added only while the container exists and the activity is not finishing.
        // Otherwise the splash is left, and the interaction listener below is still attached.
        if (view != null && SplashActivity.getSplashContainer(activity) != null && !activity.isFinishing()) {
            SplashActivity.getSplashContainer(activity).removeAllViews();
            //把SplashView 添加到ViewGroup中
            SplashActivity.getSplashContainer(activity).addView(view);
        } else {
            SplashActivity.callJumpToNext(activity);
        }
        ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                // Flag 1 limits SPLASH_CLICKED to the first click.
                if (!SplashActivity.getReportedFlags(activity)[1]) {
                    // 第一次点击开屏广告，统计
                    StatTracker.track(StatEvents.SPLASH_CLICKED);
                    SplashActivity.getReportedFlags(activity)[1] = true;
                }
            }

            @Override
            public void onAdShow(View view, int type) {
            }

            @Override
            public void onAdSkip() {
                SplashActivity.callJumpToNext(activity);
            }

            @Override
            public void onAdTimeOver() {
                // SPLASH_TIME_OVER is tracked on every countdown end. When the activity is
                // stopped, leaving is deferred to onResume.
                StatTracker.track(StatEvents.SPLASH_TIME_OVER);
                if (!SplashActivity.isStopped(activity)) {
                    SplashActivity.callJumpToNext(activity);
                }
            }
        });


        // 下载类广告
        if (ad.getInteractionType() == 4) {
            // hasShow turns true on the first onDownloadActive call. The other download callbacks
            // do nothing.
            ad.setDownloadListener(new TTAppDownloadListener() {
                boolean hasShow = false;

                @Override
                public void onIdle() {

                }

                @Override
                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    if (!hasShow) {
                        hasShow = true;
                    }
                }

                @Override
                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                }

                @Override
                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                }

                @Override
                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                }

                @Override
                public void onInstalled(String fileName, String appName) {
                }
            });
        }
    }

}

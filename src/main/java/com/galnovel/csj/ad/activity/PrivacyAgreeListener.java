package com.galnovel.csj.ad.activity;

import android.content.DialogInterface;

import com.galnovel.csj.PrefsStore;

/**
 * Agreeing marks the dialog as answered and starts config loading with the network fetch.
 */
class PrivacyAgreeListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    PrivacyAgreeListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefsStore.put("showPop", false);
        SplashActivity.loadConfigFrom(activity, true);
    }
}

/*
 * Handles the privacy dialog's negative button. The click stores showPop as false and then starts
 * config loading with the network fetch, exactly as the positive button's listener does.
 */
package com.galnovel.csj.ad.activity;

import android.content.DialogInterface;

import com.galnovel.csj.PrefsStore;

class PrivacyDisagreeListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    PrivacyDisagreeListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PrefsStore.put("showPop", false);
        SplashActivity.loadConfigFrom(activity, true);
    }
}

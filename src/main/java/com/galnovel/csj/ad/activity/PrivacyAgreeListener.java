package com.galnovel.csj.ad.activity;

import android.content.DialogInterface;

/**
 * Agreeing starts config loading with the network fetch.
 */
class PrivacyAgreeListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    PrivacyAgreeListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SplashActivity.loadConfigFrom(activity, true);
    }
}

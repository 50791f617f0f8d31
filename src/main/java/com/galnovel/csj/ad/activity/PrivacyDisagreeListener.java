package com.galnovel.csj.ad.activity;

import android.content.DialogInterface;

/**
 * Declining proceeds the same way as agreeing.
 */
class PrivacyDisagreeListener implements DialogInterface.OnClickListener {
    final SplashActivity activity;

    PrivacyDisagreeListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SplashActivity.loadConfigFrom(activity, true);
    }
}

package com.galnovel.csj;

import android.app.Activity;

/** The platform's permission request; the answer arrives in the activity's onRequestPermissionsResult. */
public class PermissionRequester {
    /**
     * Needs API 23 or later. The requestCode comes back with the answer.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}

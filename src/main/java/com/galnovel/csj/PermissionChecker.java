/*
 * Passes straight to Context.checkSelfPermission and returns its granted or denied code unchanged.
 */
package com.galnovel.csj;

import android.content.Context;

/** The platform's permission check. */
public class PermissionChecker {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}

package com.galnovel.csjsdk.Entity;

/**
 * coopen starts true, so opening ads stay on unless the remote config turns them off.
 */
public class SDK {
    /** Whether the app's opening ads are on; the remote config sets it. */
    public static boolean coopen = true;
}

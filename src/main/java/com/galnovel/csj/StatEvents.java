/*
 * Event names appended to EVENT_URL, so each one becomes the last path segment of its report.
 */
package com.galnovel.csj;

/** The events StatTracker reports. */
public class StatEvents {
    public static final String SPLASH_LOADED = "splash_loaded";
    public static final String SPLASH_CLICKED = "splash_clicked";
    public static final String SPLASH_TIME_OVER = "splash_time_over";
}

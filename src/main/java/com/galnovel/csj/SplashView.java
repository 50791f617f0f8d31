package com.galnovel.csj;

import android.content.Context;
import android.widget.FrameLayout;

/** The full-screen container of the splash, and later of the splash ad's view. */
public class SplashView extends FrameLayout {
    public SplashView(Context context) {
        super(context);
        // Opaque ARGB colour, shown until the ad's view is added.
        setBackgroundColor(0xFF3F51B5);
    }
}

package com.galnovel.csj.ad.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galnovel2.config.config;

/** The screen the splash leaves for when config.pkg names no class. */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows only the app's name. AppStart reads this TextView as the content's first child.
        TextView name = new TextView(this);
        name.setText(config.appname);
        setContentView(name);
    }
}

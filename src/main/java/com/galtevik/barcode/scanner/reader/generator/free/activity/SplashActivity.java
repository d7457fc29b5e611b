/*
 * Shows a full-screen splash in the stored theme for one second, then opens MainActivity and
 * finishes itself so that Back does not return to it.
 */
package com.galtevik.barcode.scanner.reader.generator.free.activity;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.prefs.PrefsStore;

import com.bqbchd.qbs.scanner.reader.R;
import com.galtevik.barcode.scanner.reader.generator.free.utility.ActivityNavigator;

public class SplashActivity extends AppCompatActivity {

    //app splash screen


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dark theme must be set before setContentView for the layout to use it.
        if (PrefsStore.getInstance(getApplicationContext()).getBoolean("dark", false))
            setTheme(R.style.DarkTheme);

        // Window features and flags are set before setContentView, which Android requires for
        // requesting window features.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        RelativeLayout body = findViewById(R.id.splashBody);
        // The delayed task runs on the main thread after 1000 ms and passes 0 as both request code
        // and page position.
        body.postDelayed(new Runnable() {
            @Override
            public void run() {
                ActivityNavigator.getInstance().navigate(SplashActivity.this, MainActivity.class, true, 0, 0);
            }
        }, 1000);
    }
}

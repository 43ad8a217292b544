/*
 * Opened from the "about" preference of the settings: shows the app's name and version.
 */
package com.evlevan.crossdj.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.BuildConfig;
import com.evlevan.crossdj.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.forceLandscapeIfNeeded(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView version = findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    }
}

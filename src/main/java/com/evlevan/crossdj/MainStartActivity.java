/*
 * Entry screen that shows a bundled HTML page in a WebView with JavaScript on and opens
 * SplashScreenActivity when the floating button is tapped; shotItnow opens FirebaseBindingAtivity
 * instead.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainStartActivity extends AppCompatActivity {
    private FloatingActionButton start_fabbtn;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.virtualcubasedj.cubasisdjmixer.R.layout.main_start_activity);
        start_fabbtn = (FloatingActionButton)findViewById(com.virtualcubasedj.cubasisdjmixer.R.id.fab_start);
        mWebView =(WebView)findViewById(com.virtualcubasedj.cubasisdjmixer.R.id.start_webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("file:///android_asset/index.html");
        start_fabbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new SplashScreenActivity, and this activity is not finished
                // here.
                Intent i = new Intent(MainStartActivity.this, SplashScreenActivity.class);
                startActivity(i);
            }
        });


    }

    public void shotItnow() {
        Intent i = new Intent(getApplicationContext(), FirebaseBindingAtivity.class);
        startActivity(i);
    }
}

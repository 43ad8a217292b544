/*
 * STAND-IN for the mobile ads SDK's ad screen: an empty full-screen ad with a close button. For a
 * rewarded ad it counts its video down and earns the reward when the video has played to the end;
 * closing earlier earns nothing.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows no served ad, unlike the SDK's AdActivity: only a status line and a Close button, and for
 * a rewarded ad a one-second countdown from VIDEO_MILLIS that earns the reward at zero.
 */
public class AdActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private StandInFullScreenAd ad;
    private TextView status;
    private long videoLeftMillis;

    private final Runnable videoTick = new Runnable() {
        @Override
        public void run() {
            videoLeftMillis -= 1000;
            if (videoLeftMillis <= 0) {
                status.setText("Reward earned");
                ad.onRewardEarned();
            } else {
                status.setText("Video: " + (videoLeftMillis / 1000) + " s");
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = StandInFullScreenAd.take(getIntent());
        if (ad == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.BLACK);
        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setText("Ad");
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        root.addView(status);
        root.addView(close);
        setContentView(root);

        ad.onShown();
        if (ad.isRewarded()) {
            videoLeftMillis = StandInFullScreenAd.VIDEO_MILLIS;
            status.setText("Video: " + (videoLeftMillis / 1000) + " s");
            handler.postDelayed(videoTick, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(videoTick);
        if (ad != null && isFinishing())
            ad.onClosed();
        super.onDestroy();
    }
}

/*
 * The activity checks the storage permission on start. If it is already granted, the decks open at
 * once. Otherwise it asks, and the result callback either opens the decks or shows the explanation
 * and the ask-again button. openDecks starts the song synchronization before launching
 * CrossDJActivity, then closes this screen.
 */
package com.evlevan.crossdj;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage permission gate: asks for CrossDJApplication.STORAGE_PERMISSION, then opens the decks
 * (CrossDJActivity) and finishes. Refused, it says why and offers to ask again.
 */
public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Request code that lets the result callback recognize its own request.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 1;

    private TextView mMessage;
    private Button mAskAgainButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen_activity);
        mMessage = findViewById(R.id.splash_message);
        mAskAgainButton = findViewById(R.id.splash_ask_again);
        // The button is wired now but shows only after a refusal. Each tap sends the request
        // again.
        mAskAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestStoragePermission();
            }
        });

        if (ContextCompat.checkSelfPermission(this, CrossDJApplication.STORAGE_PERMISSION)
                == PackageManager.PERMISSION_GRANTED)
            openDecks();
        else
            requestStoragePermission();
    }

    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(this, new String[]{CrossDJApplication.STORAGE_PERMISSION},
                STORAGE_PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes are left to super.
        if (requestCode != STORAGE_PERMISSION_REQUEST)
            return;
        // An interrupted request returns an empty grantResults array, which is handled like a
        // refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openDecks();
        } else {
            mMessage.setText(R.string.storage_permission_needed);
            mAskAgainButton.setVisibility(View.VISIBLE);
        }
    }

    private void openDecks() {
        SongsSynchronizer.runSynchronization(true);
        startActivity(new Intent(this, CrossDJActivity.class));
        // Finishing removes this screen from the back stack, so Back from the decks does not
        // return here.
        finish();
    }
}

/*
 * Hosts the my-mixes screen and returns the user's pick to the activity that started it. Without
 * storage permission it redirects to the splash screen instead. onMediaSelected asks which deck to
 * use and finishes with "playerIdx" and the media as result extras. loadTrackInDeck finishes with
 * the given intent plus the deck index and the my-mixes table URI. Menu key events get special
 * handling on older LGE-branded devices.
 */
package com.evlevan.crossdj;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evlevan.common.media.MediaInfo;

public class MyMixesActivity extends AppCompatActivity {

 public void shotItnow()
 {

     // Launches FirebaseBindingAtivity from the application context.
     Intent intent=new Intent(getApplicationContext(),FirebaseBindingAtivity.class);
     startActivity(intent);

 }
    public void loadTrackInDeck(Intent intent, int playerIdx) {
        intent.putExtra("playerIdx", playerIdx);
        intent.putExtra("tableUri", CrossMediaStore.MyMixes.CONTENT_URI.toString());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The return keeps setContentView from running once the splash screen has been started and
        // this activity is finishing.
        if (ContextCompat.checkSelfPermission(this, CrossDJApplication.STORAGE_PERMISSION) == PackageManager.PERMISSION_DENIED) {
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
            return;

        }

        setContentView(R.layout.empty_activity);
        getSupportActionBar().setTitle(R.string.my_mixes);
    }



    private boolean mightCrash(int keyCode)
    {
        // True only for the menu key on devices with brand "LGE" and API level at most JELLY_BEAN.
        return keyCode==KeyEvent.KEYCODE_MENU && "LGE".equalsIgnoreCase(Build.BRAND) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key down is consumed, so the framework does not handle the menu key here; the menu opens
        // on key up instead.
        if(mightCrash(keyCode)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        if(mightCrash(keyCode)) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void onMediaSelected(final MediaInfo mediaInfo) {
        // Tracks with zero or negative duration are rejected with a dialog, and no result is set.
        if (mediaInfo.durationMs <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setMessage(R.string.invalid_track_the_duration_is_0)
                    .setPositiveButton(R.string.ok, null).show();
            return;
        }

        AlertDialog.Builder loadInDeckListDialogB = new AlertDialog.Builder(this);
        loadInDeckListDialogB.setTitle(R.string.load_mix_in_deck);
        loadInDeckListDialogB.setItems(new String[]{getString(R.string.load_mix_in_deck_s, "A"), getString(R.string.load_mix_in_deck_s, "B")}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 is deck A (index 0), and any other choice maps to deck B (index 1).
                int playerIdx = (which == 0 ? 0 : 1);
                Intent result = new Intent();
                result.putExtra("playerIdx", playerIdx);
                result.putExtra("mediaInfoKey", mediaInfo);
                setResult(RESULT_OK, result);
                finish();
            }
        });
        loadInDeckListDialogB.show();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CrossDJActivity.displayNotification(this);
    }
}

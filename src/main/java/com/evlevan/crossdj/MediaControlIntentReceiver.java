/*
 * Turns media-button broadcasts into play/pause toggles on a static PlayerFragment reference that
 * other code has to set; while it is null, every event is dropped.
 */
package com.evlevan.crossdj;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class MediaControlIntentReceiver extends BroadcastReceiver {

    static PlayerFragment playerFragment;

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (!intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
            return;
        }
        if (playerFragment == null) {
            return;
        }
        KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
        int action = event.getAction();
        // Only key-down events act, so one press and release toggles once; play, pause, play-pause
        // and headset hook all toggle rather than set a state, so a pause key on a paused player
        // starts it.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    playerFragment.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    playerFragment.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    playerFragment.togglePlayPause();
                    break;
            }
        }
    }
}

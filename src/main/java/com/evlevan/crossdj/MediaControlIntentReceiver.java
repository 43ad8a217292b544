/*
 * Turns media-button broadcasts into play and pause on deck A, whose PlayerFragment sets the
 * static reference when it starts; while it is null, every event is dropped.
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
        // Only key-down events act, so one press and release acts once; play-pause and headset hook
        // toggle, play and pause only act when the deck is in the other state.
        if (action == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    playerFragment.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    if (!playerFragment.isPlaying())
                        playerFragment.togglePlayPause();
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    if (playerFragment.isPlaying())
                        playerFragment.togglePlayPause();
                    break;
            }
        }
    }
}

/*
 * Asks the system for audio focus when playback starts and gives it back when playback stops. It
 * also turns focus changes into pause, lower-volume and restore-volume calls on MixSession. The
 * owner calls init, then setPlaybackState whenever playback starts or stops, then deinit. These
 * calls and the system's focus callbacks share the hasFocus and ducked flags, so that each
 * request, abandon, lower and restore happens once.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.media.AudioManager;

import com.evlevan.common.djmix.MixSession;

/**
 * Holds the audio focus while something plays: losing it pauses the decks, a short loss that
 * allows ducking lowers the master volume until the focus comes back.
 */
public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener {

    private AudioManager audioManager;
    private boolean hasFocus = false;
    private boolean ducked = false;

    /**
     * Uses the application context's AudioManager. Before init, or after deinit, setPlaybackState
     * does nothing.
     */
    public void init(Context context) {
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void deinit() {
        if (audioManager != null && hasFocus) {
            audioManager.abandonAudioFocus(this);
        }
        hasFocus = false;
        audioManager = null;
    }

    public void setPlaybackState(boolean isPlaying) {
        if (audioManager == null || (isPlaying && hasFocus)) {
            return;
        }
        if (!isPlaying) {
            if (hasFocus) {
                audioManager.abandonAudioFocus(this);
            }
            hasFocus = false;
            // no focus gain comes back once abandoned: undo a ducking now
            if (ducked) {
                ducked = false;
                MixSession.handleTransientRestoreVolume();
            }
            return;
        }
        // A refused request leaves hasFocus false, so the next call with isPlaying true asks
        // again.
        hasFocus = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A transient loss keeps hasFocus true, so setPlaybackState(true) does not ask
                // again before AUDIOFOCUS_GAIN arrives. A permanent loss clears it, so the next
                // start requests focus anew.
                hasFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                if (MixSession.isAnythingPlaying()) {
                    MixSession.handlePauseRequest();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // The ducked flag stops repeated duck notices from lowering the volume twice.
                // Focus codes not listed in this switch are ignored.
                if (!ducked) {
                    ducked = true;
                    MixSession.handleTransientLowerVolume();
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                if (ducked) {
                    ducked = false;
                    MixSession.handleTransientRestoreVolume();
                }
                break;
        }
    }
}

/*
 * Registers this receiver for media buttons, and a RemoteControlClient whose pending intent sends
 * button presses back to it as broadcasts. onReceive then turns the toggle, play and pause keys
 * into MixSession requests. The client lives in the shared instance. registerMediaControlClient
 * must run before updateMetadata and setPlaybackState, which do nothing while the client is null.
 * unRegisterMediaControlClient clears the client again.
 */
package com.evlevan.common.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.evlevan.common.djmix.MixSession;

/**
 * The lock-screen controls of systems before media sessions: a RemoteControlClient showing the
 * track and play state, and the receiver of the media buttons it sends.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientManager extends BroadcastReceiver {

    /**
     * Registration, updates and unregistration must all use this one object, because the client is
     * an instance field; onReceive reads no field.
     */
    public static final RemoteControlClientManager instance = new RemoteControlClientManager();

    private RemoteControlClient remoteControlClient;

    public void registerMediaControlClient(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        ComponentName receiver = new ComponentName(context.getPackageName(), getClass().getName());
        am.registerMediaButtonEventReceiver(receiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(receiver);
        // FLAG_IMMUTABLE keeps the broadcast's content fixed; the receiver component is set
        // explicitly, so the presses reach only this class.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
        remoteControlClient = new RemoteControlClient(pendingIntent);
        // Only these three transport flags are advertised, which matches the keys handled in
        // onReceive.
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);
        am.registerRemoteControlClient(remoteControlClient);
    }

    public void unRegisterMediaControlClient(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (remoteControlClient != null) {
            am.unregisterRemoteControlClient(remoteControlClient);
            remoteControlClient = null;
        }
        // The button receiver is unregistered even when no client had been registered.
        am.unregisterMediaButtonEventReceiver(new ComponentName(context.getPackageName(), getClass().getName()));
    }

    public void updateMetadata(String title, String artist, String album, long durationMs) {
        if (remoteControlClient == null) {
            return;
        }
        // editMetadata(true) starts from empty metadata, so no field of the previous track
        // survives; nothing changes until apply.
        remoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, album)
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs)
                .apply();
    }

    public void setPlaybackState(boolean isPlaying, long positionMs, float speed) {
        if (remoteControlClient == null) {
            return;
        }
        remoteControlClient.setPlaybackState(isPlaying ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED,
                positionMs, speed);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A key press arrives as a down and an up event; acting only on ACTION_DOWN stops one
        // press from toggling twice.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        switch (event.getKeyCode()) {
            // The headset hook button acts as the play/pause toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                MixSession.handlePlayPauseRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                MixSession.handlePlayRequest();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                MixSession.handlePauseRequest();
                break;
        }
    }
}

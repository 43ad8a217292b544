/*
 * Runs an automatic two-deck playlist on the shared APMixPlayer, playing one deck while the next
 * track is preloaded on the other. The constructor takes the player from the MixSession AP
 * instance and registers itself for MediaPlayer completion, so finished tracks drive the handover.
 * currentPlayingDeck is the only deck index it keeps, and the other deck is always derived from
 * it. Loading happens asynchronously through inherited loadNextTrack/loadPrevTrack, and
 * trackIsLoaded reacts once the media is ready. Listeners registered for CURRENT_DECK are told
 * each time a deck starts.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixAutoDj;

public final class APMixAutoEngine extends MixAutoEngine implements MediaPlayer.OnCompletionListener {
    /**
     * Holds the CURRENT_DECK listeners, keyed by the enum ordinal, and calls them on every deck
     * change.
     */
    DjMixLikeListening djMixLikeListening = new DjMixLikeListening();
    private APMixPlayer apPlayer;

    /**
     * Is either 0 or 1 after a switch, but setCurrentDeck can store any non-negative value.
     */
    private int currentPlayingDeck = 0;

    public APMixAutoEngine(Context context) {
        super(context);
        apPlayer = ((APMixPlayer)MixSession.getAPInstance().player());
        apPlayer.setMediaPlayerCompletionListener(this);
    }

    /**
     * Maps 0 to 1 and any other value to 0.
     */
    private int otherDeck() {
        return currentPlayingDeck == 0 ? 1 : 0;
    }

    /**
     * Plays the current deck, broadcasts its index, and moves a STOPPED engine to PLAYING; other
     * states are left as they are.
     */
    private void startTrack() {
        apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PLAY);
        djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
        if (state == State.STOPPED) {
            state = State.PLAYING;
            notifyStateListeners();
        }
    }

    @Override
    protected void trackIsLoaded(int deck, int trackId, boolean playAfterLoad) {
        if (deck == currentPlayingDeck) {
            loadNextTrack(otherDeck());
            if (playAfterLoad && !apPlayer.isPlaying()) {
                startTrack();
            }
        }
    }

    @Override
    protected void trackIsNotLoaded(int deck) {

    }

    @Override
    public void nextTrackImpl(boolean playAfterLoad) {
        currentPlayingDeck = otherDeck();

        if (state != State.WAITING_FOR_NEXT_TRACK) {
            apPlayer.unloadTrack(otherDeck());

            startTrack();
        }

        loadNextTrack(otherDeck());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (MixSession.isInCurrentSession(this)) {
            int deck = apPlayer.getDeck(mp);
            if (deck >= 0
                    && apPlayer.mpState[deck] == APMixPlayer.MP_STATE.MP_STARTED
                    ) {
                if (state == State.WAITING_FOR_NEXT_TRACK) {
                    stop(true);
                } else {
                    // Same handover as nextTrackImpl: after the swap, the finished deck is
                    // unloaded, the preloaded one plays, and the freed deck receives the next
                    // track.
                    currentPlayingDeck = otherDeck();
                    apPlayer.unloadTrack(otherDeck());

                    startTrack();
                    loadNextTrack(otherDeck());
                    djMixLikeListening.callListeners(DjMixAutoDj.ListenableParam.CURRENT_DECK.ordinal(), currentPlayingDeck);
                }
            }
        }
    }

    @Override
    public void prevTrackImpl() {
        stop(true);
        currentPlayingDeck = otherDeck();
        loadPrevTrack(currentPlayingDeck);
    }

    @Override
    public boolean registerListener(DjMixAutoDj.ListenableParam param, String methodName, Object object) {
        Class<?> type = null;

        switch (param) {
            case CURRENT_DECK:
                type = int.class;
                break;
        }

        if (type == null) {
            return false;
        }

        djMixLikeListening.addListenerAndNotify(object, methodName, type, param.ordinal(), currentPlayingDeck);

        return true;
    }

    @Override
    public boolean unRegisterListener(Object object) {
        return djMixLikeListening.removeListener(object);
    }

    @Override
    public void reset() {
        apPlayer.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        apPlayer.setPlayerState(1, IMixPlayer.PlayerState.PAUSE);
        MixSession.getInstance().mediaLoader().unLoadMedia(0, true);
        MixSession.getInstance().mediaLoader().unLoadMedia(1, true);
        state = State.STOPPED;
        notifyStateListeners();
    }

    @Override
    public void setCurrentDeck(int deck) {
        if (deck >= 0) {
            currentPlayingDeck = deck;
        }
    }

    @Override
    public void start() {
        if (state == State.PLAYING) {
            return;
        }
        // When nothing is playing and the current deck has no media, a track is loaded into the
        // current deck instead of starting; otherwise the loaded deck is played.
        if (!apPlayer.isPlaying() && MixSession.getAPInstance().mediaLoader().getMedia(currentPlayingDeck) == null) {
            loadNextTrack(currentPlayingDeck);
        } else {
            startTrack();
        }

    }

    @Override
    public void stop(boolean immediate) {
        if (state == State.STOPPED) {
            return;
        }

        if (immediate) {
            apPlayer.setPlayerState(currentPlayingDeck, IMixPlayer.PlayerState.PAUSE);
        }

        state = State.STOPPED;
        notifyStateListeners();
    }
}

/*
 * Plays tracks on two decks (0 and 1) with Android MediaPlayer, tracking a per-deck MP_STATE,
 * because MediaPlayer does not report its own lifecycle. Tracks enter through setPlayerTrack, then
 * setMediaPlayer, then startPreparing, which moves the deck through INITIALIZED, PREPARING and
 * PREPARED. onPrepared plays the deck when a start was requested while it was preparing.
 * setPlayerState maps PLAY, PAUSE and STOP onto those states. Listener ids are the ListenableParam
 * ordinal plus deck times 100; for example, POSITION on deck 1 is ordinal + 100. While any deck
 * plays, a handler reports positions every callbackPeriod milliseconds. Features the engine lacks
 * (BPM, cues, mix points, locators) return neutral values or do nothing.
 */
package com.evlevan.common.djmix.androidplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.mvlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class APMixPlayer extends DjMixLikeListening implements IMixPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Static, so the scratch-disabled toast appears at most once per process, whatever the
     * instance.
     */
    private static boolean noscratchToastDisplayed = false;
    private Context context;
    /**
     * Order matters: setPlayerParameter treats any ordinal from MP_PREPARED onward as safe to
     * seek, and MP_START_AFTER_PREPARING falls below it.
     */
    protected enum MP_STATE {
        MP_IDLE,
        MP_INITIALIZED,
        MP_PREPARING,
        MP_START_AFTER_PREPARING,
        MP_PREPARED,
        MP_STARTED,
        MP_PAUSED,
        MP_STOPPED,
        MP_COMPLETE
    }

    /**
     * Runs on the handler's thread and reads both decks under the player's monitor. It reposts
     * itself only while some deck is playing, so the chain ends once both decks stop.
     */
    private Runnable periodicPositionGetter = new Runnable() {
        @Override
        public void run() {
            synchronized (APMixPlayer.this) {
                if (isPlaying(0)) {
                    callListeners(ListenableParam.POSITION.ordinal() + 0, mediaPlayer[0].getCurrentPosition());
                }
                if (isPlaying(1)) {
                    callListeners(ListenableParam.POSITION.ordinal() + 100, mediaPlayer[1].getCurrentPosition());
                }
            }

            if (isPlaying()) {
                handler.postDelayed(this, callbackPeriod);
            }
        }
    };

    /**
     * Indexed by deck, in step with mediaPlayer. Protected so that APMixAutoEngine can check for
     * MP_STARTED on completion.
     */
    protected MP_STATE[] mpState =  new MP_STATE[2];

    /**
     * Millisecond seek target that onPrepared applies before a deferred start. It is reset to 0 on
     * a new track and on a direct PLAY.
     */
    private int[] positionToStart = new int[2];

    /**
     * A null entry means the deck has no track.
     */
    private MediaPlayer[] mediaPlayer = new MediaPlayer[2];

    /**
     * Bound to the looper of the thread that builds the player, so periodicPositionGetter runs
     * there.
     */
    private Handler handler = new Handler();

    /**
     * Stored so that players created later by setMediaPlayer receive the same completion listener.
     */
    private MediaPlayer.OnCompletionListener completionListener = null;

    interface Listener {
        void mediaIsPreparing(int deck);

        void mediaIsPrepared(int deck);
    }

    Listener listener = null;

    /**
     * Applied to both channels of each deck, both on change and after every prepare, because a new
     * MediaPlayer starts at its own default volume.
     */
    private float mMasterVolumeValue = 1.0f;

    private MediaPlayer allocateMP() {
        MediaPlayer returnvalue;
        synchronized (this) {
            returnvalue = new MediaPlayer();
            returnvalue.setOnPreparedListener(this);
            returnvalue.setOnErrorListener(this);
        }

        return returnvalue;
    }

    public APMixPlayer(android.content.Context context) {
        this.context = context;
        for (int i = 0; i < mediaPlayer.length; i++) {
            mediaPlayer[i] = null;
            mpState[i] = MP_STATE.MP_IDLE;
        }
    }

    public static final int callbackPeriod = 50;

    private void applyMasterVolume() {
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
            }
        }
    }

    /**
     * Starts the position polling only when no deck was already playing, so two polling chains
     * never run at once.
     */
    private void startPlayer(int deck) {
        if (!isPlaying()) {
            handler.postDelayed(periodicPositionGetter, callbackPeriod);
        }
        mediaPlayer[deck].start();
    }

    /**
     * With forceSync the prepare blocks and ok means the deck is prepared. If prepare throws, the
     * deck's player is released, set to null and returned to MP_IDLE, and only an
     * IllegalStateException shows a toast, posted to the main looper. When startPlay is set,
     * onPrepared is called directly with the state MP_START_AFTER_PREPARING, so it runs the seek,
     * start and notify path.
     */
    private void startPreparing(int deck, boolean forceSync, boolean startPlay) {
        mpState[deck] = MP_STATE.MP_PREPARING;
        mediaPlayer[deck].setOnErrorListener(this);
        if (listener != null) {
            listener.mediaIsPreparing(deck);
        }
        boolean ok = false;

        try {
            if (forceSync) {
                mediaPlayer[deck].prepare();
            } else {
                mediaPlayer[deck].prepareAsync();
            }
            ok = true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.the_track_cannot_be_played, Toast.LENGTH_LONG).show();
                }
            });

            mediaPlayer[deck].release();
            mediaPlayer[deck] = null;
            mpState[deck] = MP_STATE.MP_IDLE;
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer[deck].release();
            mediaPlayer[deck] = null;
            mpState[deck] = MP_STATE.MP_IDLE;
        }

        if (startPlay && ok) {
            // give the asynchronous prepare time to finish
            if (!forceSync) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mpState[deck] = MP_STATE.MP_START_AFTER_PREPARING;
            onPrepared(mediaPlayer[deck]);
        }

    }

    @Override
    public void exit() {

        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].stop();
                mediaPlayer[i].release();
                mediaPlayer[i] = null;
            }
        }

    }

    /**
     * Matches by reference and returns -1 when the player belongs to no deck.
     */
    public int getDeck(MediaPlayer mediaplayer) {
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaplayer == mediaPlayer[i]) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getLoadingErrorCode(int deck) {
        return 0;
    }

    public float getMasterVolume() {
        return mMasterVolumeValue;
    }

    @Override
    public float getPlayerBpm(int deck) {
        return 0;
    }

    @Override
    public double getPlayerDownBeat(int deck) {
        return 0;
    }

    @Override
    public byte[] getPlayerPeakArray(int deck, int length) {
        return null;
    }

    /**
     * Only PLAY or PAUSE is reported, even for decks that are stopped, empty or still preparing.
     */
    @Override
    public PlayerState getPlayerState(int deck) {
        if (isPlaying(deck)) {
            return IMixPlayer.PlayerState.PLAY;
        }
        return IMixPlayer.PlayerState.PAUSE;
    }

    @Override
    public long getTrackDuration(int deck) {
        // MediaPlayer durations are in milliseconds, and an empty deck reports 0.
        return mediaPlayer[deck] == null ? 0 : mediaPlayer[deck].getDuration();
    }

    public boolean isPlaying() {
        return isPlaying(0) || isPlaying(1);
    }

    @Override
    public boolean isPlaying(int deck) {
        // MediaPlayer.isPlaying throws IllegalStateException in some states, and that case counts
        // as not playing.
        try {
            if (mediaPlayer[deck] != null) {
                return mediaPlayer[deck].isPlaying();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void locatorAction(int deck, int locatorId, LocatorAction action) {

    }

    @Override
    public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
        Log.e("ErrorCheck", "We had an error here ! ");
        // Returning false lets MediaPlayer treat the error as unhandled, which leads to its
        // completion callback.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer playerPrepare) {
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (playerPrepare == mediaPlayer[i]) {
                if (mpState[i] == MP_STATE.MP_START_AFTER_PREPARING) {
                    if (positionToStart[i] > 0) {
                        mediaPlayer[i].seekTo(positionToStart[i]);
                    }
                    startPlayer(i);
                    mpState[i] = MP_STATE.MP_STARTED;
                    callListeners(ListenableParam.PLAYSTATE.ordinal()+i*100, isPlaying(i) ? 1 : 0);
                } else if (mpState[i] == MP_STATE.MP_PREPARING) {
                    mpState[i] = MP_STATE.MP_PREPARED;
                } else {
                    Log.e("APPlayer", "onPrepared called in Bad State : " + i);
                }
                mediaPlayer[i].setVolume(mMasterVolumeValue, mMasterVolumeValue);
                if (listener != null) {
                    listener.mediaIsPrepared(i);
                }
            }
        }
    }

    @Override
    public boolean registerListener(int outputBus, ListenableParam param, String method, Object object) {
        Class<?> type = null;

        switch (param) {
            case POSITION:
                type = double.class;
                break;

            case PLAYSTATE:
                type = int.class;
                break;
        }

        if (type == null) {
            return false;
        }

        switch (param) {
            case PLAYSTATE:
                addListenerAndNotify(object, method, type, param.ordinal() + outputBus * 100, isPlaying(outputBus) ? 1 : 0);
                break;

            case POSITION:
                addListenerAndNotify(object, method, type, param.ordinal() + outputBus * 100, (double) (mediaPlayer[outputBus] != null ? mediaPlayer[outputBus].getCurrentPosition() : 0));
                break;
        }

        return true;
    }

    @Override
    public void scratchEvent(int deck, Parameters param, double value, double value2) {
        if (param == Parameters.SCRATCH_START){
            if (false==noscratchToastDisplayed){
                noscratchToastDisplayed = true;
                Toast.makeText(context,  R.string.scratching_is_disabled_in_no_mix_mode, Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public boolean setCueState(int deck, CueState cue) {
        return true;
    }

    @Override
    public void setDbParams(int deck, double[] array) {

    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setMasterDownBeat(int deck) {

    }

    public void setMasterVolume(float value) {
        mMasterVolumeValue = value;
        applyMasterVolume();
    }

    /**
     * Releases whatever the deck held, then prepares the new player synchronously. A null player
     * leaves the deck empty and idle.
     */
    public void setMediaPlayer(int deck, MediaPlayer newPlayer, boolean startPlaying) {
        unloadTrack(deck);
        mediaPlayer[deck] = newPlayer;
        positionToStart[deck] = 0;
        if (newPlayer != null) {
            mediaPlayer[deck].setOnCompletionListener(completionListener);
            mpState[deck] = MP_STATE.MP_INITIALIZED;
            startPreparing(deck, true, startPlaying);
        }

    }

    /**
     * Also rebinds players that already exist, so the listener can be set before or after tracks
     * are loaded.
     */
    public void setMediaPlayerCompletionListener(MediaPlayer.OnCompletionListener newCompletionListener) {
        this.completionListener = newCompletionListener;
        for (int i = 0; i < mediaPlayer.length; i++) {
            if (mediaPlayer[i] != null) {
                mediaPlayer[i].setOnCompletionListener(this.completionListener);
            }
        }
    }

    @Override
    public double setPlayerMixInLength(int deck, double pos, boolean active) {
        return 0;
    }

    @Override
    public double setPlayerMixInPos(int deck, double pos, boolean active) {
        return 0;
    }

    @Override
    public double setPlayerMixOutLength(int deck, double pos, boolean active) {
        return 0;
    }

    @Override
    public double setPlayerMixOutPos(int deck, double pos, boolean active) {
        return 0;
    }

    @Override
    public void setPlayerParameter(int deck, Parameters param, double value) {
        switch (param) {
            case SEEK_TO:
                int seekTo = ((int)value) < 0 ? 0 : (int)value;
                positionToStart[deck] = seekTo > ((int)getTrackDuration(deck)) ? (int) getTrackDuration(deck) : seekTo;
                if(mpState[deck].ordinal() >= MP_STATE.MP_PREPARED.ordinal()){
                    mediaPlayer[deck].seekTo(positionToStart[deck]);
                    callListeners(ListenableParam.POSITION.ordinal()+deck*100, mediaPlayer[deck].getCurrentPosition());
                }
                break;
        }
    }

    @Override
    public void setPlayerState(int outputBus, PlayerState state) {
        if (mediaPlayer[outputBus] == null) {
            return; // No mediaplayer -> cannot play
        }
        if (state == PlayerState.PLAY) {
            // Do nothing if I am already Starting
            if (mpState[outputBus] == MP_STATE.MP_START_AFTER_PREPARING) {
                return;
            }
            // Do nothing if I am already Playing
            if (mpState[outputBus] == MP_STATE.MP_STARTED) {
                return;
            }
            // If the player is not prepared yet, we prepare it in a synchronous way
            if (mpState[outputBus] == MP_STATE.MP_INITIALIZED) {
                startPreparing(outputBus, true, false);
                if (mediaPlayer[outputBus] == null) {
                    return; // Prepare failed and released the mediaplayer
                }
            }
            // If we are preparing, we request to start afterwards.
            if (mpState[outputBus] == MP_STATE.MP_PREPARING) {
                mpState[outputBus] = MP_STATE.MP_START_AFTER_PREPARING;
                return;
            }
            // A direct start on a prepared, paused or stopped deck clears any stored seek target
            // instead of applying it.
            positionToStart[outputBus] = 0;
            startPlayer(outputBus);
            mpState[outputBus] = MP_STATE.MP_STARTED;
        } else if (state == PlayerState.STOP) {
            // MediaPlayer needs a new prepare after stop, so the deck goes back to PREPARING and
            // becomes PREPARED later through onPrepared.
            mediaPlayer[outputBus].stop();
            mpState[outputBus] = MP_STATE.MP_PREPARING;
            mediaPlayer[outputBus].prepareAsync();
        } else if (state == PlayerState.PAUSE) {
            if (mpState[outputBus] == MP_STATE.MP_PREPARING) {
                // Nothing to pause while preparing
            } else if (mpState[outputBus] == MP_STATE.MP_START_AFTER_PREPARING) {
                // Cancel the pending start
                mpState[outputBus] = MP_STATE.MP_PREPARING;
            } else {
                mediaPlayer[outputBus].pause();
                mpState[outputBus] = MP_STATE.MP_PAUSED;
            }
        }
        // Every request that reaches this point, even one that changes nothing, reports the deck's
        // PLAYSTATE as 1 or 0.
        callListeners(ListenableParam.PLAYSTATE.ordinal()+outputBus*100, isPlaying(outputBus) ? 1 : 0);
    }

    @Override
    public boolean setPlayerTrack(int deck, String mediaPath, String title, int analyseChannel, long downBeat_ms, String artworkString) {
        MediaPlayer newTrack = null;
        positionToStart[deck] = 0;
        try {
            newTrack = allocateMP();
            newTrack.setDataSource(context, Uri.parse(mediaPath));
        } catch (IllegalStateException e) {
            e.printStackTrace();
            if (newTrack != null) {
                newTrack.release();
            }
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            if (newTrack != null) {
                newTrack.release();
            }
            return false;
        }


        setMediaPlayer(deck, newTrack, false);

        return true;
    }

    @Override
    public void syncPlayer(int outputBus) {

    }

    @Override
    public boolean unRegisterListener(int outputBus, Object object) {
        // Removes only this object's entries whose id falls in the deck's block, for example 100
        // to 199 for deck 1; entries for the other deck are kept.
        List<JNLLike> removeThis = new ArrayList<JNLLike>();
        for (JNLLike like : listeners) {
            if (like.object == object) {
                if (like.paramId >= outputBus*100 && like.paramId < (outputBus+1)*100) {
                    removeThis.add(like);
                }
            }
        }
        listeners.removeAll(removeThis);
        return true;
    }

    @Override
    public void unloadTrack(int deck) {
        if (mediaPlayer[deck] != null) {

            mediaPlayer[deck].reset();
            mediaPlayer[deck].release();
            mpState[deck] = MP_STATE.MP_IDLE;
            mediaPlayer[deck] = null;
        }
    }
}

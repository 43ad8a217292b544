/*
 * The per-deck player contract: every call takes the slot index, and listeners are kept per slot.
 * Loading goes through setPlayerTrack. Play, cue, locator and scratch actions each have their own
 * enums, while numeric changes go through setPlayerParameter with a Parameters value.
 */
package com.evlevan.common.djmix;

/**
 * A deck player: loading, play and cue state, parameters, scratching, locators, mix-in/out points
 * and sync. Slots 0 and 1 are the decks; the sampler pads use the slots after them.
 */
public interface IMixPlayer {

    /**
     * What a listener can follow. The order is the order of DjMixPlayer's event names.
     */
    enum ListenableParam {
        POSITION,
        PLAYSTATE,
        CUESTATE,
        CUEPOS,
        NORMALIZED_PITCH,
        PITCH,
        PITCH_RANGE,
        PITCH_MODE,
        PITCHMODE_REQUEST,
        PITCHBEND,
        PEAK_HAS_CHANGED,
        MASTERDOWNBEAT,
        BEATGRID_BPM,
        BEATGRID_END,
        LOCATORSTATE,
        LOOPINFO,
        LOOPMODE,
        CACHING_PROGRESS,
        MIXIN_POSITION,
        MIXOUT_POSITION,
        ABLLINK_DELAY_PLAYBACK
    }

    /**
     * The value is always sent as a double. The SCRATCH_ entries can also be given to
     * scratchEvent, which adds a timestamp.
     */
    enum Parameters {
        SEEK_TO,
        PITCH_VALUE,
        PITCH_RANGE,
        PITCH_MODE,
        BEND,
        SCRATCH_START,
        SCRATCH_MOVE,
        SCRATCH_END,
        LOOP,
        LOOP_LENGTH,
        LOOP_MODE,
        AUTOCUE_POS_MS,
        BEATGRID_MOVE,
        BEATGRID_STRETCH,
        BEATGRID_STRETCH_BY_FACTOR,
        BEATGRID_END_EDITING,
        BEATGRID_RESTORE
    }

    /**
     * This is the state that setPlayerState takes and getPlayerState returns.
     */
    enum PlayerState {
        PLAY,
        PAUSE,
        STOP
    }

    enum CueState {
        ON,
        OFF
    }

    /**
     * Used with locatorAction, together with a locator id on the same deck.
     */
    enum LocatorAction {
        TOUCHED_DOWN,
        TOUCHED_UP,
        REMOVE
    }

    void exit();

    int getLoadingErrorCode(int deck);

    float getPlayerBpm(int deck);

    double getPlayerDownBeat(int deck);

    byte[] getPlayerPeakArray(int deck, int analysedTrackType);

    PlayerState getPlayerState(int deck);

    long getTrackDuration(int deck);

    boolean isPlaying(int deck);

    void locatorAction(int deck, int locatorId, LocatorAction action);

    /**
     * A listener registered here for one deck is removed with unRegisterListener on that same
     * deck.
     */
    boolean registerListener(int deck, ListenableParam param, String method, Object listener);

    void scratchEvent(int deck, Parameters param, double value, double timestamp);

    boolean setCueState(int deck, CueState state);

    void setDbParams(int deck, double[] dbParams);

    void setMasterDownBeat(int deck);

    double setPlayerMixInLength(int deck, double lengthDelta, boolean useRawLongTap);

    double setPlayerMixInPos(int deck, double newMixInPos, boolean editPreview);

    double setPlayerMixOutLength(int deck, double lengthDelta, boolean useRawLongTap);

    double setPlayerMixOutPos(int deck, double newMixOutPos, boolean editPreview);

    void setPlayerParameter(int deck, Parameters param, double value);

    void setPlayerState(int deck, PlayerState state);

    /**
     * Returns whether the track loaded, which is how the loaders in this program use it. They pass
     * a frame count worked out from the duration, or 0 when there is none, and a null hint.
     */
    boolean setPlayerTrack(int deck, String path, String title, int trackType, long numOfFrames, String hint);

    void syncPlayer(int deck);

    boolean unRegisterListener(int deck, Object listener);

    void unloadTrack(int deck);
}

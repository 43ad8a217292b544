/*
 * Connects the IMixPlayer interface to native deck control. Loading tracks, play and cue state,
 * pitch, scratching, locators, mix-in and mix-out points, and sync are native calls indexed by
 * player. Position, state, beat grid, loop and caching changes come back to listeners registered
 * on PLAYER_A or PLAYER_B.
 */
package com.evlevan.common.djmix.api;

import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;

public class DjMixPlayer extends DjMixListening implements IMixPlayer {
    /**
     * Indexed by the ordinal of IMixPlayer.ListenableParam. The 21 names must follow that enum's
     * order and match callbackSignature entry for entry.
     */
    private String[] ListenableParamName = {
            "position",
            "play_state",
            "cue_state",
            "cue_pos",
            "normalized_pitch",
            "pitch",
            "pitch_range",
            "pitch_mode",
            "pitch_mode_request",
            "pitch_bend",
            "peak_has_changed",
            "master_down_beat",
            "beatgrid_bpm",
            "beatgrid_end",
            "locator_state",
            "loop",
            "loop_mode",
            "caching_progress",
            "mixInPosition",
            "mixOutPosition",
            "abllink_delay_playback",

    };
    /**
     * The descriptors vary by event. cue_pos, locator_state and loop take a float array and an int.
     * normalized_pitch and pitch_bend take a float. The other events take a double or an int as
     * listed.
     */
    private String[] callbackSignature = {
            "(D)V",    // 0 position
            "(I)V",    // 1 play_state
            "(I)V",    // 2 cueState
            "([FI)V",    // 3 cuePos
            "(F)V",    // 4 normalizedPitch
            "(D)V",    // 5 pitch
            "(D)V",    // 6 pitchRange
            "(D)V",    // 7 pitchMode
            "(I)V",    // 8 pitchModeRequest
            "(F)V",    // 9 pitchBend
            "(I)V",    // 10 peakChanged
            "(D)V",    // 11 masterDownBeat (absolute down beat)
            "(D)V",    // 12 beatgridBpm
            "(D)V",    // 13 beatgridEnd
            "([FI)V",    // 14 locatorState
            "([FI)V",    // 15 loop
            "(I)V",    // 16 loopMode
            "(D)V",    // 17 cachingProgress
            "(D)V",    // 18 mixInPos
            "(D)V",    // 19 mixOutPos
            "(I)V",    // 20 abllinkdelay in playback
    };

    /**
     * Eleven loop lengths, each double the previous one: from a thirty-second of a beat at ordinal
     * 0, through a single beat at ordinal 5, up to 32 beats at ordinal 10.
     */
    public enum AutoLoopLengthId {
        thirtySecondthBeat,
        sixteenthBeat,
        eighthBeat,
        quarterBeat,
        halfBeat,
        singleBeat,
        beat2,
        beat4,
        beat8,
        beat16,
        beat32;
    }

    public DjMixPlayer() {
        super();
    }

    /**
     * Has no Java-side resources to release, so it does nothing.
     */
    @Override
    public void exit() {

    }

    public native int getLoadingErrorCode(int handlerData);

    public native float getPlayerBpm(int handlerData);

    public native double getPlayerDownBeat(int handlerData);

    public native PlayerState getPlayerState(int handlerData);

    /**
     * Finds the media loaded on this handler through the global session's media loader, then asks
     * DjMixDroidDecoder for the size of that file. It returns 0 when no media is found for the
     * index.
     */
    public long getTrackDuration(int handlerIndex) {
        MediaInfo media = MixSession.getDjMixInstance().mediaLoader().getMedia(handlerIndex);
        return media != null ? DjMixDroidDecoder.getTrackSize(media.filePath) : 0L;
    }

    public native boolean isPlaying(int handlerData);

    public native void locatorAction(int handlerData, int locatorId, LocatorAction actionId);

    public boolean registerListener(int handlerData, ListenableParam listenableParam, String method, Object listener) {
        // Handler 0 selects PLAYER_A, and any other value selects PLAYER_B.
        return registerListener(handlerData == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, ListenableParamName[listenableParam.ordinal()], getClassName(listener), method, callbackSignature[listenableParam.ordinal()], listener);
    }

    public native void scratchEvent(int handlerData, Parameters parameter, double param1, double param2);

    public native boolean setCueState(int handlerData, CueState newState);

    /**
     * The mix-in and mix-out setters return a double computed by native code, after the position
     * or length change has been applied.
     */
    public native double setPlayerMixInLength(int handlerIndex, double lengthDelta, boolean useRawLongTap);

    public native double setPlayerMixInPos(int handlerIndex, double newMixInPos, boolean editPreview);

    public native double setPlayerMixOutLength(int handlerIndex, double lengthDelta, boolean useRawLongTap);

    public native double setPlayerMixOutPos(int handlerIndex, double newMixOutPos, boolean editPreview);

    public native void setPlayerParameter(int handlerData, Parameters parameter, double param);

    public native void setPlayerState(int handlerData, PlayerState state);

    /**
     * Returns the native result of loading a track. unloadTrack reuses this call with empty
     * values.
     */
    public native boolean setPlayerTrack(int handlerData, String mFilename, String mTitle, int trackType, long numOfFrames, String androidPlayerHintKey);

    public native void syncPlayer(int playerIndex);

    public boolean unRegisterListener(int playerIndex, Object objectToRemove) {
        return unRegisterListener(playerIndex == 0 ? CBTarget.PLAYER_A : CBTarget.PLAYER_B, objectToRemove);
    }

    public void unloadTrack(int dwPlayerIndex) {
        // Unloads by loading an empty filename and title, track type 0, zero frames and a null
        // hint. No separate native unload call is used.
        setPlayerTrack(dwPlayerIndex, "", "", 0, 0, null);
    }

    public native void setDbParams(int index, double[] dbParams);

    public native byte[] getPlayerPeakArray(int playerIndex, int analysedTrackType);

    public native void setMasterDownBeat(int playerIndex);
}

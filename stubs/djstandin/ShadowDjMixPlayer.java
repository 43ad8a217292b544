/*
 * Stand-in for the native audio engine (not the engine): Robolectric shadow of the deck
 * player's natives, acting on the stand-in's decks.
 */
package djstandin;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.api.DjMixPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Forwards each deck native to the shared Engine by slot, either calling an Engine method or
 * reading a Deck field. The mix setters store into Deck.mix (0 in-position, 1 in-length, 2
 * out-position, 3 out-length) and return the stored value. The peak array stays empty until a
 * loaded track has a positive BPM.
 */
@Implements(DjMixPlayer.class)
public class ShadowDjMixPlayer extends ShadowDjMixListening {

    private static Engine e() {
        return Engine.get();
    }

    @Implementation
    protected int getLoadingErrorCode(int slot) {
        return e().decks[slot].loadFailed ? 1 : 0;
    }

    @Implementation
    protected float getPlayerBpm(int slot) {
        return e().decks[slot].bpm;
    }

    @Implementation
    protected double getPlayerDownBeat(int slot) {
        return e().decks[slot].downBeat;
    }

    @Implementation
    protected IMixPlayer.PlayerState getPlayerState(int slot) {
        return e().getPlayerState(slot);
    }

    @Implementation
    protected boolean isPlaying(int slot) {
        return e().decks[slot].playing;
    }

    @Implementation
    protected void locatorAction(int slot, int locatorId, IMixPlayer.LocatorAction action) {
        e().locatorAction(slot, locatorId, action);
    }

    @Implementation
    protected void scratchEvent(int slot, IMixPlayer.Parameters parameter, double value, double timestamp) {
        e().scratchEvent(slot, parameter, value);
    }

    @Implementation
    protected boolean setCueState(int slot, IMixPlayer.CueState state) {
        return e().setCueState(slot, state);
    }

    @Implementation
    protected double setPlayerMixInLength(int slot, double length, boolean useRawLongTap) {
        return e().decks[slot].mix[1] = length;
    }

    @Implementation
    protected double setPlayerMixInPos(int slot, double position, boolean editPreview) {
        return e().decks[slot].mix[0] = position;
    }

    @Implementation
    protected double setPlayerMixOutLength(int slot, double length, boolean useRawLongTap) {
        return e().decks[slot].mix[3] = length;
    }

    @Implementation
    protected double setPlayerMixOutPos(int slot, double position, boolean editPreview) {
        return e().decks[slot].mix[2] = position;
    }

    @Implementation
    protected void setPlayerParameter(int slot, IMixPlayer.Parameters parameter, double value) {
        e().setPlayerParameter(slot, parameter, value);
    }

    @Implementation
    protected void setPlayerState(int slot, IMixPlayer.PlayerState state) {
        e().setPlayerState(slot, state);
    }

    @Implementation
    protected boolean setPlayerTrack(int slot, String path, String title, int trackType, long numOfFrames, String hint) {
        return e().setPlayerTrack(slot, path, numOfFrames);
    }

    @Implementation
    protected void syncPlayer(int slot) {
        e().syncPlayer(slot);
    }

    @Implementation
    protected void setDbParams(int slot, double[] params) {
        e().setDbParams(slot, params);
    }

    @Implementation
    protected byte[] getPlayerPeakArray(int slot, int analysedTrackType) {
        Engine.Deck d = e().decks[slot];
        return d.track != null && d.bpm > 0 ? d.track.peaks() : new byte[0];
    }

    @Implementation
    protected void setMasterDownBeat(int slot) {
        e().setMasterDownBeat(slot);
    }
}

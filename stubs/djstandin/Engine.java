/*
 * Stand-in for the native audio engine (not the engine): the state the engine keeps and what it
 * tells the Java side. Decks 0/1 and sampler slots 2..13 hold a track, play state and a position
 * that advances on the main looper while playing; pitch, bend, scratch, cue, loops, locators,
 * beat grid and sync act on them; the mixer keeps its values; VU levels follow what plays; the
 * analyser analyses each loaded deck track; the recorder receives the mix as PCM. No sound is
 * output. One instance per test (reset by the shadows' resetter).
 */
package djstandin;

import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Map;

final class Engine {

    static final int TICK_MS = 20;
    static final int NUM_SLOTS = 14;
    static final String[] FX_NAMES = {"Low-Pass", "Bi-Filter", "Hi-Pass", "Delay", "Echo", "Reverb", "Brake", "Roll",
            "Chopper", "Cut", "Phaser", "X-Phaser", "Jet", "Flanger", "Crush", "Bliss"};

    private static Engine instance;

    static synchronized Engine get() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    static synchronized void reset() {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
            instance.listeners.dropPending(); // an engine that has shut down calls no one back
        }
        instance = null;
    }

    final Listeners listeners = new Listeners();
    private final Handler handler = new Handler(Looper.getMainLooper());
    int sampleRate = 44100;
    int syncBeats = 4;
    boolean abLink; // tempo link: only kept, no network sync
    double abLinkLatencyMs;
    static final double WAVEFORM_RANGE_MS = 10000;
    double waveformRangeMs = WAVEFORM_RANGE_MS; // the time each deck's waveform shows (one zoom for both)

    static final class Deck {
        Track track;
        boolean loadFailed;
        boolean playing;
        double position;
        double pitchRange = 1.0;
        double pitchRatio = 1.0;
        boolean keyLock;
        double bend;
        boolean scratching;
        double cuePosition;
        boolean cuePreview;
        float bpm;
        double downBeat;
        float analysedBpm;
        double analysedDownBeat;
        boolean loopActive;
        int loopLengthId = 7;
        double loopStart;
        double loopLength;
        boolean slipMode;
        boolean sampleLooped;
        final double[] locators = {-1, -1, -1, -1, -1, -1, -1, -1};
        final double[] mix = new double[4];

        double speed() {
            return pitchRatio * (1 + bend);
        }
    }

    final Deck[] decks = new Deck[NUM_SLOTS];
    final Map<IMixMixer.Parameters, Double> mixer = new EnumMap<>(IMixMixer.Parameters.class);
    final int[] selectedFx = {0, 0};
    final boolean[] fxEnabled = {false, false};
    final float[][] fxXY = {{0.5f, 0.5f}, {0.5f, 0.5f}};

    // Analyser: the last track whose analysis ended, and the one under way.
    float analysedBpm;
    double analysedDownBeat;
    String analysedKey = "";
    byte[] analysedPeaks = new byte[0];
    String pendingAnalysis = null;
    String lastAnalysed = null;

    // Recorder
    boolean recording;
    ByteBuffer[] recorderBuffers;
    final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
    Object recorder;

    private float[] lastVu = new float[6];

    private Engine() {
        for (int i = 0; i < NUM_SLOTS; i++) {
            decks[i] = new Deck();
        }
        mixer.put(IMixMixer.Parameters.MASTER_VOL, 1.0);
        mixer.put(IMixMixer.Parameters.CROSS_FADER, 0.5);
        mixer.put(IMixMixer.Parameters.VOLUME_A, 1.0);
        mixer.put(IMixMixer.Parameters.VOLUME_B, 1.0);
        mixer.put(IMixMixer.Parameters.GAIN_A, 0.5);
        mixer.put(IMixMixer.Parameters.GAIN_B, 0.5);
        mixer.put(IMixMixer.Parameters.EQ_BASS_A, 0.5);
        mixer.put(IMixMixer.Parameters.EQ_BASS_B, 0.5);
        mixer.put(IMixMixer.Parameters.EQ_MID_A, 0.5);
        mixer.put(IMixMixer.Parameters.EQ_MID_B, 0.5);
        mixer.put(IMixMixer.Parameters.EQ_TREBBLE_A, 0.5);
        mixer.put(IMixMixer.Parameters.EQ_TREBBLE_B, 0.5);
        mixer.put(IMixMixer.Parameters.SAMPLER_GAIN_A, 1.0);
        mixer.put(IMixMixer.Parameters.SAMPLER_GAIN_B, 1.0);
    }

    // ---------------------------------------------------------------- targets

    static String playerTarget(int slot) {
        return slot == 0 ? "PLAYER_A" : "PLAYER_B";
    }

    private void firePlayer(int slot, String event, Object... args) {
        listeners.fire(playerTarget(slot), event, args);
    }

    private void fireSampler(int slot, String event, float value) {
        int sampler = (slot - 2) & 1, pad = (slot - 2) >> 1;
        listeners.fire(sampler == 0 ? "SAMPLER_A" : "SAMPLER_B", event, new float[]{pad, value}, 2);
    }

    // ---------------------------------------------------------------- decks

    boolean setPlayerTrack(int slot, String path, long numOfFrames) {
        Deck d = decks[slot];
        boolean wasPlaying = d.playing;
        d.playing = false;
        d.loopActive = false;
        d.position = 0;
        d.cuePosition = 0;
        for (int i = 0; i < d.locators.length; i++) {
            if (d.locators[i] >= 0) { // the old track's point goes: its pad goes out (nothing is stored)
                d.locators[i] = -1;
                firePlayer(slot, "locator_state", new float[]{i, -1, 0}, 3);
            }
        }
        if (path == null || path.isEmpty()) {
            d.track = null;
            d.loadFailed = false;
            return true;
        }
        d.track = Track.load(path, numOfFrames, sampleRate);
        d.loadFailed = d.track == null;
        if (d.track == null) {
            return false;
        }
        if (slot < 2) {
            d.bpm = 0;
            d.downBeat = 0;
            if (wasPlaying) {
                firePlayer(slot, "play_state", 0); // the state changes only if it was playing
            }
            firePlayer(slot, "position", 0.0);
            firePlayer(slot, "caching_progress", 1.0); // a local file is all there
            startAnalysis(slot, d.track);
        }
        return true;
    }

    private void startAnalysis(final int slot, final Track track) {
        pendingAnalysis = track.path;
        final String analyserPlayer = slot == 0 ? "ANALYSER_PLAYER_A" : "ANALYSER_PLAYER_B";
        listeners.fire("ANALYSER", "position", 0.0);
        listeners.fire(analyserPlayer, "position", 0.0);
        handler.postDelayed(() -> {
            Deck d = decks[slot];
            if (d.track != track) {
                return;
            }
            analysedBpm = track.bpm();
            analysedDownBeat = track.downBeat(analysedBpm);
            analysedKey = track.key();
            analysedPeaks = track.peaks();
            d.bpm = d.analysedBpm = analysedBpm;
            d.downBeat = d.analysedDownBeat = analysedDownBeat;
            pendingAnalysis = null;
            lastAnalysed = track.path;
            listeners.fire("ANALYSER", "position", 1.0);
            listeners.fire(analyserPlayer, "position", 1.0);
            listeners.fire("ANALYSER", "end", 1);
            listeners.fire(analyserPlayer, "end", 1);
            firePlayer(slot, "peak_has_changed", 1);
            firePlayer(slot, "beatgrid_bpm", (double) d.bpm);
            firePlayer(slot, "master_down_beat", d.downBeat);
        }, 100);
    }

    IMixPlayer.PlayerState getPlayerState(int slot) {
        return decks[slot].playing ? IMixPlayer.PlayerState.PLAY : IMixPlayer.PlayerState.PAUSE;
    }

    void setPlayerState(int slot, IMixPlayer.PlayerState state) {
        Deck d = decks[slot];
        if (d.track == null) {
            return;
        }
        boolean play = state == IMixPlayer.PlayerState.PLAY;
        if (slot >= 2) {
            d.position = 0;
            d.playing = play;
            fireSampler(slot, "actual_start", play ? 1 : 0);
            fireSampler(slot, "num_playing_voices", playingVoices(slot));
            schedule();
            return;
        }
        if (state == IMixPlayer.PlayerState.STOP) {
            d.position = d.cuePosition;
            firePlayer(slot, "position", d.position);
        }
        d.cuePreview = false;
        if (d.playing != play) {
            d.playing = play;
            firePlayer(slot, "play_state", play ? 1 : 0);
        }
        schedule();
    }

    private int playingVoices(int slot) {
        int count = 0;
        for (int s = 2 + ((slot - 2) & 1); s < NUM_SLOTS; s += 2) {
            if (decks[s].playing) {
                count++;
            }
        }
        return count;
    }

    void stopAllVoices(int sampler) {
        for (int s = 2 + (sampler & 1); s < NUM_SLOTS; s += 2) {
            if (decks[s].playing) {
                decks[s].playing = false;
                fireSampler(s, "num_playing_voices", playingVoices(s));
            }
        }
    }

    /**
     * Cue on a playing deck goes back to the cue point and pauses; on a paused deck at the cue
     * point it plays while held; on a paused deck elsewhere it sets the cue point there and
     * answers false (no preview started).
     */
    boolean setCueState(int slot, IMixPlayer.CueState state) {
        Deck d = decks[slot];
        if (d.track == null) {
            return false;
        }
        if (state == IMixPlayer.CueState.ON) {
            if (d.playing) {
                d.playing = false;
                d.position = d.cuePosition;
                firePlayer(slot, "play_state", 0);
                firePlayer(slot, "position", d.position);
                firePlayer(slot, "cue_state", 0);
            } else if (Math.abs(d.position - d.cuePosition) < 1) {
                d.cuePreview = true;
                d.playing = true;
                firePlayer(slot, "cue_state", 1);
                schedule();
            } else {
                d.cuePosition = d.position;
                firePlayer(slot, "cue_pos", new float[]{normalized(d, d.cuePosition), 1}, 2);
                firePlayer(slot, "cue_state", 0);
                return false; // no preview: the deck offers its master-downbeat button while held
            }
        } else if (d.cuePreview) {
            d.cuePreview = false;
            d.playing = false;
            d.position = d.cuePosition;
            firePlayer(slot, "position", d.position);
            firePlayer(slot, "cue_state", 0);
        }
        return true;
    }

    private static float normalized(Deck d, double ms) {
        return d.track != null && d.track.durationMs > 0 ? (float) (ms / d.track.durationMs) : 0f;
    }

    private double beatMs(Deck d) {
        return 60000.0 / (d.bpm > 0 ? d.bpm : 120);
    }

    void setPlayerParameter(int slot, IMixPlayer.Parameters parameter, double value) {
        Deck d = decks[slot];
        switch (parameter) {
            case SEEK_TO:
                d.position = Math.max(0, Math.min(value, d.track != null ? d.track.durationMs : 0));
                firePlayer(slot, "position", d.position);
                break;
            case PITCH_RANGE:
                d.pitchRange = value;
                break;
            case PITCH_VALUE:
                if (slot >= 2) {
                    break; // a sample's length in beats: the sampler plays it at its own tempo here
                }
                d.pitchRatio = 1 + (1 - 2 * value) * d.pitchRange;
                firePlayer(slot, "pitch", d.pitchRatio);
                break;
            case PITCH_MODE:
                d.keyLock = value > 0;
                break;
            case BEND:
                d.bend = value;
                firePlayer(slot, "pitch_bend", (float) value);
                break;
            case LOOP:
                if (d.loopActive) {
                    d.loopActive = false;
                } else if (d.track != null) {
                    d.loopActive = true;
                    double beat = beatMs(d);
                    d.loopStart = d.bpm > 0 ? d.downBeat + Math.floor((d.position - d.downBeat) / beat) * beat : d.position;
                    d.loopLength = beat * Math.pow(2, d.loopLengthId - 5);
                }
                fireLoop(slot, true);
                break;
            case LOOP_LENGTH:
                d.loopLengthId = (int) Math.max(0, Math.min(10, value));
                d.loopLength = beatMs(d) * Math.pow(2, d.loopLengthId - 5);
                fireLoop(slot, d.loopActive);
                break;
            case LOOP_MODE:
                if (slot >= 2) {
                    d.sampleLooped = value > 0;
                    fireSampler(slot, "is_looping", d.sampleLooped ? 1 : 0);
                } else {
                    d.slipMode = value > 0;
                    firePlayer(slot, "loop_mode", d.slipMode ? 1 : 0);
                }
                break;
            case AUTOCUE_POS_MS:
                d.cuePosition = value;
                if (!d.playing) {
                    d.position = value;
                    firePlayer(slot, "position", d.position);
                }
                firePlayer(slot, "cue_pos", new float[]{normalized(d, value), 0}, 2);
                break;
            case BEATGRID_MOVE:
                d.downBeat += value;
                fireBeatGrid(slot);
                break;
            case BEATGRID_STRETCH:
                d.bpm += (float) value;
                fireBeatGrid(slot);
                break;
            case BEATGRID_STRETCH_BY_FACTOR:
                d.bpm *= (float) value;
                fireBeatGrid(slot);
                break;
            case BEATGRID_RESTORE:
                d.bpm = d.analysedBpm;
                d.downBeat = d.analysedDownBeat;
                fireBeatGrid(slot);
                break;
            case BEATGRID_END_EDITING:
                analysedBpm = d.bpm;
                analysedDownBeat = d.downBeat;
                firePlayer(slot, "beatgrid_end", d.downBeat);
                break;
            default:
                break;
        }
    }

    private void fireBeatGrid(int slot) {
        Deck d = decks[slot];
        firePlayer(slot, "beatgrid_bpm", (double) d.bpm);
        firePlayer(slot, "master_down_beat", d.downBeat);
    }

    private void fireLoop(int slot, boolean store) {
        Deck d = decks[slot];
        firePlayer(slot, "loop", new float[]{(float) d.loopStart, (float) d.loopLength, d.loopLengthId,
                d.loopActive ? 1 : 0, store ? 1 : 0}, 5);
    }

    void scratchEvent(int slot, IMixPlayer.Parameters parameter, double value) {
        Deck d = decks[slot];
        switch (parameter) {
            case SCRATCH_START:
                d.scratching = true;
                break;
            case SCRATCH_MOVE:
                if (d.track != null) {
                    d.position = Math.max(0, Math.min(d.track.durationMs, d.position + value));
                    firePlayer(slot, "position", d.position);
                }
                break;
            case SCRATCH_END:
                d.scratching = false;
                break;
            default:
                break;
        }
    }

    /**
     * A pad sets its locator at the position when empty and jumps to it when set; REMOVE clears it.
     */
    void locatorAction(int slot, int locator, IMixPlayer.LocatorAction action) {
        Deck d = decks[slot];
        if (locator < 0 || locator >= d.locators.length || d.track == null) {
            return;
        }
        switch (action) {
            case TOUCHED_DOWN:
                if (d.locators[locator] < 0) {
                    d.locators[locator] = d.position;
                    firePlayer(slot, "locator_state", new float[]{locator, (float) d.position, 1}, 3);
                } else {
                    d.position = d.locators[locator];
                    firePlayer(slot, "position", d.position);
                }
                break;
            case REMOVE:
                d.locators[locator] = -1;
                firePlayer(slot, "locator_state", new float[]{locator, -1, 1}, 3);
                break;
            default:
                break;
        }
    }

    /**
     * Cue points and loop stored for the track: main cue, loop length id, loop start, locators 1..8.
     */
    void setDbParams(int slot, double[] params) {
        Deck d = decks[slot];
        if (params.length > 0 && params[0] >= 0 && d.track != null) {
            d.cuePosition = params[0] * d.track.durationMs;
            firePlayer(slot, "cue_pos", new float[]{(float) params[0], 0}, 2);
        }
        if (params.length > 2 && params[1] >= 0 && params[2] >= 0) {
            d.loopLengthId = (int) params[1];
            d.loopStart = params[2];
            d.loopLength = beatMs(d) * Math.pow(2, d.loopLengthId - 5);
            fireLoop(slot, false);
        }
        for (int i = 0; i < 8 && 3 + i < params.length; i++) {
            d.locators[i] = params[3 + i];
            if (params[3 + i] >= 0) {
                firePlayer(slot, "locator_state", new float[]{i, (float) params[3 + i], 0}, 3);
            }
        }
    }

    /**
     * Matches the deck's tempo to the other deck's and puts it on the same beat phase.
     */
    void syncPlayer(int slot) {
        int other = slot == 0 ? 1 : 0;
        Deck d = decks[slot], master = decks[other];
        if (d.bpm <= 0 || master.bpm <= 0) {
            return;
        }
        d.pitchRatio = master.bpm * master.pitchRatio / d.bpm;
        firePlayer(slot, "pitch", d.pitchRatio);
        double masterPhase = ((master.position - master.downBeat) / beatMs(master)) % 1;
        double phase = ((d.position - d.downBeat) / beatMs(d)) % 1;
        double shift = (masterPhase - phase) * beatMs(d);
        d.position = Math.max(0, d.position + shift);
        firePlayer(slot, "position", d.position);
    }

    void setMasterDownBeat(int slot) {
        Deck d = decks[slot];
        d.downBeat = d.position;
        firePlayer(slot, "master_down_beat", d.downBeat);
    }

    // ---------------------------------------------------------------- mixer

    private static String mixerEvent(IMixMixer.Parameters p) {
        switch (p) {
            case MASTER_VOL: return "master_vol";
            case CROSS_FADER: return "cross_fader";
            case VOLUME_A: return "volumeA";
            case VOLUME_B: return "volumeB";
            case GAIN_A: return "gainA";
            case GAIN_B: return "gainB";
            case EQ_BASS_A: return "bassA";
            case EQ_BASS_B: return "bassB";
            case EQ_MID_A: return "midA";
            case EQ_MID_B: return "midB";
            case EQ_TREBBLE_A: return "trebleA";
            case EQ_TREBBLE_B: return "trebleB";
            case MONITOR_A: return "cueMonitorA";
            case MONITOR_B: return "cueMonitorB";
            case MONITOR_MIX: return "monitorMix";
            case MONITOR_VOL: return "monitorVol";
            case SAMPLER_GAIN_A: return "samplerA_gain";
            case SAMPLER_GAIN_B: return "samplerB_gain";
            default: return null;
        }
    }

    double getMixer(IMixMixer.Parameters p) {
        Double v = mixer.get(p);
        return v != null ? v : 0;
    }

    void setMixer(IMixMixer.Parameters p, double value) {
        if (getMixer(p) == value && mixer.containsKey(p)) {
            return;
        }
        mixer.put(p, value);
        String event = mixerEvent(p);
        if (event == null) {
            return;
        }
        if (p == IMixMixer.Parameters.MONITOR_A || p == IMixMixer.Parameters.MONITOR_B) {
            listeners.fire("MIXER", event, (int) value);
        } else {
            listeners.fire("MIXER", event, value);
        }
    }

    /** Current value of a mixer event, for a listener that just registered. */
    Object mixerValue(String event) {
        for (IMixMixer.Parameters p : IMixMixer.Parameters.values()) {
            if (event.equals(mixerEvent(p))) {
                double v = getMixer(p);
                return event.startsWith("cueMonitor") ? (Object) (int) v : (Object) v;
            }
        }
        return null;
    }

    private float deckLevel(int slot) {
        Deck d = decks[slot];
        if (!d.playing || d.track == null) {
            return 0;
        }
        IMixMixer.Parameters volume = slot == 0 ? IMixMixer.Parameters.VOLUME_A : IMixMixer.Parameters.VOLUME_B;
        IMixMixer.Parameters gain = slot == 0 ? IMixMixer.Parameters.GAIN_A : IMixMixer.Parameters.GAIN_B;
        return (float) (d.track.level(d.position) * getMixer(volume) * 2 * getMixer(gain));
    }

    private float masterLevel(float a, float b) {
        double cf = getMixer(IMixMixer.Parameters.CROSS_FADER);
        return (float) ((a * Math.min(1, 2 * (1 - cf)) + b * Math.min(1, 2 * cf)) * getMixer(IMixMixer.Parameters.MASTER_VOL));
    }

    // ---------------------------------------------------------------- clock

    private final Runnable tick = this::tick;
    private boolean scheduled;

    void schedule() {
        if (!scheduled) {
            scheduled = true;
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private boolean anythingRuns() {
        for (Deck d : decks) {
            if (d.playing) {
                return true;
            }
        }
        return recording;
    }

    private void tick() {
        scheduled = false;
        float[] recordA = recording ? new float[sampleRate * TICK_MS / 1000] : null;
        float[] recordB = recording ? new float[sampleRate * TICK_MS / 1000] : null;
        for (int slot = 0; slot < NUM_SLOTS; slot++) {
            Deck d = decks[slot];
            if (!d.playing || d.track == null) {
                continue;
            }
            if (recording && slot < 2) {
                float[] out = slot == 0 ? recordA : recordB;
                for (int i = 0; i < out.length; i++) {
                    out[i] = d.track.sampleAt(d.position + i * 1000.0 * d.speed() / sampleRate);
                }
            }
            if (!d.scratching) {
                d.position += TICK_MS * d.speed();
            }
            if (d.loopActive && slot < 2 && d.position >= d.loopStart + d.loopLength) {
                d.position = d.loopStart;
            }
            if (d.position >= d.track.durationMs) {
                if (slot >= 2 && d.sampleLooped) {
                    d.position = 0;
                } else {
                    d.position = d.track.durationMs;
                    d.playing = false;
                    if (slot < 2) {
                        firePlayer(slot, "play_state", 0);
                    } else {
                        fireSampler(slot, "num_playing_voices", playingVoices(slot));
                    }
                }
            }
            if (slot < 2) {
                firePlayer(slot, "position", d.position);
            }
        }
        float a = deckLevel(0), b = deckLevel(1), m = masterLevel(a, b);
        float[] vu = {m, m, a, a, b, b};
        if (!java.util.Arrays.equals(vu, lastVu)) {
            lastVu = vu;
            listeners.fire("MIXER", "vu_meters", vu, vu.length);
        }
        if (recording) {
            record(recordA, recordB);
        }
        if (anythingRuns()) {
            schedule();
        }
    }

    // ---------------------------------------------------------------- recorder

    void setRecorderState(boolean on) {
        if (on == recording) {
            return;
        }
        recording = on;
        listeners.fire("RECORDER", "state", on ? 1 : 0);
        if (on) {
            schedule();
        }
    }

    private void record(float[] a, float[] b) {
        if (recorderBuffers == null || freeBuffers.isEmpty()) {
            return;
        }
        double va = getMixer(IMixMixer.Parameters.VOLUME_A) * 2 * getMixer(IMixMixer.Parameters.GAIN_A);
        double vb = getMixer(IMixMixer.Parameters.VOLUME_B) * 2 * getMixer(IMixMixer.Parameters.GAIN_B);
        double cf = getMixer(IMixMixer.Parameters.CROSS_FADER), master = getMixer(IMixMixer.Parameters.MASTER_VOL);
        int index = freeBuffers.poll();
        ByteBuffer buffer = recorderBuffers[index];
        buffer.clear();
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < a.length && buffer.remaining() >= 4; i++) {
            double s = (a[i] * va * Math.min(1, 2 * (1 - cf)) + b[i] * vb * Math.min(1, 2 * cf)) * master;
            short v = (short) Math.max(-32768, Math.min(32767, Math.round(s * 32767)));
            buffer.putShort(v).putShort(v);
        }
        int size = buffer.position();
        listeners.fire("RECORDER", "data_sent_to_encoder", size);
        listeners.fire("RECORDER", "buffer_ready", index);
    }
}

/*
 * Drives the mix engine through MixSession's player, mixer, FX, sampler, recorder and media
 * loader, and checks what comes back through three channels: the listener callbacks recorded by
 * Screen, the engine's own getters, and the save calls recorded by Store. setUp builds
 * MusicService, installs Store as MvCollectionController's factory and only then creates the
 * service, so collection controllers made through the factory afterwards record into Store.saved.
 * Most tests load a generated click WAV onto a deck and then advance Robolectric's main looper so
 * that posted callbacks reach Screen. Loading and analysis run off the main thread, so the helpers
 * alternate short real sleeps with looper idling.
 */
package com.evlevan.common.djmix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowStatFs;

import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.service.IMusicService;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.CrossMediaStore;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.services.MusicService;

import djstandin.StandInProbe;
import djstandin.TestWav;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The engine jobs as the app's screens drive them: MixSession in MANUAL mode joins DjMixSession and
 * the engine api classes, whose native core is the stand-in in stubs/djstandin.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /** What the engine told a screen, by callback name. */
    public static class Screen {
        /**
         * Maps each callback name to every value it received, in arrival order. A name has no
         * entry until its first call, so last returns null for a listener that never fired.
         */
        final Map<String, List<Object>> calls = new HashMap<>();

        void note(String name, Object value) {
            // computeIfAbsent creates the list on a name's first note. Later notes append to that
            // same list.
            calls.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        Object last(String name) {
            List<Object> values = calls.get(name);
            // Returns the newest value, or null when the name was never noted. It never returns an
            // older value while a newer one exists.
            return values == null ? null : values.get(values.size() - 1);
        }

        /**
         * Each of these names is passed as a string, together with this object, to the engine's
         * registerListener calls. A renamed method must therefore be renamed in those strings too.
         * Each method files its value under the key that the assertions read.
         */
        public void positionListener(double ms) { note("position", ms); }
        public void playStateListener(int state) { note("play_state", state); }
        public void cueStateListener(int state) { note("cue_state", state); }
        /**
         * Array payloads are cloned, so a later write into the passed array cannot change a value
         * already stored. The size argument is ignored, and the whole array is kept.
         */
        public void cuePosListener(float[] data, int size) { note("cue_pos", data.clone()); }
        public void pitchListener(double ratio) { note("pitch", ratio); }
        public void pitchBendListener(float bend) { note("pitch_bend", bend); }
        public void bpmListener(double bpm) { note("beatgrid_bpm", bpm); }
        public void downBeatListener(double ms) { note("master_down_beat", ms); }
        public void loopListener(float[] data, int size) { note("loop", data.clone()); }
        public void loopModeListener(int mode) { note("loop_mode", mode); }
        public void stateListener(float[] data, int size) { note("locator_state", data.clone()); }
        public void crossfaderListener(double value) { note("cross_fader", value); }
        public void volumesListener(float[] data, int size) { note("vu_meters", data.clone()); }
        public void monitorListener(int on) { note("cueMonitorA", on); }
        public void selectedFxListener(int fx) { note("selected_fx", fx); }
        public void fxEnabledListener(int on) { note("fx_enabled", on); }
        public void xyListener(float[] data, int size) { note("xy", data.clone()); }
        public void voicesListener(float[] data, int size) { note("num_playing_voices", data.clone()); }
    }

    /** Records what the deck asks to store for its track. */
    static class Store extends MvCollectionController {
        /**
         * Static, so the deck's controller instance and the test share one list. setUp clears it
         * because it outlives each test.
         */
        static final List<String> saved = new ArrayList<>();

        Store(int playerIdx, ContentResolver cr) {
            super(playerIdx, cr);
        }

        /**
         * Instead of storing, each save override below appends a readable line such as "cue 0.5",
         * "locator 5 x", "loop 5", "key 8A" or "bpm 120.0". Loading cue loops and saving
         * transition areas do nothing, and wantTransitionAreas answers false.
         */
        @Override protected boolean shouldRegisterToNativeEvents() { return true; }
        @Override public void saveMainCue(float value) { saved.add("cue " + value); }
        @Override public void saveLocators(int index, float value) { saved.add("locator " + index + " " + value); }
        /**
         * Only the loop id is recorded; the start value is dropped. A save with id 5 appears as
         * "loop 5".
         */
        @Override public void saveLoop(int loopId, float start) { saved.add("loop " + loopId); }
        @Override public void loadCueLoopsToDjMixEngine() { }
        @Override public void saveTransitionAreas(double[] areas) { }
        @Override public void saveKey(String value) { saved.add("key " + value); }
        @Override public void saveBpm(float value) { saved.add("bpm " + value); }
        @Override public boolean wantTransitionAreas() { return false; }
    }

    private Context context;
    private final Screen screen = new Screen();
    /**
     * Built and created anew for each test, and destroyed in tearDown.
     */
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Cleared here because the list is static and would otherwise carry saves from the
        // previous test.
        Store.saved.clear();
        service = Robolectric.buildService(MusicService.class); // its class init sets the app's factories
        // Set after the build, which per the comment above sets the app's factories and would
        // otherwise replace Store. It is set before create, so the service's creation already sees
        // Store.
        MvCollectionController.setFactory(Store::new);
        service.create();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private static MixSession session() {
        // Every test reaches the engine through this shared session instance.
        return MixSession.getInstance();
    }

    private static void sleep(long ms) {
        try {
            // A real sleep gives loader and analysis threads time to run. An interruption only
            // ends the wait early.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due in that span. No
        // real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper while background work (loading, queue queries, the fade's clock) goes on. */
    private static void idleUntil(BooleanSupplier done, long maxMs) {
        // Checks done before each round, so a condition that is already true returns at once. Each
        // round sleeps 2 ms of real time and then advances the looper by 20 ms; maxMs 5000 allows
        // at most 250 rounds. Nothing is asserted here, so callers assert afterwards.
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 20) {
            sleep(2);
            idle(20);
        }
    }

    /** Marks a product bought, as only a test may: the store stand-in answers unpaid. */
    @SuppressWarnings("unchecked")
    private static void paid(String sku) throws ReflectiveOperationException {
        // Reads the billing singleton's private ownedSkus set through reflection and adds sku to
        // it. Nothing here removes it again.
        Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((Set<String>) owned.get(CrossBillingController.Companion.getInstance())).add(sku);
    }

    /** An 8 s mono WAV: a click every 500 ms (120 BPM) over an A minor chord. */
    private File clickTrack() throws IOException {
        // Always writes to "click.wav" in the cache directory, so repeated calls overwrite the
        // same file.
        return clickTrack("click");
    }

    private File clickTrack(String name) throws IOException {
        // TestWav.clickTrack writes a WAV of the given length in seconds, 8 here, to that file and
        // returns the file.
        return TestWav.clickTrack(new File(context.getCacheDir(), name + ".wav"), 8);
    }

    private MediaInfo loadOnDeck(int deck) throws IOException {
        // The MediaInfo matches the file: durationMs 8000 equals the 8 s written by clickTrack.
        MediaInfo info = new MediaInfo();
        info.filePath = clickTrack().getPath();
        info.title = "click";
        info.mvUniqueId = "1";
        info.durationMs = 8000;
        // loadMedia returns before the track is ready. The loop waits up to 400 × 5 ms, that is 2
        // s of real time, for getMedia to become non-null. The 500 ms idle then lets main-thread
        // callbacks from the load run. A load that never finishes is not asserted here; the
        // caller's assertions fail instead.
        session().mediaLoader().loadMedia(info, deck, null, true);
        for (int i = 0; i < 400 && session().mediaLoader().getMedia(deck) == null; i++) {
            sleep(5);
        }
        idle(500);
        return info;
    }

    @Test
    public void loadedTrackIsAnalysedAndPlays() throws IOException {
        IMixPlayer player = session().player();
        player.registerListener(0, IMixPlayer.ListenableParam.POSITION, "positionListener", screen);
        loadOnDeck(0);

        // A click every 500 ms gives 60000 / 500 = 120 BPM, hence the 1 BPM tolerance. The "key
        // 8A" entry in Store.saved shows that the analysed key reached saveKey.
        assertTrue(session().mediaLoader().isAnalysisDone(0));
        assertEquals(120f, session().analyser().getAnalysedBpm(), 1f);
        assertEquals("8A", session().analyser().getAnalysedKey());
        assertEquals(1600, player.getPlayerPeakArray(0, 0).length);
        assertTrue(Store.saved.contains("key 8A"));

        player.setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        // One second of looper time in PLAY should report a position near 1000 ms, within 40 ms.
        idle(1000);
        assertEquals(IMixPlayer.PlayerState.PLAY, player.getPlayerState(0));
        assertEquals(1000, (double) screen.last("position"), 40);
        player.setPlayerState(0, IMixPlayer.PlayerState.PAUSE);
        // After PAUSE, another 500 ms of looper time must leave the last reported position where
        // it was.
        idle(500);
        assertEquals(1000, (double) screen.last("position"), 40);
    }

    @Test
    public void cueSeekLoopsAndLocatorsReachListenersAndAreStored() throws IOException {
        IMixPlayer player = session().player();
        for (IMixPlayer.ListenableParam p : new IMixPlayer.ListenableParam[]{IMixPlayer.ListenableParam.POSITION,
                IMixPlayer.ListenableParam.CUESTATE, IMixPlayer.ListenableParam.CUEPOS, IMixPlayer.ListenableParam.LOOPINFO,
                IMixPlayer.ListenableParam.LOCATORSTATE, IMixPlayer.ListenableParam.LOOPMODE}) {
            // Chooses the Screen method for each parameter. Anything not matched earlier, which
            // here is only LOCATORSTATE, maps to stateListener.
            String method = p == IMixPlayer.ListenableParam.POSITION ? "positionListener"
                    : p == IMixPlayer.ListenableParam.CUESTATE ? "cueStateListener"
                    : p == IMixPlayer.ListenableParam.CUEPOS ? "cuePosListener"
                    : p == IMixPlayer.ListenableParam.LOOPINFO ? "loopListener"
                    : p == IMixPlayer.ListenableParam.LOOPMODE ? "loopModeListener" : "stateListener";
            // The parameter's name is the failure message, so a refused registration names its
            // parameter.
            assertTrue(p.name(), player.registerListener(0, p, method, screen));
        }
        loadOnDeck(0);

        // Seeks to 4000 ms of the 8000 ms track. The cue set there is reported and saved as 0.5,
        // because 4000 / 8000 = 0.5, which shows the cue position is a fraction of the track.
        player.setPlayerParameter(0, IMixPlayer.Parameters.SEEK_TO, 4000);
        assertFalse(player.setCueState(0, IMixPlayer.CueState.ON));
        idle(50);
        assertEquals(0.5f, ((float[]) screen.last("cue_pos"))[0], 0.01f);
        assertTrue(Store.saved.contains("cue 0.5"));

        // LOOP_LENGTH 5 with LOOP -1 is expected to give a loop of 500 ms, one beat at 120 BPM,
        // and a save recorded as "loop 5".
        player.setPlayerParameter(0, IMixPlayer.Parameters.LOOP_LENGTH, 5);
        player.setPlayerParameter(0, IMixPlayer.Parameters.LOOP, -1);
        player.setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        idle(1200);
        float[] loop = (float[]) screen.last("loop");
        assertEquals(500f, loop[1], 1f);
        assertTrue(loop[3] > 0);
        double position = (double) screen.last("position");
        // After 1200 ms of play in a 500 ms loop, the position still lies inside [loop start, loop
        // start + length), so playback has wrapped rather than run on.
        assertTrue(position >= loop[0] && position < loop[0] + loop[1]);
        assertTrue(Store.saved.contains("loop 5"));

        player.setPlayerParameter(0, IMixPlayer.Parameters.LOOP_MODE, 1);
        // Touching locator 2 is reported as 2 in the first element of the locator state. The save
        // is looked for by its "locator 5 " prefix only, whatever value follows.
        player.locatorAction(0, 2, IMixPlayer.LocatorAction.TOUCHED_DOWN);
        idle(50);
        assertEquals(1, screen.last("loop_mode"));
        assertEquals(2f, ((float[]) screen.last("locator_state"))[0], 0f);
        assertTrue(Store.saved.stream().anyMatch(v -> v.startsWith("locator 5 ")));
    }

    @Test
    public void pitchBendScratchAndSyncChangeTheDeck() throws IOException {
        IMixPlayer player = session().player();
        // Only deck 1's listeners are registered. Deck 0 is loaded so that sync and the BPM
        // stretch have a reference deck.
        player.registerListener(1, IMixPlayer.ListenableParam.PITCH, "pitchListener", screen);
        player.registerListener(1, IMixPlayer.ListenableParam.PITCHBEND, "pitchBendListener", screen);
        player.registerListener(1, IMixPlayer.ListenableParam.POSITION, "positionListener", screen);
        player.registerListener(1, IMixPlayer.ListenableParam.BEATGRID_BPM, "bpmListener", screen);
        loadOnDeck(0);
        loadOnDeck(1);

        player.setPlayerParameter(1, IMixPlayer.Parameters.PITCH_RANGE, 0.08);
        player.setPlayerParameter(1, IMixPlayer.Parameters.PITCH_VALUE, 0.0);
        // With a range of 0.08, a pitch of 0 and a bend of 0.1, the expected reported ratio is
        // 1.08. The bend value itself comes back unchanged as 0.1.
        player.setPlayerParameter(1, IMixPlayer.Parameters.BEND, 0.1);
        idle(50);
        assertEquals(1.08, (double) screen.last("pitch"), 1e-6);
        assertEquals(0.1f, (float) screen.last("pitch_bend"), 1e-6f);

        // A scratch start at 0 followed by a move to 300 at time 10 should leave the reported
        // position at 300 ms, within 1 ms.
        player.scratchEvent(1, IMixPlayer.Parameters.SCRATCH_START, 0, 0);
        player.scratchEvent(1, IMixPlayer.Parameters.SCRATCH_MOVE, 300, 10);
        idle(50);
        assertEquals(300, (double) screen.last("position"), 1);
        player.scratchEvent(1, IMixPlayer.Parameters.SCRATCH_END, 0, 20);

        // The bend is cleared first, so that after syncing to deck 0's identical 120 BPM track the
        // ratio reads exactly 1.0.
        player.setPlayerParameter(1, IMixPlayer.Parameters.BEND, 0);
        player.syncPlayer(1);
        idle(50);
        assertEquals(1.0, (double) screen.last("pitch"), 1e-6);

        player.setPlayerParameter(1, IMixPlayer.Parameters.BEATGRID_STRETCH_BY_FACTOR, 1.05);
        idle(50);
        // Stretching the grid by 1.05 should report deck 0's BPM times 1.05, for example 120 ×
        // 1.05 = 126.
        assertEquals(player.getPlayerBpm(0) * 1.05, (double) screen.last("beatgrid_bpm"), 0.01);
    }

    @Test
    public void mixerEchoesValuesAndVuFollowsWhatPlays() throws IOException {
        IMixMixer mixer = session().mixer();
        mixer.registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", screen);
        mixer.registerListener(IMixMixer.ListenableParam.VU_METERS, "volumesListener", screen);
        mixer.registerListener(IMixMixer.ListenableParam.CUE_MONITOR_A, "monitorListener", screen);
        loadOnDeck(0);

        // Both mixer values are expected back through their listeners, and the crossfader also
        // through getMixerParameter.
        mixer.setMixerParameter(IMixMixer.Parameters.CROSS_FADER, 1.0);
        mixer.setMixerParameter(IMixMixer.Parameters.MONITOR_A, 1);
        idle(50);
        assertEquals(1.0, (double) screen.last("cross_fader"), 0);
        assertEquals(1, screen.last("cueMonitorA"));
        assertEquals(1.0, mixer.getMixerParameter(IMixMixer.Parameters.CROSS_FADER), 0);

        session().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        idle(200);
        float[] vu = (float[]) screen.last("vu_meters");
        // With the crossfader at 1.0, element 2 of the VU array must show signal while element 0
        // stays at exactly 0. Moving the fader to 0.0 must then bring element 0 above 0.05.
        assertTrue(vu[2] > 0.05f);
        assertEquals(0f, vu[0], 0f); // crossfader fully on B: deck A is not in the master
        mixer.setMixerParameter(IMixMixer.Parameters.CROSS_FADER, 0.0);
        idle(200);
        assertTrue(((float[]) screen.last("vu_meters"))[0] > 0.05f);
    }

    @Test
    public void fxAreListedSelectedAndMoved() {
        IMixFx fx = session().fx();
        fx.registerListener(0, IMixFx.ListenableParam.SELECTED_FX, "selectedFxListener", screen);
        fx.registerListener(0, IMixFx.ListenableParam.FX_ENABLED, "fxEnabledListener", screen);
        fx.registerListener(0, IMixFx.ListenableParam.XY, "xyListener", screen);

        // The FX list is expected to hold 16 entries. Index 3 must exist for selectFx.
        assertEquals(16, fx.getFxList().length);
        fx.selectFx(0, 3);
        fx.activateFx(0, true);
        fx.setFxParam(0, 0.25, 0.75);
        idle(50);
        assertEquals(3, screen.last("selected_fx"));
        assertEquals(1, screen.last("fx_enabled"));
        // Activation is reported as the int 1. The xy listener's second element carries the y
        // value 0.75 given to setFxParam.
        assertEquals(0.75f, ((float[]) screen.last("xy"))[1], 1e-6f);
    }

    @Test
    public void samplerSlotLoadsAndPlays() throws IOException {
        session().sampler().registerListener(1, IMixSampler.ListenableParam.NUM_PLAYING_VOICES, "voicesListener", screen);
        File sample = clickTrack();
        boolean[] loaded = new boolean[1];
        // Loads the file into sampler bank 1, pad 2. The delegate's result arrives through the
        // main looper, so the wait below must idle as well as sleep.
        session().mediaLoader().loadSample(sample.getPath(), 1, 2, false, 0, new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnUIThread(boolean result) {
                loaded[0] = result;
            }
        });
        // Waits at most 400 rounds of a 5 ms sleep plus 5 ms of looper time.
        for (int i = 0; i < 400 && !loaded[0]; i++) {
            sleep(5);
            idle(5);
        }
        assertTrue(loaded[0]);
        // The sampler pad is played through the ordinary player API, using the player index that
        // getSampleIndex gives for bank 1, pad 2.
        int slot = DjMixSamplesManager.getSampleIndex(1, 2);
        session().player().setPlayerState(slot, IMixPlayer.PlayerState.PLAY);
        idle(50);
        assertTrue(session().player().isPlaying(slot));
        assertEquals(1f, ((float[]) screen.last("num_playing_voices"))[1], 0f);
        session().sampler().stopAllVoices(1);
        // Checked with no idle in between, so stopAllVoices is expected to stop the slot at once.
        assertFalse(session().player().isPlaying(slot));
    }

    /** Android's media store, for the recorder's entry: keeps the rows it is given. */
    public static class MediaRows extends ContentProvider {
        /**
         * Static, so the scanner shadow can read the same rows. onCreate clears it, so each
         * registration starts empty.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { rows.clear(); return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy of the values. The returned id is the 1-based row count: the first
            // insert gets id 1.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Ids are 1-based, so id n updates rows[n - 1]; putAll merges the new values into the
            // existing row.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // Answers one row for the id's entry. Only a "title" column is filled, with the
            // display name minus its extension ("mix.wav" gives "mix"); every other column is
            // null. The name must contain a dot for substring to work.
            String name = rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = "title".equals(projection[i]) ? name.substring(0, name.lastIndexOf('.')) : null;
            }
            cursor.addRow(row);
            return cursor;
        }
    }

    /** The media scanner: answers with the media store's row of the scanned file. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths) {
                Uri uri = null;
                for (int i = 0; i < MediaRows.rows.size(); i++) {
                    if (new File(path).getName().equals(MediaRows.rows.get(i).getAsString(MediaStore.MediaColumns.DISPLAY_NAME))) {
                        // Matches the scanned file's name against each row's display name. The
                        // last match wins, and its 1-based id follows MediaRows' numbering. A path
                        // with no matching row gets a null uri.
                        uri = ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), i + 1);
                    }
                }
                // The completion callback runs synchronously, once per path, before scanFile
                // returns.
                callback.onScanCompleted(path, uri);
            }
        }
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void recordedMixIsWrittenToAnAudioFileAndFiledAsANewMix() throws IOException {
        // Registers MediaRows under the media store's authority, so media store inserts and
        // queries in this test reach its rows.
        Robolectric.setupContentProvider(MediaRows.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage reports as mounted, and statistics are registered for the external storage
        // directory.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        loadOnDeck(0);
        session().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);

        DjMixAbstractRecorder recorder = session().recorder();
        assertTrue(recorder.startRecording(context));
        // The recorder runs for 2 s of looper time while deck 0 plays.
        idle(2000);
        assertTrue(recorder.isRecording());
        recorder.stopRecording();
        idle(100);

        File[] files = new File(DjMixSession.getRecordDir(context)).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".wav"));
        // The file must exceed a 44-byte WAV header plus 2 × 4 × 22050 = 176400 bytes, so it must
        // hold more than header-only data.
        assertTrue(files[0].length() > 44 + 2 * 4 * 22050);
        // The mix is expected as exactly one row in the app's own MyMixes table. Its path is the
        // recorded file, and its title is the file name without ".wav".
        try (Cursor mixes = context.getContentResolver().query(CrossMediaStore.MyMixes.CONTENT_URI,
                new String[]{"_data", "title"}, null, null, null)) {
            assertEquals(1, mixes.getCount());
            mixes.moveToFirst();
            assertEquals(files[0].getPath(), mixes.getString(0));
            assertEquals(files[0].getName().replace(".wav", ""), mixes.getString(1));
        }
    }

    @Test
    public void serviceCreatesTheManualSessionAndAnswersTheBoundScreen() throws Exception {
        // setUp's create has already built the DjMix session and left it in MANUAL mode.
        assertNotNull(MixSession.getDjMixInstance());
        assertEquals(MixSession.Mode.MANUAL, MixSession.getCurrentMode());
        IMusicService bound = IMusicService.Stub.asInterface(service.get().onBind(new Intent(context, MusicService.class)));
        assertFalse(bound.isPlaying());
        loadOnDeck(0);
        session().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        // No idle follows setPlayerState, so the bound service's isPlaying must reflect the player
        // state immediately.
        assertTrue(bound.isPlaying());
    }

    @Test
    public void keyLockPreferenceLocksBothDecksOnlyOnceBought() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("keylock_on", true).commit();
        // Turning the preference on while unbought must lock neither deck.
        assertFalse(StandInProbe.keyLock(0) || StandInProbe.keyLock(1));

        paid("key_lock");
        // Writing false and then true makes the true write a real change. Writing true again over
        // true would not count as a change for SharedPreferences listeners.
        prefs.edit().putBoolean("keylock_on", false).commit();
        prefs.edit().putBoolean("keylock_on", true).commit();
        assertTrue(StandInProbe.keyLock(0) && StandInProbe.keyLock(1));
    }

    @Test
    public void automixFadesFromOneLoadedTrackIntoTheNext() throws Exception {
        ContentValues[] songs = new ContentValues[2];
        String[] titles = {"One", "Two"};
        for (int i = 0; i < songs.length; i++) {
            songs[i] = new ContentValues();
            songs[i].put("track_id", 21 + i);
            songs[i].put("title", titles[i]);
            // Two collection rows, track ids 21 and 22, each 8000 ms long, point at their own
            // click files.
            songs[i].put("duration", 8000);
            songs[i].put("_data", clickTrack(titles[i]).getPath());
            // what the host's media extractor reads from the file (Robolectric's holds nothing by itself)
            MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 22050, 1);
            // 8,000,000 µs is 8 s, matching the file and the row's duration.
            format.setLong(MediaFormat.KEY_DURATION, 8_000_000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(songs[i].getAsString("_data")), format, new byte[0]);
        }
        context.getContentResolver().bulkInsert(CrossMediaStore.Collection.CONTENT_URI, songs);
        // The fade duration preference is set before automix starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("automix_fade_duration", 1).commit();
        IMixMixer mixer = session().mixer();
        mixer.registerListener(IMixMixer.ListenableParam.CROSSFADER, "crossfaderListener", screen);

        // what the automix button does once the "automix" purchase is checked (CrossDJActivity.startAutomix)
        ((CrossDJApplication) context).automixEngine.startAutoMix(0, true);
        IMixPlayer player = session().player();
        // Waits up to 5000 ms of looper time for "One" on deck 0, then up to 12000 ms for "Two" to
        // play on deck 1.
        idleUntil(() -> player.isPlaying(0), 5000);
        assertEquals("One", session().mediaLoader().getMedia(0).title);
        idleUntil(() -> player.isPlaying(1), 12000);
        assertEquals("Two", session().mediaLoader().getMedia(1).title);
        // Drops earlier crossfader reports, so the list holds only values from this fade.
        screen.calls.remove("cross_fader");
        idleUntil(() -> mixer.getMixerParameter(IMixMixer.Parameters.CROSS_FADER) == 1.0, 3000);

        assertEquals(1.0, mixer.getMixerParameter(IMixMixer.Parameters.CROSS_FADER), 0);
        // Besides ending at 1.0, the fade must have reported a value strictly between 0.2 and 0.8,
        // so the crossfader moved through the middle rather than jumping.
        assertTrue(screen.calls.get("cross_fader").stream().anyMatch(v -> (double) v > 0.2 && (double) v < 0.8));
        assertTrue(player.isPlaying(1));
    }
}

/*
 * Works CrossDJActivity's controls the way a user would: taps, drags and touches on real views. It
 * then reads the result back from the views, from MixSession's engine, or from StandInProbe.
 * openDecks prepares storage and the permission and creates and starts the activity. It then
 * creates each service the activity started, once, feeding it every start intent, and only then
 * resumes the activity. Tests load tracks by answering the library request from a deck's
 * collection button, and waitFor blocks until the engine reports them loaded and analysed. Helpers
 * that mark a product bought write into the billing singleton's owned set, which lives as long as
 * the process.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.app.FxRewardedVideoActivity;
import com.evlevan.crossdj.billing.BillingConstants;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.widgets.CrossButton;
import com.evlevan.crossdj.widgets.SamplerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import djstandin.StandInProbe;
import djstandin.TestWav;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The main screen's jobs, each through its control on CrossDJActivity (opened with the storage granted and
 * MusicService created as Android creates a started service), read back from the screen or the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DecksJobsTest {
    private Application app;
    private ActivityController<CrossDJActivity> controller;
    private CrossDJActivity activity;
    /**
     * Keyed by service class name. Insertion order is kept, so closeDecks destroys services in the
     * order they were created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The applications stay alive as in a process (CrossDJApplication.finalize ends the engine). */
    private static final List<Application> apps = new ArrayList<>();

    @Before
    public void openDecks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test's application is added, so none becomes unreachable during the run.
        apps.add(app);
        // The host creates the manifest's providers; picasso's hands its context to Picasso.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        shadowOf(app).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        // Only created and started here: postCreate and resume wait until the started services
        // exist.
        controller = Robolectric.buildActivity(CrossDJActivity.class).create().start();
        // Android creates a started service once, then hands it each start.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = started.getComponent().getClassName();
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create());
            services.get(name).withIntent(started).startCommand(0, 1);
        }
        // Finishes the activity's start-up, then runs 100 ms of posted work.
        activity = controller.postCreate(null).resume().visible().get();
        idle(100);
    }

    @After
    public void closeDecks() {
        // Takes the activity down through pause, stop and destroy before any service is destroyed.
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of a 10 ms real sleep plus 20 ms of looper time, so up to about 10 s
        // real and 20 s looper. The final assert makes a timeout fail the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        // A single event at the view's centre, with down time and event time both now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
        touch(view, MotionEvent.ACTION_UP);
        // After the up, 50 ms of looper time lets click handlers posted by the view run.
        idle(50);
    }

    private static MixSession engine() {
        return MixSession.getDjMixInstance();
    }

    private View deck(int idx) {
        // Controls are found inside this deck's fragment view, because both decks use the same
        // ids.
        return activity.getPlayerFragment(idx).getView();
    }

    /** A 6 s mono WAV at 120 BPM: a click every 500 ms over a chord. */
    private MediaInfo track(String title) throws Exception {
        // The file lasts 6 s, and mvUniqueId is the title, so each title counts as its own track.
        File file = TestWav.clickTrack(new File(app.getCacheDir(), title + ".wav"), 6);
        MediaInfo info = new MediaInfo();
        info.filePath = file.getPath();
        info.title = title;
        info.artist = "Tester";
        info.mvUniqueId = title;
        info.durationMs = 6000;
        return info;
    }

    /** The deck's collection button opens the library; the track chosen there comes back and loads. */
    private void load(int idx, MediaInfo info) throws Exception {
        deck(idx).findViewById(R.id.collectionBtn).performClick();
        // The collection button must start CollectionActivity for a result, carrying this deck's
        // index as "PlayerIdx".
        Intent library = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CollectionActivity.class.getName(), library.getComponent().getClassName());
        assertEquals(idx, library.getIntExtra("PlayerIdx", -1));
        // The result carries the MediaInfo under "mediaInfoKey". Waiting for both media and
        // analysis keeps BPM and title checks from racing the load.
        shadowOf(activity).receiveResult(library, Activity.RESULT_OK, new Intent().putExtra("mediaInfoKey", info));
        waitFor(() -> engine().mediaLoader().getMedia(idx) != null && engine().mediaLoader().isAnalysisDone(idx));
    }

    @Test
    public void tracksLoadOnBothDecksFromTheCollection() throws Exception {
        load(0, track("alpha"));
        load(1, track("beta"));
        assertEquals("alpha", engine().mediaLoader().getMedia(0).title);
        assertEquals("beta", engine().mediaLoader().getMedia(1).title);
        assertEquals("alpha", ((TextView) deck(0).findViewById(R.id.songTitle)).getText().toString());
        assertEquals("beta", ((TextView) deck(1).findViewById(R.id.songTitle)).getText().toString());
        // A click every 500 ms reads as 120 BPM on deck B too.
        assertEquals(120f, engine().player().getPlayerBpm(1), 1f);
    }

    @Test
    public void playAndPauseFromThePlayButton() throws Exception {
        load(0, track("alpha"));
        View play = deck(0).findViewById(R.id.playBtn);
        tap(play);
        // The engine state changes on the tap itself. The button's selected look is checked only
        // after a second of looper time.
        assertEquals(IMixPlayer.PlayerState.PLAY, engine().player().getPlayerState(0));
        idle(1000);
        assertTrue(play.isSelected());
        tap(play);
        assertEquals(IMixPlayer.PlayerState.PAUSE, engine().player().getPlayerState(0));
        assertFalse(play.isSelected());
    }

    @Test
    public void crossfaderAndAutoFadeMoveTheMix() throws Exception {
        View crossfader = activity.findViewById(R.id.crossFader);
        long now = SystemClock.uptimeMillis();
        crossfader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, crossfader.getWidth() / 2f, crossfader.getHeight() / 2f, 0));
        // Drags from the centre to the last pixel on the right, so the crossfader moves well
        // towards deck B.
        crossfader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, crossfader.getWidth() - 1, crossfader.getHeight() / 2f, 0));
        crossfader.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, crossfader.getWidth() - 1, crossfader.getHeight() / 2f, 0));
        idle(100);
        assertTrue(engine().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER) > 0.8);

        activity.findViewById(R.id.autoFadeLeft).performClick();
        // The fade runs on the clock: it ends exactly at deck A.
        waitFor(() -> engine().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER) == 0);
        // Lets the fade's final callbacks run before the activity is torn down.
        idle(100);
    }

    @Test
    public void aRecordedMixShowsInMyMixes() throws Exception {
        // Static flag, so it stays set for later tests in the same process.
        BillingConstants.isRecordingRewarded = true;
        load(0, track("alpha"));
        tap(deck(0).findViewById(R.id.playBtn));
        View record = activity.findViewById(R.id.recordFrontButton);
        record.performClick();
        idle(100);
        assertTrue(record.isSelected());
        assertTrue(engine().recorder().isRecording());
        idle(2000);
        record.performClick();
        // Stopping is complete only when the engine has stopped recording and the button has
        // cleared. Exactly one file is then expected in the record directory.
        waitFor(() -> !engine().recorder().isRecording() && !record.isSelected());
        File[] mixes = new File(engine().recorder().getRecordDirectory()).listFiles();
        assertNotNull(mixes);
        assertEquals(1, mixes.length);

        activity.findViewById(R.id.toggle_more_view_btn).performClick();
        idle(100);
        activity.findViewById(R.id.myMixesButton).performClick();
        Intent myMixes = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Compared by name string, with no class reference.
        assertEquals("com.evlevan.crossdj.MyMixesActivity", myMixes.getComponent().getClassName());
    }

    // ------------------------------------------- deck controls: cue, seek, pitch, jog, sync, grid, loops

    private static void touchPx(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private int strip(int idx) {
        // The strip's progress is read as track milliseconds: the middle of a 6 s track gives
        // about 3000.
        return ((SeekBar) deck(idx).findViewById(R.id.stripSearch)).getProgress();
    }

    private String bpmShown(int idx) {
        // The sync button shows the deck's BPM, for example "120.0".
        return ((CrossButton) deck(idx).findViewById(R.id.syncBtn)).getTextToDisplay();
    }

    /** Slides a deck's pitch slider to its top: 16 % slower with the default range. */
    private void pitchToTop(int idx) {
        View slider = deck(idx).findViewById(R.id.pitchSlider);
        // y 0 is the slider's top. With the default range that is 16 % slower: 120 × 0.84 = 100.8,
        // the value the tests expect.
        touchPx(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 0);
        touchPx(slider, MotionEvent.ACTION_UP, slider.getWidth() / 2f, 0);
        idle(50);
    }

    @Test
    public void stripSeeksAndCueSetsReturnsAndPreviews() throws Exception {
        load(0, track("alpha"));
        View strip = deck(0).findViewById(R.id.stripSearch), cue = deck(0).findViewById(R.id.cueBtn);
        View play = deck(0).findViewById(R.id.playBtn);
        touchPx(strip, MotionEvent.ACTION_DOWN, strip.getWidth() / 2f, strip.getHeight() / 2f);
        touchPx(strip, MotionEvent.ACTION_UP, strip.getWidth() / 2f, strip.getHeight() / 2f);
        idle(50);
        int sought = strip(0);
        // A touch at the strip's middle seeks to about 3000 ms of the 6000 ms track, within 100
        // ms.
        assertEquals(3000, sought, 100);
        tap(cue); // paused away from the cue point: the cue point moves to where the strip sent the deck
        tap(play);
        idle(500);
        assertTrue(strip(0) > sought);
        touch(cue, MotionEvent.ACTION_DOWN); // playing: back to the cue point, paused
        idle(50);
        assertEquals(sought, strip(0));
        assertFalse(play.isSelected());
        touch(cue, MotionEvent.ACTION_UP);
        touch(cue, MotionEvent.ACTION_DOWN); // at the cue point: plays while held
        idle(500);
        assertTrue(cue.isSelected());
        assertTrue(strip(0) > sought);
        touch(cue, MotionEvent.ACTION_UP);
        idle(50);
        assertFalse(cue.isSelected());
        assertEquals(sought, strip(0));

        // shown, the waveforms get their surface (the GL thread's call): a drag on deck A's seeks by its distance
        activity.findViewById(R.id.wave_or_store_btn).performClick();
        idle(600);
        View wave = activity.findViewById(R.id.waveformALayout);
        // Reads the timeline view's private renderer through reflection and calls onSurfaceChanged
        // with the waveform layout's size, so the waveform gets its dimensions.
        Field renderer = com.evlevan.crossdj.widgets.OpenGLSessionTimelineView.class.getDeclaredField("renderer");
        renderer.setAccessible(true);
        ((android.opengl.GLSurfaceView.Renderer) renderer.get(activity.findViewById(R.id.session_timeline_view)))
                .onSurfaceChanged(null, wave.getWidth(), wave.getHeight());
        idle(50);
        // One tenth of the width stands for 1 s, because the waveform shows 10 s across.
        float x = wave.getWidth() / 2f, y = wave.getHeight() / 2f, tenth = wave.getWidth() / 10f;
        touchPx(wave, MotionEvent.ACTION_DOWN, x, y);
        touchPx(wave, MotionEvent.ACTION_MOVE, x - tenth, y); // dragged left: on through the track
        touchPx(wave, MotionEvent.ACTION_UP, x - tenth, y);
        idle(50);
        assertEquals(sought + 1000, strip(0), 20); // the waveform shows 10 s across
        touchPx(wave, MotionEvent.ACTION_DOWN, x, y);
        // Dragging right by two tenths from sought + 1000 takes the deck 2 s back, to sought -
        // 1000.
        touchPx(wave, MotionEvent.ACTION_MOVE, x + 2 * tenth, y);
        touchPx(wave, MotionEvent.ACTION_UP, x + 2 * tenth, y);
        idle(50);
        assertEquals(sought - 1000, strip(0), 20);
    }

    @Test
    public void pitchSliderChangesTempoAndKeyLockNeedsItsPurchase() throws Exception {
        load(0, track("alpha"));
        pitchToTop(0);
        // The top of the pitch slider gives 120 × 0.84 = 100.8.
        assertEquals("100.8", bpmShown(0));

        activity.findViewById(R.id.toggle_more_view_btn).performClick();
        idle(100);
        View keyLock = activity.findViewById(R.id.keylockButton);
        keyLock.performClick();
        idle(100);
        // Unbought, the key-lock button neither lights up nor locks deck 0.
        assertFalse(keyLock.isSelected());
        assertFalse(StandInProbe.keyLock(0));
        Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        @SuppressWarnings("unchecked")
        Set<String> skus = (Set<String>) owned.get(CrossBillingController.Companion.getInstance());
        skus.add("key_lock"); // bought, as only a test may mark it
        try {
            keyLock.performClick();
            idle(100);
            assertTrue(keyLock.isSelected());
            // Once bought, one button locks both decks.
            assertTrue(StandInProbe.keyLock(0) && StandInProbe.keyLock(1));
        } finally {
            // Removed again so that later tests in this process see key lock unbought.
            skus.remove("key_lock");
        }
    }

    @Test
    public void jogScratchesAndBends() throws Exception {
        load(0, track("alpha"));
        View jog = deck(0).findViewById(R.id.jogWheel);
        float cx = jog.getWidth() / 2f, cy = jog.getHeight() / 2f, r = Math.min(cx, cy);
        // a quarter turn forward on the disc's rim moves the paused track on
        touchPx(jog, MotionEvent.ACTION_DOWN, cx, cy - 0.7f * r);
        touchPx(jog, MotionEvent.ACTION_MOVE, cx + 0.7f * r, cy);
        touchPx(jog, MotionEvent.ACTION_UP, cx + 0.7f * r, cy);
        idle(500);
        // A quarter turn on 0.7 of the radius, from the top to the right, is expected to move the
        // paused track to 720 ms, within 2 ms.
        assertEquals(720, strip(0), 2);

        // from the centre out to the right edge: bent up to the full bend while held, released after
        touchPx(jog, MotionEvent.ACTION_DOWN, cx, cy);
        touchPx(jog, MotionEvent.ACTION_MOVE, cx + r, cy);
        touchPx(jog, MotionEvent.ACTION_MOVE, cx + r, cy);
        idle(50);
        // While the finger is held at the right edge, deck 0's bend must equal 0.04. Releasing
        // resets it to exactly 0.
        assertEquals(0.04, StandInProbe.bend(0), 1e-6);
        touchPx(jog, MotionEvent.ACTION_UP, cx + r, cy);
        idle(50);
        assertEquals(0, StandInProbe.bend(0), 0);
    }

    @Test
    public void syncMatchesTheOtherDeckAndMasterDownbeatIsSetAtTheCue() throws Exception {
        load(0, track("alpha"));
        load(1, track("beta"));
        pitchToTop(1);
        View playB = deck(1).findViewById(R.id.playBtn);
        // Deck B is pitched, played for 300 ms and paused, so its position and tempo differ from
        // deck A's.
        tap(playB);
        idle(300);
        tap(playB);
        deck(0).findViewById(R.id.syncBtn).performClick();
        idle(50);
        assertEquals("100.8", bpmShown(0));
        // The phase check adds 2 and takes the result mod 500 ms, one beat at 120 BPM. A gap of
        // 998 ms gives 1000 mod 500 = 0 and passes; a gap of 250 ms gives 252 and fails.
        assertTrue(Math.floorMod(strip(0) - strip(1) + 2, 500) <= 4); // on the same beat phase

        // holding cue on the paused deck offers the master-downbeat button: the downbeat goes there
        View cue = deck(0).findViewById(R.id.cueBtn), downBeat = deck(0).findViewById(R.id.masterDownBeatBtn);
        touch(cue, MotionEvent.ACTION_DOWN);
        assertEquals(View.VISIBLE, downBeat.getVisibility());
        downBeat.performClick();
        touch(cue, MotionEvent.ACTION_UP);
        idle(50);
        assertEquals(View.GONE, downBeat.getVisibility());
        // The new downbeat must sit at the deck's current strip position, within 1 ms.
        assertEquals(strip(0), engine().player().getPlayerDownBeat(0), 1);
    }

    private float savedBpm(String trackId) {
        try (android.database.Cursor c = app.getContentResolver().query(CrossMediaStore.Collection.CONTENT_URI,
                new String[]{"bpm"}, "track_id = ?", new String[]{trackId}, null)) {
            // Reads the bpm stored for the track id, or -1 when no row exists.
            return c.moveToFirst() ? c.getFloat(0) : -1;
        }
    }

    /** A track with a library row: the collection keeps its BPM and points. */
    private MediaInfo libraryTrack(String title, int id) throws Exception {
        MediaInfo info = track(title);
        ContentValues song = new ContentValues();
        song.put("track_id", id);
        // The row holds only the id and the file path. Setting mvUniqueId to the id ties the
        // deck's track to this row.
        song.put("_data", info.filePath);
        app.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, song);
        info.mvUniqueId = String.valueOf(id);
        return info;
    }

    @Test
    public void beatGridIsEditedFromTheWaveform() throws Exception {
        // The preference is set before loading, so the beat-grid edit controls are available.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("beatgrid_edit", true).commit();
        load(0, libraryTrack("alpha", 31));
        View grid = activity.findViewById(R.id.waveformALayout);
        double downBeat = engine().player().getPlayerDownBeat(0);
        grid.findViewById(R.id.edit_beatgrid_btn).performClick();
        assertEquals(View.VISIBLE, grid.findViewById(R.id.firstEditBeatgridLayout).getVisibility());
        tap(grid.findViewById(R.id.shiftRightBeatgridBtn));
        // One tap on shift-right moves the downbeat by 5 ms.
        assertEquals(downBeat + 5, engine().player().getPlayerDownBeat(0), 0.01);
        grid.findViewById(R.id.moreEditBeatgrid).performClick();
        tap(grid.findViewById(R.id.doubleBpmBtn));
        // Doubling 120 BPM shows "240.0". waitFor then checks that the library row's bpm for id 31
        // was updated to 240.
        assertEquals("240.0", bpmShown(0));
        waitFor(() -> savedBpm("31") == 240f); // the edit's end saves the grid's BPM
        grid.findViewById(R.id.restoreBeatgridBtn).performClick();
        idle(50);
        assertEquals("120.0", bpmShown(0));
        // Restoring brings back both the original BPM and the original downbeat.
        assertEquals(downBeat, engine().player().getPlayerDownBeat(0), 0.01);
    }

    @Test
    public void locatorsAreSetJumpedToAndRemovedAndLoopsChangeLength() throws Exception {
        MediaInfo alpha = libraryTrack("alpha", 31);
        load(0, alpha);
        tap(activity.findViewById(R.id.switch_loc_loop_btn));
        idle(500);
        View pad = ((ViewGroup) deck(0).findViewById(R.id.firstLocatorsLayout)).getChildAt(1);
        View kill = deck(0).findViewById(R.id.killButton), play = deck(0).findViewById(R.id.playBtn);
        tap(play);
        idle(1000);
        tap(play);
        int set = strip(0);
        // On an empty pad, a tap stores the current position and lights the pad.
        tap(pad); // empty: set here
        assertTrue(pad.isSelected());
        tap(play);
        idle(1000);
        tap(play);
        // The deck has played on by about a second, so a tap on the set pad must jump back to the
        // stored position exactly.
        tap(pad); // set: jump back to it
        assertEquals(set, strip(0));
        tap(kill);
        // The kill button switches the pads into remove mode, so this tap clears the pad. The
        // second kill tap leaves remove mode.
        tap(pad); // in remove mode: cleared
        assertFalse(pad.isSelected());
        tap(kill);

        CrossButton loop = deck(0).findViewById(R.id.timeLoopButton);
        tap(loop);
        assertTrue(loop.isSelected());
        // The loop starts at 4 beats, and the less button halves it to 2.
        assertEquals(" 4 ", loop.getTextToDisplay());
        deck(0).findViewById(R.id.lessTimeLoopButton).performClick();
        idle(50);
        assertEquals(" 2 ", loop.getTextToDisplay());
        tap(play);
        idle(3000); // a 2-beat loop (1 s at 120 BPM) from the beat before keeps the track there
        // After 3 s of play the position must stay between 500 ms before the set point and 1000 ms
        // after it, so the loop held the deck.
        assertTrue(strip(0) > set - 500 && strip(0) < set + 1000);
        tap(loop);
        assertFalse(loop.isSelected());

        // another track's pads show only its points (none); the first track's come back with it
        View pad0 = ((ViewGroup) deck(0).findViewById(R.id.firstLocatorsLayout)).getChildAt(0);
        tap(pad0);
        tap(pad);
        assertTrue(pad0.isSelected() && pad.isSelected());
        // beta has no library row, so its pads must show nothing. Reloading alpha, whose row id is
        // 31, brings both points back.
        load(0, track("beta"));
        waitFor(() -> !pad0.isSelected() && !pad.isSelected());
        load(0, alpha);
        waitFor(() -> pad0.isSelected() && pad.isSelected());
    }

    // ---- mixer, monitor, FX, sampler, automix, panels, tutorial ----

    /** Marks a product bought, as only a test may: the store stand-in answers unpaid. */
    @SuppressWarnings("unchecked")
    private static void paid(String sku) throws ReflectiveOperationException {
        // Reflection into the billing singleton's private owned set. The sku stays there for the
        // rest of the process.
        java.lang.reflect.Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((java.util.Set<String>) owned.get(CrossBillingController.Companion.getInstance())).add(sku);
    }

    /** A touch at a fraction of the view's width and height: down, then up there. */
    private static void touchAt(View view, float fx, float fy, int... actions) {
        long now = SystemClock.uptimeMillis();
        // Fractions scale by size minus one, so 1.0 lands on the last pixel inside the view. With
        // no actions given, it sends a down and then an up at the same spot.
        for (int action : actions.length > 0 ? actions : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, fx * (view.getWidth() - 1), fy * (view.getHeight() - 1), 0));
        idle(50);
    }

    /** A vertical drag on a knob, from its middle by dy pixels. */
    private static void dragKnob(View knob, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = knob.getWidth() / 2f, y = knob.getHeight() / 2f;
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves, 20 ms apart, each a fifth of dy further, then the up at t + 120 at the full
        // offset.
        for (int i = 1; i <= 5; i++)
            knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 5, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle(50);
    }

    /** The panel a deck shows: 0 the deck, then loops, mixer, FX, sampler (integers_decks.xml). */
    private View pane(int idx) {
        android.widget.ViewAnimator panes = deck(idx).findViewById(R.id.player_main_view);
        // The panel a deck currently shows is the ViewAnimator's displayed child.
        return panes.getChildAt(panes.getDisplayedChild());
    }

    private void openMore() {
        // The same button opens and closes the more panel, so two calls leave it closed.
        activity.findViewById(R.id.toggle_more_view_btn).performClick();
        idle(500);
    }

    private static float level(com.evlevan.crossdj.widgets.Vumeter meter) throws ReflectiveOperationException {
        // Reads the Vumeter's private volumeSourceLeft field through reflection, as the level it
        // shows.
        java.lang.reflect.Field f = com.evlevan.crossdj.widgets.Vumeter.class.getDeclaredField("volumeSourceLeft");
        f.setAccessible(true);
        return f.getFloat(meter);
    }

    private static double mixer(IMixMixer.Parameters p) {
        return engine().mixer().getMixerParameter(p);
    }

    @Test
    public void mixerSlidersKnobsAndVuMetersFollowTheMix() throws Exception {
        load(0, track("alpha"));
        tap(activity.findViewById(R.id.switch_eq_btn));
        MixerView mixerA = (MixerView) pane(0), mixerB = (MixerView) pane(1);
        // A touch at the bottom of deck A's gain slider (fy 1) is expected to give volume 0. A
        // touch at the top of deck B's low EQ (fy 0) gives bass 1.
        touchAt(mixerA.findViewById(R.id.gainSlider), 0.5f, 1);
        touchAt(mixerB.findViewById(R.id.eqLowSlider), 0.5f, 0);
        assertEquals(0, mixer(IMixMixer.Parameters.VOLUME_A), 0);
        assertEquals(1, mixer(IMixMixer.Parameters.EQ_BASS_B), 0);

        openMore();
        // Dragging 100 px upward turns gain A to 1. Dragging 50 px down from full brings master
        // volume to about 0.5.
        dragKnob(activity.findViewById(R.id.gainA), -100);
        dragKnob(activity.findViewById(R.id.gainMaster), 50);
        assertEquals(1, mixer(IMixMixer.Parameters.GAIN_A), 0);
        assertEquals(0.5, mixer(IMixMixer.Parameters.MASTER_VOL), 0.07); // from full, half the knob down

        // The gain slider goes back to the top before play, so deck A can reach the meters.
        touchAt(mixerA.findViewById(R.id.gainSlider), 0.5f, 0);
        tap(deck(0).findViewById(R.id.playBtn));
        idle(500);
        assertTrue(level(activity.findViewById(R.id.master_vumeter)) > 0);
        assertTrue(level(mixerA.findViewById(R.id.playerMeter)) > 0);
        // Deck B has nothing loaded, so its meter must read exactly 0.
        assertEquals(0, level(mixerB.findViewById(R.id.playerMeter)), 0);
    }

    @Test
    public void headphoneCueButtonsSendEachDeckToTheHeadphones() throws Exception {
        // The mix mode is written before the mixer panels open, and the cue-monitor buttons are
        // expected to show under it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("audio_mix_mode", 1).commit();
        tap(activity.findViewById(R.id.switch_eq_btn));
        View cueA = pane(0).findViewById(R.id.cueMonitorButton), cueB = pane(1).findViewById(R.id.cueMonitorButton);
        assertEquals(View.VISIBLE, cueA.getVisibility());
        cueA.performClick();
        cueB.performClick();
        idle(50);
        assertEquals(1, mixer(IMixMixer.Parameters.MONITOR_A), 0);
        assertEquals(1, mixer(IMixMixer.Parameters.MONITOR_B), 0);
        assertTrue(cueA.isSelected() && cueB.isSelected());
        cueA.performClick();
        idle(50);
        // A second click takes deck A off the headphones, while deck B stays on.
        assertEquals(0, mixer(IMixMixer.Parameters.MONITOR_A), 0);
        assertFalse(cueA.isSelected());
    }

    @Test
    public void anFxIsChosenAndPlayedOnThePad() throws Exception {
        tap(activity.findViewById(R.id.switch_fx_btn));
        View fx = pane(0);
        android.widget.ListView list = fx.findViewById(R.id.fxList);
        fx.findViewById(R.id.toggleFxList).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        int roll = -1;
        // Looks up the "Roll" entry by its label. If no entry is labelled Roll, the index stays
        // -1.
        for (int i = 0; i < list.getCount(); i++)
            if ("Roll".equals(list.getItemAtPosition(i).toString())) roll = i;
        // not bought: the rewarded video is offered, the FX stays as it was
        list.performItemClick(null, roll, roll);
        // Unbought, choosing Roll starts the rewarded-video activity.
        assertEquals(FxRewardedVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        paid("fx_pack_beat");
        list.performItemClick(null, roll, roll);
        idle(50);
        assertEquals("Roll", ((TextView) fx.findViewById(R.id.toggleFxList)).getText().toString());
        // Once bought, the list closes and the toggle shows the chosen FX.
        assertEquals(View.GONE, list.getVisibility());

        com.evlevan.crossdj.widgets.FxSurfaceView pad = fx.findViewById(R.id.fxSurfaceView);
        // The down at (0.25, 0.25) is expected to reach the engine as x 0.25 and y 0.75, so the
        // pad's y runs upward from its bottom. The FX number read back must name Roll in the
        // engine's list.
        touchAt(pad, 0.25f, 0.25f, MotionEvent.ACTION_DOWN);
        assertTrue(pad.getFxState());
        assertEquals("Roll", engine().fx().getFxList()[(int) djstandin.StandInProbe.fx(0)[0]]);
        assertEquals(0.25, djstandin.StandInProbe.fx(0)[2], 0.01);
        assertEquals(0.75, djstandin.StandInProbe.fx(0)[3], 0.01);
        touchAt(pad, 0.25f, 0.25f, MotionEvent.ACTION_UP);
        assertFalse(pad.getFxState());
    }

    private static View row(androidx.recyclerview.widget.RecyclerView list, String text) {
        idle(100);
        // Searches only the children laid out after a 100 ms idle. Throws when no row name
        // contains text.
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.bank_item_name)).getText().toString().contains(text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** The free banks ship in the APK: copied to the samples folder at the engine's start on a fresh install. */
    @Test
    public void aSampleBankIsChosenAndItsPadsPlay() throws Exception {
        // Waits until the sample banks are ready before the sampler panel opens.
        waitFor(engine().samplesManager(0)::areSampleBanksAvailable);
        tap(activity.findViewById(R.id.switch_sampler_btn));
        SamplerView sampler = (SamplerView) pane(0);
        TextView box = sampler.findViewById(R.id.sampler_combo_box);
        box.performClick();
        androidx.recyclerview.widget.RecyclerView banks = sampler.findViewById(R.id.sampleBankList);
        // Opening the free banks group must list Vocals and Drum Loops, since row throws when a
        // name is missing. It then chooses Dubstep.
        row(banks, app.getString(R.string.free_banks)).performClick();
        row(banks, "Vocals");
        row(banks, "Drum Loops");
        row(banks, "Dubstep").performClick();
        assertEquals("Dubstep", box.getText().toString());
        assertEquals(View.GONE, banks.getVisibility());
        ViewGroup pads = sampler.findViewById(R.id.samplerGridPad);
        assertEquals("Sub Drop", ((TextView) pads.getChildAt(1)).getText().toString());

        box.performClick();
        row(banks, "Vocals").performClick();
        assertEquals("Vocals", box.getText().toString());
        assertEquals("Hum Low", ((TextView) pads.getChildAt(0)).getText().toString());
        assertEquals("Hum Mid", ((TextView) pads.getChildAt(1)).getText().toString());
        int first = DjMixSamplesManager.getSampleIndex(0, 0), second = DjMixSamplesManager.getSampleIndex(0, 1);
        // The pads' players load their files in the background, so the test waits until both wav
        // names are loaded before playing.
        waitFor(() -> "Hum Low.wav".equals(djstandin.StandInProbe.loaded(first)) && "Hum Mid.wav".equals(djstandin.StandInProbe.loaded(second)));
        touchAt(pads.getChildAt(0), 0.5f, 0.5f);
        assertTrue(engine().player().isPlaying(first));
        touchAt(pads.getChildAt(1), 0.5f, 0.5f);
        // Touching the second pad must not stop the first: both slots play at once.
        assertTrue(engine().player().isPlaying(first) && engine().player().isPlaying(second));
        assertTrue(((com.evlevan.crossdj.widgets.PadButton) pads.getChildAt(1)).isPlaying());
    }

    @Test
    public void automixStartsAndStopsFromTheMorePanelOnceBought() throws Exception {
        automixSongs();
        AutomixEngine automix = ((CrossDJApplication) app).automixEngine;
        openMore();
        View button = activity.findViewById(R.id.autoMixButton);
        button.performClick();
        idle(500);
        // Unbought, the automix button opens a purchase screen for a result with request code
        // 4002, and automix stays off.
        assertEquals(4002, shadowOf(activity).getNextStartedActivityForResult().requestCode); // the store's purchase screen
        assertFalse(automix.isAutomixStarted());

        paid("automix");
        button.performClick();
        // Once bought, the same button starts automix, which loads "One" on deck A and plays it.
        waitFor(() -> engine().player().isPlaying(0));
        assertEquals("One", engine().mediaLoader().getMedia(0).title);
        assertTrue(automix.isAutomixStarted() && button.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.automix_label).getVisibility());
        button.performClick();
        idle(100);
        // A second click stops automix, clears the button and hides the label.
        assertFalse(automix.isAutomixStarted() || button.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.automix_label).getVisibility());
    }

    /** Two six-second songs in the collection, for automix to play. */
    private void automixSongs() throws Exception {
        ContentValues[] songs = new ContentValues[2];
        for (int i = 0; i < songs.length; i++) {
            MediaInfo info = track(i == 0 ? "One" : "Two");
            songs[i] = new ContentValues();
            // Track ids 21 and 22, each 6000 ms, pointing at their click files.
            songs[i].put("track_id", 21 + i);
            songs[i].put("title", info.title);
            songs[i].put("duration", 6000);
            songs[i].put("_data", info.filePath);
            // what the host's media extractor reads from the file (Robolectric's holds nothing by itself)
            android.media.MediaFormat format = android.media.MediaFormat.createAudioFormat("audio/raw", 22050, 1);
            // 6,000,000 µs is 6 s, matching the files. The extractor's track is keyed by the
            // file's path.
            format.setLong(android.media.MediaFormat.KEY_DURATION, 6_000_000L);
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(info.filePath), format, new byte[0]);
        }
        app.getContentResolver().bulkInsert(CrossMediaStore.Collection.CONTENT_URI, songs);
    }

    /** A drag on a panel button, from its middle to dx past it (to the left: deck A's side). */
    private static void slide(View button, float dx) {
        long t = SystemClock.uptimeMillis();
        float y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, button.getWidth() / 2f, y, 0));
        // Moves are in the button's own coordinates, so a negative dx ends left of the button. The
        // up is sent at the same time as the last move.
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, dx / 2, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, dx, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, dx, y, 0));
        idle(500);
    }

    @Test
    public void panelsSlideOverTheDecksAndTheMorePanelAndWaveformsToggle() throws Exception {
        tap(activity.findViewById(R.id.switch_loc_loop_btn));
        // The loops button shows loop panels on both decks, and a second tap returns both to the
        // jog view.
        assertTrue(pane(0) instanceof LocatorLoopView && pane(1) instanceof LocatorLoopView);
        tap(activity.findViewById(R.id.switch_loc_loop_btn));
        assertEquals(R.id.player_jog_layout, pane(0).getId());
        assertEquals(R.id.player_jog_layout, pane(1).getId());

        // Sliding the FX button one deck-width to the left opens FX on deck A only. Back closes it
        // again.
        slide(activity.findViewById(R.id.switch_fx_btn), -deck(0).getWidth());
        assertTrue(pane(0) instanceof FxView);
        assertEquals(R.id.player_jog_layout, pane(1).getId());
        activity.onBackPressed();
        idle(500);
        assertEquals(R.id.player_jog_layout, pane(0).getId());

        View more = activity.findViewById(R.id.toggle_more_view_btn);
        ViewGroup container = activity.findViewById(R.id.more_view_container);
        openMore();
        assertTrue(more.isSelected());
        // Opening the more panel adds one view to its container, and closing it empties the
        // container.
        assertEquals(1, container.getChildCount());
        openMore();
        assertEquals(0, container.getChildCount());

        View waveforms = activity.findViewById(R.id.waveforms_touch_layout);
        // Waveforms start hidden, and the waveform button shows them after 600 ms.
        assertEquals(View.GONE, waveforms.getVisibility());
        activity.findViewById(R.id.wave_or_store_btn).performClick();
        idle(600);
        assertEquals(View.VISIBLE, waveforms.getVisibility());
    }

    @Test
    public void theTutorialShowsFromTheMorePanelAndIsLeftAtItsEnd() throws Exception {
        openMore();
        activity.findViewById(R.id.tutoButton).performClick();
        idle(100);
        com.evlevan.crossdj.widgets.DynamicTutoView tuto = activity.findViewById(R.id.dynamic_tuto_view);
        assertEquals(View.VISIBLE, tuto.getVisibility());
        // Opening the tutorial closes the more panel.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.more_view_container)).getChildCount());
        // the next arrow, drawn at the right of the tutorial's title bar, walks through every slide
        int margin = app.getResources().getDimensionPixelSize(R.dimen.default_margin);
        // The next arrow is hit at 2 px inside the right margin, at 1.5 tutorial-button heights
        // plus two margins from the top.
        float y = app.getResources().getDimensionPixelSize(R.dimen.btn_tuto_height) * 1.5f + 2 * margin;
        // 21 presses must reach the end: the tutorial is visible before each one and gone after
        // the last.
        for (int slide = 1; slide <= 21; slide++) {
            assertEquals(View.VISIBLE, tuto.getVisibility());
            long t = SystemClock.uptimeMillis();
            float x = tuto.getWidth() - margin - 2;
            tuto.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            tuto.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
            idle(100);
        }
        assertEquals(View.GONE, tuto.getVisibility());
        assertEquals(R.id.player_jog_layout, pane(0).getId());
    }

    @Test
    public void settingsOpenFromTheMorePanelAndTheirTutorialAnswerShowsTheTutorial() {
        openMore();
        activity.findViewById(R.id.settingsButton).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // what SettingsFragment's tutorial entry answers (SettingsJobsTest.tutorialIsAskedForFromSettings)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("displayTutorial", true));
        idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dynamic_tuto_view).getVisibility());
    }

    /** Upright, deck A shows with its switch on; switch B shows deck B instead. */
    private void switchFromDeckAToDeckB() {
        View switchA = activity.findViewById(R.id.player_A_switch), switchB = activity.findViewById(R.id.player_B_switch);
        // Starts with deck A shown and its switch selected; afterwards deck B must be shown and
        // deck A neither shown nor selected.
        assertTrue(activity.getPlayerFragment(0).isVisible() && switchA.isSelected());
        assertFalse(activity.getPlayerFragment(1).isVisible());
        switchB.performClick();
        idle(500);
        assertTrue(activity.getPlayerFragment(1).isVisible() && switchB.isSelected());
        assertFalse(activity.getPlayerFragment(0).isVisible() || switchA.isSelected());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port")
    public void inPortraitOneDeckShowsAtATimeAndTheSwitchesChangeIt() throws Exception {
        switchFromDeckAToDeckB();

        // each deck has its own panel buttons: deck B's open deck B's mixer only
        deck(1).findViewById(R.id.switch_eq_btn).performClick();
        idle(500);
        // In portrait, deck B's own mixer button changes only deck B's panel, and its more button
        // opens the shared container.
        assertTrue(pane(1) instanceof MixerView);
        deck(1).findViewById(R.id.toggle_more_view_btn).performClick();
        idle(500);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.more_view_container)).getChildCount());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletBothDecksShowAboveTheirMixersAndThePanelButtonsSwitchLoopsFxAndSampler() throws Exception {
        assertTrue(activity.getPlayerFragment(0).isVisible() && activity.getPlayerFragment(1).isVisible());
        View mixerA = activity.findViewById(R.id.mixerLeft), mixerB = activity.findViewById(R.id.mixerRight);
        // Both mixers must be shown with a non-zero size, and deck B's low EQ must still reach the
        // engine.
        assertTrue(mixerA.isShown() && mixerB.isShown() && mixerA.getWidth() > 0 && mixerB.getHeight() > 0);
        touchAt(mixerB.findViewById(R.id.eqLowSlider), 0.5f, 0);
        assertEquals(1, mixer(IMixMixer.Parameters.EQ_BASS_B), 0);

        tap(activity.findViewById(R.id.switch_fx_btn));
        // On the tablet, one FX tap switches both decks. Tapping the sampler button twice goes to
        // samplers and back to the jog view, with the mixers still shown.
        assertTrue(pane(0) instanceof FxView && pane(1) instanceof FxView);
        tap(activity.findViewById(R.id.switch_sampler_btn));
        assertTrue(pane(0) instanceof SamplerView && pane(1) instanceof SamplerView);
        tap(activity.findViewById(R.id.switch_sampler_btn));
        assertEquals(R.id.player_jog_layout, pane(0).getId());
        assertTrue(mixerA.isShown());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp-port")
    public void onAnUprightTabletOneDeckShowsAtATimeAboveBothMixers() throws Exception {
        switchFromDeckAToDeckB();

        View mixerA = activity.findViewById(R.id.mixerLeft), mixerB = activity.findViewById(R.id.mixerRight);
        // Upright, both mixers still show below the single deck, and deck A's low EQ reaches the
        // engine.
        assertTrue(mixerA.isShown() && mixerB.isShown() && mixerA.getWidth() > 0 && mixerB.getHeight() > 0);
        touchAt(mixerA.findViewById(R.id.eqLowSlider), 0.5f, 0);
        assertEquals(1, mixer(IMixMixer.Parameters.EQ_BASS_A), 0);
    }

    @Test
    public void aScratchCancelledByTheSystemLetsThePlayingTrackRunOn() throws Exception {
        load(0, track("alpha"));
        View jog = deck(0).findViewById(R.id.jogWheel);
        float cx = jog.getWidth() / 2f, cy = jog.getHeight() / 2f, r = Math.min(cx, cy);
        tap(deck(0).findViewById(R.id.playBtn));
        // a finger on the disc's rim holds the track, then the system takes the gesture away
        touchPx(jog, MotionEvent.ACTION_DOWN, cx, cy - 0.7f * r);
        // The cancel arrives at the same spot as the down, as when the system takes the gesture.
        touchPx(jog, MotionEvent.ACTION_CANCEL, cx, cy - 0.7f * r);
        idle(50);
        int at = strip(0);
        idle(1000);
        // Out of 1000 ms of looper time the track must advance at least 900 ms, so the cancelled
        // touch no longer holds it.
        assertTrue(strip(0) >= at + 900);
    }

    @Test
    public void theCrossfaderMovesAgainWhenAutomixIsStoppedDuringAFade() throws Exception {
        automixSongs();
        paid("automix");
        openMore();
        View button = activity.findViewById(R.id.autoMixButton);
        // automix starts deck A and fades the crossfader from the middle to it (1.5 s); stopped during that fade
        button.performClick();
        waitFor(() -> engine().player().isPlaying(0));
        button.performClick();
        idle(100);
        assertFalse(((CrossDJApplication) app).automixEngine.isAutomixStarted());

        View crossfader = activity.findViewById(R.id.crossFader);
        long now = SystemClock.uptimeMillis();
        android.graphics.Rect thumb = ((com.evlevan.crossdj.widgets.CrossSlider) crossfader).getThumbRect();
        // The drag starts on the crossfader thumb's centre, so the slider takes it as a thumb
        // drag, and ends on the last pixel on the right.
        crossfader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, thumb.exactCenterX(), thumb.exactCenterY(), 0));
        crossfader.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, crossfader.getWidth() - 1, thumb.exactCenterY(), 0));
        crossfader.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, crossfader.getWidth() - 1, thumb.exactCenterY(), 0));
        idle(100);
        // A value above 0.8 shows that the user's drag, not a leftover fade, set the crossfader.
        assertTrue(engine().mixer().getMixerParameter(IMixMixer.Parameters.CROSS_FADER) > 0.8);
    }

    @Test
    public void aBeatgridPressThatIsCancelledLeavesTheButtonsWorking() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("beatgrid_edit", true).commit();
        load(0, libraryTrack("alpha", 31));
        View grid = activity.findViewById(R.id.waveformALayout);
        double downBeat = engine().player().getPlayerDownBeat(0);
        grid.findViewById(R.id.edit_beatgrid_btn).performClick();
        View shiftRight = grid.findViewById(R.id.shiftRightBeatgridBtn);
        // a parent takes the gesture over: the press ends with a cancel, not a release
        touch(shiftRight, MotionEvent.ACTION_DOWN);
        touch(shiftRight, MotionEvent.ACTION_CANCEL);
        idle(50);
        tap(shiftRight);
        // A shift is 5 ms, as in beatGridIsEditedFromTheWaveform, so 10 ms in total means both the
        // cancelled press and the following tap each shifted once.
        assertEquals(downBeat + 10, engine().player().getPlayerDownBeat(0), 0.01);
    }
}

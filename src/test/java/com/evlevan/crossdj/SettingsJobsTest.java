/*
 * Exercises SettingsActivity's SettingsFragment and, in the later tests, checks that its choices
 * reach open decks (CrossDJActivity with its MusicService) and the mix engine, through the shadow
 * classes listed in @Config. setUp grants storage permission and creates the billing controller,
 * the media queue and a MANUAL session. openDecks destroys that session because the MusicService
 * it starts makes its own. tearDown closes the decks and service, then destroys any session still
 * present. A preference is found by searching the list adapter for its Preference object and then
 * taking the list child at that index, so open lays the list out tall enough that every row has a
 * child view. The helpers advance the paused main looper by fixed times so posted and delayed work
 * runs.
 */
package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.MotionEvent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.app.AboutActivity;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.drawable.MonoChromaticJogDrawable;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.widgets.ChoiceBarPreference;
import com.evlevan.crossdj.widgets.CrossSlider;
import com.evlevan.crossdj.widgets.WaveformLayout;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import djstandin.StandInProbe;
import djstandin.TestWav;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The settings screen as the More panel opens it: a choice stored, About, the support mail sent
 * or cancelled, the tutorial asked for, the audio output following the headphones, and the mixer,
 * deck view, tempo link and automix choices followed by the open decks and the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.evlevan", shadows = {
        djstandin.ShadowDjMixListening.class, djstandin.ShadowDjMixPlayer.class, djstandin.ShadowDjMixMixer.class,
        djstandin.ShadowDjMixFx.class, djstandin.ShadowDjMixSampler.class, djstandin.ShadowDjMixAnalyser.class,
        djstandin.ShadowDjMixRecorder.class, djstandin.ShadowDjMixEngine.class, djstandin.ShadowDjMixJuce.class,
        djstandin.ShadowDjMixMidi.class, djstandin.ShadowDjMixRemoteMedia.class})
public class SettingsJobsTest {

    private Context context;
    // Set by open() and used to read the activities and results that settings starts.
    private Activity settings;
    // Set by openDecks and reset to null by closeDecks, together with service.
    private ActivityController<CrossDJActivity> decks;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Granting storage permission on the shadow application lets the app's permission checks
        // pass without a prompt.
        shadowOf((Application) context).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        // Creates the billing singleton that the automix test later reads with getInstance.
        CrossBillingController.Companion.createInstance(context);
        MediaQueue.getInstance(context);
        MixSession.create(context, new MixSession.Mode[]{MixSession.Mode.MANUAL}, null);
    }

    @After
    public void tearDown() {
        closeDecks();
        // Destroys the session only when one exists, since some tests have already torn theirs
        // down.
        if (MixSession.getInstance() != null)
            MixSession.destroy();
    }

    /** The decks as the splash screen opens them; the host creates the MusicService they start. */
    private CrossDJActivity openDecks() {
        MixSession.destroy(); // MusicService makes the decks' session
        // Only create and start run at first, so the activity's service start requests can be
        // turned into a running MusicService before post-create and resume.
        decks = Robolectric.buildActivity(CrossDJActivity.class).create().start();
        // Drains every service start that was requested, builds only MusicService and gives it a
        // start command with flags 0 and start id 1; any other service is dropped. If MusicService
        // was requested more than once, the field keeps the last one.
        for (Intent started; (started = shadowOf((Application) context).getNextStartedService()) != null; )
            if (started.getComponent().getClassName().equals(MusicService.class.getName()))
                service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        decks.postCreate(null).resume().visible();
        idle(100);
        return decks.get();
    }

    // Pauses, stops and destroys the decks, then destroys the service. Nulling both fields makes a
    // second call do nothing, except when a test has since set service again, as
    // crossfaderCutAndKeptGainsAreFollowed does, and then tearDown destroys that service too.
    private void closeDecks() {
        if (decks != null)
            decks.pause().stop().destroy();
        if (service != null)
            service.destroy();
        decks = null;
        service = null;
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock by ms and runs every message due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static double mixer(IMixMixer.Parameters parameter) {
        // Reads from whichever session is current, so after closeDecks and a new service it reads
        // that service's session.
        return MixSession.getDjMixInstance().mixer().getMixerParameter(parameter);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event with equal down and event times and metaState 0, followed by 50
        // ms of looper time so handlers posted by the touch run.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle(50);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds, each a 10 ms sleep plus 20 ms of looper time (at most about 10 s real
        // and 20 s of looper time), then the condition must hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A 6 s mono WAV at 120 BPM (a click every 500 ms over a chord), with what the media extractor reads of it. */
    private String track(String title) throws IOException {
        File file = TestWav.clickTrack(new File(context.getCacheDir(), title + ".wav"), 6);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", TestWav.RATE, 1);
        // KEY_DURATION is in microseconds, so 6_000_000 is the 6 s of the file; the extractor is
        // given no sample bytes, only this format for the file's path.
        format.setLong(MediaFormat.KEY_DURATION, 6_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, new byte[0]);
        return file.getPath();
    }

    /** Chooses an entry on a ChoiceBarPreference's bar, as the user does in Settings. */
    private static void choose(SettingsFragment fragment, String key, int entry) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The preference row holds its choice bar as a RadioGroup under android.R.id.checkbox, and
        // entry is the index of the button clicked.
        RadioGroup bar = list.getChildAt(position(fragment, key)).findViewById(android.R.id.checkbox);
        bar.getChildAt(entry).performClick();
    }

    private SettingsFragment open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Settings uses a platform fragment, so it is found through getFragmentManager in
        // root_view.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.root_view);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Exact measure specs of 800 by 50000 px give the ListView room to create a child for
        // every preference, so child index equals adapter position in position and click.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 50000);
        return fragment;
    }

    private static int position(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        // Compares by identity with the Preference object. A key that is not in the list throws an
        // AssertionError naming it.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference)
                return i;
        throw new AssertionError(key + " is not listed");
    }

    private static void click(SettingsFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        int i = position(fragment, key);
        // performItemClick passes the row view, its position and its id as a tap would, so the
        // preference's own click handling runs.
        list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
    }

    @Test
    public void aChoiceIsStoredUnderItsKey() {
        SettingsFragment fragment = open();
        ListView list = fragment.getView().findViewById(android.R.id.list);
        RadioGroup bar = list.getChildAt(position(fragment, "crossfader_mode")).findViewById(android.R.id.checkbox);

        // Clicking entry 2 of the crossfader_mode bar stores the int 2, which is shown with the
        // summary "Touch".
        bar.getChildAt(2).performClick();

        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(context).getInt("crossfader_mode", -1));
        assertEquals("Touch", fragment.findPreference("crossfader_mode").getSummary().toString());
    }

    @Test
    public void aboutOpens() {
        click(open(), "about");

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        Activity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The About screen shows the build's version name after "Version ".
        assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void supportMailIsComposedOrCancelled() {
        SettingsFragment fragment = open();
        click(fragment, "contact_support");
        // The latest dialog is the support mail dialog that the click opened.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.mailtext)).setText("The jog wheel sticks");
        dialog.findViewById(R.id.buttonSendMail).performClick();

        // Sending starts a chooser that wraps an ACTION_SEND intent in EXTRA_INTENT. Its text
        // starts with what was typed and may carry more after it, and the dialog is dismissed.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("The jog wheel sticks"));
        assertFalse(dialog.isShowing());

        click(fragment, "contact_support");
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonCancelMail).performClick();
        assertFalse(dialog.isShowing());
        // Cancelling dismisses the dialog and starts no activity, so getNextStartedActivity
        // returns null.
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void tutorialIsAskedForFromSettings() {
        click(open(), "tutorial");

        // Asking for the tutorial finishes settings with RESULT_OK and "displayTutorial" set to
        // true for the caller.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("displayTutorial", false));
    }

    @Test
    public void audioOutputChoiceFollowsTheHeadphones() {
        SettingsFragment fragment = open();
        ChoiceBarPreference mode = (ChoiceBarPreference) fragment.findPreference("audio_mix_mode");

        // A sticky headset-plug broadcast with state 1 enables audio_mix_mode, and state 0 below
        // disables it again.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mode.isEnabled());
        // Unpaid: the choice says it needs the advanced audio purchase.
        assertEquals(context.getString(R.string.advanced_audio_in_app_summary), mode.getSummary().toString());

        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(mode.isEnabled());
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void crossfaderCutAndKeptGainsAreFollowed() {
        // crossfader_mode is stored before the decks open so they are built with mode 0.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("crossfader_mode", 0).commit();
        CrossDJActivity activity = openDecks();
        SettingsFragment fragment = open();
        // Entry 1 of the crossfader_cut bar, and keep_gain_values toggled by its click.
        choose(fragment, "crossfader_cut", 1);
        click(fragment, "keep_gain_values");

        // Cut mode: a touch beside the thumb cuts to the opposite side (deck A) instead of the middle.
        View crossfader = activity.findViewById(R.id.crossFader);
        // x is a quarter of the crossfader's width and y its centre, and the mixer must then read
        // exactly 0.
        touch(crossfader, MotionEvent.ACTION_DOWN, crossfader.getWidth() / 4f, crossfader.getHeight() / 2f);
        assertEquals(0, mixer(IMixMixer.Parameters.CROSS_FADER), 0);

        // Opens the More panel and gives it 500 ms of looper time before gainA is looked up.
        activity.findViewById(R.id.toggle_more_view_btn).performClick();
        idle(500);
        View gainA = activity.findViewById(R.id.gainA);
        // Drags the gain knob: down at its centre, then move and up 100 px above the centre. The
        // resulting GAIN_A must be above 0.6.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            touch(gainA, action, gainA.getWidth() / 2f, action == MotionEvent.ACTION_DOWN ? gainA.getHeight() / 2f : gainA.getHeight() / 2f - 100);
        double kept = mixer(IMixMixer.Parameters.GAIN_A);
        assertTrue(kept > 0.6);

        // The next session starts with the gain kept.
        settings.finish();
        closeDecks();
        // A service created without a start command makes a new session, whose GAIN_A must equal
        // the kept value to within 1e-6. tearDown's closeDecks then destroys this service.
        service = Robolectric.buildService(MusicService.class).create();
        assertEquals(kept, mixer(IMixMixer.Parameters.GAIN_A), 1e-6);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void deckViewChoicesChangeTheDecks() throws ReflectiveOperationException {
        CrossDJActivity activity = openDecks();
        SettingsFragment fragment = open();
        // Entry 1 of wave_jog_mode selects the bend button and shows the bend image, and the
        // progressive bend click sets the static WaveformLayout.sIsBendProgressive.
        choose(fragment, "wave_jog_mode", 1);
        click(fragment, "waveform_progressive_bend");
        ((ListPreference) fragment.findPreference("jog_covers_mode")).setValue("2");

        assertTrue(activity.findViewById(R.id.wave_bend_mode_btn).isSelected());
        assertFalse(activity.findViewById(R.id.wave_scratch_mode_btn).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wave_bend_plus_image).getVisibility());
        assertTrue(WaveformLayout.sIsBendProgressive);
        assertEquals("Monochrome", fragment.findPreference("jog_covers_mode").getSummary().toString());
        // JogWheel keeps its drawable in a private field, read here by reflection for deck 0. The
        // value "2" gives a MonoChromaticJogDrawable and the "Monochrome" summary.
        Field drawable = JogWheel.class.getDeclaredField("mJogDrawable");
        drawable.setAccessible(true);
        assertTrue(drawable.get(activity.getPlayerFragment(0).getView().findViewById(R.id.jogWheel)) instanceof MonoChromaticJogDrawable);
    }

    @Test
    @Config(qualifiers = "w800dp-h480dp-land")
    public void tempoLinkAndAutomixSyncReachTheEngine() throws Exception {
        CrossDJActivity activity = openDecks();
        SettingsFragment fragment = open();
        // Turns on enableABLink, picks entry 3 of the latency bar and turns on automix auto-sync.
        // The StandInProbe link values then read 1 and 20.
        click(fragment, "enableABLink");
        choose(fragment, "abl_latency_compensation_seekbar", 3);
        click(fragment, "automix_auto-sync");
        assertEquals(1, StandInProbe.link()[0], 0);
        assertEquals(20, StandInProbe.link()[1], 0);

        // Automix plays two songs; deck A is slowed to 84 % (its pitch slider at its end): deck B comes in in step.
        for (String title : new String[]{"alpha", "beta"}) {
            ContentValues song = new ContentValues();
            // track_id is the character code of the title's first letter, so "alpha" gives 97 and
            // "beta" 98. duration 6000 ms matches the 6 s file.
            song.put("track_id", (int) title.charAt(0));
            song.put("title", title);
            song.put("duration", 6000);
            song.put("_data", track(title));
            context.getContentResolver().insert(CrossMediaStore.Collection.CONTENT_URI, song);
        }
        // Marks automix as owned through the billing singleton's private set, so the automix
        // button works without a purchase.
        Field owned = CrossBillingController.class.getDeclaredField("ownedSkus");
        owned.setAccessible(true);
        ((Set<String>) owned.get(CrossBillingController.Companion.getInstance())).add("automix");
        activity.findViewById(R.id.toggle_more_view_btn).performClick();
        idle(500);
        View automix = activity.findViewById(R.id.autoMixButton);
        automix.performClick();
        // Automix must first start deck 0. The pitch slider moves only after that, and deck 1 is
        // then awaited.
        waitFor(() -> MixSession.getDjMixInstance().player().isPlaying(0));
        ((CrossSlider) activity.getPlayerFragment(0).getView().findViewById(R.id.pitchSlider)).goToMaxProgress();
        waitFor(() -> MixSession.getDjMixInstance().player().isPlaying(1));
        // StandInProbe reports the pitch given to deck 1, compared to 0.84 within 1e-6.
        assertEquals(0.84, StandInProbe.pitch(1), 1e-6);
        // Clicks automix again and gives the looper 100 ms before tearDown closes the decks.
        automix.performClick();
        idle(100);
    }
}

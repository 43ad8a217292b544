package com.evlevan.crossdj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.session.MediaSession;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.crossdj.app.CrossInterstitialAdsActivity;
import com.evlevan.crossdj.services.MusicService;
import com.evlevan.crossdj.utils.CommercialPopupManager;
import com.evlevan.crossdj.widgets.CrossSlider;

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
import org.robolectric.shadows.ShadowSystemClock;

import djstandin.StandInProbe;
import djstandin.TestWav;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The system's side of the decks: preferences reaching the engine through MusicService, media buttons
 * playing and pausing deck A, the headphones restoring the audio mode, and the rate-me and commercial
 * popups once their counters are due.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SystemControlsTest {

    private Application app;
    private SharedPreferences prefs;
    private ServiceController<MusicService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(CrossDJApplication.STORAGE_PERMISSION);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        if (service != null)
            service.destroy();
        else if (MixSession.getInstance() != null)
            MixSession.destroy();
    }

    private MusicService startMusicService() {
        service = Robolectric.buildService(MusicService.class).create();
        return service.get();
    }

    /** The decks as the splash screen opens them; the host creates the services they start. */
    private CrossDJActivity startDecks() {
        ActivityController<CrossDJActivity> decks = Robolectric.buildActivity(CrossDJActivity.class).create().start();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(MusicService.class.getName()))
                service = Robolectric.buildService(MusicService.class, started).create().startCommand(0, 1);
        }
        return decks.postCreate(null).resume().visible().get();
    }

    private static double mixer(IMixMixer.Parameters parameter) {
        return MixSession.getDjMixInstance().mixer().getMixerParameter(parameter);
    }

    private static IMixPlayer.PlayerState deckA() {
        return MixSession.getDjMixInstance().player().getPlayerState(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A one-second silent WAV loaded on deck A. */
    private void loadOnDeckA() throws IOException, InterruptedException {
        File file = TestWav.silence(new File(app.getCacheDir(), "silence.wav"), TestWav.RATE);
        MediaInfo info = new MediaInfo();
        info.filePath = file.getPath();
        info.title = "silence";
        info.mvUniqueId = "1";
        info.durationMs = 1000;
        MixSession.getInstance().mediaLoader().loadMedia(info, 0, null, false);
        for (int i = 0; i < 400 && MixSession.getInstance().mediaLoader().getMedia(0) == null; i++)
            Thread.sleep(5);
        idle();
    }

    /** A transport command (play, pause) as the system hands it to the app's active media session. */
    private static void mediaSessionCommand(MixEngineService engineService, String command) throws Exception {
        Field field = MixEngineService.class.getDeclaredField("mMediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) field.get(engineService);
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(session);
        stub.getClass().getMethod(command, String.class, int.class, int.class).invoke(stub, "android", 0, 1000);
        idle();
    }

    /** A media key as the system hands it to the app's active media session, which checks it against the published state. */
    private static void mediaSessionKey(MixEngineService engineService, int keyCode) throws Exception {
        Field field = MixEngineService.class.getDeclaredField("mMediaSession");
        field.setAccessible(true);
        Field stubField = MediaSession.class.getDeclaredField("mCbStub");
        stubField.setAccessible(true);
        Object stub = stubField.get(field.get(engineService));
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        for (java.lang.reflect.Method m : stub.getClass().getMethods())
            if (m.getName().equals("onMediaButton"))
                m.invoke(stub, "android", 0, 1000, key, 0, null);
        idle();
    }

    /** A key pressed and released, broadcast to the manifest's media-button receiver. */
    private void mediaButtonBroadcast(int keyCode) {
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        idle();
    }

    @Test
    public void preferencesReachTheEngineThroughMusicService() {
        startMusicService();

        prefs.edit().putInt("eq_preset", 2).putBoolean("invert_split", true).commit();
        prefs.edit().putInt("audio_mix_mode", 1).commit();

        assertEquals(2, mixer(IMixMixer.Parameters.EQ_PRESET), 0);
        assertEquals(1, mixer(IMixMixer.Parameters.INVERT_SPLIT_MONO), 0);
        assertEquals(1, mixer(IMixMixer.Parameters.MIX_MODE), 0);
    }

    @Test
    public void mediaButtonsPlayAndPauseDeckA() throws Exception {
        startDecks();
        loadOnDeckA();
        MixSession.getDjMixInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        idle();

        // Through the media session (headset and lock-screen controls).
        mediaSessionCommand(service.get(), "onPause");
        assertEquals(IMixPlayer.PlayerState.PAUSE, deckA());
        mediaSessionCommand(service.get(), "onPlay");
        assertEquals(IMixPlayer.PlayerState.PLAY, deckA());

        // Through the media-button receiver, which deck A's PlayerFragment was handed to.
        mediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PAUSE, deckA());
        mediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PAUSE, deckA());
        mediaButtonBroadcast(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PLAY, deckA());
    }

    @Test
    public void theServicesPlayAndPauseActionsPlayAndPauseDeckA() throws Exception {
        startDecks();
        loadOnDeckA();
        MixSession.getDjMixInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        idle();
        // The pending intents that MixEngineService's notification actions carry, delivered to the service:
        // pause, then play resumes what the pause stopped.
        for (String action : new String[]{MixEngineService.ACTION_PAUSE, MixEngineService.ACTION_PLAY}) {
            MixEngineService.createPendingAction(action, app, 0, MusicService.class).send();
            service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            idle();
            assertEquals(action.equals(MixEngineService.ACTION_PLAY) ? IMixPlayer.PlayerState.PLAY : IMixPlayer.PlayerState.PAUSE, deckA());
        }
    }

    @Test
    public void aPauseKeyAfterAManualPlayPausesDeckA() throws Exception {
        startDecks();
        loadOnDeckA();
        MixSession.getDjMixInstance().player().setPlayerState(0, IMixPlayer.PlayerState.PLAY);
        idle();
        mediaSessionKey(service.get(), KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(IMixPlayer.PlayerState.PAUSE, deckA());
    }

    @Test
    public void syncModeAndPitchRangeAreFollowedByTheDecks() {
        prefs.edit().putInt("sync_mode", 8).putInt("pitch_slider_range", 8).commit();
        CrossDJActivity decks = startDecks();
        idle();
        assertEquals(8, StandInProbe.syncBeats());
        prefs.edit().putInt("sync_mode", 2).commit(); // changed in Settings over the open decks
        assertEquals(2, StandInProbe.syncBeats());
        ((CrossSlider) decks.getPlayerFragment(0).getView().findViewById(R.id.pitchSlider)).goToMaxProgress();
        assertEquals(0.92, StandInProbe.pitch(0), 1e-9); // the slider's end is 8 % off, not the default 16 %
    }

    @Test
    public void headphonesRestoreTheAudioMode() {
        // Split mode was chosen in a previous run; the headphones are in when the service starts.
        prefs.edit().putInt("audio_mix_mode", 1).commit();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        startMusicService();
        assertEquals(1, prefs.getInt("audio_mix_mode", -1));
        assertEquals(1, mixer(IMixMixer.Parameters.MIX_MODE), 0);

        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(0, prefs.getInt("audio_mix_mode", -1));
        assertEquals(0, mixer(IMixMixer.Parameters.MIX_MODE), 0);
    }

    @Test
    public void rateMeAndCommercialPopupsShowWhenDue() {
        long longAgo = 1; // on Robolectric's clock, which the app reads
        prefs.edit().putInt("RATE_TOTAL_LAUNCH_COUNT", 4).putLong("RATE_TIME_OF_ABSOLUTE_FIRST_LAUNCH", longAgo)
                .putInt("INTER_TOTAL_LAUNCH_COUNT", 2).putLong("INTER_TIME_OF_ABSOLUTE_FIRST_LAUNCH", longAgo).commit();

        // The fifth launch of the decks, two days after the first, asks for a rating.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        CrossDJActivity decks = startDecks();
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals(decks.getString(R.string.rate_message),
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());

        // The third counted launch, a day after the first, shows an interstitial (with a store to buy from).
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        while (shadowOf(decks).getNextStartedActivity() != null) { }
        new CommercialPopupManager(decks).run();
        Intent popup = shadowOf(decks).getNextStartedActivity();
        assertEquals(CrossInterstitialAdsActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(R.layout.activity_rl_interstitial, popup.getIntExtra("ads_layout", 0));
    }
}

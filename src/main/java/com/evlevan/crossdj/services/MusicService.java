/*
 * Runs the DJ mix engine as a background service: it pushes stored preferences into the DJ
 * instance, keeps the audio mix mode in line with headset and output state, and shows an ongoing
 * notification with the current automix track. onCreate saves the stored audio_mix_mode and forces
 * it to 0. It then replays each preference key through onSharedPreferenceChanged, which later also
 * handles every live change. Headset broadcasts and output-count callbacks both go through
 * restoreAudioMode, whose preference writes re-enter that same listener. QueueModes maps a
 * three-entry index onto MediaQueue modes, and MusicDjMixInitializer supplies session-wide
 * settings and an anonymous id.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.djmix.DjMixAbstractRecorder;
import com.evlevan.common.djmix.DjMixDroidDecoder;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.service.IMvSync;
import com.evlevan.common.service.MixEngineService;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.AutomixEngine;
import com.evlevan.crossdj.CrossDJActivity;
import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.R;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.db.CrossCollectionController;
import com.evlevan.crossdj.db.CrossPlaylistManager;
import com.evlevan.crossdj.utils.CrossUtils;

import java.util.Arrays;
import java.util.UUID;

/**
 * Background service used to handle DJMix communications.
 */
public final class MusicService extends MixEngineService
		implements SharedPreferences.OnSharedPreferenceChangeListener, AudioDeviceManager.Listener, AutomixEngine.AutomixTrackListener {


	/**
	 * Default preferences, assigned in onCreate; restoreAudioMode and the gain branches read this
	 * field, so they rely on onCreate having run first.
	 */
	private SharedPreferences sharedPrefs;
	/**
	 * audio_mix_mode value saved in onCreate before it is forced to 0; restoreAudioMode may write
	 * it back, then clears it to 0, so it is restored at most once.
	 */
	private int mPreviousAudioMixMode;

	private HeadsetIntentReceiver mHeadsetIntentReceiver = null;
	/**
	 * Last "state" extra from ACTION_HEADSET_PLUG; -1 until a broadcast arrives or when the extra
	 * is absent, and only 1 counts as plugged.
	 */
	private int headsetState = -1;
	/**
	 * Gate for restoreAudioMode: until the sticky broadcast replayed on registration arrives,
	 * headsetState is unknown and no mode is written.
	 */
	private boolean initialStickyHeadsetBroadcastReceived = false;

	@Override
	public void numAudioOutputsHasChanged(int numOutputs) {
		restoreAudioMode();
	}

	@Override
	public void automixTrackLoaded(int deckId, @Nullable MediaInfo media) {

	}

	@Override
	public void automixTrackStarted(int deckId, @Nullable MediaInfo media) {
		if (media == null)
			currentTrackTitle = getString(R.string.mix_your_music);
		else
			currentTrackTitle = media.title;
		updateNotification();
	}

	/**
	 * Binder giving local clients access to this service.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Lets in-process clients reach the running service instance directly.
		 */
		public MusicService getService() {
			return MusicService.this;
		}
	}

	private class HeadsetIntentReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only headset plug events are acted on; other actions are ignored.
			if (intent.getAction().equals(
					Intent.ACTION_HEADSET_PLUG)) {

				// isInitialStickyBroadcast is true for the cached broadcast delivered right after
				// registration in onCreate, which opens the restoreAudioMode gate.
				if (isInitialStickyBroadcast())
					initialStickyHeadsetBroadcastReceived = true;
				headsetState = intent
						.getIntExtra("state", -1);
				restoreAudioMode();
			}
		}
	}

	/**
	 * With a headset plugged (state 1) or at least four channels, a non-zero saved mode is written
	 * back; otherwise audio_mix_mode is forced to 0. Example: saved 2, headset state 1 writes 2; a
	 * later unplug with two channels writes 0, and since the saved value was cleared, replugging
	 * does not bring 2 back. commit writes synchronously, and a changed value reaches
	 * onSharedPreferenceChanged, which sets MIX_MODE on the mixer.
	 */
	private void restoreAudioMode() {
		if (!initialStickyHeadsetBroadcastReceived)
			return;

		if (headsetState == 1 || AudioDeviceManager.currentChannelsNum >= 4) {
			if (mPreviousAudioMixMode != 0)
			{
				SharedPreferences.Editor edit = sharedPrefs.edit();
				edit.putInt("audio_mix_mode", mPreviousAudioMixMode);
				edit.commit();
			}
		}
		else {
			SharedPreferences.Editor edit = sharedPrefs.edit();
			edit.putInt("audio_mix_mode", 0);
			edit.commit();
		}
		mPreviousAudioMixMode = 0;
	}

	/**
	 * Channels exist only from Oreo on; the old "background" channel is deleted and a silent
	 * "background2" channel, without lights or vibration, is created, which buildNotification
	 * requires.
	 */
	private void initChannelWhenNeeded() {
		if (!Utils.hasOreo())
			return;

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager == null)
			return;

		notificationManager.deleteNotificationChannel("background");
		String channelName = getString(R.string.app_name) + " " + getString(R.string.background_mode);
		NotificationChannel channel = new NotificationChannel("background2", channelName, NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription(getString(R.string.channel_background_desc, getString(R.string.app_name)));
		channel.enableLights(false);
		channel.enableVibration(false);
		channel.setSound(null, null);
		notificationManager.createNotificationChannel(channel);
	}

	@Override
	protected Notification buildNotification() {
		if(getApplicationContext() == null)
			return null;

		Intent notificationIntent;
		//if the application is still alive, use its notif activity to call it back, else create a new one
		if(CrossDJActivity.notificationBackActivityContext != null)
			notificationIntent = new Intent(getApplicationContext(), CrossDJActivity.notificationBackActivityContext.getClass());
		else
			notificationIntent = new Intent(getApplicationContext(), CrossDJActivity.class);

		// The intent is launched from outside an activity, so it needs its own task.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final int intentFlags;
		// From Android 12 on, a PendingIntent must state its mutability, so FLAG_MUTABLE is set
		// there and no flags are set on older releases.
		if (Utils.hasAndroid12()) {
			intentFlags = PendingIntent.FLAG_MUTABLE;
		} else {
			intentFlags = 0;
		}
		// The "background2" channel must exist before the builder below posts to it on Oreo and
		// later.
		initChannelWhenNeeded();

		final PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, intentFlags);
		String notificationTitle = getApplicationContext().getResources().getString(R.string.app_name);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "background2")
				.setContentTitle(notificationTitle)
				.setContentText(currentTrackTitle)
				.setSmallIcon(R.drawable.ic_stat_onesignal_default)
				.setContentIntent(intent)
				.setDefaults(0);

		final Notification notification = builder.build();
		// Defaults and sound are cleared again on the built object so it stays silent;
		// FLAG_ONGOING_EVENT keeps it from being swiped away.
		notification.defaults = 0;
		notification.sound = null;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		return notification;
	}

	@Override
	protected int getCurrentQueueMode() {
		// Index into QueueModes' array, or -1 if the queue's current mode is not one of its three
		// entries.
		return QueueModes.getCurrentModeIndex();
	}

	@Override
	protected void setCurrentQueueMode(int mode) {
		// In MANUAL mix mode, and when no queue exists, the request is ignored.
		if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
			return;

		MediaQueue queue = MediaQueue.getInstance();
		if (queue == null)
			return;

		// mode must be 0 to 2; any other index throws from the array lookup.
		queue.setMode(QueueModes.getModeForIndex(mode));
	}

	@Override
	protected void setNextQueueMode() {
		QueueModes.setNextQueueMode();
	}

	private IMvSync syncService;
	/**
	 * Records that bindService was called, so unbindFromRLSyncService unbinds only once.
	 */
	private boolean mIsBound;

	private void bindToRLSyncService() {
		ComponentName mRLSyncName = new ComponentName("com.evlevan.remixlive", "com.evlevan.remixlive.service.RLEngineService");
		bindService(new Intent().setComponent(mRLSyncName), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	private void unbindFromRLSyncService() {
		if (mIsBound) {
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return super.onBind(intent);
	}

	/**
	 * IPC stub whose getPhase answers a fixed 15 and whose setTempo only logs the received bpm.
	 */
	private final IMvSync.Stub mIPCBinder = new IMvSync.Stub() {
		@Override
		public double getPhase() throws RemoteException {
			return 15d;
		}

		@Override
		public void setTempo(double bpm) throws RemoteException {
			Log.i("Sync", "setTempo " + bpm);
		}
	};

	@Override
	public void onCreate() {
		// The base service is created first, before the DJ instance is configured below.
		super.onCreate();
		sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The stored mode is stashed, then forced to 0 with a synchronous commit, so the mixer
		// starts in mode 0 until restoreAudioMode decides.
		mPreviousAudioMixMode = sharedPrefs.getInt("audio_mix_mode", 0);

		SharedPreferences.Editor edit = sharedPrefs.edit();

		edit.putInt("audio_mix_mode", 0);

		edit.commit();

		// The listener is registered after the commit, so forcing 0 triggers no callback; the
		// explicit replays below push every current value, starting with audio_mix_mode, which now
		// reads 0.
		sharedPrefs.registerOnSharedPreferenceChangeListener(this);

		// init all dj mix parameters through preferences
		onSharedPreferenceChanged(sharedPrefs, "audio_mix_mode");
		onSharedPreferenceChanged(sharedPrefs, "master_limiter");
		onSharedPreferenceChanged(sharedPrefs, "eq_preset");
		onSharedPreferenceChanged(sharedPrefs, "sampler_quantize");
		onSharedPreferenceChanged(sharedPrefs, "auto_gain");
		onSharedPreferenceChanged(sharedPrefs, "quantize_on");
		onSharedPreferenceChanged(sharedPrefs, "keylock_on");
		onSharedPreferenceChanged(sharedPrefs, "invert_split");
		onSharedPreferenceChanged(sharedPrefs, "decoder_choice");
		onSharedPreferenceChanged(sharedPrefs, "abl_latency_compensation_seekbar");
		onSharedPreferenceChanged(sharedPrefs, "enableABLink");
		onSharedPreferenceChanged(sharedPrefs, "gainA");
		onSharedPreferenceChanged(sharedPrefs, "gainB");

		IntentFilter audioFilter = new IntentFilter(android.content.Intent.ACTION_HEADSET_PLUG);
		mHeadsetIntentReceiver = new HeadsetIntentReceiver();
		// Registering for the sticky ACTION_HEADSET_PLUG delivers the last broadcast at once,
		// which opens the gate and may restore the saved mode.
		registerReceiver(mHeadsetIntentReceiver, audioFilter);
		AudioDeviceManager.registerListener(this);
		// The automix listener is attached only when the application is a CrossDJApplication with
		// a non-null engine; onDestroy mirrors this check.
		if(getApplication() instanceof CrossDJApplication) {
			AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
			if(automixEngine != null)
				automixEngine.registerAutomixTrackListener(this);
		}
	}

	@Override
	public void onDestroy() {
		// Releases the binding, receiver and listeners before the base service shuts down.
		unbindFromRLSyncService();
		unregisterReceiver(mHeadsetIntentReceiver);
		AudioDeviceManager.unRegisterListener(this);
		if(getApplication() instanceof CrossDJApplication) {
			AutomixEngine automixEngine = ((CrossDJApplication) getApplication()).automixEngine;
			if(automixEngine != null)
				automixEngine.unregisterAutomixTrackListener(this);
		}
		super.onDestroy();
	}

	/**
	 * On connect, the binder is wrapped as IMvSync and queried once for its phase, with a
	 * RemoteException ignored; on disconnect, the reference is dropped.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			syncService = IMvSync.Stub.asInterface(service);
			try {
				double d = syncService.getPhase();
			} catch (RemoteException e) {

			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been unexpectedly disconnected -- that
			// is, its process crashed.
			syncService = null;
		}
	};



	/**
	 * Cycles LOOPED, then SHUFFELIZE_QUEUE, then REPEAT_ONETRACK, then back to LOOPED; the index
	 * is the position in this array.
	 */
	public static class QueueModes {
		private static MediaQueue.QueueMode[] queueModes = {MediaQueue.QueueMode.LOOPED,
				MediaQueue.QueueMode.SHUFFELIZE_QUEUE,
				MediaQueue.QueueMode.REPEAT_ONETRACK};

		public static int getCurrentModeIndex() {
			MediaQueue.QueueMode currentMode = MediaQueue.getInstance().getMode();
			return Arrays.asList(queueModes).indexOf(currentMode);
		}

		public static MediaQueue.QueueMode getModeForIndex(int modeIndex) {
			return queueModes[modeIndex];
		}

		/**
		 * Example: index 2 gives 3, which is not below the length 3, so it wraps to 0 and LOOPED;
		 * an unknown mode gives -1, which steps to 0 and also LOOPED.
		 */
		public static MediaQueue.QueueMode getNextMode() {
			int currentIndex = getCurrentModeIndex();
			int nextIndex = currentIndex + 1;
			if (nextIndex >= queueModes.length)
				nextIndex = 0;
			return queueModes[nextIndex];
		}

		/**
		 * Like setCurrentQueueMode, it does nothing in MANUAL mode or when no queue exists.
		 */
		public static void setNextQueueMode() {
			if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
				return;

			MediaQueue queue = MediaQueue.getInstance();
			if (queue == null)
				return;

			queue.setMode(getNextMode());
		}
	}

	/**
	 * Built at field initialisation with this service as its context.
	 */
	private MusicDjMixInitializer musicDjMixInitializer = new MusicDjMixInitializer(this);

	@Override
	protected DjMixSession.DjMixInitializer getDjMixInitializer() {
		return musicDjMixInitializer;
	}

	private class MusicDjMixInitializer implements DjMixSession.DjMixInitializer {

		private Context context;

		public MusicDjMixInitializer(Context context) {
			this.context = context;
		}

		/**
		 * Class-wide session settings: the "Samples" sample directory, the record directory,
		 * waveforms only in the full app, plus MIDI, time stretch and audio routing switched on.
		 */
		public void initMixSessionClass() {
			String[] sampleDirs = new String[1];

			sampleDirs[0] = "Samples";
			MixSession.setSampleDirs(sampleDirs);
			MixSession.setRecordDir("CrossDJRecords");

			MixSession.setHandleWaveforms(CrossUtils.isFullApp());
			MixSession.setHandleMidi(true);

			MixSession.setEnableTimeStretch(true);

			MixSession.setManageAudioRouting(true);
		}

		public void doInitialisation() {
		}

		@Override
		public void initMixSessionInstance() {
			// The calls below run only when both the DJ instance and its engine exist; both decks,
			// 0 and 1, get the same pitch range.
			if (MixSession.getDjMixInstance() != null && MixSession.getDjMixInstance().engine() != null) {
				MixSession.getDjMixInstance().engine().setSyncMode(4);
				MixSession.getDjMixInstance().player().setPlayerParameter(0, IMixPlayer.Parameters.PITCH_RANGE, 1d);
				MixSession.getDjMixInstance().player().setPlayerParameter(1, IMixPlayer.Parameters.PITCH_RANGE, 1d);
				MixSession.getDjMixInstance().analyser().setAnalysisFlags(1, 16,
						true);
			}
		}

		@Override
		public void exitMixSessionInstance() {

		}

		@Override
		@Nullable
		public String getMode() {
			return null;
		}

		@NonNull
		@Override
		public String getAnonymousUserId() {
			// A random UUID is created once and stored under MACHINE_ID, so later calls return the
			// same id; apply saves asynchronously, but the new id is returned right away.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String id = null;
				id = prefs.getString("MACHINE_ID", null);
				if (TextUtils.isEmpty(id)) {
					id = UUID.randomUUID().toString();
					prefs.edit().putString("MACHINE_ID", id).apply();
				}
			return id;
		}

		@Override
		public void onInitializationError(Exception e) {
			// Initialisation failures are reported to crash logging and not rethrown.
			MobileServices.Crash.INSTANCE.logException(e);
		}

		/**
		 * These native methods are resolved from the engineInitializer library loaded in the
		 * static block.
		 */
		public native String getUniqueAppId();

		public native String[][] getRemoteMediaConfiguration();
	}

	@Override
	public MixSession.Mode[] getMixSessionModesAllowedMode() {
		// MANUAL is the only mix session mode this service allows.
		return new MixSession.Mode[]{MixSession.Mode.MANUAL};
	}

	@Override
	protected Class<? extends AppWidgetProvider> getWidgetClass() {
		return null;
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// Each known key maps to one engine, mixer, analyser or player call, and unknown keys fall
		// through untouched; every branch expects getDjMixInstance() to return an instance.
		if (key.equals("master_limiter")) {
			boolean mastouLimiter = sharedPreferences.getBoolean(key, false);
			MixSession.getDjMixInstance().engine().setMasterLimiter(mastouLimiter);
		} else if (key.equals("eq_preset")) {
			int eqPreset = sharedPreferences.getInt(key, 0);
			MixSession.getDjMixInstance().mixer()
					.setMixerParameter(IMixMixer.Parameters.EQ_PRESET, eqPreset);
		} else if (key.equals("sampler_quantize")) {
			int sampler_quantize = sharedPreferences.getInt(key, 0);
			MixSession.getDjMixInstance().engine().setSamplerQuantize(sampler_quantize);
		} else if (key.equals("auto_gain")) {
			boolean autoGain = sharedPreferences.getBoolean(key, false);
			MixSession.getDjMixInstance().analyser().setAnalysisFlags(1, 8, autoGain);
		} else if (key.equals("quantize_on")) {
			MixSession.getDjMixInstance().engine().setSnapAndQuantize(sharedPreferences.getBoolean(key, true));
		} else if (key.equals("keylock_on")) {
			// Key lock is applied only when the key_lock in-app item is purchased; if so, true
			// sets PITCH_MODE 1 on both decks, and otherwise the preference has no effect.
			if (CrossBillingController.Companion.getInstance().isInappPurchased("key_lock")) {
				MixSession.getDjMixInstance().player().setPlayerParameter(0, IMixPlayer.Parameters.PITCH_MODE, sharedPreferences.getBoolean(key, false) ? 1d : 0d);
				MixSession.getDjMixInstance().player().setPlayerParameter(1, IMixPlayer.Parameters.PITCH_MODE, sharedPreferences.getBoolean(key, false) ? 1d : 0d);
			}
		} else if (key.equals("audio_mix_mode")) {
			int audio_mix_mode = sharedPreferences.getInt(key, 0);
			MixSession.getDjMixInstance().mixer()
					.setMixerParameter(IMixMixer.Parameters.MIX_MODE, audio_mix_mode);

			// Recording is disabled while the mix mode is 2 and enabled for every other mode,
			// whenever a recorder exists.
			DjMixAbstractRecorder recorder = MixSession.getDjMixInstance().recorder();
			if (null != recorder)
				recorder.disableRecord(audio_mix_mode == 2);
		} else if (key.equals("invert_split")) {
			MixSession.getDjMixInstance().mixer()
					.setMixerParameter(IMixMixer.Parameters.INVERT_SPLIT_MONO, sharedPreferences.getBoolean(key, false) ? 1d : 0d);
		} else if (key.equals("decoder_choice")) {
			int choice = sharedPreferences.getInt(key, 0);
			// Choice 0 gives decoder option 1, while choices 1 and 2 give option 0; for example, 2
			// gives option 0 and also turns on shouldUseGoogleDecoder.
			MixSession.getDjMixInstance().engine().setDecoderOption((choice == 0) ? 1 : 0);
			DjMixDroidDecoder.shouldUseGoogleDecoder = choice == 2;
		} else if (key.equals("enableABLink")) {
			boolean enableABLink = sharedPreferences.getBoolean(key, false);
			MixSession.getDjMixInstance().engine().enableABLink(enableABLink);
		} else if (key.equals("abl_latency_compensation_seekbar")) {
			// Stored as an int with a default of 10, then widened to double for the engine.
			double ABLinkLatency = sharedPreferences.getInt(key, 10);
			MixSession.getDjMixInstance().engine().setABLinkLatency(ABLinkLatency);
		} else if (key.equals("gainA")) {
			// Saved gains, defaulting to 0.5, reach the mixer only while keep_gain_values is on.
			if (sharedPrefs.getBoolean("keep_gain_values", false))
				MixSession.getDjMixInstance().mixer()
						.setMixerParameter(IMixMixer.Parameters.GAIN_A, sharedPrefs.getFloat(key, .5f));
		} else if (key.equals("gainB")) {
			if (sharedPrefs.getBoolean("keep_gain_values", false))
				MixSession.getDjMixInstance().mixer()
						.setMixerParameter(IMixMixer.Parameters.GAIN_B, sharedPrefs.getFloat(key, .5f));
		} else if (key.equals("keep_gain_values")) {
			// Turning the option on copies the mixer's current gains into gainA and gainB; the
			// listener re-enters for those keys and applies the same values back. Turning it off
			// writes 0.5 to both, but the gain branches then skip the mixer, so live gains stay as
			// they are.
			if (sharedPrefs.getBoolean("keep_gain_values", false)) {
				final float gain_A = (float) MixSession.getDjMixInstance().mixer()
						.getMixerParameter(IMixMixer.Parameters.GAIN_A);
				final float gain_B = (float) MixSession.getDjMixInstance().mixer()
						.getMixerParameter(IMixMixer.Parameters.GAIN_B);

				sharedPreferences.edit().putFloat("gainA", gain_A).apply();
				sharedPreferences.edit().putFloat("gainB", gain_B).apply();
			} else {
				sharedPreferences.edit().putFloat("gainA", .5f).apply();
				sharedPreferences.edit().putFloat("gainB", .5f).apply();
			}
		}
	}

	static {
		// Runs on class load, before any instance exists, so the native methods and both factories
		// are ready before onCreate.
		System.loadLibrary("engineInitializer");
		PlaylistManager.setFactory(new CrossPlaylistManager.CrossPlaylistManagerFactory());
		MvCollectionController.setFactory(new CrossCollectionController.CrossCollectionControllerFactory());
	}
}

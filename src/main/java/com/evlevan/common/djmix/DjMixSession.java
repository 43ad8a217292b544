/*
 * Builds and tears down the single DJ audio session. createInstance makes the singleton, and init
 * reads the device's output rate and buffer size, prepares the analysis, mappings, shaders, sample
 * and memory-map cache directories, copies bundled assets into them, then starts the native
 * engine. Only when the engine starts does init create the player, mixer, effects, sampler,
 * recorder, MIDI and routing helpers. The static bufferSize and sampleRate are shared process-wide
 * and are rewritten by init and the setters. exit stops the components before shutting down the
 * engine and the JUCE layer, and sample banks are copied on one shared background thread.
 */
package com.evlevan.common.djmix;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evlevan.common.devices.AudioDeviceManager;
import com.evlevan.common.devices.LegacyMidiDeviceManager;
import com.evlevan.common.devices.MidiDeviceManager;
import com.evlevan.common.djmix.api.DjMixAnalyser;
import com.evlevan.common.djmix.api.DjMixCollectionCommand;
import com.evlevan.common.djmix.api.DjMixEngine;
import com.evlevan.common.djmix.api.DjMixFx;
import com.evlevan.common.djmix.api.DjMixJuce;
import com.evlevan.common.djmix.api.DjMixMidi;
import com.evlevan.common.djmix.api.DjMixMixer;
import com.evlevan.common.djmix.api.DjMixPlayer;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.djmix.api.DjMixSampler;
import com.evlevan.common.djmix.api.DjMixWaveforms;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DjMixSession extends MixSession {

	/**
	 * Preference key read by wantsToUseAAudio: a stored 0 turns AAudio off, while any other value,
	 * or no value at all (default 1), asks for it.
	 */
	public static String AUDIO_ENGINE_PREF = "audio_engine_pref";
	/**
	 * Frames per buffer, shared process-wide; the static block and init start it at 1024, init
	 * replaces it with the device value, and setBufferSize changes it later.
	 */
	public static int bufferSize;
	/**
	 * Output rate in Hz; it stays 44100 unless init reads a parsable device property or
	 * setSampleRate is called.
	 */
	public static int sampleRate;
	/**
	 * Singleton set by createInstance and cleared by deleteInstance; getApplicationName reads it
	 * statically.
	 */
	public static DjMixSession instance = null;

	/**
	 * Looper of the one background thread shared by every session; the constructor creates it
	 * lazily and later sessions reuse it.
	 */
	private static Looper sBackgroundLooper;

	private DjMixEngine djMixEngine;
	private DjMixPlayer djMixPlayer;
	private DjMixMixer djMixMixer;
	private DjMixFx djMixFx;
	private DjMixSampler djMixSampler;
	private DjMixAutoEngine djMixAutoMixEngine;
	private DjMixRemoteMedia djMixRemoteMedia;
	private DjMixWaveforms djMixWaveforms;
	private DjMixMidi djMixMidi;
	private DjMixAbstractRecorder djMixRecorder;
	private DjMixMediaLoader djMixMediaLoader;
	private DjMixJuce djMixJuce;
	private DjMixAnalyser djMixAnalyser;
	private DjMixCollectionCommand djMixCollectionCommand;
	private AudioDeviceManager audioDeviceManager;
	private MidiDeviceManager midiDeviceManager = null;
	private LegacyMidiDeviceManager legacyMidiDeviceManager = null;
	/**
	 * One manager per entry of MixSession.sampleDirs, in the same order; stays null if that list
	 * is null or empty or init stops earlier.
	 */
	private DjMixSamplesManager[] djMixSamplesManager = null;

	static {

		bufferSize = 1024;
		sampleRate = 44100;

	}

	/**
	 * Only createInstance calls this; the first call starts the background thread.
	 */
	private DjMixSession () {

		if (sBackgroundLooper == null) {
			HandlerThread handlerThread = new HandlerThread("DJMix Background");
			handlerThread.start();
			sBackgroundLooper = handlerThread.getLooper();
		}

	}

	/**
	 * Recursively mirrors an asset folder into toPath and copies again any file that is missing or
	 * whose length differs from the asset's length, so a changed file of the same size is not
	 * copied. Assets that openFd cannot open are skipped, and any other IOException goes up to
	 * initAssetDir.
	 */
	private void checkAssetConsistency (Context context, String fromAssetPath, File toPath) throws IOException {
		InputStream assetFilesStream = null;
		FileOutputStream outputStream = null;
		AssetFileDescriptor afd = null;

		try {
			final AssetManager assetManager = context.getAssets();
			String[] assets = assetManager.list(fromAssetPath);
			for (String asset : assets) {
				File destinationDir = new File(toPath, asset);
				File inputFileDir = new File(fromAssetPath, asset);
				// Subfolders recurse with a destination path that mirrors the asset path.
				boolean directory = FileUtils.isAssetDirectory(assetManager, inputFileDir);
				if (directory) {
					checkAssetConsistency(context, inputFileDir.getPath(), destinationDir);
				} else {
					try {
						afd = assetManager.openFd(fromAssetPath + "/" + asset);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						continue;
					}

					// Copy the asset again when it is missing or its size differs
					if (!destinationDir.exists() || destinationDir.length() != afd.getLength()) {
						assetFilesStream = assetManager.open(inputFileDir.getPath());
						// The stale copy must be removed first, because createNewFile returns
						// false when the file already exists.
						destinationDir.delete();
						if (destinationDir.getParentFile() != null && !destinationDir.getParentFile().exists()) {
							destinationDir.getParentFile().mkdirs();
						}
						if (destinationDir.createNewFile()) {
							outputStream = new FileOutputStream(destinationDir);
							FileUtils.copyFile(assetFilesStream, outputStream);
							outputStream.close();
							assetFilesStream.close();
						} else {
							// A file that cannot be created is only reported to Crashlytics, and
							// the loop goes on to the next asset.
							FirebaseCrashlytics.getInstance().recordException(
									new IOException("Cannot create a new file for the asset : " + destinationDir.getName()));
							assetFilesStream.close();
						}
					}
				}

				// Closes each asset's descriptor inside the loop so descriptors do not pile up
				// across a large folder.
				if (afd != null) {
					afd.close();
				}
			}
		} finally {
			if (afd != null)
				afd.close();
			if (assetFilesStream != null) {
				assetFilesStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}

	}

	/**
	 * On the JUCE main thread this loads the native libraries and passes fromJuce true, so init
	 * only creates the JUCE wrapper. Otherwise the libraries must already be loaded, and the full
	 * init runs. The boolean result of init is dropped.
	 */
	public static void createInstance(Context context, DjMixInitializer djMixInitializer, boolean calledInJuceMainThread) {
		if (calledInJuceMainThread) {
			loadNativeLibraries();
		}

		instance = new DjMixSession();
		instance.init(context, djMixInitializer, !calledInJuceMainThread);
	}

	public static void deleteInstance() {
		if (instance != null) {
			instance.exit();
			instance = null;
		}
	}

	/**
	 * Returns null with a toast when no app data directory exists, which makes init abort. Returns
	 * an empty string when the folder cannot be created; init checks only for null, so that value
	 * still reaches the engine.
	 */
	public static String getAnalysisDir(Context context) {

		File dir = FileUtils.getApplicationDataDir(context);

		if (dir == null) {
			Toast.makeText(context, R.string.the_external_memory_storage_is_not_mounted, Toast.LENGTH_LONG).show();
			return null;
		}

		File analysisDir = new File(dir, "Analysis");

		if (!analysisDir.exists()) {
			if (!analysisDir.mkdirs()) {
				Log.e("CrossDJ Analysis Dir", "Directory not created");
				return "";
			}
		}
		return analysisDir.getAbsolutePath();
	}

	public static String getApplicationName() {
		// Returns an empty string before createInstance or after deleteInstance.
		return instance != null ? instance.djMixJuce.getApplicationName() : "";
	}

	protected static String getAudioExportDir(Context context) {
		return FileUtils.getMusicSubDir(context, "MixioExport");
	}

	public static String getDefaultArtworkUploadFile(Context context) {
		AssetManager assetManager = context.getAssets();
		String dirExternal = FileUtils.getDirExternal(context, "upload");
		if (dirExternal == null)
			return null;
		File uploadFile = new File(dirExternal, "defaultArtwork.png");
		// The artwork is copied only once and never refreshed; after a failed copy the partial
		// file is deleted and null is returned.
		if (!uploadFile.exists()) {
			try (InputStream artworkStream = assetManager.open("upload/defaultArtwork.png");
				 FileOutputStream uploadStream = new FileOutputStream(uploadFile)) {
				FileUtils.copyFile(artworkStream, uploadStream);
			} catch (IOException e) {
				e.printStackTrace();
				uploadFile.delete();
				return null;
			}
		}
		return uploadFile.getPath();
	}

	private static String getMappingsDir(Context context) {
		return FileUtils.getDirExternal(context, "Mappings");
	}

	/**
	 * Each call deletes the direct children of an existing cache folder, so init's call clears the
	 * cache before the engine starts. Returns null when there is no data directory or the listing
	 * fails, and an empty string when the folder cannot be created.
	 */
	private static String getMmapAudioCacheDir(Context context) {

		File dir = FileUtils.getApplicationDataDir(context);

		if (dir == null)
			return null;

		File mmapDir = new File(dir, "MmapAudioCache");

		if (!mmapDir.exists()) {
			if (!mmapDir.mkdirs()) {
				Log.e("CrossDJ Analysis Dir", "Directory not created");
				return "";
			}
		} else if (mmapDir.isDirectory()) {
			String[] children = mmapDir.list();
			if (children == null) {
				return null;
			} else {
				for (int i = 0; i < children.length; i++) {
					new File(mmapDir, children[i]).delete();
				}
			}
		}
		return mmapDir.getAbsolutePath();
	}

	public static String getOnlyRecordDirectory() {
		return MixSession.recordDir;
	}

	public static String getRecordDir(Context context) {
		return FileUtils.getMusicSubDir(context, MixSession.recordDir);
	}

	public static String getSamplesDir(Context context, String sampleDirEnum) {
		return FileUtils.getDirExternal(context, sampleDirEnum);
	}

	private static String getShadersDir(Context context) {
		return FileUtils.getDirExternal(context, "Shaders");
	}

	/**
	 * After an upgrade the files are refreshed from the APK; otherwise only the size check runs.
	 * An IOException goes to the initializer, and with removeOnError the folder is deleted, so the
	 * next check finds every file missing and copies them all.
	 */
	private void initAssetDir(Context context, DjMixInitializer initializer, boolean newVersion, String assetFolderName, String appFolderName,
							  boolean removeOnError) {
		File appFolder = new File(appFolderName);
		try {
			if (newVersion)
				FileUtils.updateFilesFromApk(context, assetFolderName, appFolder);
			else
				checkAssetConsistency(context, assetFolderName, appFolder);
		} catch (IOException e) {
			if (appFolder.exists() && removeOnError) {
				FileUtils.deleteDir(appFolder);
			}
			initializer.onInitializationError(e);
		}
	}

	/**
	 * Returns true once per upgrade and saves the new code, so it has a side effect: a first
	 * install (saved 0) gives true, while a failed package lookup leaves 0 and gives false. init
	 * calls it once and reuses the result for every asset folder, including the background sample
	 * tasks.
	 */
	private boolean isNewVersionCode(Context context) {
		int versionCode = 0;
		int savedVersionCode = 0;

		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		savedVersionCode = sharedPreferences.getInt("appVersionCode", 0);

		if (versionCode > savedVersionCode) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt("appVersionCode", versionCode);
			editor.apply();
			return true;
		}
		return false;
	}

	/**
	 * The JUCE library loads first; enableTimeStretch then picks which of the two engine libraries
	 * is loaded.
	 */
	private static void loadNativeLibraries() {
		System.loadLibrary("juce_native");
		if (enableTimeStretch)
			System.loadLibrary("cross_native_ts");
		else
			System.loadLibrary("cross_native");
	}

	private boolean useOggEncoder(SharedPreferences sp) {
		final int recorderType = sp.getInt("rec_type", 0);
		// Chooses OGG below API 18 whatever the preference says, or when rec_type is 1.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || recorderType == 1;
	}

	private boolean wantsToUseAAudio(SharedPreferences sp) {
		// When Utils.hasOreoMR1() is false the preference is ignored and the answer is false.
		if (!Utils.hasOreoMR1()) return false;
		final int type = sp.getInt(AUDIO_ENGINE_PREF, 1);
		return type != 0;
	}

	@Override
	public IMixAnalyser analyser() {
		return djMixAnalyser;
	}

	@Override
	public DjMixAutoEngine autoMixEngine() {
		return djMixAutoMixEngine;
	}

	@Override
	public DjMixCollectionCommand collectionCommand() {
		return djMixCollectionCommand;
	}

	/**
	 * Replaces the recorder field with a stereo recorder at the current sampleRate that writes
	 * into the record directory.
	 */
	public void createNewRecorder(Context context) {
		boolean useOgg = useOggEncoder(PreferenceManager.getDefaultSharedPreferences(context));
		if (useOgg)
			djMixRecorder = new DjMixOggRecorder(context.getApplicationContext(), getRecordDir(context), sampleRate, 2);
		else
			djMixRecorder = new DjMixDroidRecorder(context.getApplicationContext(), getRecordDir(context), sampleRate, 2);
	}

	@Override
	public IMixEngine engine() {
		return djMixEngine;
	}

	/**
	 * Does nothing if the engine was never created, for example after a fromJuce init. Analysis,
	 * device managers, auto mix, player and media loader stop before the engine shuts down, and
	 * the JUCE layer exits last.
	 */
	@Override
	public void exit () {
		if (null != djMixEngine) {
			if (null != djMixAnalyser) {
				djMixAnalyser.cancelAnalysis(2);
			}
			if (audioDeviceManager != null) {
				audioDeviceManager.exit();
			}
			if (midiDeviceManager != null) {
				midiDeviceManager.exit();
			}
			if (legacyMidiDeviceManager != null) {
				legacyMidiDeviceManager.exit();
			}
			if (djMixAutoMixEngine != null) {
				djMixAutoMixEngine.exit();
			}
			if (djMixPlayer != null) {
				djMixPlayer.exit();
			}
			if (djMixMediaLoader != null) {
				djMixMediaLoader.exit(this);
			}
			djMixEngine.shutdown();
			djMixJuce.exit();
		}
	}

	@Override
	public IMixFx fx() {
		return djMixFx;
	}

	/**
	 * Gives [sampleRate, bufferSize, 1 if NEON else 0]; it needs a created engine.
	 */
	public int[] getInfoForEmail () {
		return new int[]{sampleRate, bufferSize, engine().hasNeon() ? 1 : 0};
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public boolean init (Context context, DjMixInitializer djMixInitializer, boolean fromJuce) {
		djMixJuce = new DjMixJuce(context);
		if (fromJuce) {
			return true;
		}
		djMixJuce.init();
		djMixEngine = new DjMixEngine();

		// Resets the defaults so values from an earlier session or a setter do not carry over when
		// the device reports nothing.
		bufferSize = 1024;
		sampleRate = 44100;

		final int versionSDK = Build.VERSION.SDK_INT;

		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if (versionSDK >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Either property may be null or non-numeric; in that case the default stays.
			String bufferSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
			if (sampleRateStr != null) {
				try {
					sampleRate = Integer.parseInt(sampleRateStr);
				} catch (NumberFormatException ignored) {
				}
			}

			if (bufferSizeStr != null) {
				try {
					bufferSize = Integer.parseInt(bufferSizeStr);
				} catch (NumberFormatException ignored) {
				}
			}
		}

		// Raises small buffers to a multiple that reaches at least 256 frames: 96 becomes 96 ×
		// ceil(2.67) = 288, and 240 becomes 240 × 2 = 480, while 0 or negative values are left as
		// they are.
		if (bufferSize < 256 && bufferSize > 0) {
			bufferSize *= Math.ceil(256.0 / bufferSize);
			bufferSize += 0.5;
		}

		String analysisDir = getAnalysisDir(context);
		if (null == analysisDir) {
			return false;
		}

		boolean isNewVersionCode = isNewVersionCode(context);

		String mappingsDir = getMappingsDir(context);
		String shadersDir = getShadersDir(context);

		if (handleMidi) {
			initAssetDir(context, djMixInitializer, isNewVersionCode, "mappings", mappingsDir, true);
		}
		if (handleWaveforms) {
			initAssetDir(context, djMixInitializer, isNewVersionCode, "shaders", shadersDir, true);
		}

		if (bufferSize < 256 && bufferSize > 0) {
			bufferSize *= Math.ceil(256.0 / bufferSize);
			bufferSize += 0.5;
		}

		// disableFastMixer comes from MixSession.
		djMixEngine.useFastMixer(!disableFastMixer);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		final boolean useOGG = useOggEncoder(sp);
		final boolean useAAudio = wantsToUseAAudio(sp);

		// getMmapAudioCacheDir is evaluated here, which empties the cache just before the engine
		// starts.
		boolean initEngine =
				djMixEngine.initialize(bufferSize, sampleRate, analysisDir, mappingsDir, shadersDir, getMmapAudioCacheDir(context), useOGG, useAAudio,
						djMixInitializer);

		// Components exist only after a successful engine start; otherwise every accessor returns
		// null.
		if (initEngine) {
			djMixPlayer = new DjMixPlayer();
			djMixSampler = new DjMixSampler();
			djMixAnalyser = new DjMixAnalyser();
			djMixMixer = new DjMixMixer();
			djMixFx = new DjMixFx();
			djMixRemoteMedia = new DjMixRemoteMedia();
			if (handleMidi) {
				djMixMidi = new DjMixMidi();
			}
			djMixCollectionCommand = new DjMixCollectionCommand();

			djMixRemoteMedia.init(context);

			if (handleWaveforms)
				djMixWaveforms = new DjMixWaveforms();
			djMixMediaLoader = new DjMixMediaLoader(context);
			djMixAutoMixEngine = new DjMixAutoEngine(context);

			// Any failure while building the recorder is reported, and a dummy recorder takes its
			// place, so recorder() is not null after a successful init.
			try {
				createNewRecorder(context);
			} catch (Exception e) {
				djMixInitializer.onInitializationError(e);
				djMixRecorder = new DjMixDummyRecorder(context, getRecordDir(context), sampleRate, 2);
			}

			if (handleMidi) {
				// Below API 23 the legacy MIDI manager is used; otherwise the newer one.
				if (versionSDK < 23)
					legacyMidiDeviceManager = new LegacyMidiDeviceManager(context);
				else
					midiDeviceManager = new MidiDeviceManager(context);
			}

			if (MixSession.sampleDirs != null) {
				int samplesManagersLength = MixSession.sampleDirs.length;
				if (samplesManagersLength > 0) {
					djMixSamplesManager = new DjMixSamplesManager[samplesManagersLength];
					for (int smIndex = 0; smIndex < samplesManagersLength; smIndex++) {
						djMixSamplesManager[smIndex] = new DjMixSamplesManager(context,
								getSamplesDir(context, MixSession.sampleDirs[smIndex]),
								MixSession.sampleDirs[smIndex].toLowerCase(Locale.ENGLISH));
						final int finalSmIndex = smIndex;
						// Each folder is copied on the single background thread, and tasks run in
						// the order posted; the bank is marked available only after its copy ends.
						// removeOnError is false, so a partial copy stays on disk.
						new Handler(sBackgroundLooper).post(new Runnable() {
							@Override
							public void run() {
								initAssetDir(context, djMixInitializer, isNewVersionCode, "samples", getSamplesDir(context, MixSession.sampleDirs[finalSmIndex]),
										false);
								djMixSamplesManager[finalSmIndex].setBanksAvailable();
							}
						});
					}
				}
			}

			// Audio routing is managed only when manageAudioRouting is set and the device runs API
			// 23 or later.
			if (manageAudioRouting && versionSDK >= Build.VERSION_CODES.M) {
				audioDeviceManager = new AudioDeviceManager(context, sampleRate, bufferSize);
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Seeds the latency default in milliseconds only when none is stored: 1024 frames at
			// 48000 Hz gives 1024000 / 48000 = 21 by integer division.
			if (prefs.getInt("abl_latency_compensation_seekbar", -1) < 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("abl_latency_compensation_seekbar", (1000 * bufferSize) / sampleRate);
				editor.apply();
			}
		}
		return initEngine;
	}

	@Override
	public DjMixJuce juce() {
		return djMixJuce;
	}

	public LegacyMidiDeviceManager legacyMidiManager() {
		return legacyMidiDeviceManager;
	}

	@Override
	public MixMediaLoader mediaLoader() {
		return djMixMediaLoader;
	}

	@Override
	public DjMixMidi midi () {
		return djMixMidi;
	}

	@Override
	public IMixMixer mixer() {
		return djMixMixer;
	}

	@Override
	public IMixPlayer player() {
		return djMixPlayer;
	}

	@Override
	public DjMixAbstractRecorder recorder() {
		return djMixRecorder;
	}

	@Override
	public DjMixRemoteMedia remoteMedia() {
		return djMixRemoteMedia;
	}

	@Override
	public IMixSampler sampler() {
		return djMixSampler;
	}

	@Override
	public DjMixSamplesManager samplesManager(int samplesManagersIndex) {
		// Returns null for a missing array or any index outside it.
		if (djMixSamplesManager == null || samplesManagersIndex < 0 || samplesManagersIndex >= djMixSamplesManager.length)
			return null;
		return djMixSamplesManager[samplesManagersIndex];
	}

	/**
	 * Updates the shared value and then the engine; a successful init must come first, because the
	 * engine is needed.
	 */
	public void setBufferSize (int newBufferSize) {
		bufferSize = newBufferSize;
		djMixEngine.setBufferSize(bufferSize);
	}

	/**
	 * Updates the recorder before the engine; both exist only after a successful init.
	 */
	public void setSampleRate (int newSampleRate) {
		sampleRate = newSampleRate;
		djMixRecorder.setSampleRate(sampleRate);
		djMixEngine.setSampleRate(sampleRate);
	}

	@Override
	public DjMixWaveforms waveforms() {
		return djMixWaveforms;
	}

	/**
	 * Callbacks supplied by the caller; in this class only onInitializationError is called, and
	 * the whole initializer is also handed to the engine's initialize.
	 */
	public interface DjMixInitializer {

		void doInitialisation();

		void exitMixSessionInstance();

		String getAnonymousUserId();

		String getMode();

		String[][] getRemoteMediaConfiguration();

		String getUniqueAppId ();

		void initMixSessionClass();

		void initMixSessionInstance();

		void onInitializationError(Exception exception);

	}

}

/*
 * Records the mix's encoded audio to a file and adds size, duration and storage checks around
 * subclass-provided encoder start and stop hooks. startRecording resets the byte counters, opens
 * the output target and calls concreteStartRecording. Subclasses then report each encoded chunk
 * through amountOfdataSentToEncoder, which periodically checks free space and, if enabled, the
 * duration limit. When the native recorder reports state 0, nativeRecorderStateChanged resets the
 * alert flags and finishRecord saves the track. On Android R and later the output is a pending
 * MediaStore entry; on older releases it is a temporary file renamed to a timestamped name.
 */
package com.evlevan.common.djmix;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.api.DjMixRecorder;
import com.evlevan.common.utils.MemoryUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Class that abstracts the recording functionalities shared by the concrete
 * recorders.
 *
 * Max size in bytes can be computed like this:
 * max duration in seconds * sample rate * 2 bytes-per-sample * channel number.
 */
public abstract class DjMixAbstractRecorder extends DjMixRecorder implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Byte limit derived from the "preference_record_time" setting; maxTotalBytesWarning is set to
     * 90% of it.
     */
    private long maxTotalBytesRecordable;
    private long maxTotalBytesWarning;

    /**
     * Base name of the temporary file used before Android R; saveTrack renames it to a timestamped
     * name.
     */
    protected final String Record_Tmp_File_Name = new String("____recordTMP");
    protected String recordDirectory = null;
    private boolean memoryAlerted = false;
    private boolean maxDurationWarningSent = false;

    private boolean disable = false;
    private boolean limitDuration = false;

    protected int channelNum;
    protected int RecordBitRate = 128;

    protected long totalBytesSentToEncoder = -1; // greater than 0 means we are recording, -1 means recording has not started
    protected long accumBytesNum = 0;
    protected long accumBytesNumForDuration = 0;
    /**
     * Pending MediaStore row created by startRecording on Android R and later; saveTrack clears
     * its pending flag.
     */
    protected Uri localRecordURI = null;
    protected String recordFilePath = null;

    /**
     * These two periods are byte counts of audio, set in setSampleRate, that space out the
     * free-space and duration checks.
     */
    private long checkSpacePeriodInBytes = 0;
    private long checkMaxDurationPeriodInBytes = 0;
    protected double byteToUsFactor = 0;          // factor used to transform audio sample size in bytes into us
    protected Context applicationContext;

    public DjMixAbstractRecorder(Context applicationContext, String directory, int sampleRate, int channelNum) {
        super();
        this.channelNum = channelNum;
        this.applicationContext = applicationContext;
        this.recordDirectory = directory;
        if (!TextUtils.isEmpty(recordDirectory)) {
            File recordDirectoryFile = new File(this.recordDirectory);
            if (!recordDirectoryFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                recordDirectoryFile.mkdirs();
            }
        }
        // Must come after channelNum is assigned, because the byte factors computed there multiply
        // by channelNum.
        this.setSampleRate(sampleRate);
        // The callback is registered by its method name string, so the name given here must match
        // nativeRecorderStateChanged.
        registerListener(ListenableParam.STATE, "nativeRecorderStateChanged", this);
        PreferenceManager.getDefaultSharedPreferences(this.applicationContext).registerOnSharedPreferenceChangeListener(this);
        // Called once by hand so the duration limit is computed from the current preference before
        // any change is observed.
        onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(this.applicationContext), "preference_record_time");
    }

    /**
     * Returns false when storage is below the 60 threshold. At start this only shows a toast;
     * during recording it posts stopRecording to the main thread. Between 60 and 100 the low-space
     * warning is posted once per recording, because memoryAlerted stays set until recordDidStop
     * clears it.
     */
    private boolean checkFreeSpace(boolean forStarting) {
        long freeSpace = MemoryUtils.getAvailableExternalMemorySize();
        if (freeSpace < 60/*MBytes*/) {
            if (forStarting) {
                Toast.makeText(applicationContext, R.string.cross_dj_saturated_storage_not_enough_free_space_to_record_your_mix, Toast.LENGTH_LONG).show();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        stopRecording();
                    }
                });
            }
            return false;
        } else if (freeSpace < 100/*MBytes*/ && !memoryAlerted) {
            memoryAlerted = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, R.string.cross_dj_saturated_storage_your_recording_might_stop_soon_because_no_more_free_space_is_available, Toast.LENGTH_LONG).show();
                }
            });
        }
        return true;
    }

    /**
     * Over the limit, it posts a toast and stopRecording to the main thread. Above 90% it posts a
     * single warning, guarded by maxDurationWarningSent.
     */
    private boolean checkMaxDuration() {
        if (totalBytesSentToEncoder > maxTotalBytesRecordable) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, R.string.recording_reached_max_duration, Toast.LENGTH_LONG).show();
                    stopRecording();
                }
            });
        } else if (totalBytesSentToEncoder > maxTotalBytesWarning && !maxDurationWarningSent) {
            maxDurationWarningSent = true;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(applicationContext, R.string.recording_soon_to_reach_max_duration, Toast.LENGTH_LONG).show();
                }
            });
        }
        return true;
    }

    /**
     * Builds a name with the 12-hour time and AM/PM marker. If a file with that name and the
     * recorder's extension already exists, it tries the suffixes _02, _03 and so on until it finds
     * a free name.
     */
    private String getDefaultTrackName() {
        String defaultName = new SimpleDateFormat("yyyy_MM_dd - hh_mm_ss a", Locale.US).format(new Date());
        String trackName = new String(defaultName);
        int i = 2;
        while (new File(recordDirectory, trackName.concat(getRecordedFileExtension())).exists()) {
            trackName = String.format(Locale.US, "%s_%02d", defaultName, i++);
        }
        return trackName;
    }

    /**
     * Counters are reset before the space check, so totalBytesSentToEncoder becomes 0 even when
     * start fails, and isRecording stays false until bytes arrive.
     */
    private boolean initRecord(Context c) {
        if (disable) {
            Toast.makeText(
                    applicationContext,
                    c.getString(R.string.record_is_not_available_in_external_mixer_mode),
                    Toast.LENGTH_LONG).show();
            return false;
        }

        totalBytesSentToEncoder = 0;
        accumBytesNumForDuration = 0;
        accumBytesNum = 0;

        if (!checkFreeSpace(true)) {
            ((MvApplication) applicationContext).logException(new Exception("Error no available space"));
            return false;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The bit rate is read again on every start so subclasses see the current setting; it
        // falls back to 128 if none is stored.
        RecordBitRate = prefs.getInt("rec_bit_rate", 128);

        return true;
    }

    /**
     * Subclasses call this for each chunk passed to the encoder. At 44100 Hz stereo the space
     * check runs about every 3,528,000 bytes (20 s of audio). The duration check runs every
     * 176,400 bytes (1 s), but only while limitDuration is set.
     */
    protected void amountOfdataSentToEncoder(int size) {
        totalBytesSentToEncoder += size;
        accumBytesNum += size;
        if (accumBytesNum > checkSpacePeriodInBytes) {
            accumBytesNum = 0;
            checkFreeSpace(false);
        }
        if (limitDuration) {
            accumBytesNumForDuration += size;
            if (accumBytesNumForDuration > checkMaxDurationPeriodInBytes) {
                accumBytesNumForDuration = 0;
                checkMaxDuration();
            }
        }
    }

    protected abstract boolean concreteStartRecording();

    protected abstract boolean concreteStopRecording();

    public boolean deleteTrack(String name) {
        File f = new File(recordDirectory, name.concat(getRecordedFileExtension()));
        return f.delete();
    }

    /**
     * While disabled, initRecord refuses to start; enabling the flag also stops any recording in
     * progress.
     */
    public void disableRecord(boolean disable) {
        this.disable = disable;
        if (disable) {
            stopRecording();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        PreferenceManager.getDefaultSharedPreferences(applicationContext).unregisterOnSharedPreferenceChangeListener(this);
        super.finalize();
    }

    /**
     * The track is saved only if some data reached the encoder. Setting the counter to -1 then
     * marks that no recording is under way.
     */
    public void finishRecord() {
        if (totalBytesSentToEncoder > 0) {
            saveTrack();
        }
        recordFilePath = null;
        this.totalBytesSentToEncoder = -1;
    }

    public String getRecordDirectory() {
        return recordDirectory;
    }

    /**
     * byteToUsFactor / 1000 gives milliseconds per byte; at 44100 Hz stereo, 176,400 bytes gives
     * 1000 ms.
     */
    public long getRecordTime() {
        return (long) ((byteToUsFactor / 1000.0) * totalBytesSentToEncoder);
    }

    public abstract String getRecordedFileExtension();

    public boolean isLimitDuration() {
        return limitDuration;
    }

    public boolean isRecorderWaitingOrStarting(){
        return recorderState != 0;
    }

    public boolean isRecording() {
        return totalBytesSentToEncoder > 0;
    }

    /**
     * State 0 means the native recorder stopped: the alert flags are reset, then the track is
     * saved. State 1 means it started, and a recording session is opened.
     */
    public void nativeRecorderStateChanged(int state) {
        recorderState = state;
        if (state == 0) {
            recordDidStop();
            finishRecord();
        } else if (state == 1) {
            recordDidStart();

            SessionManager.getInstance(applicationContext).startRecordingSession();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The preference is in seconds and defaults to 3600. At 44100 Hz stereo the limit is 3600
        // × 176,400 = 635,040,000 bytes, with the warning at 571,536,000. The sample rate here is
        // DjMixSession.sampleRate, not the one given to setSampleRate.
        if (key.equals("preference_record_time")) {
            // using channel number time two because audio samples produced are 2-bytes long
            maxTotalBytesRecordable = (long) sharedPreferences.getInt(key, 60 * 60) // default is 60 minutes
                    * DjMixSession.sampleRate * 2 * channelNum;
            maxTotalBytesWarning = maxTotalBytesRecordable - maxTotalBytesRecordable / 10;
        }
    }

    protected void recordDidStart() {
    }

    protected void recordDidStop() {
        maxDurationWarningSent = false;
        memoryAlerted = false;
    }

    /**
     * Fails if the target name is taken. If no file with the current extension exists under the
     * old name, an .mp4 file with the same base name is renamed instead, taking on the current
     * extension.
     */
    public boolean renameTrack(String oldName, String newName) {
        File newFile = new File(recordDirectory, newName.concat(getRecordedFileExtension()));
        if (newFile.exists()) {
            return false;
        }
        File oldFile = new File(recordDirectory, oldName.concat(getRecordedFileExtension()));
        if (!oldFile.exists()) {
            File mp4File = new File(recordDirectory, oldName.concat(".mp4"));
            if (mp4File.exists()) {
                return mp4File.renameTo(newFile);
            }
        }
        return oldFile.renameTo(newFile);
    }

    /**
     * Save the recorded track to the disk
     *
     * @return true is the track was saved, otherwise return false
     */
    protected boolean saveTrack() {
        // On R and later, clearing IS_PENDING makes the MediaStore entry visible. The session is
        // finished only if a row was updated, but true is returned whenever a URI exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (localRecordURI != null) {
                ContentResolver contentResolver = applicationContext.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                int updated = contentResolver.update(localRecordURI, contentValues, null, null);
                if (updated > 0) {
                    SessionManager.getInstance(applicationContext).finishRecordingSession(new File(recordFilePath));
                }
                return true;
            }
        } else {
            // Before R, the temporary file is renamed to a fresh timestamped name. If that fails,
            // it retries with ':' replaced by '.'.
            String newFileName = getDefaultTrackName().concat(getRecordedFileExtension());
            File newFile = new File(recordDirectory, newFileName);
            if (newFile.exists()) {
                return false;
            }
            File recordedFile = new File(recordDirectory,
                    Record_Tmp_File_Name.concat(getRecordedFileExtension()));
            boolean result = recordedFile.renameTo(newFile);
            if (!result) {
                newFile = new File(recordDirectory, newFileName.replace(':', '.'));
                result = recordedFile.renameTo(newFile);
            }

            if (result) {
                SessionManager.getInstance(applicationContext).finishRecordingSession(newFile);
                return true;
            }
        }
        return false;
    }

    public void setLimitDuration(boolean limitDuration) {
        this.limitDuration = limitDuration;
    }

    /**
     * Change the sample Rate to be adapted.
     *
     * @param sampleRate change the sample rate
     */
    public void setSampleRate(int sampleRate) {
        // CONSTANTS CALCULATION
        //taking into account stereo and bits-per-sample
        byteToUsFactor = (1000000 * 1.0) / (sampleRate * 2 * channelNum);
        // number of bytes after which the system checks if there is enough space on SD card
        checkSpacePeriodInBytes = 20 /*secs*/ * sampleRate            // samples
                *        2 /*bytes*/ * channelNum;  // bytes-per-sample * channels

        // number of bytes after which the system checks if max duration has been reached
        checkMaxDurationPeriodInBytes = 1 /*secs*/ * sampleRate            // samples
                * 2 /*bytes*/ * channelNum;  // bytes-per-sample * channels
    }

    /**
     * The order is init and counter reset, output directory, output target, then the subclass
     * encoder. The native state is set ON only when the subclass start succeeds.
     */
    public boolean startRecording(Context c) {
        if (!initRecord(c)) {
            return false;
        }

        if (TextUtils.isEmpty(recordDirectory)) {
            recordDirectory = DjMixSession.getRecordDir(c);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // recordFilePath stores the intended path; saveTrack later passes it to
            // finishRecordingSession.
            String newFileName = getDefaultTrackName().concat(getRecordedFileExtension());
            File newFile = new File(recordDirectory, newFileName);
            recordFilePath = newFile.getAbsolutePath();

            ContentResolver contentResolver = c.getContentResolver();
            Uri audioUri;

            audioUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);

            ContentValues audioDetails = new ContentValues();
            audioDetails.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, newFileName);
            audioDetails.put(MediaStore.MediaColumns.IS_PENDING, 1);

            audioDetails.put(MediaStore.MediaColumns.RELATIVE_PATH, new File (Environment.DIRECTORY_MUSIC, DjMixSession.getOnlyRecordDirectory()).getPath());

            // the entry stays pending until the recording is saved
            localRecordURI = contentResolver.insert(audioUri, audioDetails);
            if (localRecordURI == null) {
                return false;
            }
        } else {
            // An existing temporary file is reused; a new one is created only when none exists,
            // and failure to create it aborts the start.
            String recordFileName = Record_Tmp_File_Name.concat(getRecordedFileExtension());
            File recordFile = new File(recordDirectory, recordFileName);
            recordFilePath = recordFile.getAbsolutePath();
            if (!recordFile.exists()) {
                boolean fileCreated = false;
                try {
                    fileCreated = recordFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (!fileCreated) {
                    return false;
                }
            }
        }

        if (concreteStartRecording()) {
            setNativeRecorderState(RecorderState.ON);
            return true;
        }
        // If the encoder fails to start, the pending MediaStore row is deleted so no empty entry
        // is left behind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && localRecordURI != null) {
            c.getContentResolver().delete(localRecordURI, null, null);
            localRecordURI = null;
        }
        return false;
    }

    /**
     * The native state goes OFF only when the subclass reports a successful stop.
     */
    public void stopRecording() {
        if (concreteStopRecording()) {
            setNativeRecorderState(RecorderState.OFF);
        }
    }
}

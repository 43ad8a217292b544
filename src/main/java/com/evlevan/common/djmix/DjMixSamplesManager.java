/*
 * Manages sample banks stored as directories under a samples root. Each bank has a presets.json
 * holding a "samples" array of [file, loop, bpm] entries and a "colors" array of per-pad color
 * lists. A directory scan builds the flat bank list and sorts each bank into the user, free,
 * essential, one-line or pack folders, so refreshBankList must clear those folders before it
 * rescans. Edits to a bank that is not a user bank first copy it into a new user bank through
 * checkAndChangeBank and then write to the copy. Loading pushes pad files to the player through
 * the media loader and counts pads down to a finish callback, while recording drives one
 * MediaRecorder through initialize, start, stop or cancel, and release.
 */
package com.evlevan.common.djmix;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evlevan.common.objects.BaseBankDesc;
import com.evlevan.common.objects.FolderBankDesc;
import com.evlevan.common.objects.SoundBankDesc;
import com.evlevan.common.utils.FileUtils;
import com.evlevan.mvlib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjMixSamplesManager {
    /**
     * Codes for the second argument of onSampleBankChanged; this class itself only ever passes 0,
     * the added case.
     */
    public static final int BANK_ADDED = 0;
    public static final int BANK_REMOVED = 1;
    /**
     * Pads per bank; when a pack is copied, checkAndChangeBank nulls every "samples" entry at or
     * beyond this index, so the copy keeps at most this many samples.
     */
    public int numberOfSamplesPerBank = 6;
    private final Context applicationContext;
    /**
     * Held weakly so a pending load does not keep the listener alive; it starts empty, so
     * decreaseNumPadLoadingAndNotify notifies nobody before the first loadBank.
     */
    private WeakReference<BankLoadingTaskListener> mBankLoadingListenerRef = new WeakReference<>(null);
    /**
     * Pads still outstanding from the last loadBank; each pad decrements it, either at once for an
     * empty pad or from the loader's UI-thread callback for a loaded one.
     */
    private int numPadLoading = 0;
    /**
     * Pad currently being recorded, or -1 when idle; it also blocks a second startRecord while a
     * take is running.
     */
    private int mCurrentPadIdxRecording = -1;
    /**
     * Set only by setBanksAvailable; updateSamplesFromApk notifies availability without changing
     * it.
     */
    private boolean areSampleBanksAvailable = false;
    private Set<SamplesManagerListener> samplesManagerListeners = new HashSet<>();
    private Set<OnSampleRecordingListener> mOnSampleRecordingListeners = new HashSet<>();
    /**
     * Created by initializeRecordProcess and set back to null by releaseRecordProcess or by a
     * failed startRecord, so every recording needs a fresh initialization after either of those.
     */
    private MediaRecorder sampleRecorder = null;
    /**
     * Type-2 banks that have no parentId, filled by the scan.
     */
    private final List<SoundBankDesc> oneLineBankList;
    private final FolderBankDesc essentialPackBankFolderDesc;
    private final FolderBankDesc userBankFolderDesc;
    private final FolderBankDesc freeBankFolderDesc;
    /**
     * Pack folders keyed by parentId, created the first time the scan meets that id.
     */
    private final Map<String, FolderBankDesc> mvPackFolderDescMap;
    /**
     * Bank names that send a type-1 bank to the free folder instead of essentials.
     */
    private final List<String> mvFreePacksName = new ArrayList<>();
    /**
     * Flat list of every scanned bank in index order; refreshBankList replaces it rather than
     * editing it.
     */
    List<SoundBankDesc> currentBankList;
    private File samplesDir = null;
    private String assetSamplesPath;
    /**
     * elapsedRealtime at the moment recording started, used to measure the length of the take.
     */
    private long recTime;

    public DjMixSamplesManager(Context context, String sampleDirPath, String assetsSampleDirPath) {
        samplesDir = new File(sampleDirPath);
        assetSamplesPath = assetsSampleDirPath;
        applicationContext = context.getApplicationContext();
        // The folder descs below wrap these lists, so the scan fills the folders through them.
        final List<SoundBankDesc> essentialsBankDescs = new ArrayList<>();
        final List<SoundBankDesc> userBankDescs = new ArrayList<>();
        final List<SoundBankDesc> freeBankDescs = new ArrayList<>();
        oneLineBankList = new ArrayList<>();
        essentialPackBankFolderDesc = new FolderBankDesc(BaseBankDesc.ESSENTIAL_ID, applicationContext.getString(R.string.essentials), essentialsBankDescs);
        mvFreePacksName.add("Vocals");
        mvFreePacksName.add("Drum Loops");
        mvFreePacksName.add("Dubstep");
        userBankFolderDesc = new FolderBankDesc(BaseBankDesc.USER_ID, applicationContext.getString(R.string.my_banks), userBankDescs);
        freeBankFolderDesc = new FolderBankDesc(BaseBankDesc.FREE_ID, applicationContext.getString(R.string.free_banks), freeBankDescs);
        // The pack map must exist before the scan below, because getBankListInternal writes pack
        // folders into it.
        mvPackFolderDescMap = new HashMap<>();
        // The first scan runs on the constructing thread; no listener is notified because none can
        // be registered yet.
        currentBankList = getBankListInternal(null);
    }

    /**
     * Check if we can modify the bank without modifying the original.
     * If we can do it, we return a cloned bank
     * and copy all sample to this new duplicated file
     *
     * @param block A generic JSONObject (can be from a preset file)
     * @param bank  The bank that we try to modify
     * @return The bank desc that we should modify now. It can be the same desc or a newly created bank if it was an essential pack or a pack
     * @throws JSONException
     * @throws IOException
     */
    private SoundBankDesc checkAndChangeBank(JSONObject block, @NonNull SoundBankDesc bank) throws JSONException, IOException {
        File dir = new File(samplesDir, bank.bankPath);
        if (!dir.exists()) {
            // this bank does not exist
            return bank;
        }
        // Only user banks (type 0) are edited in place; any other type, including values the scan
        // does not sort into a folder, is copied first.
        if (bank.bankType != 0) {
            // if it is a pack, we must create a USER version of it
            String bankName = bank.name;
            // A pack bank inside a folder gets the folder name as a prefix, e.g. folder "Trap" and
            // bank "Kit" give the base name "Trap(Kit)".
            if (!TextUtils.isEmpty(bank.parentId) && bank.bankType == 2) {
                final FolderBankDesc folderBankDesc = mvPackFolderDescMap.get(bank.parentId);
                bankName = folderBankDesc.name + "(" + bank.name + ")";
            }
            // try to create a bank dir that do not exist yet
            final String newName = FileUtils.generateNonExistentFilename(samplesDir, bankName, null, -1);
            // A null name means no free directory name could be produced; the original bank is
            // returned, so the caller goes on editing it in place.
            if (newName == null) {
                Log.w("SamplesManager", "Cannot create a new bank");
                return bank;
            }
            final File newBankDir = new File(samplesDir, newName);
            newBankDir.mkdir();
            final JSONArray samplesJsonArray = block.getJSONArray("samples");
            // Entries past the per-bank limit are set to null rather than removed, so the array
            // length stays the same; with 8 entries and 6 pads, entries 6 and 7 become null and
            // their files are not copied.
            if (samplesJsonArray.length() > numberOfSamplesPerBank) {
                for (int idx = numberOfSamplesPerBank; idx < samplesJsonArray.length(); idx++) {
                    samplesJsonArray.put(idx, null);
                }
            }
            for (int i = 0; i < samplesJsonArray.length(); i++) {

                if (!samplesJsonArray.isNull(i)) {

                    // for each sample we copy the audio file
                    final JSONArray sampleJson = samplesJsonArray.getJSONArray(i);
                    if (!sampleJson.isNull(0)) {
                        String sampleName = sampleJson.getString(0);
                        if (sampleName != null && !sampleName.isEmpty()) {
                            File outputFile = new File(newBankDir, sampleName);
                            // ok lets do the copy
                            if (!outputFile.exists() && new File(dir, sampleName).exists()) {
                                FileUtils.copyFile(new FileInputStream(new File(dir, sampleName)), new FileOutputStream(outputFile));
                            }
                        }
                    }
                }
            }
            // The caller's block is rewritten in place as a user bank named after the new
            // directory; callers keep editing this same object and save it under the returned
            // bank's path.
            block.put("name", newName);
            block.put("bankType", 0);
            // bankIndex is dropped so the next scan places the copy at the end of the list.
            block.remove("bankIndex");
            // writePresetFile creates presets.json in the new directory.
            writePresetFile(newName, block);
            // The returned desc has no parentId and bankIndex -1 until a refresh rebuilds it from
            // disk.
            final SoundBankDesc newBank = new SoundBankDesc();
            newBank.name = newName;
            newBank.bankPath = newName;
            newBank.bankType = 0;
            newBank.bankIndex = -1;
            // Listeners hear of the new bank with code 0 (BANK_ADDED); the bank lists themselves
            // are not rescanned here.
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankChanged(newName, 0);
            }
            return newBank;
        }
        return bank;
    }

    /**
     * Fires the finish callback whenever the count is at or below zero, so decrements after zero
     * fire it again while the listener is still alive.
     */
    private void decreaseNumPadLoadingAndNotify() {
        numPadLoading--;
        if (numPadLoading <= 0 && mBankLoadingListenerRef.get() != null) {
            mBankLoadingListenerRef.get().onSampleBankTaskFinished();
        }
    }

    /**
     * Builds the bank list for one directory level. An entry with a presets.json becomes a bank;
     * an entry without one is scanned as a sub-directory and its banks are appended. Each bank is
     * also inserted into its folder list, which is why the folders must be empty before a rescan.
     */
    private List<SoundBankDesc> getBankListInternal(@Nullable String dir) {
        final String dirPath = dir == null ? "" : dir;
        final String[] bankNames = new File(samplesDir, dirPath).list();
        // list() returns null for a missing directory or a plain file, which is what stops the
        // recursion at sample files.
        if (bankNames == null) {
            return new ArrayList<>();
        }

        final List<SoundBankDesc> returnList = new ArrayList<>();
        for (String bankName : bankNames) {
            // readPresetFile looks for presets.json in bankName inside dir, under samplesDir.
            final JSONObject block = readPresetFile(bankName, dir);

            if (block == null) {
                // No presets.json: the entry is treated as a container, and its banks are added
                // after those already found at this level.
                returnList.addAll(getBankListInternal(bankName));
            } else {

                int bankType;
                // The default position is the end of the list as built so far.
                int bankIndex = returnList.size();
                String bankTitle;
                String parentId;
                // read presets to fetch the bank type, index, name and parent
                try {
                    // An explicit bankType wins; otherwise a true "owned" flag means 1 and
                    // anything else means 0.
                    bankType = block.has("bankType") ? block.getInt("bankType") : (block.optBoolean("owned", false) ? 1 : 0);
                    if (block.has("bankIndex")) {
                        bankIndex = block.getInt("bankIndex");
                    }
                    bankTitle = block.optString("name", bankName);
                    // optString returns an empty string when parentId is absent, and the isEmpty
                    // checks treat that as no parent.
                    parentId = block.optString("parentId");
                    // The first bank seen for a parentId creates its folder, named from parentName
                    // or else the id, with bankPath set to the directory being scanned.
                    if (!TextUtils.isEmpty(parentId) && !mvPackFolderDescMap.containsKey(parentId)) {
                        final String parentName = block.optString("parentName", parentId);
                        final FolderBankDesc folderBankDesc = new FolderBankDesc();
                        folderBankDesc.name = parentName;
                        folderBankDesc.bankDescs = new ArrayList<>();
                        folderBankDesc.bankPath = (dir == null) ? "" : dir;
                        mvPackFolderDescMap.put(parentId, folderBankDesc);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                SoundBankDesc soundBankDesc = new SoundBankDesc();
                soundBankDesc.bankType = bankType;
                soundBankDesc.parentId = parentId;
                // bankPath joins the scanned directory and the entry name, so it stays relative to
                // samplesDir.
                soundBankDesc.bankPath = new File(dirPath, bankName).getPath();
                soundBankDesc.name = (bankTitle == null) ? soundBankDesc.bankPath : bankTitle;

                // The stored bankIndex keeps the preset value even when it is out of range; only
                // the insertion position is clamped. With 2 banks found so far, a preset index of
                // 5 is stored as 5 but inserted at 2, and -1 is inserted at the end.
                soundBankDesc.bankIndex = bankIndex;
                if (bankIndex < 0 || bankIndex >= returnList.size()) {
                    bankIndex = returnList.size();
                }

                // Type 0 goes to the user folder, type 2 to its pack folder or the one-line list,
                // and type 1 to free or essentials by name; any other type appears only in the
                // returned flat list.
                switch (soundBankDesc.bankType) {
                    case 0:
                        // "user", "free" and "essential" are fixed tags for the built-in folders
                        // and replace any parentId read from the preset.
                        soundBankDesc.parentId = "user";
                        insertToBankArrayAtAvailableIndex(bankIndex, userBankFolderDesc.bankDescs, soundBankDesc);
                        break;
                    case 2:
                        if (TextUtils.isEmpty(soundBankDesc.parentId)) {
                            insertToBankArrayAtAvailableIndex(bankIndex, oneLineBankList, soundBankDesc);
                        } else {
                            // The pack folder is present here because the try block above created
                            // it for this parentId if it was not already in the map.
                            insertToBankArrayAtAvailableIndex(bankIndex, mvPackFolderDescMap.get(parentId).bankDescs, soundBankDesc);
                        }
                        break;
                    case 1:
                        if (mvFreePacksName.contains(soundBankDesc.name)) {
                            soundBankDesc.parentId = "free";
                            insertToBankArrayAtAvailableIndex(bankIndex, freeBankFolderDesc.bankDescs, soundBankDesc);
                        } else {
                            soundBankDesc.parentId = "essential";
                            insertToBankArrayAtAvailableIndex(bankIndex, essentialPackBankFolderDesc.bankDescs, soundBankDesc);
                        }
                        break;
                }
                // bankIndex lies in 0..size at this point, so add never throws.
                returnList.add(bankIndex, soundBankDesc);
            }
        }
        return returnList;
    }

    /**
     * Maps a sampler and pad to a player slot by interleaving samplers: slot = 2 + sampler + 2 *
     * pad, so sampler 0 pad 0 is 2, sampler 1 pad 0 is 3 and sampler 1 pad 3 is 9. Non-negative
     * inputs never give 0 or 1, and different pairs map to different slots only while samplerIdx
     * is 0 or 1.
     */
    public static final int getSampleIndex(int samplerIdx, int padIdx) {
        return 2 + samplerIdx + (padIdx << 1);
    }

    /**
     * Appends when the index is at or past the end, so callers can pass an index clamped against a
     * different list without an IndexOutOfBoundsException.
     */
    private void insertToBankArrayAtAvailableIndex(int insertIndex, List<SoundBankDesc> content, SoundBankDesc newItem) {
        if (insertIndex < content.size()) {
            content.add(insertIndex, newItem);
        } else {
            content.add(newItem);
        }
    }

    /**
     * Fills numPad player pads from the bank's preset, starting at idxPadStart, and clears pads
     * that have no usable sample. Empty and surplus pads decrement numPadLoading here; loaded pads
     * decrement it when the loader's UI-thread callback runs.
     */
    private void loadBankInternal(String bankName, int idxSampler, int numPad, int idxPadStart) {
        List<SampleDesc> sampleDescList = getSampleList(bankName);
        int i;
        // Only the first numPad preset entries are used; e.g. 8 entries and 6 pads load entries 0
        // to 5.
        for (i = 0; i < Math.min(numPad, sampleDescList.size()); i++) {
            SampleDesc sampleDesc = sampleDescList.get(i);
            if (sampleDesc != null && !TextUtils.isEmpty(sampleDesc.name)) {
                loadSample(bankName, sampleDesc.name, idxSampler, i + idxPadStart, sampleDesc.looped, sampleDesc.bpm);
            } else {
                unloadSample(idxSampler, i + idxPadStart);
                decreaseNumPadLoadingAndNotify();
            }
        }
        // A preset shorter than numPad leaves the trailing pads cleared; e.g. 4 entries and 6 pads
        // clear pads 4 and 5, offset by idxPadStart.
        while (i < numPad) {
            unloadSample(idxSampler, i + idxPadStart);
            decreaseNumPadLoadingAndNotify();
            i++;
        }
    }

    /**
     * Stops the recorder and resets it to idle so it can be configured again; returns false when
     * there is no recorder or when stop throws.
     */
    private boolean stopRecordInternal() {
        if (sampleRecorder == null) {
            Log.w("Sample Recorder", "There was an error during Sample Recording process");
            return false;
        }
        try {
            // Blocks the calling thread for half a second before stopping; an interrupt is only
            // logged and the stop goes ahead.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        try {
            sampleRecorder.stop();
        } catch (final RuntimeException e) {
            sampleRecorder.reset();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            sampleRecorder.reset();
            return false;
        }
        sampleRecorder.reset();
        return true;
    }

    private String stopRecordInternalAndLoad(Context context, String bankName, int padIdx, int samplerIdx) {
        // Measured before stopping, so the half-second wait in stopRecordInternal is not counted.
        long recordingTime = SystemClock.elapsedRealtime() - recTime;
        if (!stopRecordInternal()) {
            return null;
        }
        // A take under 400 ms only shows a warning; the file is still registered if it exists.
        if (recordingTime < 400) {
            Toast.makeText(context, R.string.no_data_recorded_keep_your_finger_on_the_pad_while_recording, Toast.LENGTH_SHORT).show();
        }
        // Must match the name startRecord gave the output file: the record_default_name string,
        // the pad index and ".mp4".
        final String fileSampleName = context.getResources().getString(R.string.record_default_name) + padIdx + ".mp4";
        // A missing file means nothing was written, and the preset is left untouched.
        final File file = new File(new File(samplesDir, bankName), fileSampleName);
        if (!file.exists()) {
            return null;
        }
        final JSONObject presetBlock = readPresetFile(bankName);
        if (presetBlock == null) {
            return null;
        }
        JSONArray samplesJsonArray = null;
        try {
            samplesJsonArray = presetBlock.getJSONArray("samples");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A preset with no readable samples array gets a new one.
        if (samplesJsonArray == null) {
            samplesJsonArray = new JSONArray();
        }
        try {
            final JSONArray sampleArray = new JSONArray();
            sampleArray.put(0, fileSampleName);
            sampleArray.put(1, false);
            // org.json pads with nulls when padIdx is past the end; pad 4 in a 2-entry array
            // leaves entries 2 and 3 null.
            samplesJsonArray.put(padIdx, sampleArray);
            presetBlock.put("samples", samplesJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        // The sample is loaded only after the preset is saved, so a failed write leaves the pad as
        // it was.
        if (!writePresetFile(bankName, presetBlock)) {
            return null;
        }
        // Recordings are stored and loaded unlooped and with no bpm.
        loadSample(bankName, fileSampleName, samplerIdx, padIdx, false, 0);

        for (SamplesManagerListener listener : samplesManagerListeners) {
            // mCurrentPadIdxRecording still holds the recorded pad here, because stopRecordAndLoad
            // clears it only afterwards.
            listener.onSampleBankPadChanged(bankName, mCurrentPadIdxRecording, fileSampleName, false, 0);
        }

        return fileSampleName;
    }

    /**
     * Clears numPad consecutive player pads starting at idxPadStart; numPadLoading is not touched.
     */
    private void unloadBankInternal(int idxSampler, int numPad, int idxPadStart) {
        for (int i = 0; i < numPad; i++) {
            unloadSample(idxSampler, i + idxPadStart);
        }
    }

    public boolean areSampleBanksAvailable() {
        return areSampleBanksAvailable;
    }

    public void cancelRecordAndRemoveFile(String bankName, int idxSampler) {
        // Does nothing when no recording is active.
        if (mCurrentPadIdxRecording < 0) {
            return;
        }
        // The stop result is ignored; the file is removed either way.
        stopRecordInternal();

        String sampleName = "Voice_" + mCurrentPadIdxRecording + ".mp4";
        File file = new File(new File(samplesDir, bankName), sampleName);
        if (file.exists()) {
            file.delete();
        }
        // Listeners receive the pad index before it is reset to -1.
        for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
            listener.recordHasBeenCancelled(sampleName, mCurrentPadIdxRecording);
        }
        mCurrentPadIdxRecording = -1;
    }

    public String changePadColors(String bankName, int padIdx, int[] colors) {
        JSONObject presetBlock = readPresetFile(bankName);
        if (presetBlock == null) {
            return bankName;
        }
        // At least two color values are required; a shorter array leaves the preset unchanged.
        if (colors.length < 2) {
            return bankName;
        }
        try {
            // A preset with no colors array throws here, and nothing is written.
            final JSONArray colorArray = presetBlock.getJSONArray("colors");
            JSONArray padColors = new JSONArray();
            for (int color : colors) {
                padColors.put(color);
            }
            // Colors are stored per pad at padIdx, with nulls padding the array when padIdx is
            // past its end.
            colorArray.put(padIdx, padColors);
            writePresetFile(bankName, presetBlock);
            // The bank name is returned in every case, including when nothing was written, so the
            // result does not report whether the write happened.
            return bankName;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bankName;
    }

    /**
     * @param idxPadFromCopy the index of the pad which will be copied
     * @param bankFrom       the name/folderPath of the bank from which we take the pad
     * @param idxSampler     the index of the sampler
     * @param idxPadTo       the dest index of the pad we want to copy it
     * @param bankTo         the dest (name/folderPath) of the bank we want to copy the sample
     * @return the name of the new sample copied and its bank, or null
     */
    public SampleCopyWrapper copySample(int idxPadFromCopy, String bankFrom, int idxSampler, int idxPadTo, @NonNull SoundBankDesc bankTo) {
        try {
            File srcBankDir = new File(samplesDir, bankFrom);
            File destBankDir = new File(samplesDir, bankTo.bankPath);
            // Both banks must already exist on disk; the only thing created here is a possible
            // user copy of the destination.
            if (!srcBankDir.exists() || !destBankDir.exists()) {
                return null;
            }

            JSONObject destPresets = readPresetFile(bankTo.bankPath);
            JSONObject srcPresets = readPresetFile(bankFrom);
            if (srcPresets == null || destPresets == null) {
                return null;
            }

            // For a destination that is not a user bank, this creates a user copy and rewrites
            // destPresets for it; from here on, writes go to newBankDesc.
            SoundBankDesc newBankDesc = checkAndChangeBank(destPresets, bankTo);

            File bankDir = new File(samplesDir, newBankDesc.bankPath);
            if (!bankDir.exists()) {
                return null;
            }

            // Forces the saved destination preset to the user type.
            destPresets.put("bankType", 0);

            final JSONArray srcSamplesArray = srcPresets.getJSONArray("samples");
            // An empty source pad, or an index past the end of the source array, returns null,
            // because org.json's isNull is true for both.
            if (srcSamplesArray.isNull(idxPadFromCopy)) {
                return null;
            }
            JSONArray sampleSettingsBlock = srcSamplesArray.getJSONArray(idxPadFromCopy);
            // Entries are [file, loop, bpm]; loop and bpm default to false and 0 when that slot is
            // null or absent.
            String srcSampleName = sampleSettingsBlock.getString(0);
            boolean loop = false;
            if (!sampleSettingsBlock.isNull(1)) {
                loop = sampleSettingsBlock.getBoolean(1);
            }
            double bpm = 0;
            if (!sampleSettingsBlock.isNull(2)) {
                bpm = sampleSettingsBlock.getDouble(2);
            }
            File srcSampleFile = new File(srcBankDir, srcSampleName);
            if (!srcSampleFile.exists()) {
                // error
                return null;
            }

            // we need to check if a file exists
            final int dotIdx = srcSampleName.lastIndexOf(".");
            // The name is split at the last dot so the generated name keeps its extension:
            // "kick.wav" is passed as "kick" and ".wav", while a name without a dot is passed
            // whole with an empty extension.
            final String sampleName = FileUtils.generateNonExistentFilename(bankDir,
                    dotIdx < 0 ? srcSampleName : srcSampleName.substring(0, dotIdx),
                    dotIdx < 0 ? "" : srcSampleName.substring(dotIdx), 6);
            if (sampleName == null) {
                Log.w("SamplesManager", "Cannot create a new sample");
                return null;
            }

            final File outputFile = new File(bankDir, sampleName);
            // If the generated name already exists, the method falls through and returns null
            // without copying.
            if (!outputFile.exists()) {
                FileUtils.copyFile(new FileInputStream(srcSampleFile), new FileOutputStream(outputFile));

                String newSampleSettings = outputFile.getName();
                JSONArray samplesJsonArrayDest = destPresets.getJSONArray("samples");
                JSONArray audioBlock = new JSONArray();
                audioBlock.put(0, newSampleSettings);
                audioBlock.put(1, loop);
                // bpm is stored only when positive, matching the optional third slot that
                // getSampleList reads.
                if (bpm > 0) {
                    audioBlock.put(2, bpm);
                }
                samplesJsonArrayDest.put(idxPadTo, audioBlock);
                destPresets.put("samples", samplesJsonArrayDest);
                writePresetFile(newBankDesc.bankPath, destPresets);
                // Only the player's loop mode for the destination pad changes here; the copied
                // file itself is not loaded.
                DjMixSession.instance.player().setPlayerParameter(getSampleIndex(idxSampler, idxPadTo), IMixPlayer.Parameters.LOOP_MODE, loop ? 1.0 : 0.0);

                for (SamplesManagerListener listener : samplesManagerListeners) {
                    listener.onSampleBankPadChanged(newBankDesc.bankPath, idxPadTo, newSampleSettings, loop, bpm);
                }

                // The returned bank differs from bankTo when the destination had to be copied into
                // a user bank.
                return new SampleCopyWrapper(newSampleSettings, newBankDesc);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean createBank(final String bankName) {
        // An existing directory makes creation fail, so an existing bank name is never reused.
        final String bankPath = createBankDirectory(bankName);
        if (bankPath == null) {
            return false;
        }
        final JSONArray samplesArray = new JSONArray();
        // The preset is written under bankName, which is also the name of the directory created
        // above.
        createPresetFileWithSampleArray(bankName, samplesArray);

        final SoundBankDesc newBank = new SoundBankDesc();
        newBank.name = bankName;
        newBank.bankPath = bankName;
        newBank.bankType = 0;
        newBank.parentId = "user";
        // The new bank is added to the user folder only; currentBankList keeps its old contents
        // until refreshBankList.
        userBankFolderDesc.bankDescs.add(newBank);

        for (SamplesManagerListener listener : samplesManagerListeners) {
            // Listeners are told the banks were refreshed even though no rescan took place.
            listener.onSampleBanksRefreshed();
        }
        return true;
    }

    /**
     * Returns the absolute path of the new directory, or null when something of that name already
     * exists.
     */
    public String createBankDirectory(String bankName) {
        final File f = new File(samplesDir, bankName);

        if (f.exists()) {
            return null;
        }
        f.mkdir();
        return f.getAbsolutePath();
    }

    /**
     * Turns an existing directory into a user bank by listing its files as unlooped pads in
     * listFiles order, which File does not guarantee, and then writes a fresh preset over any
     * existing one.
     */
    public void createBankFromDirectory(String containerName) {
        final JSONArray samplesArray = new JSONArray();
        int numSamples = 0;
        final File[] samplesFiles = new File(samplesDir, containerName).listFiles();
        for (File file : samplesFiles) {
            final JSONArray sample = new JSONArray();
            try {
                sample.put(0, file.getName());
                sample.put(1, false);
                // numSamples advances only when the entry was stored, so the entries stay
                // contiguous.
                samplesArray.put(numSamples++, sample);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        createPresetFileWithSampleArray(containerName, samplesArray);
        for (SamplesManagerListener listener : samplesManagerListeners) {
            listener.onSampleBankChanged(containerName, 0);
        }
    }

    /**
     * Writes a minimal user preset of type 0, with the given samples and an empty colors array,
     * replacing any existing presets.json. changePadColors and retrieveBankColors read colors with
     * getJSONArray, so that array has to be present.
     */
    public void createPresetFileWithSampleArray(String bankPath, JSONArray samplesArray) {
        final JSONObject containerPresets = new JSONObject();
        try {
            containerPresets.put("bankType", 0);
            containerPresets.put("samples", samplesArray);
            containerPresets.put("colors", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writePresetFile(bankPath, containerPresets);
    }

    /**
     * Reports success when the sub-directory already exists; otherwise mkdirs also creates a
     * missing container.
     */
    public boolean createSubBankDirectory(String containerName, String subBankName) {
        File f = new File(samplesDir, containerName);
        File f2 = new File(f, subBankName);
        if (f2.exists()) {
            return true;
        }
        return f2.mkdirs();
    }

    /**
     * Empties the directory first because File.delete removes only empty directories; the list is
     * rescanned only when the deletion succeeded and refresh is true.
     */
    public void deleteBank(@NonNull String bankName, boolean refresh) {
        final File dir = new File(samplesDir, bankName);
        FileUtils.clearContent(dir, false);
        if (dir.delete() && refresh) {
            refreshBankList();
        }
    }

    public SoundBankDesc deleteSampleAndUnload(int idxSampler, int idxPad, @NonNull SoundBankDesc soundBank) {
        final File finalDir = new File(samplesDir, soundBank.bankPath);
        if (!finalDir.exists()) {
            return soundBank;
        }
        JSONObject presetBlock = readPresetFile(soundBank.bankPath);
        if (presetBlock == null) {
            return soundBank;
        }

        // Starts as the passed bank so that every exit reports the bank that was last edited.
        SoundBankDesc realBank = soundBank;
        try {
            // A bank that is not a user bank is copied first, so the deletion affects only the
            // user copy, and the caller has to switch to the returned bank.
            realBank = checkAndChangeBank(presetBlock, soundBank);
            File bankDir = new File(samplesDir, realBank.bankPath);
            if (!bankDir.exists()) {
                return realBank;
            }

            presetBlock.put("bankType", 0);

            JSONArray samplesBlock = presetBlock.getJSONArray("samples");
            String sampleName;
            // A pad index past the end of the array leaves everything unchanged.
            if (idxPad < samplesBlock.length()) {

                // An already-empty pad makes getJSONArray throw; the catch then returns the bank
                // with no change beyond any copy made above.
                JSONArray sampleJson = samplesBlock.getJSONArray(idxPad);
                sampleName = sampleJson.getString(0);

                File sampleFile = new File(bankDir, sampleName);
                // The preset entry is cleared and saved before the file is deleted.
                samplesBlock.put(idxPad, null);
                writePresetFile(realBank.bankPath, presetBlock);

                // The player pad is unloaded and listeners are notified only when the file existed
                // and was actually deleted.
                if (sampleFile.exists() && sampleFile.delete()) {
                    unloadSample(idxSampler, idxPad);
                    for (SamplesManagerListener listener : samplesManagerListeners) {
                        listener.onSampleBankPadRemoved(realBank.bankPath, idxPad);
                    }
                }
                return realBank;
            }
            return realBank;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return realBank;
    }

    public boolean doesBankDirectoryExist(String bankName) {
        return new File(samplesDir, bankName).exists();
    }

    /**
     * A bank counts as existing only when its directory holds a presets.json;
     * doesBankDirectoryExist checks the directory alone.
     */
    public boolean doesBankExist(String bankName) {
        File dir = new File(samplesDir, bankName);
        return new File(dir, "presets.json").exists();
    }

    /**
     * Folder order is free, essentials, user (only when it has banks), then the pack folders in
     * HashMap order, which is unspecified. The list is new on each call, but the folder objects
     * are the live ones that the scan fills.
     */
    public List<FolderBankDesc> getBankFolders() {
        final List<FolderBankDesc> returnList = new LinkedList<>();
        returnList.add(freeBankFolderDesc);
        returnList.add(essentialPackBankFolderDesc);
        if (userBankFolderDesc.bankDescs.size() > 0) {
            returnList.add(userBankFolderDesc);
        }
        returnList.addAll(mvPackFolderDescMap.values());
        return returnList;
    }

    /**
     * Returns the live list; refreshBankList replaces it, so a reference held across a rescan goes
     * stale.
     */
    public List<SoundBankDesc> getBankList() {
        return currentBankList;
    }

    public FolderBankDesc getEssentialPackBankFolderDesc() {
        return essentialPackBankFolderDesc;
    }

    /**
     * Returns null for an index past the end; a negative index still throws from get.
     */
    public SoundBankDesc getFreeBankAt(int index) {
        if (freeBankFolderDesc.bankDescs.size() <= index) {
            return null;
        }
        return freeBankFolderDesc.bankDescs.get(index);
    }

    public List<SoundBankDesc> getOneLineBankList() {
        return oneLineBankList;
    }

    /**
     * A null or empty name yields the samples root itself.
     */
    public File getSampleBankDir(@Nullable String bankName) {
        if (TextUtils.isEmpty(bankName)) {
            return samplesDir;
        }
        return new File(samplesDir, bankName);
    }

    /**
     * Returns one SampleDesc per entry of the preset's samples array, so the pad index equals the
     * list index.
     */
    public List<SampleDesc> getSampleList(String bankName) {
        File bankDir = new File(samplesDir, bankName);
        // One empty instance is shared by every empty pad in the result, so callers must not
        // modify it.
        SampleDesc emptySampleDesc = new SampleDesc();
        List<SampleDesc> returnSamples = new ArrayList<>();
        JSONArray samplesJsonArray = null;
        JSONObject presetBlock = readPresetFile(bankName);
        // A missing or unreadable preset yields an empty list, which loadBankInternal treats as
        // all pads empty.
        if (presetBlock == null) {
            return returnSamples;
        }
        try {
            samplesJsonArray = presetBlock.getJSONArray("samples");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (samplesJsonArray == null) {
            return returnSamples;
        }

        for (int i = 0; i < samplesJsonArray.length(); i++) {

            JSONArray sampleArray;
            String sampleName = null;
            boolean looped = false;
            double bpm = 0;
            // try to read sample definition
            try {
                if (samplesJsonArray.isNull(i)) {
                    // there is no defined sample so lets add an empty sample
                    returnSamples.add(emptySampleDesc);
                    continue;
                }
                sampleArray = samplesJsonArray.getJSONArray(i);
                if (sampleArray == null) {
                    // there is no defined sample so lets add an empty sample
                    returnSamples.add(emptySampleDesc);
                    continue;
                }

                if (!sampleArray.isNull(0)) {
                    sampleName = sampleArray.getString(0);
                }
                if (!sampleArray.isNull(1)) {
                    looped = sampleArray.getBoolean(1);
                }
                if (!sampleArray.isNull(2)) {
                    bpm = sampleArray.getDouble(2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A name whose file is missing becomes an empty pad; ["kick.wav", true, 120] gives
            // name kick.wav, looped and bpm 120 only if kick.wav exists in the bank.
            if (sampleName != null && new File(bankDir, sampleName).exists()) {
                returnSamples.add(new SampleDesc(sampleName, looped, bpm));
            } else {
                // the sample file is missing, so add an empty sample
                returnSamples.add(emptySampleDesc);
            }
        }
        return returnSamples;
    }

    /**
     * Must be called before startRecord, and again after releaseRecordProcess or a failed start,
     * because both of those drop the recorder.
     */
    public void initializeRecordProcess() {
        sampleRecorder = new MediaRecorder();// Initial instance of the MediaRecorder class
    }

    /**
     * @param idxSamplerToLoad The index of the sampler to be loaded
     * @param numPad           The number of pads you want to load from each Bank
     */
    public void loadBank(int idxSamplerToLoad, int numPad, final BankLoadingTaskListener listener, final String... bankNames) {
        // Loads several banks side by side into one sampler, so bank j fills pads j * numPad
        // onwards. With two banks of 6 pads, pads 0 to 5 and 6 to 11 are filled and the counter
        // starts at 12. The counter is set before loading because empty pads decrement it during
        // the loop itself.
        numPadLoading = bankNames.length * numPad;
        mBankLoadingListenerRef = new WeakReference<>(listener);
        // Pending sampler load tasks are cancelled before the new loads are queued.
        MixSession.getInstance().mediaLoader().cancelTasksForSampler();
        for (int j = 0; j < bankNames.length; j++) {
            loadBankInternal(bankNames[j], idxSamplerToLoad, numPad, j * numPad);
        }
    }

    /**
     * @param bankPath        relative path for directory bank
     * @param sampleName      sample name
     * @param idxSampler      The index of the sampler
     * @param idxPad          The index our sample will be loaded IN
     * @param shouldBeInLoop  Do the sample should be loop
     * @param sampleBeatsSize The sample bpm, applied as pitch value when positive
     */
    public void loadSample(String bankPath, String sampleName, final int idxSampler, final int idxPad, final boolean shouldBeInLoop, final double sampleBeatsSize) {
        final MixMediaLoader mediaLoader = DjMixSession.instance.mediaLoader();
        // bankPath is relative to samplesDir; the loader receives an absolute path.
        final String sampleFilePath = new File(new File(samplesDir, bankPath), sampleName).getAbsolutePath();
        MixMediaLoader.LoadingDelegate loadingDelegate = new MixMediaLoader.LoadingDelegate() {
            @Override
            public void onPostExecuteOnLoadingThread(boolean result) {
                // On success, the loop mode and, for a positive value, the pitch are set from the
                // loading thread.
                if (result) {
                    int idxPlayer = DjMixSamplesManager.getSampleIndex(idxSampler, idxPad);
                    DjMixSession.instance.player().setPlayerParameter(idxPlayer, IMixPlayer.Parameters.LOOP_MODE, shouldBeInLoop ? 1.0 : 0.0);
                    if (sampleBeatsSize > 0) {
                        DjMixSession.instance.player().setPlayerParameter(idxPlayer, IMixPlayer.Parameters.PITCH_VALUE, sampleBeatsSize);
                    }
                }
            }

            @Override
            public void onPostExecuteOnUIThread(boolean result) {
                // Runs whether or not loading succeeded, so a failed load still counts as
                // finished.
                decreaseNumPadLoadingAndNotify();
            }
        };
        mediaLoader.loadSample(sampleFilePath, idxSampler, idxPad, shouldBeInLoop, sampleBeatsSize, loadingDelegate);
    }

    /**
     * Reads presets.json directly under samplesDir/bankPath.
     */
    public JSONObject readPresetFile(@NonNull String bankPath) {
        return readPresetFile(bankPath, null);
    }

    public JSONObject readPresetFile(@NonNull String bankPath, @Nullable String folderPath) {

        // folderPath, when given, sits between the root and the bank, e.g.
        // root/Pack/Kit/presets.json.
        String basePath = folderPath == null ? samplesDir.getPath() : samplesDir.getPath() + "/" + folderPath;
        File bankDir = new File(basePath, bankPath);
        final File presetsFile = new File(bankDir, "presets.json");
        // Returns null both for a missing file and for an unreadable or invalid one, so callers
        // cannot tell these cases apart.
        if (!presetsFile.exists()) {
            return null;
        }
        try {
            final FileInputStream fileInputStream = new FileInputStream(presetsFile);
            // The buffer is sized from available() and filled by a single read.
            final byte[] buffer = new byte[fileInputStream.available()];
            fileInputStream.read(buffer);
            fileInputStream.close();
            final String fileContent = new String(buffer, "UTF-8");
            return new JSONObject(fileContent);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses like readPresetFile but reads parentPath/bankName/presets.json from the app assets; a
     * missing asset also returns null.
     */
    public JSONObject readPresetFileFromAssets(AssetManager assets, String parentPath, String bankName) {
        try {
            final InputStream inputStream = assets.open(parentPath + "/" + bankName + "/presets.json");
            final byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            final String fileContent = new String(buffer, "UTF-8");
            return new JSONObject(fileContent);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void refreshBankList() {
        // The scan appends into these folder lists and the pack map, so they are emptied first;
        // otherwise every refresh would duplicate their entries.
        mvPackFolderDescMap.clear();
        userBankFolderDesc.bankDescs.clear();
        essentialPackBankFolderDesc.bankDescs.clear();
        freeBankFolderDesc.bankDescs.clear();
        oneLineBankList.clear();
        // A new list replaces currentBankList, so lists that callers already hold are left as they
        // were.
        currentBankList = getBankListInternal(null);
        for (SamplesManagerListener listener : samplesManagerListeners) {
            listener.onSampleBanksRefreshed();
        }
    }

    /**
     * Listeners are kept in a HashSet, so adding one twice has no effect and the notification
     * order is unspecified.
     */
    public void registerListener(SamplesManagerListener listener) {
        samplesManagerListeners.add(listener);
    }

    public void registerOnSampleRecordingListener(OnSampleRecordingListener listener) {
        mOnSampleRecordingListeners.add(listener);
        // A listener registered in the middle of a recording is told at once about the take in
        // progress.
        if (mCurrentPadIdxRecording >= 0) {
            listener.recordHasStarted(mCurrentPadIdxRecording);
        }
    }

    /**
     * Frees the native recorder; startRecord then refuses to run until initializeRecordProcess is
     * called again.
     */
    public void releaseRecordProcess() {
        if (sampleRecorder == null) {
            return;
        }
        sampleRecorder.release();
        sampleRecorder = null;
    }

    public boolean renameBank(SoundBankDesc soundBank, String newName) {
        // The new name is compared with the display name of every other bank in every folder; the
        // bank itself is skipped by identity, so renaming it to its current name succeeds.
        for (SoundBankDesc soundBankDesc : currentBankList) {
            if (soundBankDesc != soundBank && TextUtils.equals(newName, soundBankDesc.name)) {
                return false;
            }
        }
        // Only the preset's name and the desc change; the directory and bankPath keep their old
        // name.
        final JSONObject presetBlock = readPresetFile(soundBank.bankPath);
        try {
            presetBlock.put("name", newName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writePresetFile(soundBank.bankPath, presetBlock);
        soundBank.name = newName;
        for (SamplesManagerListener listener : samplesManagerListeners) {
            listener.onSampleBankRenamed(soundBank, newName);
        }
        return true;
    }

    public Pair<SoundBankDesc, Boolean> renamePad(@NonNull SoundBankDesc bankDesc, String newPadName, int padNumber) {

        File finalDir = new File(samplesDir, bankDesc.bankPath);
        // The Boolean is false only when the target file name already exists; the other early
        // exits report true with the bank unchanged.
        Pair<SoundBankDesc, Boolean> returnPair = new Pair<>(bankDesc, true);
        JSONObject presetBlock = readPresetFile(bankDesc.bankPath);
        if (presetBlock == null) {
            return returnPair;
        }
        try {
            JSONArray samplesBlock = presetBlock.getJSONArray("samples");
            if (samplesBlock == null) {
                return returnPair;
            }
            // Throws for an empty pad or a missing loop flag, and the catch then returns the pair
            // as it is.
            JSONArray sampleArray = samplesBlock.getJSONArray(padNumber);
            String sampleName = sampleArray.getString(0);
            boolean looped = sampleArray.getBoolean(1);
            double pitchValue = 0;
            if (!sampleArray.isNull(2)) {
                pitchValue = sampleArray.getDouble(2);
            }
            if (sampleName == null) {
                return returnPair;
            }

            File oldNamePath = new File(finalDir, sampleName);
            int indexOfDot = sampleName.lastIndexOf(".");
            // A name with no dot, or with only a leading dot, is not renamed and everything is
            // left as it is.
            if (indexOfDot <= 0) {
                return returnPair;
            }

            // The new name keeps the old extension, e.g. "kick.wav" renamed to "snare" becomes
            // "snare.wav".
            String extension = sampleName.substring(indexOfDot);
            String newNewPath = newPadName + extension;
            File newNamePath = new File(finalDir, newNewPath);
            // The name clash is checked in the original bank directory, before any copy is made.
            if (newNamePath.exists()) {
                returnPair = new Pair<>(bankDesc, false);
                return returnPair;
            }

            // From here on, a bank that is not a user bank is replaced by its user copy, and every
            // path is rebuilt under that copy.
            SoundBankDesc newSoundBank = checkAndChangeBank(presetBlock, bankDesc);
            if (newSoundBank == null) {
                return returnPair;
            }
            returnPair = new Pair<>(newSoundBank, true);
            presetBlock.put("bankType", 0);
            finalDir = new File(samplesDir, newSoundBank.bankPath);
            oldNamePath = new File(finalDir, sampleName);
            newNamePath = new File(finalDir, newNewPath);
            // A failed rename returns before the preset is written again.
            if (!oldNamePath.renameTo(newNamePath)) {
                return returnPair;
            }
            sampleArray.put(0, newNewPath);
            samplesBlock.put(padNumber, sampleArray);
            writePresetFile(newSoundBank.bankPath, presetBlock);
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBankPadChanged(newSoundBank.bankPath, padNumber, newNewPath, looped, pitchValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnPair;
    }

    /**
     * Builds a matrix with one row per colors entry and a width taken from the first entry; null
     * rows stay at zero, so [[1,2],[3,4],null] gives {{1,2},{3,4},{0,0}}.
     */
    public int[][] retrieveBankColors(String bankPath) {
        JSONObject presetsBlock = readPresetFile(bankPath);
        if (presetsBlock == null) {
            return null;
        }
        try {
            final JSONArray colorsArray = presetsBlock.getJSONArray("colors");
            final int sizeOfTheColorArray = colorsArray.length();
            // null is returned when the preset, its colors array or the first row is missing or
            // empty.
            if (sizeOfTheColorArray <= 0) {
                return null;
            }

            final int numberColors = colorsArray.getJSONArray(0).length();
            if (numberColors <= 0) {
                return null;
            }
            int[][] padColors = new int[sizeOfTheColorArray][numberColors];
            for (int i = 0; i < padColors.length; i++) {
                for (int j = 0; j < padColors[i].length; j++) {
                    if (!colorsArray.isNull(i)) {
                        final JSONArray rgbRectangle = colorsArray.getJSONArray(i);
                        // A row shorter than the first one throws, and the whole result becomes
                        // null.
                        padColors[i][j] = rgbRectangle.getInt(j);
                    }
                }
            }
            return padColors;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void setBanksAvailable() {
        // Both branches set the flag, rescan and notify; a call from another thread posts this
        // work to the main looper, so listeners always run on the main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    areSampleBanksAvailable = true;
                    refreshBankList();
                    for (SamplesManagerListener listener : samplesManagerListeners) {
                        listener.onSampleBanksAvailable();
                    }
                }
            });
        } else {
            areSampleBanksAvailable = true;
            refreshBankList();
            for (SamplesManagerListener listener : samplesManagerListeners) {
                listener.onSampleBanksAvailable();
            }
        }
    }

    /**
     * Changes only the player's loop mode; unlike writeAndSetLoop, the preset is not written.
     */
    public void setLoopSample(int idxSampler, int idxPad, boolean looped) {
        DjMixSession.instance.player().setPlayerParameter(getSampleIndex(idxSampler, idxPad), IMixPlayer.Parameters.LOOP_MODE, looped ? 1.0 : 0.0);
    }

    public boolean startRecord(String bankName, int idxSampler, int idxPad, Context context) {
        // Records with AAC, and returns false while a recording is already in progress.
        if (mCurrentPadIdxRecording >= 0) {
            return false;
        }
        try {
            return startRecord(bankName, idxSampler, idxPad, context, MediaRecorder.AudioEncoder.AAC);

        } catch (RuntimeException e) {
            // A RuntimeException during recorder setup resets and drops the recorder, so
            // initializeRecordProcess is needed before the next attempt.
            e.printStackTrace();
            sampleRecorder.reset();
            sampleRecorder = null;
            return false;
        }
    }

    public boolean startRecord(final String bankName, final int idxSampler, int idxPad, final Context context, int encoderID) {
        if (sampleRecorder == null) {
            Log.w("Sample Recorder", "initalize Record has not been called!");
            return false;
        }

        // The output goes into the bank directory under the record_default_name string plus the
        // pad index, the same name stopRecordInternalAndLoad looks for.
        final File file = new File(samplesDir + "/" + bankName, context.getResources().getString(R.string.record_default_name) + idxPad + ".mp4");

        // MediaRecorder needs the source, then the output format, then the encoder, all before
        // prepare; calling them out of order throws IllegalStateException.
        sampleRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        sampleRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        sampleRecorder.setAudioEncoder(encoderID);
        // 256 kbps at the session sample rate, capped at 15 seconds.
        sampleRecorder.setAudioEncodingBitRate(256000);
        sampleRecorder.setAudioSamplingRate(DjMixSession.sampleRate);
        sampleRecorder.setMaxDuration(15000);

        sampleRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
                // When the cap is hit, the take is stopped and stored like a normal stop and then
                // the recorder is released, so another recording needs initializeRecordProcess.
                if (i == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    Toast.makeText(context, R.string.recording_duration_is_limited_to_15_seconds, Toast.LENGTH_SHORT).show();
                    stopRecordAndLoad(context, bankName, idxSampler);
                    releaseRecordProcess();
                } else if (i == MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN) {
                    Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
                }
            }
        });

        sampleRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int i, int i1) {
                Toast.makeText(context, R.string.an_error_occurs_while_recording, Toast.LENGTH_SHORT).show();
            }
        });

        // The output file must be set before prepare.
        sampleRecorder.setOutputFile(file.getAbsolutePath());
        try {
            sampleRecorder.prepare();
            sampleRecorder.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The recording state and listeners change only after start has succeeded, so a failure
        // leaves the pad idle.
        mCurrentPadIdxRecording = idxPad;
        for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
            listener.recordHasStarted(idxPad);
        }
        // The clock is read after start, so setup time is not counted in the take length.
        recTime = SystemClock.elapsedRealtime();
        return true;
    }

    public String stopRecordAndLoad(Context context, String bankName, int idxSampler) {
        String sampleName = null;
        // Listeners are still notified when nothing was recording, in which case they get a null
        // name and pad -1.
        if (mCurrentPadIdxRecording >= 0) {
            sampleName = stopRecordInternalAndLoad(context, bankName, mCurrentPadIdxRecording, idxSampler);
        }
        for (OnSampleRecordingListener listener : mOnSampleRecordingListeners) {
            listener.recordHasFinished(sampleName, mCurrentPadIdxRecording);
        }
        // Cleared only after notifying, so listeners see the recorded pad.
        mCurrentPadIdxRecording = -1;
        return sampleName;
    }

    public void unRegisterOnSampleRecordingListener(OnSampleRecordingListener listener) {
        mOnSampleRecordingListeners.remove(listener);
    }

    /**
     * Clears numBank blocks of numPad pads, the same layout that loadBank uses.
     */
    public void unloadBank(int idxSampler, int numPad, int numBank) {
        for (int j = 0; j < numBank; j++) {
            unloadBankInternal(idxSampler, numPad, j * numPad);
        }
    }

    public boolean unloadSample(int idxSampler, int idxPad) {
        // Setting an empty track clears the player slot for this sampler and pad.
        return DjMixSession.instance.player().setPlayerTrack(DjMixSamplesManager.getSampleIndex(idxSampler, idxPad), "", "", 0, 0L, null);
    }

    public void unregisterListener(SamplesManagerListener listener) {
        samplesManagerListeners.remove(listener);
    }

    public boolean updateSamplesFromApk(final Context context) {
        // new task to copy things at first
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                AssetManager assetManager = context.getAssets();
                String[] samplePacks;
                try {
                    // Each asset folder under assetSamplesPath becomes one bank directory of the
                    // same name in samplesDir.
                    samplePacks = assetManager.list(assetSamplesPath);
                    for (String assetName : samplePacks) {

                        File bankDir = new File(samplesDir, assetName);
                        // A bank that is new on disk is always copied; an existing one is copied
                        // only when its asset preset sets shouldUpdate to true, and a missing flag
                        // counts as false.
                        if (!bankDir.exists()) {
                            if (!bankDir.mkdir()) {
                                Log.e("CrossDJ SoundBank Dir", "Directory not created");
                                // Any failure ends the whole task without the refresh below,
                                // leaving the later banks uncopied.
                                return null;
                            }
                        } else {
                            JSONObject presetConfigObject = readPresetFileFromAssets(assetManager, assetSamplesPath, assetName);
                            if (presetConfigObject == null) {
                                Log.e("CrossDJ SoundBank", "Presets File does not exist");
                                return null;
                            }

                            boolean shouldUpdate = false;
                            try {
                                shouldUpdate = presetConfigObject.getBoolean("shouldUpdate");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (!shouldUpdate) {
                                continue;
                            }

                        }

                        if (!FileUtils.updateFilesFromApk(context, new String(assetSamplesPath + "/" + assetName), bankDir)) {
                            return null;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                // The rescan and availability callbacks run on the main thread once every bank has
                // been handled.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshBankList();
                        for (SamplesManagerListener listener : samplesManagerListeners) {
                            listener.onSampleBanksAvailable();
                        }
                    }
                });
                return null;
            }
        }.execute();
        // Returns before the copy runs, so true means only that the task was started.
        return true;
    }

    /**
     * This method writes the loop status in a settings file (preset file) <br/>
     * We can automatically load a bank with its loop settings
     *
     * @param idxSampler       The index of the sampler player to be loaded
     * @param idxPadToBeLooped The index of the pad these settings will be write
     * @param status           The boolean value of the loop status
     */
    public void writeAndSetLoop(String bankName, int idxSampler, int idxPadToBeLooped, boolean status) {
        // The player is updated first, so the loop change takes effect even when the preset cannot
        // be read.
        setLoopSample(idxSampler, idxPadToBeLooped, status);

        final JSONObject presetBlock = readPresetFile(bankName);
        if (presetBlock == null) {
            return;
        }
        try {
            final JSONArray samplesBlock = presetBlock.getJSONArray("samples");
            JSONArray sampleSettingsBlock = new JSONArray();
            String sampleFileName = null;

            // For an existing pad entry, the array is edited in place inside presetBlock, so the
            // loop flag in slot 1 is saved with it.
            if (!samplesBlock.isNull(idxPadToBeLooped)) {
                sampleSettingsBlock = samplesBlock.getJSONArray(idxPadToBeLooped);
                if (!sampleSettingsBlock.isNull(0)) {
                    sampleFileName = sampleSettingsBlock.getString(0);
                }
            }
            sampleSettingsBlock.put(0, sampleFileName);
            sampleSettingsBlock.put(1, status);
            writePresetFile(bankName, presetBlock);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces presets.json in samplesDir/containerPath with the serialized object; the directory
     * must already exist, otherwise file creation fails and false is returned.
     */
    public boolean writePresetFile(String containerPath, JSONObject containerPresetsObject) {
        final File finalDir = new File(samplesDir, containerPath);
        final File presetsFile = new File(finalDir, "presets.json");
        try {
            if (!presetsFile.exists()) {
                if (!presetsFile.createNewFile()) {
                    return false;
                }
            }
            final FileOutputStream fileOutputStream = new FileOutputStream(presetsFile);
            try {
                // toString(0) serializes without indentation, and the stream is closed even when
                // the write fails.
                fileOutputStream.write(containerPresetsObject.toString(0).getBytes());
            } finally {
                fileOutputStream.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called by decreaseNumPadLoadingAndNotify when the pad counter of the current loadBank
     * reaches zero.
     */
    public interface BankLoadingTaskListener {
        void onSampleBankTaskFinished();
    }

    public interface SamplesManagerListener {

        /**
         * removedOrAdded takes BANK_ADDED or BANK_REMOVED.
         */
        void onSampleBankChanged(String bankName, int removedOrAdded);

        /**
         * bpm is the stored third slot of the sample entry, or 0 when that slot is absent.
         */
        void onSampleBankPadChanged(String bankName, int idxPad, String sampleName, boolean shouldBeLooped, double bpm);

        void onSampleBankPadRemoved(String bankName, int idxPad);

        /**
         * Receives the desc after its name has already been changed.
         */
        void onSampleBankRenamed(SoundBankDesc bankName, String newName);

        void onSampleBanksAvailable();

        void onSampleBanksRefreshed();
    }

    public interface OnSampleRecordingListener {
        void recordHasBeenCancelled(String recordName, int idxPad);

        /**
         * recordName is null when the take could not be stored or no recording was active.
         */
        void recordHasFinished(String recordName, int idxPad);

        void recordHasStarted(int idxPad);
    }

    /**
     * A non-static inner class, so instances are tied to a manager; an empty desc has a null name,
     * is unlooped and has bpm 0.
     */
    public class SampleDesc {
        public String name;
        public boolean looped;
        public double bpm;

        public SampleDesc() {
        }

        public SampleDesc(String name, boolean looped, double bpm) {
            this.name = name;
            this.looped = looped;
            this.bpm = bpm;
        }
    }


    /**
     * Result of copySample: the new file name and the bank it was written to, which may be a new
     * user copy of the requested bank.
     */
    public final static class SampleCopyWrapper {
        public final String sampleFileName;
        public final SoundBankDesc soundBank;

        public SampleCopyWrapper(String sampleFileName, SoundBankDesc soundBank) {
            this.sampleFileName = sampleFileName;
            this.soundBank = soundBank;
        }
    }
}

/*
 * Keeps the cue point, main loop and eight locators of the track loaded on one player as a
 * slash-separated string in the cue_loops column of the track's collection table.
 * setCurrentTrackIdAndTable picks the table and its selection clause, drops the cached array and
 * blocks writes. loadCueLoops reads the stored string or the default, parses it into eleven
 * numbers for the mix player at playerIdx, and unblocks writes. Player callbacks then rewrite
 * single entries of the cached array and save the whole string back. Saving updates the row or,
 * for cloud tracks with no row yet, inserts one.
 */
package com.evlevan.crossdj;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.evlevan.common.djmix.MixSession;

public class CrossCollectionControllerOld {
    //Saved Cue and loops in DB for chosen track
    public enum idCues {
        MainCue,
        MainLoopId,
        MainLoopStart,
        Locator1,
        Locator2,
        Locator3,
        Locator4,
        Locator5,
        Locator6,
        Locator7,
        Locator8
    }
    /**
     * Used when a track has no saved string: eleven name:value pairs joined by '/', all -1,
     * starting MainCue:-1/MainLoopId:-1, so splitting on '/' gives exactly one entry per idCues
     * constant.
     */
    private static final String DEFAULT_CUELOOP_STR =
            idCues.MainCue.toString() + ":-1/" +
                    idCues.MainLoopId.toString() + ":-1/" +
                    idCues.MainLoopStart.toString() + ":-1/" +
                    idCues.Locator1.toString() + ":-1/" +
                    idCues.Locator2.toString() + ":-1/" +
                    idCues.Locator3.toString() + ":-1/" +
                    idCues.Locator4.toString() + ":-1/" +
                    idCues.Locator5.toString() + ":-1/" +
                    idCues.Locator6.toString() + ":-1/" +
                    idCues.Locator7.toString() + ":-1/" +
                    idCues.Locator8.toString() + ":-1";
    private ContentResolver crossResolver;
    /**
     * Key of the row in currentTableUri, bound to the single ? in currentSelectionStr; null when
     * the table is not recognised.
     */
    private String currentTrackIdentifier;
    private Uri currentTableUri;
    private String currentSelectionStr;
    /**
     * Cached entries of the form Name:value, indexed by idCues ordinal; null after a track change
     * until the next read, and every save method loads it on demand.
     */
    private String[] cueLoops;
    int playerIdx;
    /**
     * True from a track change until loadCueLoops has pushed the stored values, so listener
     * callbacks in between write nothing.
     */
    boolean dontStoreInDB = false;
    /**
     * Set by loopModeListener; while true, loopListener saves no loop.
     */
    boolean dontStoreLoop = false;

    public CrossCollectionControllerOld(int playerIdx, ContentResolver crossResolver) {
        this.playerIdx = playerIdx;
        this.crossResolver = crossResolver;
    }

    /**
     * Joins the cached entries back with '/', the inverse of the split in
     * retrieveCueLoopsInternal, and writes them as one column. With no table, or a null or empty
     * key, nothing is written and the change lives only in the cache.
     */
    private void internalSaveCueLoops() {
        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            String cueLoopSaveStr = cueLoops[0];
            for (int  i = 1; i < cueLoops.length; i++) {
                cueLoopSaveStr += "/" + cueLoops[i];
            }
            ContentValues cVal = new ContentValues();
            cVal.put("cue_loops", cueLoopSaveStr);
            addChangeToDatabase(cVal);
        }
    }

    /**
     * Falls back to the default string when there is no table, key, cursor or row, or the column
     * is null. Fewer entries than idCues are padded with LabelN:-1 up to eleven; e.g. nine entries
     * gain Label9:-1 and Label10:-1, so Locator7 and Locator8 read as -1. More entries than idCues
     * throw UnsupportedOperationException.
     */
    private void retrieveCueLoopsInternal() {
        String retStr = null;
        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            Cursor cueLoopCursor = crossResolver.query(currentTableUri, new String[]{"cue_loops"},
                    currentSelectionStr,
                    new String[]{currentTrackIdentifier}, null);
            if (cueLoopCursor != null) {
                if (cueLoopCursor.moveToFirst()) {
                    retStr = cueLoopCursor.getString(cueLoopCursor.getColumnIndexOrThrow("cue_loops"));
                }
                // Closed whenever a cursor was returned, whether or not a row was found.
                cueLoopCursor.close();
            }
        }
        if (retStr == null) {
            retStr = DEFAULT_CUELOOP_STR;
        }
        cueLoops = retStr.split("/");
        if (cueLoops.length != idCues.values().length) {
            if (cueLoops.length >= idCues.values().length)
                throw new UnsupportedOperationException("Cannot parse cueLoops with a number of cues within DB > idCues enum");
            else {
                for (int i = cueLoops.length; i < idCues.values().length; i++) {
                    retStr += "/Label" + i + ":-1";
                }
                cueLoops = retStr.split("/");
            }
        }
    }

    private void saveMainCue(float cuePos) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        // Only the MainCue entry changes, e.g. cuePos 12.5 gives MainCue:12.5, and the whole
        // string is then rewritten.
        cueLoops[idCues.MainCue.ordinal()] = idCues.MainCue.toString() + ":" + cuePos;
        internalSaveCueLoops();
    }

    /**
     * Updates the row matching the current key. Only for the cloud table, when no row matched, the
     * key is added to cVal as track_code_id and a new row is inserted; for the local collection a
     * missing row drops the change. Callers check the table and key first, because this method
     * does not.
     */
    protected void addChangeToDatabase(ContentValues cVal) {
        int rowUpdated = crossResolver.update(currentTableUri,
                cVal,
                currentSelectionStr,
                new String[]{currentTrackIdentifier});

        if (rowUpdated <= 0 && CrossMediaStore.CollectionCloud.CONTENT_URI.equals(currentTableUri)) {
            //if it's a cloudMediaInfo insert it
            cVal.put("track_code_id", currentTrackIdentifier);
            crossResolver.insert(currentTableUri, cVal);
        }
    }

    public void cuePosListener(float currentCuePos) {
        if (!dontStoreInDB) {
            saveMainCue(currentCuePos);
        }
    }

    /**
     * Parses the text after the first ':' of each entry into an eleven-slot array in idCues order,
     * e.g. Locator2:30.0 lands in slot 4 as 30.0. It sends the array to the mix player and only
     * then allows listener writes. An entry with no ':' or a non-numeric value throws while
     * parsing.
     */
    public void loadCueLoops() {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        double[] cuePosTosend = new double[idCues.values().length];
        //cue
        String[] simpleSplit = cueLoops[idCues.MainCue.ordinal()].split(":");
        cuePosTosend[0] = Double.parseDouble(simpleSplit[1]);
        //loop
        simpleSplit = new String[2];
        simpleSplit[0] = cueLoops[idCues.MainLoopId.ordinal()].split(":")[1];
        simpleSplit[1] = cueLoops[idCues.MainLoopStart.ordinal()].split(":")[1];
        cuePosTosend[1] = Double.parseDouble(simpleSplit[0]); //Loop ID
        cuePosTosend[2] = Double.parseDouble(simpleSplit[1]); //Loop start
        //Cue in loops
        simpleSplit = new String[cueLoops.length];
        for (int idxCue = 0; idxCue < simpleSplit.length; idxCue++) {
            simpleSplit[idxCue] = cueLoops[idxCue].split(":")[1];
        }
        // Only slots 3 to 10 are copied here; slots 0 to 2 were filled above.
        for (int m_saveInt = idCues.Locator1.ordinal(); m_saveInt <= idCues.Locator8.ordinal(); m_saveInt++) {
            cuePosTosend[m_saveInt] = Double.parseDouble(simpleSplit[m_saveInt]);
        }

        MixSession.getDjMixInstance().player().setDbParams(playerIdx, cuePosTosend);
        dontStoreInDB = false;
    }

    public void locatorStateListener(final float[] lcParams, int lengthL) {
        if (lengthL < 2) {
            return;
        }
        if (!dontStoreInDB) {
            // lcParams[0] is a zero-based locator number shifted to an array index, e.g. 2 becomes
            // slot 5 and is stored as Locator3; lcParams[1] is its position.
            saveLocators((int) lcParams[0] + idCues.Locator1.ordinal(), lcParams[1]);
        }
    }

    public void loopListener(final float[] params, int lenghtL) {
        if (lenghtL < 4) {
            return;
        }
        if (!dontStoreInDB && !dontStoreLoop) {
            int loopIdx = -1;
            float loopInPos = params[0];
            float isLoopIn = params[2];
            float lInOrOut = params[3];

            // The loop id is params[2] only while params[3] is positive, otherwise -1. For
            // example, params 8.0, x, 3, 1 saves MainLoopId:3 and MainLoopStart:8.0.
            if (lInOrOut > 0.0)
                loopIdx = (int) isLoopIn;

            saveLoop(loopIdx, loopInPos);
        }
    }

    public void loopModeListener(int mode) {
        // Mode 1 suspends loop saving; any other mode resumes it.
        dontStoreLoop = mode == 1;
    }

    public void saveBpm(float currentbpm) {
        // Writes only the bpm column, independent of the cached cue string and of dontStoreInDB.
        if (currentTableUri != null && currentTrackIdentifier != null && !currentTrackIdentifier.isEmpty()) {
            ContentValues cValu = new ContentValues();
            cValu.put("bpm", currentbpm);
            addChangeToDatabase(cValu);
        }
    }

    public void saveLocators(int loopIdxParam, float cuePos) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        // loopIdxParam is an array index, not a locator number: index 3 is written as Locator1 and
        // 10 as Locator8.
        cueLoops[loopIdxParam] = "Locator" + (loopIdxParam - idCues.Locator1.ordinal() + 1) + ":" + cuePos;
        internalSaveCueLoops();
    }

    public void saveLoop(int loopIdx, float inPos) {
        if (cueLoops == null) {
            retrieveCueLoopsInternal();
        }
        cueLoops[idCues.MainLoopId.ordinal()] = idCues.MainLoopId.toString() + ":" + loopIdx;
        cueLoops[idCues.MainLoopStart.ordinal()] = idCues.MainLoopStart.toString() + ":" + inPos;
        internalSaveCueLoops();
    }

    public void setCurrentTrackIdAndTable(String id, Uri uriTable) {
        currentTrackIdentifier = id;
        currentTableUri = uriTable;
        // Only the two known collection URIs are accepted, each with its own key column. Any other
        // URI clears the key, table and selection, which turns later saves into no-ops. The cache
        // is dropped so the next access rereads, and writes stay blocked until loadCueLoops.
        if (CrossMediaStore.Collection.CONTENT_URI.equals(uriTable)) {
            currentSelectionStr = "track_id = ?";
        } else if (CrossMediaStore.CollectionCloud.CONTENT_URI.equals(uriTable)) {
            currentSelectionStr = "track_code_id = ?";
        } else {
            currentTrackIdentifier = null;
            currentTableUri = null;
            currentSelectionStr = null;
        }
        cueLoops = null;
        dontStoreInDB = true;
    }

}

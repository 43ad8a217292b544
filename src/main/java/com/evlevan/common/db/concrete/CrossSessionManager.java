package com.evlevan.common.db.concrete;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;

import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Class taking care of the history sessions and recording interface with various db entry
 *
 */

public class CrossSessionManager extends SessionManager {
    public static class CrossSessionManagerFactory implements SessionManagerFactory {
        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }
    }

    /**
     * FakeCrossStore is the fake implementation of the CrossStore used for typing and presentation/IDE issue
     * The real class contains all the uri and columns used in Cross
     * This class shall be removed during your implementation of this SessionManager
     */
    public static class FakeCrossStore {
        public static Uri getContentUriHistoryTracks(long mSessionHistoryId) {
            return Uri.parse("Uri");
        }

        public static Uri getContentUriHistoryTracks(long mSessionHistoryId, Uri uri) {
            return Uri.parse("Uri");
        }

        public static Uri historyUri = null;
        public static Uri myMixUri = null;
    }

    /**
     * FakeMyMixColumns is the fake implementation of MyMixColumns used for typing and presentation/IDE issue
     * The real class contains all the columns used in Cross
     * This interface shall be removed during your implementation of this SessionManager
     */
    public interface FakeMyMixColumns {
        String TITLE = null;
        String DURATION = null;
        String DATA = null;
        String DESC = null;
    }

    /**
     * FakeColumns is the fake implementation of Columns used for typing and presentation/IDE issue
     * The real class contains all the columns used in Cross
     * This interface shall be removed during your implementation of this SessionManager
     */
    public interface FakeColumns {
        String NAME = "name";
        int TITLE_COL = 0;
        int ARTIST_COL = 0;
        int START_TIME_COL = 0;
        String CREATION_TIME = "creation";
        String HISTORY_ID = null;
        String REF_ID = "ref_id";
        String _ID = null;
        String START_TIME = "start";
        String END_TIME = " end ";
        String HISTORY_FAKE_RECORD_ID = "record_id";
    }

    /**
     * Main constructor of the SessionManager
     *
     * @param context the context the SessionManager operate through
     */
    protected CrossSessionManager(Context context) {
        super(context);
    }

    /**
     * Method to be called at the end of a {@link #startRecordingSession()} process
     * This method's duty is to close the current session and get its id, then scan the recorded file and create the entry that will reference the recorded session
     *
     * @param recordedSessionFile File the actual file recorded
     */
    @Override
    public void finishRecordingSession(final File recordedSessionFile) {
        //keep a reference to the session history linked to the recording
        final long mSessionHistoryId = super.historySessionId;

        final String finalTracklist;

        finishSession();

        if (mSessionHistoryId >= 0) {
            //get the track list of the historySession
            finalTracklist = processTrackList(mSessionHistoryId);
        } else
            finalTracklist = null;

        //prepare the entry that will be inserted into MyMixColumns to reference the SessionHistory
        MediaScannerConnection.OnScanCompletedListener onScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        ContentResolver contentResolver = mContext.getContentResolver();
                        String[] projection = new String[]{
                                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION
                        };
                        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                        if (cursor == null) {
                            return;
                        }
                        if (cursor.moveToFirst()) {
                            String title = cursor.getString(0);
                            String duration = cursor.getString(1);
                            cursor.close();

                            final ContentValues values = new ContentValues();
                            values.put(FakeMyMixColumns.TITLE, title);
                            values.put(FakeMyMixColumns.DURATION, duration);
                            values.put(FakeMyMixColumns.DATA, recordedSessionFile.getPath());
                            if (finalTracklist != null) {
                                values.put(FakeMyMixColumns.DESC, finalTracklist);
                            }

                            //post the insert on the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    long mixId;
                                    ContentResolver contentResolver = mContext.getContentResolver();
                                    Uri mixUri = contentResolver.insert(FakeCrossStore.myMixUri, values);
                                    if (FakeCrossStore.myMixUri.equals(mixUri) || mixUri == null) {
                                        mixId = -1;
                                    } else {
                                        //parse the last path segment of mix, to get the id of the mix that was just inserted
                                        String lastSegment = mixUri.getLastPathSegment();
                                        if (lastSegment.matches("\\d*"))
                                            mixId = Long.parseLong(lastSegment);
                                        else
                                            mixId = -1;
                                    }
                                    //now that we have inserted the referenced mix in database, update the Session history entry with it

                                    if (mixId >= 0) {
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put("record_id", mixId);
                                        contentResolver.update(FakeCrossStore.historyUri, contentValues, FakeColumns.HISTORY_ID + " =?", new String[]{String.valueOf(mSessionHistoryId)});
                                    }
                                }
                            });
                        } else {
                            cursor.close();
                        }
                    }
                }
            };
        //launch the file scanner
        MediaScannerConnection.scanFile(mContext, new String[]{recordedSessionFile.getPath()}, null, onScanCompletedListener);
    }

    /**
     * Close the Session History, updating the end of the last track of each player and deleting the Session History if it has no track
     */
    @Override
    public void finishSession() {
        //if there is no history session to finish return
        if (super.historySessionId < 0) {
            return;
        }

        /* when we finish session, we need to update the last song of each player
         * in order to have its end time
         */
        for (int i = 0; i < SessionManager.NUMBER_OF_MEDIA_LISTENERS; i++) {
            updateHistorySessionWithEndingTrack(i, true);
        }

        //check if there is any track pushed to the SessionHistory
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(FakeCrossStore.getContentUriHistoryTracks(super.historySessionId), new String[]{FakeColumns._ID}, null, null, null);
        //get the number of track of the current Session History
        if (cursor != null) {
            /* if no track is registered for the current Session History, we will delete this entry
             */
            if (cursor.getCount() <= 0) {
                contentResolver.delete(FakeCrossStore.historyUri, FakeColumns.HISTORY_ID + " =? ", new String[]{String.valueOf(super.historySessionId)});
            }
            cursor.close();
        }
        super.historySessionId = -1;
    }

    /**
     * Method returning the latest mediainfo that was played by the application
     *
     * @return MediaInfo always null in this implementation
     */
    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        return null;
    }

    Uri getUriFromSourceType(int sourceType) {
        switch (sourceType) {
            case 0:
                //local source
                return Uri.parse("Local");
            case 1:
                //my mix source
                return Uri.parse("MyMix");
            case 2:
                //remote source
                return Uri.parse("Remote");
            default:
                throw new IllegalArgumentException("Cannot retrieve the correct uri");
        }
    }

    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices remoteService, long mixRecordedId, String filename, String authorName, String title, String composerName, String alias) {
        MixSession.getInstance().remoteMedia().createUploadDetails(remoteService, title, filename, authorName, composerName, alias);

        //get the tracklist of the historySession
        final long sessionHistoryId = retrieveHistoryIdWithRecordId(mixRecordedId);
        if (sessionHistoryId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
            return;
        }

        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uriHistory = FakeCrossStore.getContentUriHistoryTracks(sessionHistoryId);
        Cursor cursor = contentResolver.query(uriHistory, null, null, null, null);

        if (cursor == null)
            return;

        String artist;
        String title_;
        long duration;
        while (cursor.moveToNext()) {
            title_ = cursor.getString(FakeColumns.TITLE_COL);
            artist = cursor.getString(FakeColumns.ARTIST_COL);
            duration = cursor.getLong(FakeColumns.START_TIME_COL);
            MixSession.getInstance().remoteMedia().addTrackEntry(title_, artist, duration);
        }
        cursor.close();
    }

    /**
     * @param sessionHistoryId long the id of the SessionHistory of which we want the track list
     * @return String that is the plain text of the session history track list
     */
    @Override
    protected String processTrackList(long sessionHistoryId) {
        Uri historyTracksUri = FakeCrossStore.getContentUriHistoryTracks(sessionHistoryId);
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor cursor = contentResolver.query(historyTracksUri, null, null, null, null);
        if (cursor == null)
            return null;

        StringBuilder trackList = new StringBuilder("Tracklist:\n\n");
        String artist, title;
        int trackNumber = 1;

        while (cursor.moveToNext()) {
            trackList.append(String.valueOf(trackNumber));
            trackList.append(". ");
            title = cursor.getString(FakeColumns.TITLE_COL);
            artist = cursor.getString(FakeColumns.ARTIST_COL);
            trackList.append(title);
            trackList.append(" - ");
            trackList.append(artist);
            trackList.append("\n");

            trackNumber++;
        }

        cursor.close();

        String evleVanSignature = "\nPerformed with Evlevan Cross DJ for Android";
        trackList.append(evleVanSignature);

        return trackList.toString();
    }

    /**
     * @param recordId long the mvUniqueId of a mix having a old history referenced on it
     * @return long the Database identifier of a SessionHistory
     */
    @Override
    protected long retrieveHistoryIdWithRecordId(long recordId) {
        ContentResolver contentResolver = mContext.getContentResolver();
        Cursor localHistoryCursor = contentResolver.query(FakeCrossStore.historyUri, new String[]{FakeColumns.HISTORY_ID}, FakeColumns.HISTORY_FAKE_RECORD_ID + " =?", new String[]{String.valueOf(recordId)}, null);
        if (localHistoryCursor == null) {
            return -1;
        }
        long historyId = -1;
        if (localHistoryCursor.moveToFirst())
            historyId = localHistoryCursor.getLong(0);
        localHistoryCursor.close();
        return historyId;
    }

    /**
     * Tries to create a new Session History entry in the database
     *
     * @param isRecording to indicate if the session is recording
     * @param sessionName the name of the Session History to set
     * @return long the id of the new Session History entry, or -1 if the creation of the entry has failed
     */
    @Override
    protected long startNewSessionInternal(boolean isRecording, String sessionName) {
        ContentResolver contentResolver = mContext.getContentResolver();
        ContentValues history = new ContentValues();

        //time used to name the session and set the creationTime in database
        Date now = new Date();

        history.put(FakeColumns.CREATION_TIME, now.getTime());
        if (sessionName == null) {
            SimpleDateFormat formater = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.US);
            String name = "DJ Session ( " + formater.format(now) + " )";
            history.put(FakeColumns.NAME, name);
        } else {
            history.put(FakeColumns.NAME, sessionName);
        }

        Uri uri = contentResolver.insert(FakeCrossStore.historyUri, history);
        if (uri != null)
            //get the auto generated DB row id from previous insert
            try {
                return Long.parseLong(uri.getLastPathSegment());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        return -1;
    }

    /**
     * Method to be called at the beginning of a recording process
     * By default will close current session, open a new one, and log the current state of the player
     */
    @Override
    public void startRecordingSession() {
        //to only keep a single Session History, we close the current one and start a new one
        finishSession();
        if (!startNewSession(true)) {
            return;
        }

        //log instantly any currently playing media
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            if (super.mediaInfoSessionWrappers[i].isPlaying)
                updateHistorySessionWithNewTrack(i);
        }
    }


    /**
     * Implementation of {@link SessionManager#updateHistorySessionWithEndingMediaInfo(MediaInfo, boolean)}
     * that handle the db directly
     *
     * @param info        MediaInfo the media being stopped and/or paused
     * @param fromOnPause boolean to indicate if we call this method from onPause of the application or not
     */
    @Override
    protected final void updateHistorySessionWithEndingMediaInfo(MediaInfo info, boolean fromOnPause) {
        final Uri tableUri = getUriFromSourceType(info.sourceType);
        final Uri uri = FakeCrossStore.getContentUriHistoryTracks(super.historySessionId, tableUri);
        Cursor cursor = mContext.getContentResolver().query(uri,
                new String[]{FakeColumns.START_TIME},
                FakeColumns.REF_ID + "=?",
                new String[]{String.valueOf(info.mvUniqueId)},
                null);
        if (cursor == null) {
            return;
        }

        //should always have only a single row to read
        if (cursor.moveToFirst()) {
            //this cursor assume that we will only have a single result to read from it
            long startTime = cursor.getLong(0);
            if ((SystemClock.elapsedRealtime() - super.creationTimeStamp) - startTime < 10000
                    && !fromOnPause) {
                //the track was played for too short a period of time, we just won't count it
                mContext.getContentResolver().delete(uri,
                        FakeColumns.REF_ID + "=?",
                        new String[]{String.valueOf(info.mvUniqueId)});
            } else {
                ContentValues values = new ContentValues();
                values.put(FakeColumns.END_TIME, SystemClock.elapsedRealtime() - super.creationTimeStamp);
                mContext.getContentResolver().update(uri,
                        values,
                        FakeColumns.REF_ID + "=?",
                        new String[]{String.valueOf(info.mvUniqueId)});
            }
        }
        cursor.close();
    }

    /**
     * Implementation of {@link SessionManager#updateHistorySessionWithNewMediaInfo(MediaInfo, long)}
     * that handle the db directly
     *
     * @param info      MediaInfo that is the  new media to log
     * @param startTime long recorded time when the new media was issued
     * @return boolean true if the new MediaInfo added to the Session History, false otherwise
     */
    @Override
    protected final boolean updateHistorySessionWithNewMediaInfo(MediaInfo info, long startTime) {
        final Uri tableUri = getUriFromSourceType(info.sourceType);
        final Uri uri = FakeCrossStore.getContentUriHistoryTracks(super.historySessionId, tableUri);
        ContentValues values = new ContentValues();

        values.put(FakeColumns.REF_ID, info.mvUniqueId);
        values.put(FakeColumns.START_TIME, startTime);
        values.put(FakeColumns.END_TIME, -1);

        Uri insertedUri = mContext.getContentResolver().insert(uri, values);
        return insertedUri != null && !uri.equals(insertedUri);
    }
}

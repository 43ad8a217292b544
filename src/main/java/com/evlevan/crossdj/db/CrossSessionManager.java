/*
 * Records DJ sessions in a history content provider. Each session is a History row, and each
 * played track is a row in that session's HistoryTracks, written mostly through one
 * AsyncQueryHandler. A new track gets start_time and end_time -1. When a track ends, its
 * start_time is queried, and onQueryComplete either sets end_time or, when the session is
 * finishing, deletes tracks played under ten seconds and then deletes the session if no tracks
 * remain. finishSession closes the track of every media listener and resets historySessionId to
 * -1, so the recording methods capture or restore the id around it. A finished recording is
 * scanned, inserted into MyMixes with a generated tracklist, and linked to its session through
 * record_id, which preparedUpload later uses to send track entries.
 */
package com.evlevan.crossdj.db;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.crossdj.CrossMediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class CrossSessionManager extends SessionManager {
    /**
     * Tokens tag each asynchronous operation; onQueryComplete acts only on QUERY_END_MEDIA_INFO
     * and QUERY_NUM_TRACKS_IN_SESSION, and the other tokens only label writes.
     */
    private static final int INSERT_NEW_MEDIA_INFO = 0;
    private static final int QUERY_END_MEDIA_INFO = 1;
    private static final int DELETE_MEDIA_INFO = 2;
    private static final int UPDATE_MEDIA_INFO = 3;
    private static final int QUERY_NUM_TRACKS_IN_SESSION = 4;
    private static final int DELETE_SESSION = 5;
    /**
     * Milliseconds, compared against end time minus stored start_time.
     */
    private static final long MIN_TRACK_PLAY_DURATION = 10000L;

    /**
     * Runs the history queries and writes off the calling thread; the query results arrive in
     * onQueryComplete below.
     */
    private final AsyncQueryHandler mHistoryAsyncWorker;

    protected CrossSessionManager(Context context) {
        super(context);
        mHistoryAsyncWorker = new AsyncQueryHandler(context.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, final Object cookie, Cursor cursor) {

                switch (token) {
                    case QUERY_END_MEDIA_INFO:
                        // The cookie is the container built by
                        // updateHistorySessionWithEndingMediaInfo for this track.
                        final EndMediaInfoContainer container = (EndMediaInfoContainer) cookie;
                        if (cursor == null) {
                            return;
                        }
                        // If no row matches the ref_id, nothing is written and the cursor is just
                        // closed.
                        if (cursor.moveToFirst()) {
                            long startTime = cursor.getLong(0);
                            // tracks played too briefly are dropped from the history when the session ends
                            if (container.endTime - startTime < MIN_TRACK_PLAY_DURATION && container.isFinishingSession) {
                                // Example: start_time 5000 and endTime 12000 gives 7000, under
                                // 10000; if the session is finishing, the row is deleted. The same
                                // short play while the session continues only gets its end_time
                                // set.
                                CrossSessionManager.this.mHistoryAsyncWorker.startDelete(DELETE_MEDIA_INFO, null, container.historyTracksUri,
                                        "ref_id = ?",
                                        new String[]{String.valueOf(container.mediaMvUniqueId)});
                                // The session id is passed as the cookie so that the count handler
                                // below knows which History row to delete. The check is repeated
                                // here because this delete is issued after finishSession's own
                                // count query.
                                CrossSessionManager.this.mHistoryAsyncWorker.startQuery(QUERY_NUM_TRACKS_IN_SESSION, container.historySessionId,
                                        CrossMediaStore.HistoryTracks.getContentUri(container.historySessionId),
                                        new String[]{"_id"}, null, null, null);
                            } else {
                                final ContentValues values = new ContentValues();
                                values.put("end_time", container.endTime);

                                CrossSessionManager.this.mHistoryAsyncWorker.startUpdate(UPDATE_MEDIA_INFO, null, container.historyTracksUri, values,
                                        "ref_id = ?",
                                        new String[]{String.valueOf(container.mediaMvUniqueId)});
                            }
                        }
                        cursor.close();
                        break;

                    case QUERY_NUM_TRACKS_IN_SESSION:
                        if (cursor == null) {
                            return;
                        }
                        // an empty session is removed from the history
                        if (cursor.getCount() <= 0) {
                            // The cookie is the boxed session id, turned back into the string form
                            // the selection argument needs.
                            String stringId = String.valueOf(cookie);

                            CrossSessionManager.this.mHistoryAsyncWorker.startDelete(DELETE_SESSION, null, CrossMediaStore.History.CONTENT_URI, "_id = ?", new String[]{stringId});
                        }
                        cursor.close();
                        break;

                    default:
                }
            }
        };
    }

    @Override
    protected long startNewSessionInternal(boolean inRecording, String sessionName) {
        ContentResolver resolver = mContext.getContentResolver();
        long historySessionId = -1;
        final ContentValues values = new ContentValues();

        java.util.Date date = new java.util.Date();
        values.put("creation_time", date.getTime());
        if (sessionName == null) {
            // The US locale keeps the date digits and separators the same whatever the device
            // locale is.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd - HH:mm:ss", Locale.US);
            String sessionNameBase = "DJ Session ( " + sdf.format(date) + " )";
            values.put("name", sessionNameBase);
        } else {
            values.put("name", sessionName);
        }
        final Uri historyUri = resolver.insert(CrossMediaStore.History.CONTENT_URI, values);
        if (historyUri != null) try {
            historySessionId = Long.parseLong(historyUri.getLastPathSegment());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return historySessionId;
    }

    @Override
    protected void updateHistorySessionWithEndingMediaInfo(MediaInfo endMediaInfo, boolean isFinishingSession) {
        EndMediaInfoContainer token = new EndMediaInfoContainer();

        Uri mediaUri = CrossMediaStore.getUriFromSourceType(endMediaInfo.sourceType);
        // The end time is relative to creationTimeStamp, in elapsedRealtime milliseconds, and is
        // compared with the stored start_time in the query callback.
        token.endTime = SystemClock.elapsedRealtime() - creationTimeStamp;

        token.historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(historySessionId, mediaUri.toString());
        token.isFinishingSession = isFinishingSession;
        // The media Id is the same value that updateHistorySessionWithNewMediaInfo stored as
        // ref_id, so the row lookup and the later update or delete match it.
        token.mediaMvUniqueId = String.valueOf(endMediaInfo.Id);
        token.historySessionId = historySessionId;

        // The keep-or-delete decision happens only when this query completes, in onQueryComplete.
        mHistoryAsyncWorker.startQuery(QUERY_END_MEDIA_INFO, token, token.historyTracksUri,
                new String[]{"start_time"}, "ref_id=?",
                new String[]{String.valueOf(token.mediaMvUniqueId)}, null);
    }

    @Override
    protected boolean updateHistorySessionWithNewMediaInfo(MediaInfo mediaInfo, long startTime) {
        String whichTable = null;

        Uri mediaUri = CrossMediaStore.getUriFromSourceType(mediaInfo.sourceType);
        Uri historyTracksUri = CrossMediaStore.HistoryTracks.getContentUri(historySessionId, mediaUri.toString());

        // Source type 0 maps to collection, 3 to collectionCloud and 1 to myMixes; any other type
        // inserts nothing, yet the method still returns true.
        switch (mediaInfo.sourceType) {
            case 0:
                whichTable = "collection";
                break;
            case 3:
                whichTable = "collectionCloud";
                break;
            case 1:
                whichTable = "myMixes";
                break;

            default:
                break;
        }

        if (whichTable != null) {
            final ContentValues values = new ContentValues();
            values.put("ref_id", mediaInfo.Id);
            values.put("ref_table", whichTable);
            values.put("start_time", startTime);
            // An end_time of -1 marks a track as still open until its ending update sets the real
            // value.
            values.put("end_time", -1);
            mHistoryAsyncWorker.startInsert(0, null, historyTracksUri, values);
        }
        return true;
    }

    @Override
    public void finishSession() {
        // A negative id means no session is active, so there is nothing to close.
        if (historySessionId < 0) {
            return;
        }

        // Passing true lets each listener's ending query delete tracks played under the minimum
        // duration.
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            updateHistorySessionWithEndingTrack(i, true);
        }

        Uri historyTracks = CrossMediaStore.HistoryTracks.getContentUri(historySessionId);
        String[] projection = new String[]{"_id"};

        // The session id is passed as the cookie so that an empty session's History row can be
        // deleted when the count returns.
        mHistoryAsyncWorker.startQuery(QUERY_NUM_TRACKS_IN_SESSION, historySessionId, historyTracks, projection, null, null, null);

        // The id is reset only after the queued operations have captured it, so later track events
        // are not written to the closed session.
        historySessionId = -1;
    }

    @Override
    public MediaInfo getLastPlayedMediaInfo() {
        // Always returns null.
        return null;
    }

    @Override
    public void startRecordingSession() {
        // Any running session is closed first; if the new recording session cannot start, no
        // tracks are registered.
        finishSession();

        if (!startNewSession(true)) {
            return;
        }

        // Tracks already playing when recording starts are added so the recorded session's history
        // includes them.
        for (int i = 0; i < NUMBER_OF_MEDIA_LISTENERS; i++) {
            if (mediaInfoSessionWrappers[i].isPlaying) {
                updateHistorySessionWithNewTrack(i);
            }
        }
    }

    @Override
    public void finishRecordingSession(final File audioFile) {
        // Captured before finishSession resets historySessionId to -1, because the tracklist and
        // the later record link both need it.
        final long recordingSessionId = historySessionId;

        finishSession();

        String trackList = null;
        if (recordingSessionId >= 0) {
            trackList = processTrackList(recordingSessionId);
        }

        final String finalTrackList = trackList;

        MediaScannerConnection.OnScanCompletedListener completedListener;
        MediaScannerConnection.scanFile(mContext,
                new String[]{audioFile.getPath()},
                null,
                completedListener = new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        if (uri != null) {
                            ContentResolver contentResolver = mContext.getContentResolver();
                            final Cursor cursor = contentResolver.query(uri,
                                    new String[]{
                                            "title",
                                            "duration",

                                    }, null, null, null);
                            if (cursor != null) {

                                if (cursor.moveToFirst()) {
                                    final String title = cursor.getString(0);
                                    // The duration column is read twice: as a float for analytics,
                                    // and as a string copied into the MyMixes row.
                                    final float durationFloat = cursor.getFloat(1);
                                    final String duration = cursor.getString(1);
                                    cursor.close();
                                    final ContentValues newValues = new ContentValues();
                                    newValues.put("title", title);
                                    newValues.put("duration", duration);
                                    newValues.put("_data", audioFile.getPath());
                                    Bundle analyticsBundle = new Bundle();
                                    // Rounds milliseconds to the nearest second: 125400 gives
                                    // 125.4 + 0.5 = 125.9, cast to 125; 125600 gives 126.
                                    int analyticsTimeStampsSeconds = (int) ((durationFloat / 1000.0F) + 0.5F);
                                    analyticsBundle.putInt("timeStampSecond", analyticsTimeStampsSeconds);
                                    MobileServices.Analytics.INSTANCE.logEvent(mContext, "recorded_mix", analyticsBundle);

                                    if (finalTrackList != null) {
                                        newValues.put("comments", finalTrackList);
                                    }

                                    // The MyMixes insert and the history link are posted to the
                                    // main looper rather than run in the scan callback.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Uri recordUri;
                                            ContentResolver contentResolver = mContext.getContentResolver();
                                            Uri myMixesUri = CrossMediaStore.MyMixes.CONTENT_URI;
                                            recordUri = contentResolver.insert(
                                                    myMixesUri,
                                                    newValues
                                            );

                                            long newRecordId = -1;
                                            // A new id is accepted only when the insert returned a
                                            // URI different from the collection URI whose last
                                            // segment is all digits.
                                            if (!myMixesUri.equals(recordUri) && recordUri != null && recordUri.getLastPathSegment().matches("\\d*")) {
                                                newRecordId = Long.parseLong(recordUri.getLastPathSegment());
                                            }

                                            // link the recorded mix to its history session
                                            if (newRecordId >= 0) {
                                                final ContentValues values = new ContentValues();
                                                values.put("record_id", newRecordId);

                                                // Setting record_id on the session row is what
                                                // retrieveHistoryIdWithRecordId later searches for.
                                                contentResolver.update(
                                                        CrossMediaStore.History.CONTENT_URI,
                                                        values,
                                                        "_id =?",
                                                        new String[]{String.valueOf(recordingSessionId)}
                                                );
                                            }
                                        }
                                    });


                                } else {
                                    cursor.close();
                                }
                            }
                        }
                    }
                });
    }

    @Override
    protected String processTrackList(long recordingSessionId) {
        // Builds lines of the form "n. title - artist" in the provider's row order, between a
        // fixed header and footer. Two rows give "Tracklist:\n\n1. A - X\n2. B - Y\n\n" followed
        // by the footer. It returns null only when the query returns no cursor.
        Uri currentSessionTracksUri = CrossMediaStore.HistoryTracks.getContentUri(recordingSessionId);

        final ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(
                currentSessionTracksUri,
                null,
                null,
                null,
                null
        );

        String trackList = null;
        if (cursor != null) {
            final StringBuilder trackListBuilder = new StringBuilder("Tracklist:\n\n");
            int trackCounter = 1;
            while (cursor.moveToNext()) {
                trackListBuilder
                        .append(trackCounter)
                        .append(". ")
                        .append(cursor.getString(cursor.getColumnIndex("title")))
                        .append(" - ")
                        .append(cursor.getString(cursor.getColumnIndex("artist")))
                        .append("\n");
                ++trackCounter;
            }
            cursor.close();
            trackListBuilder.append("\nPerformed with Evlevan Cross DJ for Android");
            trackList = trackListBuilder.toString();
        }

        return trackList;
    }

    @Override
    public void preparedUpload(DjMixRemoteMedia.RemoteServices service, long mixId, String title, String artist, String description, String genre, String version) {

        // Upload details are created before the history lookup, so they exist even when no linked
        // session is found and no track entries follow.
        MixSession.getInstance().remoteMedia().createUploadDetails(service, description, title, artist, genre, version);

        long recordingSessionId = retrieveHistoryIdWithRecordId(mixId);
        if (recordingSessionId < 0) {
            Log.w("Upload Mix", "Cannot retrieve linked history");
            return;
        }
        Uri historyUri = CrossMediaStore.HistoryTracks.getContentUri(recordingSessionId);
        final ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(
                historyUri,
                null,
                null,
                null,
                null
        );
        if (cursor != null) {
            // Each history row adds one entry with its title, artist and start_time, in provider
            // order.
            while (cursor.moveToNext()) {
                String trackTitle = cursor.getString(cursor.getColumnIndex("title"));
                String trackArtist = cursor.getString(cursor.getColumnIndex("artist"));
                long trackTime = cursor.getLong(cursor.getColumnIndex("start_time"));
                MixSession.getInstance().remoteMedia().addTrackEntry(trackTitle, trackArtist, trackTime);
            }
            cursor.close();
        }
    }

    @Override
    protected long retrieveHistoryIdWithRecordId(long recordId) {
        // Returns the _id of the first History row whose record_id matches, or -1 when none does
        // or the query fails.
        long historyId = -1;
        Cursor cursor = mContext.getContentResolver().
                query(
                        CrossMediaStore.History.CONTENT_URI,
                        new String[]{
                                "_id"
                        },
                        "record_id =?",
                        new String[]{String.valueOf(recordId)},
                        null
                );

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                historyId = cursor.getLong(0);
            }
            cursor.close();
        }
        return historyId;
    }

    public static class CrossSessionManagerFactory implements SessionManagerFactory {

        @Override
        public SessionManager create(Context context) {
            return new CrossSessionManager(context);
        }
    }

    /**
     * Carries the ending track's identifiers, session id and end time across the asynchronous
     * start_time query to onQueryComplete.
     */
    private static final class EndMediaInfoContainer {
        public String mediaMvUniqueId;
        public Uri historyTracksUri;
        public long endTime;
        public boolean isFinishingSession;
        public long historySessionId;
    }
}

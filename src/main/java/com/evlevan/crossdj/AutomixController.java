/*
 * Keeps a cached count of the tracks in the automix queue and refills the shared MediaQueue from
 * the last library view. A content observer on the queue URI starts an asynchronous query each
 * time the queue changes. The query's row count becomes the new count, and if the change URI
 * carried notify=true, a toast reports how many tracks were added. fillLastLibraryDescription
 * records the library source and playing position.
 * insertLastLibraryDescriptionToQueueAndReturnPosition later turns that record into a
 * PlaylistManager add request.
 */
package com.evlevan.crossdj;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.evlevan.common.db.PlaylistManager;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.objects.LocalQueryMediaInfo;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutomixController {

    /**
     * Static, and it holds the controller only weakly, so a pending query does not keep the
     * controller alive.
     */
    private static class QueryTrackCountAsyncHandler extends AsyncQueryHandler {

        final WeakReference<AutomixController> automixControllerRef;
        /**
         * Carries the caller's notify choice from the start of a query to its completion.
         */
        boolean shouldNotifyInsertion;

        QueryTrackCountAsyncHandler(ContentResolver cr, @NonNull AutomixController automixController) {
            super(cr);
            this.automixControllerRef = new WeakReference<>(automixController);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // Drops the result once the controller has been collected.
            if (automixControllerRef.get() == null)
                return;
            AutomixController automixController = automixControllerRef.get();
            // The count is the number of rows returned; a null cursor counts as an empty queue.
            boolean queryShouldNotify = Boolean.TRUE.equals(cookie);
            if (cursor != null) {
                automixController.setTrackCount(cursor.getCount(), queryShouldNotify);
                cursor.close();
            } else {
                automixController.setTrackCount(0, queryShouldNotify);
            }
            automixController.isQuerying.set(false);
            // Resets the flag so a later query that is not started with notify stays silent.
            shouldNotifyInsertion = false; // revert to default
        }

        /**
         * Marks the controller as querying before the query starts; the query sorts by play_order
         * and uses token 0 with the notify choice as its cookie.
         */
        public void startQueryingTrackCount(boolean shouldNotify) {
            if (automixControllerRef.get() == null)
                return;
            shouldNotifyInsertion = shouldNotify;
            automixControllerRef.get().isQuerying.set(true);
            startQuery(0, shouldNotify,
                    CrossMediaStore.AutomixQueue.CONTENT_URI_SIMPLE_QUERY,
                    new String[]{"play_order"},
                    null, null, "play_order");
        }
    }

    /**
     * Held weakly; toasts and the refill are skipped once the context is gone.
     */
    private final WeakReference<Context> applicationContextRef;

    private final QueryTrackCountAsyncHandler queryTrackCountAsyncHandler;

    private int trackCount = 0;

    /**
     * True from the start of a count query until its result is stored.
     */
    public AtomicBoolean isQuerying = new AtomicBoolean(false);

    /**
     * Null until fillLastLibraryDescription is called, which makes the refill add everything.
     */
    private LastLibraryDescription lastLibraryDescription;

    /**
     * Toasts only when notification was requested, the context is alive and the count did not
     * shrink. Example: 4 to 7 reports 3 tracks, 4 to 4 reports no tracks, and 7 to 4 stays silent.
     * The new count is stored in every case.
     */
    private void setTrackCount(int trackCount, boolean shouldNotifyInsertion) {
        if (this.trackCount <= trackCount && applicationContextRef.get() != null && shouldNotifyInsertion) {
            final int trackDiff = trackCount - this.trackCount;
            Context context = applicationContextRef.get();
            String msg;
            if (trackDiff == 0) {
                msg = context.getString(R.string.tracks_added_automix,
                        context.getResources().getString(R.string.no_tracks));
            } else {
                msg = context.getString(R.string.tracks_added_automix,
                        context.getResources().getQuantityString(R.plurals.number_of_tracks, trackDiff, trackDiff));
            }
            Toast.makeText(applicationContextRef.get(), msg, Toast.LENGTH_SHORT).show();
        }
        this.trackCount = trackCount;
    }

    AutomixController(Context applicationContext) {
        this.applicationContextRef = new WeakReference<>(applicationContext);
        ContentResolver contentResolver = applicationContext.getContentResolver();

        this.queryTrackCountAsyncHandler = new QueryTrackCountAsyncHandler(applicationContext.getContentResolver(), this);

        // Callbacks arrive on the main looper, so count queries are always started from there.
        ContentObserver trackCountObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // The callback without a URI never asks for a toast.
                queryTrackCountAsyncHandler.startQueryingTrackCount(false);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                boolean notify = false;
                // The toast is requested only when the changed URI carries notify=true.
                if (uri != null)
                    notify = uri.getBooleanQueryParameter("notify", false);
                queryTrackCountAsyncHandler.startQueryingTrackCount(notify);
            }
        };
        // Descendant URIs are observed as well, so changes to single queue rows also refresh the
        // count.
        contentResolver.registerContentObserver(CrossMediaStore.AutomixQueue.CONTENT_URI, true, trackCountObserver);
        // Seeds the count once at construction, without a toast.
        queryTrackCountAsyncHandler.startQueryingTrackCount(false);
    }

    /**
     * Replaces any earlier description; the refill reads only the latest one.
     */
    public void fillLastLibraryDescription(LocalQueryMediaInfo localQueryMediaInfo, int playingTrackPosition) {
        lastLibraryDescription = new LastLibraryDescription();
        lastLibraryDescription.localQueryMediaInfo = localQueryMediaInfo;
        lastLibraryDescription.playingTrackPosition = playingTrackPosition;
    }

    @WorkerThread
    public int getPlayOrderByAutomixMediaId(long id) {
        return MediaQueue.getInstance().getPlayerOrderByPlaylistMediaId(id);
    }

    @WorkerThread
    public MediaInfo getTrackMediaInfo(int position) {
        MediaInfo mediaInfo = null;
        // The lookup runs under the instance lock, the same lock getTrackNumber uses.
        synchronized (this) {
            mediaInfo = MediaQueue.getInstance().getMediaInfo(position);
        }
        return mediaInfo;
    }

    public int getTrackNumber() {
        int trackCount;
        synchronized (this) {
            trackCount = this.trackCount;
        }
        return trackCount;
    }

    public static class LastLibraryDescription {
        LocalQueryMediaInfo localQueryMediaInfo;
        public int playingTrackPosition;
    }

    /**
     * Returns 0 when the context is gone, and also when no description was recorded, in which case
     * every track is added.
     */
    public int insertLastLibraryDescriptionToQueueAndReturnPosition() {
        Context applicationContext = applicationContextRef.get();
        if (applicationContext == null) return 0;
        int positionToPlay = 0;
        PlaylistManager.AddPlaylistParameter addPlaylistParameter = new PlaylistManager.AddPlaylistParameter();

        if (lastLibraryDescription == null) {
            addPlaylistParameter.addType = PlaylistManager.AddTypes.ALL;
        } else {
            Uri contentMediaUri = lastLibraryDescription.localQueryMediaInfo.contentMediaUri;
            // The source type comes from a substring match on the URI text; playlists are tested
            // before genres, and anything else is passed on as a local query with its full media
            // info.
            if (contentMediaUri.toString().contains(CrossMediaStore.Playlists.CONTENT_URI.toString())) {
                addPlaylistParameter.path = contentMediaUri.toString();
                addPlaylistParameter.addType = PlaylistManager.AddTypes.PLAYLIST;
                addPlaylistParameter.optionalOrder = lastLibraryDescription.localQueryMediaInfo.sortOrder;
            } else if (contentMediaUri.toString().contains(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.toString())) {
                addPlaylistParameter.path = contentMediaUri.toString();
                addPlaylistParameter.addType = PlaylistManager.AddTypes.GENRE;
                addPlaylistParameter.optionalOrder = lastLibraryDescription.localQueryMediaInfo.sortOrder;
            } else {
                addPlaylistParameter.addType = PlaylistManager.AddTypes.LOCAL_QUERY;
                addPlaylistParameter.localQueryMediaInfo = lastLibraryDescription.localQueryMediaInfo;
            }
            // Playback resumes at the position recorded with the description.
            positionToPlay = lastLibraryDescription.playingTrackPosition;
        }

        MediaQueue.getInstance().add(addPlaylistParameter);
        return positionToPlay;
    }
}

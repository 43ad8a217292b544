/*
 * Records the tracks played into history sessions, with storage left to subclasses made by a
 * factory. getInstance lazily creates one shared instance with three MediaInfoSessionWrapper
 * slots, for player A, player B and the current queue track, and registers it for mode changes.
 * modeHasChanged then connects the deck wrappers to play-state and media-loader events in MANUAL
 * mode, or the current-track wrapper to the media queue in other modes. When a wrapper's track
 * changes, it first closes the previous entry and then opens a new one, and isInserted flags keep
 * each entry from being opened or closed twice. A session expires LIMIT_SESSION_TIME after it
 * starts, and the next track then starts a fresh one.
 */
package com.evlevan.common.db;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixMediaLoader;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;

import java.io.File;

/**
 * History session manager : Saves the user actions of each session in the database
 *
 */
public abstract class SessionManager implements MixSession.ModeListener {
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, compared with elapsedRealtime since
     * creationTimeStamp.
     */
    public static long LIMIT_SESSION_TIME = 1000 * 60 * 60 * 24;
    /**
     * Size of the wrapper array; the three constants below are both slot indexes and wrapper
     * listener types.
     */
    protected static int NUMBER_OF_MEDIA_LISTENERS = 3;
    private static final int LISTENER_PLAYER_A = 0;
    private static final int LISTENER_PLAYER_B = 1;
    private static final int LISTENER_CURRENT_TRACK = 2;

    public static interface SessionManagerFactory {
        public SessionManager create(Context applicationContext);
    }

    private static SessionManagerFactory sFactory;

    private static SessionManager sSessionManagerInstance;

    protected Context mContext;
    /**
     * -1 until startNewSession succeeds; any non-negative id counts as an open session.
     */
    protected long historySessionId;
    /**
     * elapsedRealtime when the current session started, 0 before the first one.
     */
    protected long creationTimeStamp;
    protected MediaInfoSessionWrapper[] mediaInfoSessionWrappers;

    protected SessionManager(Context context) {
        mContext = context;
        historySessionId = -1;
        creationTimeStamp = 0;
        mediaInfoSessionWrappers = new SessionManager.MediaInfoSessionWrapper[NUMBER_OF_MEDIA_LISTENERS];
    }

    /**
     * Later calls return the cached instance and ignore their argument. Without a factory it
     * returns null and caches nothing. Wrappers are filled in after the factory runs, so a
     * subclass constructor sees only null slots.
     */
    public static SessionManager getInstance(Context context) {
        if (sSessionManagerInstance != null)
            return sSessionManagerInstance;

        if (sFactory == null)
            return null;

        sSessionManagerInstance = sFactory.create(context.getApplicationContext());
        sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_PLAYER_A] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_PLAYER_A);
        sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_PLAYER_B] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_PLAYER_B);
        sSessionManagerInstance.mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK] = sSessionManagerInstance.new MediaInfoSessionWrapper(LISTENER_CURRENT_TRACK);

        MixSession.registerModeListener(sSessionManagerInstance);
        return sSessionManagerInstance;
    }

    public static void setFactory(SessionManagerFactory factory) {
        sFactory = factory;
    }

    public abstract void startRecordingSession();

    public abstract MediaInfo getLastPlayedMediaInfo();

    public abstract void preparedUpload(DjMixRemoteMedia.RemoteServices remoteDestinations, long selectedRecordId, String trackName, String trackArtist, String selectedGenre, String tags, String description);

    public void fillExtraDetailsForSoundcloud(String trackName, String description, boolean sharePublic) {
        MixSession.getInstance().remoteMedia().fillSoundCloudExtraUploadDetails(trackName, description, sharePublic);
    }

    // Runs the upload on a background thread
    public void launchUpload(final DjMixRemoteMedia.RemoteServices remoteServices) {
        // uploadTrack runs off the calling thread, and nothing is reported back when it finishes.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MixSession.getInstance().remoteMedia().uploadTrack(remoteServices);
                return null;
            }
        }.execute();
    }

    /**
     * Per-slot state: the media being tracked, whether it plays, and whether a history entry is
     * open for it (isInserted).
     */
    public class MediaInfoSessionWrapper implements CurrentMedia.Listener, MixMediaLoader.Listener {
        public MediaInfo media;
        public boolean isPlaying = false;
        public boolean isInserted = false;
        public int mediaListenerType;

        MediaInfoSessionWrapper(int mediaListenerType) {
            this.mediaListenerType = mediaListenerType;
        }

        /**
         * Order matters: the old entry is closed while media still refers to the old track, and
         * only then is the new track opened.
         */
        @Override
        public void onCurrentMediaChanged(MediaInfo media, int previousChangedState) {
            updateHistorySessionWithEndingTrack(mediaListenerType, false);
            this.media = media;
            updateHistorySessionWithNewTrack(mediaListenerType);
        }

        @Override
        public void onCurrentMediaPlayStateChanged(boolean isPlaying) {
            this.isPlaying = isPlaying;
        }

        @Override
        public void onCurrentMediaPositionChanged(double newPosition) {
        }

        @Override
        public void onCurrentMediaIsPreparing(MediaInfo currentMediaInfo, int trackPosition) {
        }

        @Override
        public void onAnalyisFinished(int mixerId) {
        }

        @Override
        public void onMediaLoading(int listenerId, MediaInfo mediaInfo) {
        }

        /**
         * Reacts only to loads for its own slot that came from cache; other loads are ignored
         * here.
         */
        @Override
        public void onMediaLoaded(int listenerId, MediaInfo mediaInfo, boolean retrievedFromCache) {
            if (listenerId == mediaListenerType && retrievedFromCache) {
                updateHistorySessionWithEndingTrack(mediaListenerType, false);
                media = mediaInfo;
                updateHistorySessionWithNewTrack(mediaListenerType);
            }
        }

        /**
         * Player A's wrapper reads deck 0 and any other wrapper reads deck 1. The old entry is
         * closed only when the loaded media is a different object. If it is the same one, the
         * entry is still open, so the later new-track call returns at once; for example, pausing
         * and resuming a track adds no row.
         */
        public void playStateListener(int isPlaying) {
            this.isPlaying = isPlaying > 0;
            int mixerListener = mediaListenerType == LISTENER_PLAYER_A ? 0 : 1;

            MediaInfo loadedMedia = MixSession.getInstance().mediaLoader().getMedia(mixerListener);
            if (loadedMedia != media) {
                updateHistorySessionWithEndingTrack(mediaListenerType, false);
            }
            media = loadedMedia;
            updateHistorySessionWithNewTrack(mediaListenerType);
        }
    }

    @Override
    public void modeWillChange() {
        // Reads the mode still in effect, so it removes exactly the set of listeners that
        // modeHasChanged added for that mode.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            MixSession.getInstance().player().unRegisterListener(0, mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().player().unRegisterListener(1, mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().mediaLoader().unRegisterListener(mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
        } else {
            MediaQueue.currentMedia.unRegisterListener(mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK]);
        }
    }

    @Override
    public void modeHasChanged() {
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL) {
            MixSession.getInstance().player().registerListener(0, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().player().registerListener(1, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[LISTENER_PLAYER_A]);
            MixSession.getInstance().mediaLoader().registerListener(mediaInfoSessionWrappers[LISTENER_PLAYER_B]);
        } else {
            MediaQueue.currentMedia.registerListener(mediaInfoSessionWrappers[LISTENER_CURRENT_TRACK]);
        }
    }

    /* Methods to be implemented by the user */

    /**
     * Inserting a new history row in the sessions table
     */
    protected abstract long startNewSessionInternal(boolean isNewSession, String filename);

    /**
     * Create a user readable string that contains all tracks played during the session
     */
    protected abstract String processTrackList(long sessionId);

    /**
     * Retrieve history session id
     */
    protected abstract long retrieveHistoryIdWithRecordId(long recordId);

    public abstract void finishSession();

    public abstract void finishRecordingSession(File recordingFile);

    /**
     * Updating record inside track table
     *
     * @param mediaInfo
     * @return true if the new trackEntry has been inserted correctly
     */
    protected abstract boolean updateHistorySessionWithNewMediaInfo(MediaInfo mediaInfo, long timeDiff);

    /**
     * Updating record inside track table
     *
     * @param mediaInfo
     */
    protected abstract void updateHistorySessionWithEndingMediaInfo(MediaInfo mediaInfo, boolean isPlaying);

    /**
     * Starts a session with no filename.
     */
    public boolean startNewSession(boolean register) {
        return startNewSession(register, null);
    }

    /**
     * A negative id from the subclass means failure and leaves the previous id and timestamp
     * unchanged. On success the timestamp restarts the one-day window.
     */
    public boolean startNewSession(boolean register, String filename) {
        long tempSessionId = startNewSessionInternal(register, filename);
        if (tempSessionId < 0)
            return false;

        historySessionId = tempSessionId;
        creationTimeStamp = SystemClock.elapsedRealtime();

        return true;
    }

    public long getSessionId() {
        return historySessionId;
    }

    public void updateHistorySessionWithNewTrack(int mixer) {
        // Does nothing when an entry is already open for this slot.
        if (mixer >= NUMBER_OF_MEDIA_LISTENERS || mediaInfoSessionWrappers[mixer].isInserted){
            return;}
        MediaInfo mediaInfo = mediaInfoSessionWrappers[mixer].media;
        if (mediaInfo == null){
            return;}
        // If a session started at 1,000 ms and it is now 90,000,000 ms, timeDiff is 89,999,000,
        // which exceeds 86,400,000, so startNewSession(false) runs. The time passed below is then
        // measured again from the new timestamp.
        long timeDiff = SystemClock.elapsedRealtime() - creationTimeStamp;
        if ((historySessionId >= 0 && timeDiff <= LIMIT_SESSION_TIME) || startNewSession(false)) {
            // isInserted is set only when the insert succeeds, so a failed insert is tried again
            // on the next call.
            if (updateHistorySessionWithNewMediaInfo(mediaInfo, SystemClock.elapsedRealtime() - creationTimeStamp))
                mediaInfoSessionWrappers[mixer].isInserted = true;
        } else {
            Log.w("History", "Cannot create a new session");
        }
    }
    /**
     * Marks the track of the given listener as ended in the history session
     *
     * @param mixer
     */
    public void updateHistorySessionWithEndingTrack(int mixer, boolean endingSession) {
        // Indexes outside 0 to 2 are ignored. The flag is cleared before the null check, so a slot
        // without media is still marked as closed.
        if(mixer >= 0 && mixer < NUMBER_OF_MEDIA_LISTENERS){
            if(!mediaInfoSessionWrappers[mixer].isInserted){return;}
            mediaInfoSessionWrappers[mixer].isInserted = false;
            MediaInfo mediaInfo = mediaInfoSessionWrappers[mixer].media;
            if (mediaInfo == null) {
                return;
            }
            // endingSession is passed on as the isPlaying argument.
            updateHistorySessionWithEndingMediaInfo(mediaInfo, endingSession);
        }
    }
}

/*
 * Hosts the mix session for the life of the process and mirrors its playback state outward.
 * Control arrives from three places: start intents in onStartCommand, the IMusicService binder,
 * and MediaSession callbacks. Each of them is routed to MixSession's static request handlers.
 * publishAppState is the common fan-out: it refreshes the MediaSession (or the remote-control
 * client on older releases) and the widget, and it refreshes the notification unless told to skip
 * it. Track and state changes also reach registered IPC callbacks through mHandler, or a system
 * broadcast when none are registered. onCreate builds everything in a fixed order and onDestroy
 * tears it down and then kills the process; subclasses supply the initializer, the widget class,
 * the allowed modes and the queue-mode handling.
 */
package com.evlevan.common.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.Rating;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evlevan.common.app.MvApplication;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.common.djmix.IMixMixer;
import com.evlevan.common.djmix.IMixPlayer;
import com.evlevan.common.djmix.MixAutoEngine;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.CurrentMedia;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.common.utils.AudioFocusManager;
import com.evlevan.common.utils.RemoteControlClientManager;
import com.evlevan.common.utils.Utils;
import com.evlevan.mvlib.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base abstract Service
 */

public abstract class MixEngineService extends Service implements MixAutoEngine.AutomixStateListener, CurrentMedia.Listener, MvApplication.AppBackgroundListener, MixSession.ModeListener {

    /**
     * Also used as the MediaSession tag in initMediaSession.
     */
    private static final String TAG = "MixEngineService";

    /**
     * handleIntent compares these actions case-insensitively; buildNotification sends the
     * previous, play, pause and next actions back to this service through PendingIntents.
     */
    public static final String ACTION_PLAY_PAUSE = "action_play_pause";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_PREVIOUS = "action_previous";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_QUIT = "action_quit";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_QUEUE_MODE = "action_queue_mode";

    /**
     * Set to the application name in onCreate; TrackInfoHelper reports it as the title whenever
     * there is no current media.
     */
    public static String currentTrackTitle;
    /**
     * Read only on the pre-Lollipop path of updateMediaSessionState, where it is passed as the
     * playback speed; the Lollipop path always reports 1.0.
     */
    static float currentTrackSpeed = 1.f;

    /**
     * One id serves startForeground, notify and cancel, and the content PendingIntent's request
     * code, so each update replaces the single visible notification.
     */
    private static final int ONGOING_NOTIFICATION_ID = 1;

    // mCallbacks stuff
    static final RemoteCallbackList<IMusicServiceCallback> mCallbacks = new RemoteCallbackList<>();
    /**
     * Message codes for mHandler; POSITION_HAS_CHANGED is accepted but sends nothing.
     */
    private static final int TRACK_HAS_CHANGED = 1;
    private static final int STATE_HAS_CHANGED = 2;
    private static final int POSITION_HAS_CHANGED = 3;
    /**
     * Set or cleared only by the external play and playlist intents in handleIntent.
     */
    public static boolean externalPlayback = false;
    /**
     * Target of the notification's content intent; buildNotification returns null while it is
     * null, so a notification can appear only after setServiceBackground(true, activity) has
     * recorded an activity.
     */
    protected Class<?> activityClass;

    /**
     * Set at the end of initMediaSession, so onStartCommand can skip a second setup.
     */
    boolean mediaSessionInited = false;
    private RemoteControlClientManager remoteControlClientManager = RemoteControlClientManager.instance;

    // Intent actions exchanged with an external music player
    private static final String CALLBACK_STATE_HAS_CHANGED = "com.alcatel.music5.STATE_HAS_CHANGED";
    /**
     * The two CALLBACK actions are sent as system broadcasts when IPC callbacks cannot be used;
     * the two action strings below are accepted as start intents.
     */
    private static final String CALLBACK_TRACK_HAS_CHANGED = "com.alcatel.music5.TRACK_HAS_CHANGED";
    private static final String EXTERNAL_ACTION_PLAY = "com.alcatel.music5.PLAY_TRACK";
    private static final String EXTERNAL_ACTION_PLAYLIST = "com.alcatel.music5.PLAY_PLAYLIST";

    /**
     * Gates updateNotification: nothing is posted while the app is in the foreground.
     */
    protected boolean appIsInBackground = false;
    /**
     * True after startForeground was called with an ongoing notification; it decides whether
     * cancelNotification uses stopForeground or a plain NotificationManager cancel.
     */
    private boolean foregroundService = false;
    /**
     * Created only on Lollipop and later; other releases use remoteControlClientManager instead.
     */
    private MediaSession mMediaSession;
    /**
     * Always true, so returning to the foreground always cancels the notification.
     */
    protected final boolean shouldHideNotificationWhenAppIsInBackground = true;
    /**
     * Created in onCreate, which runs on the main thread, so it posts to the main looper;
     * runOnUiThread is usable only after onCreate.
     */
    private Handler uiThreadHandler;
    /**
     * Initialised in initMediaSession and told the playing state on every updateMediaSessionState
     * call.
     */
    private AudioFocusManager audioFocusManager = new AudioFocusManager();

    public MixEngineService() {

    }

    /**
     * Used by ablPeersNumberListener so the Toast is shown on the main thread.
     */
    public void runOnUiThread(Runnable action) {
        uiThreadHandler.post(action);
    }

    /**
     * Delivers change notices to IPC callbacks; each case wraps getBroadcastItem in a
     * beginBroadcast/finishBroadcast pair.
     */
    private static final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // In MANUAL mode no IPC callback is told anything, whatever the message.
            if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
                return;

            boolean isPlaying;

            switch (msg.what) {
                case TRACK_HAS_CHANGED: {
                    // Slots are filled by index: 0 title, 1 artist, 2 album.
                    String[] currentTrackInfo = new String[TrackInfoHelper.NUM_INFOS];
                    TrackInfoHelper.getCurrentTrackInfo(currentTrackInfo);

                    // finishBroadcast must follow every beginBroadcast, even when N is 0, or the
                    // next broadcast on the list fails.
                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).trackHasChanged(
                                    currentTrackInfo[0],
                                    currentTrackInfo[1],
                                    currentTrackInfo[2]);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();

                    break;
                }
                case STATE_HAS_CHANGED: {
                    // Read when the message is handled, not when it was sent, since the message
                    // carries only its code.
                    isPlaying = MixSession.isAnythingPlaying();

                    final int N = mCallbacks.beginBroadcast();
                    for (int i = 0; i < N; i++) {
                        try {
                            mCallbacks.getBroadcastItem(i).stateHasChanged(isPlaying);
                        } catch (RemoteException e) {
                            // The RemoteCallbackList will take care of removing
                            // the dead object for us.
                        }
                    }
                    mCallbacks.finishBroadcast();

                    break;
                }
                case POSITION_HAS_CHANGED: {
                    break;
                }
                default:
                    // Unknown codes fall through to Handler's own handling.
                    super.handleMessage(msg);
            }
        }
    };

    /**
     * Fallback used when no IPC callback is registered or the release is older than Jelly Bean
     * MR1; with no current media the extras are currentTrackTitle, "" and "".
     */
    private void broadcastTrackHasChanged() {
        String[] currentTrackInfo = new String[TrackInfoHelper.NUM_INFOS];
        TrackInfoHelper.getCurrentTrackInfo(currentTrackInfo);
        Intent trackHasChanged = new Intent(CALLBACK_TRACK_HAS_CHANGED);
        trackHasChanged.putExtra("title", currentTrackInfo[0]);
        trackHasChanged.putExtra("artist", currentTrackInfo[1]);
        trackHasChanged.putExtra("album", currentTrackInfo[2]);
        sendBroadcast(trackHasChanged);
    }

    private void broadcastStateHasChanged() {
        boolean isPlaying = MixSession.isAnythingPlaying();
        Intent stateHasChanged = new Intent(CALLBACK_STATE_HAS_CHANGED);
        // The "started" extra carries whether anything in the session is playing.
        stateHasChanged.putExtra("started", isPlaying);
        sendBroadcast(stateHasChanged);
    }

    /**
     * Binder returned by onBind; every getter tolerates a missing queue or missing current media
     * and returns 0 or null.
     */
    private final IMusicService.Stub mIPCBinder = new IMusicService.Stub() {

        @Override
        public long duration() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }

            // Duration is 0 when no media is current.
            return mediaInfo != null ? (long) mediaInfo.durationMs : 0L;
        }

        @Override
        public Bitmap getAlbumCover() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            Bitmap b = null;
            if(mediaInfo != null){
                // Decodes the artwork file on every call; BitmapFactory returns null when the path
                // cannot be decoded.
                b = BitmapFactory.decodeFile(mediaInfo.artworkPath);
            }
            return b;
        }

        @Override
        public String getAlbumName() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }

            return mediaInfo != null ? mediaInfo.album : null;
        }

        @Override
        public String getArtistName() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }

            return mediaInfo != null ? mediaInfo.artist : null;
        }

        @Override
        public Bitmap getIcon() throws RemoteException {
            BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            return null;
        }

        @Override
        public String getPath() throws RemoteException {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }

            return mediaInfo != null ? mediaInfo.filePath : null;
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            // Repeat mode is the subclass's queue mode, passed through unchanged both ways.
            return getCurrentQueueMode();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return MixSession.isAnythingPlaying();
        }

        @Override
        public void next() throws RemoteException {
            MixSession.handleNextRequest();
        }

        @Override
        public void pause() throws RemoteException {
            handlePauseRequest();
        }

        @Override
        public void play() throws RemoteException {
            handlePlayRequest();
        }

        @Override
        public long position() throws RemoteException {

            // MANUAL mode always reports 0; other modes report the last value from
            // onCurrentMediaPositionChanged, truncated to a long.
            if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
                return  0;

            return (long) mCurrentMediaPosition;
        }

        @Override
        public void prev() throws RemoteException {
            MixSession.handlePrevRequest();
        }

        @Override
        public void registerCallback(IMusicServiceCallback cb) throws RemoteException {
            // Null callbacks are ignored; dead ones are dropped by RemoteCallbackList during
            // broadcasts.
            if (cb != null) mCallbacks.register(cb);
        }

        @Override
        public void seek(long whereto) throws RemoteException {
            // Seeking is ignored in MANUAL mode; otherwise the value goes straight to the current
            // media.
            if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
                return;

            MediaQueue.currentMedia.setCurrentPosition(whereto);
        }

        @Override
        public void setRepeatMode(int repeatmode) throws RemoteException {
            setCurrentQueueMode(repeatmode);
        }

        @Override
        public void unregisterCallback(IMusicServiceCallback cb) throws RemoteException {
            if (cb != null) mCallbacks.unregister(cb);
        }


    };

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void automixStateChanged(boolean automixState) {

        publishAppState(false);

        if (Utils.hasJellyBeanMr1() && mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(STATE_HAS_CHANGED));
        } else {
            broadcastStateHasChanged();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // In-process and remote clients both receive the IMusicService binder; LocalBinder is not
        // handed out here.
        return mIPCBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before anything that may call runOnUiThread.
        uiThreadHandler = new Handler();

        // Class-level setup runs before MixSession.create, and instance-level setup runs only
        // after the session and the media session exist.
        DjMixSession.DjMixInitializer initializer = getDjMixInitializer();
        initializer.initMixSessionClass();
        // Makes sure MediaQueue.currentMedia exists before the session and registerQueueListeners
        // use it.
        MediaQueue.getInstance(this);
        MixSession.create(this,getMixSessionModesAllowedMode(),initializer);

        // On Lollipop this publishes state at once, which reads MixSession, so it must follow
        // create.
        initMediaSession();

        initializer.initMixSessionInstance();


        // The mode listener lets modeHasChanged and modeWillChange move the per-engine listeners
        // each time the mode switches.
        MixSession.registerModeListener(this);
        registerQueueListeners();


        //Register background state listener
        ((MvApplication) getApplication()).registerAppBackgroundListener(this);
        // Starts in the foreground state, which clears activityClass and cancels any leftover
        // notification; it does nothing if the session or its automix engine is missing.
        setServiceBackground(false, null);

        currentTrackTitle = DjMixSession.getApplicationName();

    }

    /**
     * Re-creates the queue if currentMedia is still null, then subscribes this service to
     * current-media changes.
     */
    private void registerQueueListeners() {
        if (MediaQueue.currentMedia == null) {
            MediaQueue.getInstance(this);
        }

        MediaQueue.currentMedia.registerListener(this);
    }

    private void unRegisterQueueListeners() {
        if (MediaQueue.currentMedia != null) {
            MediaQueue.currentMedia.unRegisterListener(this);
        }
    }

    /**
     * Sends a local broadcast whose action is the given string, always with the extra "message"
     * set to "data".
     */
    public void sendMessage(String message) {
        Intent intent = new Intent(message);
        intent.putExtra("message", "data");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Fills a three-slot array with title, artist and album and returns the current MediaInfo, or
     * null when there is none.
     */
    private static class TrackInfoHelper {
        static final int NUM_INFOS = 3;
        static final int TITLE = 0;
        static final int ARTIST = 1;
        static final int ALBUM = 2;

        static MediaInfo getCurrentTrackInfo(String[] fillIn) {
            MediaInfo mediaInfo = null;
            if (MediaQueue.currentMedia != null) {
                mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
            }
            // Example: with no queue or no current media the result is {currentTrackTitle, "",
            // ""}.
            fillIn[TITLE] = mediaInfo != null ? mediaInfo.title : currentTrackTitle;
            fillIn[ARTIST] = mediaInfo != null ? mediaInfo.artist : "";
            fillIn[ALBUM] = mediaInfo != null ? mediaInfo.album : "";

            return mediaInfo;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public void onCurrentMediaChanged(MediaInfo newCurrentMediaInfo, int newPosition) {

        publishAppState(false);

        if (Utils.hasJellyBeanMr1() && mCallbacks.getRegisteredCallbackCount() > 0) {
            mHandler.sendMessage(mHandler.obtainMessage(TRACK_HAS_CHANGED));
        } else {
            broadcastTrackHasChanged();
        }
    }

    @Override
    public void onCurrentMediaIsPreparing(MediaInfo newCurrentMediaInfo, int newPosition) {
    }

    @Override
    public void onCurrentMediaPlayStateChanged(boolean isPlaying) {

    }

    /**
     * Last position reported by the current media; read by the binder, the playback state and the
     * widget.
     */
    private double mCurrentMediaPosition = 0;
    /**
     * Position at the last publish, used to throttle publishing.
     */
    private double mLastSentCurrentMediaPosition = 0;
    @Override
    public void onCurrentMediaPositionChanged(double timeSec) {
        mCurrentMediaPosition = timeSec;

        // Example: last sent 0, timeSec 1500 gives a difference of 1500 > 1000, so state is
        // published without touching the notification and 1500 is stored; a following 2000 gives
        // 500 and is not published.
        double test = Math.abs(timeSec - mLastSentCurrentMediaPosition);
        if (test > 1000) {
            publishAppState(true);
            mLastSentCurrentMediaPosition = mCurrentMediaPosition;
        }
    }

    @Override
    public void onDestroy() {
        ((MvApplication) getApplication()).unRegisterAppBackgroundListener(this);
        // Listeners are removed first, before the session and the queue they listen to are torn
        // down.
        MixSession.unRegisterModeListener(this);
        unRegisterQueueListeners();
        cancelNotification();
        deinitMediaSession();

        // The queue index is saved while the current media still exists, before clearCurrentMedia
        // below.
        MediaQueue.currentMedia.saveQueueIndex();

        DjMixSession.DjMixInitializer initWorker = getDjMixInitializer();
        initWorker.exitMixSessionInstance();

        MixSession.destroy();
        MediaQueue.currentMedia.clearCurrentMedia();
        mCurrentMediaPosition = 0;
        mCallbacks.kill();

        super.onDestroy();
        // Ends the whole process after normal teardown, so static state such as mCallbacks and the
        // session does not survive into a later service start.
        android.os.Process.killProcess(android.os.Process.myPid());


    }

    /**
     * Gives in-process code direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public MixEngineService getService() {
            return MixEngineService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sets up the media session again only if it has not been set up yet.
        if(!mediaSessionInited){
            initMediaSession();
        }
        handleIntent(intent);
        // START_NOT_STICKY: the system does not restart the service after killing it unless new
        // start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Stops the service when the app's task is removed; onDestroy then ends the process.
        stopSelf();
    }

    private void handleIntent(Intent intent) {
        // Intents without an action are ignored, and so is everything while no MixSession instance
        // exists.
        if (intent == null
                || intent.getAction() == null)
            return;
        final String action = intent.getAction();

        if(MixSession.getInstance() == null)
            return;

        if (action.equalsIgnoreCase(ACTION_PLAY_PAUSE)) {
            MixSession.handlePlayPauseRequest();
        } else if (action.equalsIgnoreCase(ACTION_PLAY)) {
            handlePlayRequest();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            handlePauseRequest();
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            MixSession.handlePrevRequest();
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            MixSession.handleNextRequest();
        } else if (action.equalsIgnoreCase(ACTION_QUEUE_MODE)) {
            setNextQueueMode();
        }
        //external Controls
        else if (EXTERNAL_ACTION_PLAY.equalsIgnoreCase(action)) {
            // A missing trackId reads as 0. Example: id 42 while something plays is ignored, id 42
            // while idle sets externalPlayback, and id 0 clears it.
            long id = intent.getExtras().getLong("trackId");

            if (id != 0) {
                if (CurrentMedia.isPlaying()) {
                    return;
                } else {
                    externalPlayback = true;
                }
            } else {
                if (externalPlayback) externalPlayback = false;
            }
        } else if (EXTERNAL_ACTION_PLAYLIST.equalsIgnoreCase(action)) {
            // Same rule as the track intent, keyed on playlistId.
            long id = intent.getExtras().getLong("playlistId");

            if (id != 0) {
                if (CurrentMedia.isPlaying()) {
                    return;
                } else {
                    externalPlayback = true;
                }
            } else {
                if (externalPlayback) externalPlayback = false;
            }
        } else if (action.equalsIgnoreCase(ACTION_QUIT)) {
            // Stopping leads to onDestroy, which kills the process.
            stopSelf();
        }
    }

    /**
     * In MANUAL mode the state is published right after the request; other modes rely on the
     * automix and current-media callbacks to publish.
     */
    private void handlePauseRequest() {
        MixSession.handlePauseRequest();
        if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            publishAppState(false);
    }

    private void handlePlayRequest() {
        MixSession.handlePlayRequest();
        if(MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            publishAppState(false);
    }

    protected abstract DjMixSession.DjMixInitializer getDjMixInitializer();

    /**
     * On Lollipop and later, transport controls reach the session through MediaSession callbacks;
     * on older releases a media-button receiver and the remote-control client take that role.
     */
    @SuppressLint("NewApi")
    private void initMediaSession() {
        audioFocusManager.init(this);
        if (Utils.hasLollipop()) {
            mMediaSession = new MediaSession(getApplicationContext(), TAG);
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public void onFastForward() {
                    super.onFastForward();
                    Log.i(TAG, "onFastForward");
                    // Fast-forward and rewind go straight to MixSession without publishing state
                    // here.
                    MixSession.handleFastForward();
                }

                @Override
                public void onPause() {
                    super.onPause();
                    Log.i(TAG, "onPause");
                    handlePauseRequest();
                }

                @Override
                public void onPlay() {
                    super.onPlay();
                    Log.i(TAG, "onPlay");
                    handlePlayRequest();
                }

                @Override
                public void onRewind() {
                    super.onRewind();
                    Log.i(TAG, "onRewind");
                    MixSession.handleRewind();
                }

                @Override
                public void onSeekTo(long pos) {
                    // Seek and rating requests from system controls only call the base class, so
                    // they change nothing.
                    super.onSeekTo(pos);
                }

                @Override
                public void onSetRating(Rating rating) {
                    super.onSetRating(rating);
                }

                @Override
                public void onSkipToNext() {
                    super.onSkipToNext();
                    Log.i(TAG, "onSkipToNext");
                    MixSession.handleNextRequest();
                }

                @Override
                public void onSkipToPrevious() {
                    super.onSkipToPrevious();
                    Log.i(TAG, "onSkipToPrevious");
                    MixSession.handlePrevRequest();
                }

                @Override
                public void onStop() {
                    super.onStop();
                    Log.i(TAG, "onStop");
                    // A stop from system controls is handled as a pause.
                    handlePauseRequest();
                }
            });

            // Both flags are needed for the session to receive media buttons and transport
            // controls.
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                    MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

            mMediaSession.setActive(true);
            // Publishes the initial state so system controls show metadata from the start.
            publishAppState(false);
        } else {
            if (remoteControlClientManager != null) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
                // The high priority and the package-name category narrow and order which
                // media-button broadcasts reach remoteControlClientManager.
                filter.setPriority(10000);
                filter.addCategory(getApplication().getPackageName());
                registerReceiver(remoteControlClientManager, filter);
                remoteControlClientManager.registerMediaControlClient(this);
            }
        }

        mediaSessionInited = true;
    }

    @SuppressLint("NewApi")
    private void deinitMediaSession() {
        // Releases whichever path initMediaSession set up, chosen by the same release check.
        audioFocusManager.deinit();
        if (Utils.hasLollipop()) {
            mMediaSession.release();
        } else if (remoteControlClientManager != null) {
            unregisterReceiver(remoteControlClientManager);
            remoteControlClientManager.unRegisterMediaControlClient(this);
        }
    }

    /**
     * true skips the notification; position updates use it, and every other caller passes false.
     */
    private void publishAppState(boolean onlyNotUpdateNotification) {
        updateMediaSessionState();
        if (!onlyNotUpdateNotification)
            updateNotification();
        updateWidget();
    }


    /**
     * Queue-mode hooks used by ACTION_QUEUE_MODE and by the binder's repeat-mode getter and
     * setter.
     */
    protected abstract void setNextQueueMode();
    protected abstract void setCurrentQueueMode(int mode);
    protected abstract int getCurrentQueueMode();

    @SuppressLint("NewApi")
    private void updateMediaSessionState() {
        String[] currentTrackInfo = new String[TrackInfoHelper.NUM_INFOS];
        TrackInfoHelper.getCurrentTrackInfo(currentTrackInfo);
        boolean isPlaying = MixSession.isAnythingPlaying();
        PlaybackState state;
        PlaybackState.Builder stateBuilder;
        audioFocusManager.setPlaybackState(isPlaying);

        MediaInfo mediaInfo = MediaQueue.currentMedia != null ? MediaQueue.currentMedia.getCurrentMedia() : null;
        // Duration is reported as 0 when no media is current.
        Long currentMediaDurationMs = mediaInfo != null ? (long) mediaInfo.durationMs : 0l;
        float currentTrackSpeed;
        if (Utils.hasLollipop()) {
            // Only PLAYING or PAUSED is ever reported.
            int stateInt = MixSession.isAnythingPlaying() ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;

            long actions = PlaybackState.ACTION_PLAY_PAUSE;
            // Example: playing in a non-MANUAL mode gives PLAY_PAUSE, PAUSE, FAST_FORWARD, REWIND,
            // SKIP_TO_PREVIOUS and SKIP_TO_NEXT; MANUAL mode drops the two skip actions.
            actions |= (stateInt == PlaybackState.STATE_PLAYING ? PlaybackState.ACTION_PAUSE : PlaybackState.ACTION_PLAY);
            actions |= PlaybackState.ACTION_FAST_FORWARD | PlaybackState.ACTION_REWIND;
            if(MixSession.getCurrentMode() != MixSession.Mode.MANUAL) {
                actions |= PlaybackState.ACTION_SKIP_TO_PREVIOUS;
                actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
            }

            // The elapsedRealtime timestamp lets controllers extrapolate the position from
            // mCurrentMediaPosition at a fixed speed of 1.0.
            stateBuilder = new PlaybackState.Builder()
                    .setActions(actions)
                    .setState(stateInt, (long) mCurrentMediaPosition, 1.0f, SystemClock.elapsedRealtime());

            state = stateBuilder.build();

            mMediaSession.setPlaybackState(state);
            MediaMetadata.Builder metaDataBuilder = new MediaMetadata.Builder();
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, currentTrackInfo[1]);
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, currentTrackInfo[2]);
            metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, currentTrackInfo[0]);
            metaDataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, currentMediaDurationMs);

            mMediaSession.setMetadata(metaDataBuilder.build());
        } else {
            currentTrackSpeed = MixEngineService.currentTrackSpeed;


            // Metadata is sent in the same title, artist, album order that TrackInfoHelper fills.
            remoteControlClientManager.updateMetadata(
                    currentTrackInfo[0], currentTrackInfo[1], currentTrackInfo[2], currentMediaDurationMs);

            remoteControlClientManager.setPlaybackState(isPlaying, (long) mCurrentMediaPosition, currentTrackSpeed);
        }

    }


    /**
     * Calls a static updateWidget(Context, double) on the subclass's widget class by reflection;
     * the null receiver requires it to be static, and reflection errors are printed and swallowed.
     */
    private void updateWidget() {
        if (getWidgetClass() == null) {
            return;
        }

        try {
            Method m = getWidgetClass().getMethod("updateWidget", Context.class, double.class);
            if (m != null) {
                m.invoke(null, MixEngineService.this, mCurrentMediaPosition);
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    protected abstract Class<? extends AppWidgetProvider> getWidgetClass();

    protected void updateNotification() {

        // Nothing happens until the session and its automix engine exist.
        if (MixSession.getInstance() == null || MixSession.getInstance().autoMixEngine() == null)
            return;

        //Check if we need to create a notification
        if (!appIsInBackground)
            return;

        Notification notification = buildNotification();
        if (notification != null) {
            // Example: a non-ongoing notification while foregroundService is false is simply
            // posted with notify; an ongoing one puts the service in the foreground.
            if ((notification.flags & Notification.FLAG_ONGOING_EVENT) == 0) {
                if (foregroundService) {
                    startForeground(ONGOING_NOTIFICATION_ID, notification);
                    // startForeground followed by stopForeground(false) swaps in the non-ongoing
                    // notification, leaves foreground mode and keeps the notification shown.
                    stopForeground(false);
                    foregroundService = false;
                } else {
                    NotificationManager nM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    nM.notify(ONGOING_NOTIFICATION_ID, notification);
                }
            } else {
                this.startForeground(ONGOING_NOTIFICATION_ID, notification);
                foregroundService = true;
            }
        }
    }

    protected void setServiceBackground(boolean state, Activity activity) {

        // Returns before recording the state if the session or its engine is missing, so
        // appIsInBackground can lag behind the real app state.
        if (MixSession.getInstance() == null || MixSession.getInstance().autoMixEngine() == null)
            return;

        this.appIsInBackground = state;
        if (state) {
            if (activity != null) {
                // Going to the background with a null activity keeps the previous activityClass,
                // whereas coming to the foreground without one clears it.
                activityClass = activity.getClass();
            }
            updateNotification();
        } else {
            if (activity != null) {
                activityClass = activity.getClass();
            } else {
                activityClass = null;
            }
            if (shouldHideNotificationWhenAppIsInBackground) {
                cancelNotification();
            }
        }
    }

    private void cancelNotification() {
        // A foreground notification must be removed with stopForeground(true); otherwise it is
        // cancelled by id.
        if (foregroundService) {
            stopForeground(true);
            foregroundService = false;
        } else {
            //manually try to destroy the notification if service is not in foreground mode
            NotificationManager nM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nM.cancel(ONGOING_NOTIFICATION_ID);
        }
    }

    protected Notification buildNotification() {
        Context context = getApplicationContext();
        if (context == null)
            return null;

        // With no recorded activity there is nothing to open, so no notification is built.
        if (activityClass == null)
            return null;

        int smallIcon = R.drawable.ic_launcher;
        MediaInfo mediaInfo = null;
        if (MediaQueue.currentMedia != null) {
            mediaInfo = MediaQueue.currentMedia.getCurrentMedia();
        }
        // Without current media the title is the application name and the text is null.
        String contentTitle = mediaInfo != null ? mediaInfo.title : DjMixSession.getApplicationName();
        String contentText = mediaInfo != null ? mediaInfo.artist : null;
        Intent openActivity = new Intent(getApplicationContext(), activityClass);
        PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), ONGOING_NOTIFICATION_ID, openActivity, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(smallIcon)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentIntent(contentIntent);

        // Three buttons: previous, then play or pause depending on whether anything plays, then
        // next; they use different request codes, so their PendingIntents stay separate.
        builder.addAction(generateAction(android.R.drawable.ic_media_previous, "", ACTION_PREVIOUS, REQUESTCODE_PREV_BUTTON));
        if (!MixSession.isAnythingPlaying()) {
            builder.addAction(generateAction(android.R.drawable.ic_media_play, "", ACTION_PLAY, REQUESTCODE_PLAYPAUSE_BUTTON));
        } else {
            builder.addAction(generateAction(android.R.drawable.ic_media_pause, "", ACTION_PAUSE, REQUESTCODE_PLAYPAUSE_BUTTON));
        }
        builder.addAction(generateAction(android.R.drawable.ic_media_next, "", ACTION_NEXT, REQUESTCODE_NEXT_BUTTON));

        return builder.build();
    }

    protected NotificationCompat.Action generateAction(int icon, String title, String intentAction, int requestCode) {

        // getClass() targets the concrete subclass, so button intents start this same service and
        // reach handleIntent.
        PendingIntent pendingIntent = createPendingAction(intentAction, this, requestCode, getClass());
        NotificationCompat.Action.Builder actionBuilder = new NotificationCompat.Action.Builder(icon, title, pendingIntent);
        return actionBuilder.build();
    }

    /**
     * Builds an explicit start intent for the given service class; FLAG_UPDATE_CURRENT updates a
     * matching earlier PendingIntent with the same request code.
     */
    public static PendingIntent createPendingAction(String action, Context context, int requestCode, Class<? extends MixEngineService> serviceClass) {
        Context appContext = context.getApplicationContext();

        Intent intent = new Intent(appContext, serviceClass);
        intent.setAction(action);

        return PendingIntent.getService(appContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    }


    /**
     * Called by the mixer, looked up by name, when the number of ABL peers changes
     */
    public void ablPeersNumberListener(final int peersNumber) {
        // Only positive peer counts show a Toast; zero is silent.
        if (peersNumber > 0)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(MixEngineService.this, getString(R.string.abl_peers_connection, peersNumber), Toast.LENGTH_SHORT).show();
                }
            });
    }


    /**
     * Request codes keep PendingIntents for different buttons and widgets apart.
     */
    public static final int REQUESTCODE_QUIT = 4;
    public static final int REQUESTCODE_WIDGET_OFFSET = 3;
    public static final int REQUESTCODE_NEXT_BUTTON = 2;
    public static final int REQUESTCODE_PLAYPAUSE_BUTTON = 1;
    public static final int REQUESTCODE_PREV_BUTTON = 3;

    /**
     * Passed to MixSession.create in onCreate.
     */
    public abstract MixSession.Mode[] getMixSessionModesAllowedMode();

    @Override
    public void modeHasChanged() {
        // The mixer and player call listeners by method name, so renaming ablPeersNumberListener
        // or playStateListener silently stops their updates.
        MixSession.getInstance().autoMixEngine().registerAutomixStateListener(this);
        MixSession.getInstance().mixer().registerListener(IMixMixer.ListenableParam.ABL_PEERS_NUMBER, "ablPeersNumberListener", this);
        // Decks 0 and 1 are watched only in MANUAL mode, where play-state changes are published
        // through playStateListener.
        if (MixSession.getCurrentMode() == MixSession.Mode.MANUAL)
            for (int deck = 0; deck < 2; deck++)
                MixSession.getInstance().player().registerListener(deck, IMixPlayer.ListenableParam.PLAYSTATE, "playStateListener", this);
    }

    /** Called by the player, looked up by name, when a deck plays or pauses in MANUAL mode. */
    public void playStateListener(int playState) {
        // The play state argument is not used; the whole state is republished from the session.
        publishAppState(false);
    }

    @Override
    public void modeWillChange() {
        // Both decks are unregistered whatever the mode, before the listeners on the mixer and the
        // automix engine are removed.
        MixSession.getInstance().player().unRegisterListener(0, this);
        MixSession.getInstance().player().unRegisterListener(1, this);
        MixSession.getInstance().mixer().unRegisterListener(this);
        MixSession.getInstance().autoMixEngine().unRegisterAutomixStateListener(this);
    }

    @Override
    public void appComeToForeground(Activity activity) {
        // Passes false to the engine's audio-out switch whenever a session exists, then cancels
        // the notification through setServiceBackground.
        if(MixSession.getInstance() != null)
            MixSession.getInstance().engine().changeAudioOutState(false);
        setServiceBackground(false, null);
    }

    @Override
    public void appGoToBackground(Activity activity) {
        // Passes true to the audio-out switch only when nothing is playing, then records the
        // activity and may post the notification.
        if (!MixSession.isAnythingPlaying())
            MixSession.getInstance().engine().changeAudioOutState(true);
        setServiceBackground(true, activity);
    }
}

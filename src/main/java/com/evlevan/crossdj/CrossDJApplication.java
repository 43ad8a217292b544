/*
 * Sets up the application process: it stores a static context and creates the app's singletons,
 * including the automix engine, billing, sample packs and push service. It also registers this
 * app's session and collection factories. It listens to automix events and copies track ids into
 * static fields of CollectionActivity. An opened push notification launches the activity named in
 * its JSON, or else opens the default URL in a browser. It also resolves a data directory and
 * forwards logged exceptions to the crash service.
 */
package com.evlevan.crossdj;

import android.Manifest;
import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.evlevan.common.app.AppExecutors;
import com.evlevan.common.app.MvApplication;
import com.evlevan.common.controllers.MobileServices;
import com.evlevan.common.db.MvCollectionController;
import com.evlevan.common.db.SessionManager;
import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.media.MediaInfo;
import com.evlevan.common.media.MediaQueue;
import com.evlevan.crossdj.billing.CrossBillingController;
import com.evlevan.crossdj.db.CrossCollectionController;
import com.evlevan.crossdj.db.CrossSessionManager;
import com.evlevan.crossdj.samplepacks.CrossDJSamplePacksManager;
import com.evlevan.crossdj.utils.ThemeUtils;

import java.io.File;

import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

public class CrossDJApplication extends MvApplication implements AutomixEngine.AutomixTrackListener {


    /**************************
    Properties
     */
    public static final String AdTestDevice = "1032AC967E56C1D80542B080DDE9BA3F";

    /**
     * Chosen once at class load from the running SDK level: READ_EXTERNAL_STORAGE from Android R
     * on, WRITE_EXTERNAL_STORAGE below it. CrossDJStore checks this permission before showing
     * anything.
     */
    public static final String STORAGE_PERMISSION = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
            Manifest.permission.READ_EXTERNAL_STORAGE : Manifest.permission.WRITE_EXTERNAL_STORAGE;


    public static boolean sSessionAlreadyPresentedMVAds = false;


    /**
     * Created in onCreate with this application registered as its track listener; null before
     * that.
     */
    public AutomixEngine automixEngine = null;
    public static AppExecutors appExecutors = new AppExecutors();
    /**************************
    Initialization
    */
    @Override
    public void onCreate(){
        super.onCreate();

        // The static context is set before any of the singletons below is created.
        CrossDJApplication.setContext( getApplicationContext() );
        SongsSynchronizer.createInstance( this );

        ThemeUtils.initPlayerThemes( this );

        instantiateSingletons();

        automixEngine = new AutomixEngine( this );
        automixEngine.registerAutomixTrackListener( this );

        CrossBillingController.Companion.createInstance( this );
        CrossDJSamplePacksManager.createInstance( this );

        // The push callback goes through handleNotificationOpened, which hands the payload and
        // fallback URL to onNotificationOpened.
        MobileServices.Push.INSTANCE.initializePushService( this, getString( R.string.push_app_id ),
                ( json, url ) -> handleNotificationOpened( this, json, url ) );
    }


    @Override
    protected void instantiateSingletons() {
        // The media queue is pointed at the automix queue table, and both factories are registered
        // before SessionManager.getInstance is first called here.
        MediaQueue.MEDIA_QUEUE_URI = CrossMediaStore.AutomixQueue.CONTENT_URI;
        SessionManager.setFactory( new CrossSessionManager.CrossSessionManagerFactory() );
        MvCollectionController.setFactory( new CrossCollectionController
                .CrossCollectionControllerFactory() );

        SessionManager.getInstance( this );
    }

    /**************************
    Release
    */
    @Override
    public void finalize(){
        // Tears down the shared mix session when the runtime finalizes this object.
        MixSession.destroy();
    }


    /**************************
    Public Functions
    */
    public static Context getContext() {
        // Returns whatever setContext last stored, which is null until onCreate has run.
        return mContext;
    }

    public static void setContext(Context mContext) {
        CrossDJApplication.mContext = mContext;
    }

    //Pass context reference to other objects of the App
    private static Context mContext;

    /**************************
    Object "Getters"
    */

    public String getApplicationName() {
        Resources resources = this.getResources();

        return resources.getString( R.string.app_name );
    }


    /**************************
      Overrides
    */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the context handed to MultiDex is already
        // attached.
        MultiDex.install(this);
    }


    /**************************
    Notifications
    */

    public static void handleNotificationOpened(CrossDJApplication caller, JSONObject json, String defaultURL) {
        // Static bridge used by the push callback set up in onCreate.
        caller.onNotificationOpened( json, defaultURL );
    }


    /**
     * Returns the platform specific application data dir.
     * <p/>
     * If the supplied context is null, null is returned.
     * <p/>
     * This will return a valid directory or null.
     *
     * @param context
     * @return the platform specific data dir as a {@link File}
     */
    public static File getApplicationDataDir(Context context) {
        // A null context gives null. The external files dir is tried when storage is mounted or
        // not removable. If that yields null, the app's internal dataDir is used, and null is
        // returned only when both are missing.
        if (context == null) {
            return null;
        }
        String filesDir = null;
        // don't use external storage if it isn't mounted
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // get external files dir
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir != null) {
                filesDir = externalFilesDir.getPath();
            }
        }
        if (filesDir == null) {
            // did't get files dir from external storage, use internal storage.
            filesDir = context.getApplicationInfo().dataDir;
        }
        if (filesDir == null) {
            return null;
        } else {
            return new File(filesDir);
        }
    }


    /**************************
    Events
    */
    // Automix events
    @Override
    public void automixTrackLoaded(int playerIndex, MediaInfo trackInfo) {
        // Index 0 updates player A's id; every other index updates player B's.
        if (playerIndex == 0) {
            CollectionActivity.trackLoadedPlayerAStr = trackInfo.mvUniqueId;
        } else {
            CollectionActivity.trackLoadedPlayerBStr = trackInfo.mvUniqueId;
        }
    }

    @Override
    public void automixTrackStarted(int playerIndex, MediaInfo trackInfo) {
        // The started track becomes the current automix track and is appended to trackPlayed once
        // per start event.
        CollectionActivity.trackAutomixPlayingStr = trackInfo.mvUniqueId;
        CollectionActivity.trackPlayed.add(CollectionActivity.trackAutomixPlayingStr);
    }

    // Stops the automix and clears the currently playing automix track
    public void automaticStopAutomix() {
        automixEngine.stopAutoMix();
        CollectionActivity.trackAutomixPlayingStr = null;
    }


    /**************************
    Private Functions
    */
    private void launchActivity (String holdingClass, String stringExtra) throws ClassNotFoundException {
        // holdingClass must be a fully qualified class name; an unknown one throws
        // ClassNotFoundException before anything starts. The target activity replaces any existing
        // task.
        Intent intent = new Intent (getApplicationContext(), Class.forName (holdingClass));
        if (stringExtra != null)
            intent.putExtra ("additionalData", stringExtra);
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // With no mix session, CrossDJActivity is placed beneath the target in a built back stack,
        // so leaving the target lands on it. Otherwise the target starts on its own.
        if (MixSession.getInstance() == null) {
            final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create (getApplicationContext());
            Intent parentIntent = new Intent (getApplicationContext(), CrossDJActivity.class);
            parentIntent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            taskStackBuilder.addNextIntentWithParentStack (parentIntent);
            taskStackBuilder.addNextIntentWithParentStack (intent);
            taskStackBuilder.startActivities ();
        } else {
            startActivity (intent);
        }
    }

    /**
     * webviewURL wins over pageToShow when both are present: the URL opens in NotificationWebview
     * as additionalData, while pageToShow is taken as a class name. goodJsonRead is set before
     * launching, so a failed launch, e.g. an unknown class, is only printed and never falls back
     * to the browser.
     */
    private void onNotificationOpened(@Nullable JSONObject json, @Nullable String defaultURL) {
        boolean goodJsonRead = false;
        try {
            if (null != json && (json.has ("webviewURL")
                    || json.has ("pageToShow"))) {
                goodJsonRead = true;
                // check for WebviewURL
                if (json.has ("webviewURL")) {
                    launchActivity ("com.evlevan.crossdj.NotificationWebview", json.getString ("webviewURL"));
                } else if (json.has ("pageToShow")) {
                    launchActivity (json.getString ("pageToShow"), null);
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace ();
        }

        // Reached for null JSON or JSON without either key. The default URL opens in an app
        // handling ACTION_VIEW; nothing happens if the URL is null or empty or no app resolves it.
        if (!goodJsonRead && !TextUtils.isEmpty (defaultURL)) {
            final Intent browserOpener = new Intent (Intent.ACTION_VIEW, Uri.parse (defaultURL));
            browserOpener.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
            if (browserOpener.resolveActivity (getPackageManager ()) != null) {
                startActivity (browserOpener);
            }
        }
    }


    /**************************
    Listeners
    */
    @Override
    protected void activityShown(Activity activity) {
        // The splash screen is left out of the parent's shown and hidden tracking; every other
        // activity is passed on.
        if (activity instanceof SplashScreenActivity)
            return;
        super.activityShown (activity);
    }

    @Override
    protected void activityHidden(Activity activity) {
        if (activity instanceof SplashScreenActivity)
            return;
        super.activityHidden (activity);
    }

    /**************************
    Logger
    */
    @Override
    public void logException(Throwable t) {
        // Logs through the parent first, then reports to the crash service.
        super.logException(t);

        MobileServices.Crash.INSTANCE.logException( t );
    }
}

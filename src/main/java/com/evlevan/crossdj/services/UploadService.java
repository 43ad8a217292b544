/*
 * Shows a toast and an ongoing notification with a progress bar for each upload run by the mix
 * session's remote media, and cancels an upload when the notification's cancel action is tapped.
 * When the session mode changes, the service attaches its start, terminate and cancel callbacks to
 * the remote media, and detaches them again just before the next change. Each started upload gets
 * an UploadNotificationTask that receives progress calls and is kept in a map by its upload key.
 * On terminate or cancel, that task is detached, its notification is set to a final state, and its
 * map entry is dropped.
 */
package com.evlevan.crossdj.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.common.utils.Utils;
import com.evlevan.crossdj.R;

import java.util.HashMap;
import java.util.Map;

public class UploadService extends Service implements MixSession.ModeListener {
    /**
     * The cancel action and the upload-key extra that each notification's PendingIntent carries,
     * read back in onStartCommand.
     */
    private static final String CANCEL_UPLOAD_KEY = "cancel_upload";
    private static final String UPLOAD_KEY = "upload_key";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps each upload key to its notification task; entries are added in taskStarted, removed on
     * terminate or cancel, and all cleared in modeWillChange.
     */
    private Map<String, UploadNotificationTask> mUploadNotifMap = new HashMap<>();
    /**
     * Created in onCreate on the main looper so toasts raised on other threads can be posted back
     * to it.
     */
    Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        MixSession.registerModeListener(this);
        mainHandler = new Handler(getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MixSession.unRegisterModeListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intent is null when the system restarts the service, so only a non-null intent with the
        // cancel action is acted on.
        int superStart = super.onStartCommand(intent, flags, startId);
        if (intent != null && TextUtils.equals(intent.getAction(), CANCEL_UPLOAD_KEY)) {
            String uploadKey = intent.getStringExtra(UPLOAD_KEY);
            // Without a live mix session, the cancel request is dropped.
            if (MixSession.getDjMixInstance() != null)
                MixSession.getDjMixInstance().remoteMedia().cancelUpload(uploadKey);
        }
        return superStart;
    }

    private void registerNativeListeners() {
        // The string arguments match the callback methods taskStarted, taskTerminated and
        // taskCancelled below, so renaming either side breaks the link.
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_STARTED,
                "taskStarted", this);
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_TERMINATED,
                "taskTerminated", this);
        MixSession.getDjMixInstance().remoteMedia().registerListener(DjMixRemoteMedia.ListenableParam.GLOBAL_UPLOAD_CANCELLED,
                "taskCancelled", this);
    }


    private void unRegisterNativeListeners() {
        MixSession.getDjMixInstance().remoteMedia().unRegisterListener(this);
        // Each per-upload progress listener is detached before the map is cleared, so no task
        // stays attached to an upload the service no longer tracks.
        for (Map.Entry<String, UploadNotificationTask> stringUploadNotificationTaskEntry : mUploadNotifMap.entrySet()) {
            String uploadKey = stringUploadNotificationTaskEntry.getKey();
            UploadNotificationTask uploadNotificationTask = stringUploadNotificationTaskEntry.getValue();
            MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadKey, uploadNotificationTask);
        }
        mUploadNotifMap.clear();
    }

    private void showToastTaskDesc(String uploadKey, int formatStringRes) {
        // The key must contain a colon, or substring(0, -1) throws; for "svc:id:track" the service
        // name is "svc" and the upload name is "track", and with a single colon ("svc:track")
        // everything after it becomes the upload name.
        int indexColon = uploadKey.indexOf(":");
        final String formatedServiceName = uploadKey.substring(0, indexColon);
        String sub = uploadKey.substring(indexColon + 1);
        indexColon = sub.indexOf(":");
        final String formatedUploadName = sub.substring(indexColon + 1);
        // The format resource receives the upload name first, then the service name.
        final String stringMessage = this.getString(formatStringRes, formatedUploadName, formatedServiceName);
        Looper serviceLooper = getMainLooper();
        // Toasts must be shown from a looper thread, so calls arriving on any other thread are
        // posted to the main handler.
        boolean isOnMainLooper = Looper.myLooper() == serviceLooper;
        if (isOnMainLooper)
            Toast.makeText(UploadService.this, stringMessage, Toast.LENGTH_LONG).show();
        else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UploadService.this, stringMessage, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    protected void taskCancelled(String uploadKey) {
        showToastTaskDesc(uploadKey, R.string.upload_file_to_service_cancelled);
        // Passing true selects the cancelled wording in the final notification.
        detachAndRemoveUploadNotif(uploadKey, true);
    }

    protected void taskStarted(String uploadKey) {
        showToastTaskDesc(uploadKey, R.string.upload_file_to_service_started);

        // Same key parsing as in showToastTaskDesc, giving the service and upload names for the
        // notification title.
        int indexColon = uploadKey.indexOf(":");
        final String formatedServiceName = uploadKey.substring(0, indexColon);
        String sub = uploadKey.substring(indexColon + 1);
        indexColon = sub.indexOf(":");
        final String formatedUploadName = sub.substring(indexColon + 1);
        UploadNotificationTask uploadTask = new UploadNotificationTask(this, formatedServiceName, formatedUploadName, uploadKey);
        String javaClassName = UploadNotificationTask.class.getName();
        // JNI names classes with slashes, and "(F)V" is the JNI descriptor of taskProgress(float),
        // which is what receives the "upload_progress" events.
        String nativeClassName = javaClassName.replace('.', '/');
        MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadKey, "upload_progress",
                nativeClassName,
                "taskProgress", "(F)V", uploadTask);
        // A second start with the same key replaces the stored task, and the earlier one is no
        // longer tracked for detaching.
        mUploadNotifMap.put(uploadKey, uploadTask);

    }

    protected void taskTerminated(String uploadKey) {
        showToastTaskDesc(uploadKey, R.string.upload_file_to_service_terminated);
        // Passing false selects the finished wording.
        detachAndRemoveUploadNotif(uploadKey, false);

    }

    /**
     * Holds one upload's notification builder so progress and final-state updates reuse the same
     * title, cancel action and notification tag.
     */
    public static class UploadNotificationTask {

        private final NotificationManager mNotificationManager;
        private final String mServiceName;
        private final String mUploadKey;
        private final String mTitleName;
        private final Notification.Builder mBuilder;
        private final Context mContext;

        public UploadNotificationTask(Context context, String serviceName, String titleName,
                                      String uploadKey) {
            mServiceName = serviceName;
            mTitleName = titleName;
            mUploadKey = uploadKey;
            mContext = context;
            mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(context);
            // Notification channels are required from Oreo on; creating the "upload" channel again
            // with the same id does not add a second channel.
            if (Utils.hasOreo()) {
                mNotificationManager.createNotificationChannel(new NotificationChannel("upload", context.getString(R.string.upload_mix), NotificationManager.IMPORTANCE_LOW));
                mBuilder.setChannelId("upload");
            }
            mBuilder.setContentTitle(context.getResources().getString(R.string.upload_file_to_service, titleName, serviceName));
            mBuilder.setContentText(context.getString(R.string.upload_in_progress));
            Intent intent = new Intent(context, UploadService.class);
            intent.setAction(CANCEL_UPLOAD_KEY);
            intent.putExtra(UPLOAD_KEY, uploadKey);
            // From Android 12 a PendingIntent must declare its mutability.
            int intentFlags = Utils.hasAndroid12() ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE :
                    PendingIntent.FLAG_UPDATE_CURRENT;
            // Using the key's hash as the request code keeps one PendingIntent per upload, so
            // FLAG_UPDATE_CURRENT does not rewrite another upload's key extra.
            PendingIntent pendingIntent = PendingIntent.getService(context.getApplicationContext(), uploadKey.hashCode(), intent, intentFlags);
            mBuilder.addAction(R.drawable.inseted_picto_cancel, context.getString(R.string.cancel_upload), pendingIntent);
            mBuilder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
            // Ongoing keeps the notification from being swiped away while the upload runs; the
            // final-state methods turn this off.
            mBuilder.setOngoing(true);
        }

        // Called from native code with the upload progress in percent
        private void taskProgress(float progress) {
            Intent intent = new Intent(CANCEL_UPLOAD_KEY);
            intent.putExtra(UPLOAD_KEY, mUploadKey);
            // Progress is in percent and truncated, so 42.7 shows as 42 of 100.
            mBuilder.setProgress(100, (int) progress, false);
            // The upload key is the tag, with id 0, so every upload has its own notification and
            // each update replaces it.
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }

        public void notifiyTaskCanceled() {
            // Zero max and value remove the progress bar from the notification.
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(R.string.upload_canceled));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }

        public void notifiyTaskFinished() {
            mBuilder.setProgress(0, 0, false);
            mBuilder.setContentText(mContext.getString(R.string.upload_finished));
            mBuilder.setOngoing(false);
            mNotificationManager.notify(mUploadKey, 0, mBuilder.build());
        }
    }

    private void detachAndRemoveUploadNotif(String uploadKey, boolean cancelled) {
        // A key with no stored task, such as an upload started before the callbacks were attached,
        // does nothing here.
        UploadNotificationTask uploadNotificationTask = mUploadNotifMap.get(uploadKey);
        if (uploadNotificationTask != null) {
            MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadKey, uploadNotificationTask);
            if (cancelled)
                uploadNotificationTask.notifiyTaskCanceled();
            else
                uploadNotificationTask.notifiyTaskFinished();
            mUploadNotifMap.remove(uploadKey);
        }
    }

    @Override
    public void modeHasChanged() {
        // Re-attaches the global upload callbacks once the new mode is active.
        registerNativeListeners();
    }

    @Override
    public void modeWillChange() {
        // Detaches everything while the current remote media is still reachable.
        unRegisterNativeListeners();
    }
}

/*
 * Shows upload status for one mix file on each of the first two remote services. For each service
 * it finds the child layout tagged with the service name, wires its cancel button, and registers
 * this view and the progress bar as listeners on the upload task keyed "serviceName:filePath".
 * Each registration passes a class path, method name and JNI-style signature, so events reach
 * taskStarted, taskCancelled and taskTerminated here and the progress bar's own methods. Listeners
 * are added on attach and after a path change, removed on detach and before a path change, and the
 * callbacks show or hide the service's layout.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evlevan.common.djmix.MixSession;
import com.evlevan.common.djmix.api.DjMixRemoteMedia;
import com.evlevan.crossdj.R;

public class MixUploadLayout extends RelativeLayout {
    public MixUploadLayout(Context context) {
        super(context);
    }

    public MixUploadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MixUploadLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    String mFilePath;

    /**
     * add true registers listeners and false unregisters them. Without a file path the method does
     * nothing.
     */
    private void manageNativeListeners(boolean add){
        if(mFilePath == null)
            return;

        // Only the first two RemoteServices values are handled.
        for (int i = 0; i < 2; i++) {
            DjMixRemoteMedia.RemoteServices remoteService = DjMixRemoteMedia.RemoteServices.values()[i];
            String serviceName = MixSession.getDjMixInstance().remoteMedia().getServiceName(remoteService);
            // With service name "svc" and path "/m/a.mp3", the key is "svc:/m/a.mp3".
            final String uploadTaskKey = serviceName+":"+mFilePath;
            // A child must carry a tag equal to the service name for the lookup to find it.
            RelativeLayout loadingLayout = ((RelativeLayout) findViewWithTag(serviceName));
            View progressBar = loadingLayout.findViewById(R.id.uploadProgressBar);

            View cancelBtn = loadingLayout.findViewById(R.id.uploadCancelBtn);
            // The click listener is replaced on every call, including unregistering, and captures
            // that call's task key.
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MixSession.getDjMixInstance().remoteMedia().cancelUpload(uploadTaskKey);
                }
            });

            // Without a progress bar in the service layout, no listener is registered or removed
            // for that service.
            if(progressBar == null)
                continue;

            if(add){
                // The returned value is treated as whether an upload is in progress. Only then is
                // the layout shown and the other listeners attached; otherwise it is hidden.
                boolean mixUploadInProgress = MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_started", "widgets/MixUploadLayout", "taskStarted", "(Ljava/lang/String;)V", this);
                if(mixUploadInProgress) {
                    loadingLayout.setVisibility(VISIBLE);

                    // "(F)V" names a method that takes a float and returns nothing, and
                    // "(Ljava/lang/String;)V" one that takes a String.
                    MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_progress", "widgets/UploadProgressBar", "taskProgressListener", "(F)V", (UploadProgressBar)progressBar);
                    MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_started", "widgets/UploadProgressBar", "taskStarted", "(Ljava/lang/String;)V", (UploadProgressBar)progressBar);
                    MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_cancelled", "widgets/MixUploadLayout", "taskCancelled", "(Ljava/lang/String;)V", this);
                    MixSession.getDjMixInstance().remoteMedia().registerListenerToUploadTask(uploadTaskKey, "upload_terminated", "widgets/MixUploadLayout", "taskTerminated", "(Ljava/lang/String;)V", this);
                }
                else
                    loadingLayout.setVisibility(GONE);
            } else {
                // Both the progress bar and this view are detached from the task keyed by the
                // current path.
                MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskKey, progressBar);
                MixSession.getDjMixInstance().remoteMedia().unRegisterListenerFromUploadTask(uploadTaskKey, this);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        manageNativeListeners(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        manageNativeListeners(false);
    }

    public void setFilePath(String filePath){
        // Holds this object's monitor so that unregistering the old path, storing the new one and
        // registering it happen as one step.
        synchronized (this){
            manageNativeListeners(false);
            mFilePath = filePath;
            manageNativeListeners(true);
        }
    }

    /**
     * Callbacks receive the service name, which is used as the tag to find that service's layout.
     */
    protected void taskCancelled(String serviceName){
        Log.i("Upload", "Task Cancelled ");
        RelativeLayout loadingLayout = ((RelativeLayout) findViewWithTag(serviceName));
        if(loadingLayout != null)
            loadingLayout.setVisibility(GONE);
    }

    protected void taskStarted(final String finalServiceName){
        RelativeLayout loadingLayout = ((RelativeLayout) findViewWithTag(finalServiceName));
        if(loadingLayout != null) {
            loadingLayout.setVisibility(VISIBLE);
            final TextView textView = (TextView) loadingLayout.findViewById(R.id.uploadDescription);
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textView.setText("Uploading to " + finalServiceName);
                }
            });
        }
    }
    /**
     * Hides the service's layout once the upload task ends.
     */
    protected void taskTerminated(String serviceName){
        RelativeLayout loadingLayout = ((RelativeLayout) findViewWithTag(serviceName));
        if(loadingLayout != null)
            loadingLayout.setVisibility(GONE);
    }
}

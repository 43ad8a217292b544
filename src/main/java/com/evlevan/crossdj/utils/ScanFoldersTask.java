/*
 * Collects the paths of files under one root folder on a background thread, then hands them to the
 * Android media scanner and reports the outcome with toasts. A progress dialog shown in
 * onPreExecute stays up through both the folder walk and the media scan, and dismissing it, by its
 * Cancel button or otherwise, cancels the task. doInBackground walks the tree with computeFiles.
 * onPostExecute either starts launchMediaScanner or reports failure. The scanner callbacks count
 * down to the last file, then post the result to the thread that built the task.
 */
package com.evlevan.crossdj.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.evlevan.crossdj.R;
import com.evlevan.crossdj.SongsSynchronizer;
import com.evlevan.crossdj.loaders.FileLoader;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class ScanFoldersTask extends AsyncTask<File, Void, String[]> {


    ProgressDialog scanDialog;
    private final Context mContext;
    /**
     * Bound to the looper of the thread that constructs the task, so the task must be built on a
     * thread with a looper; scanner callbacks post their toasts through it.
     */
    private Handler mMainThreadHandler = new Handler();

    public ScanFoldersTask(Context context) {
        mContext = context;
        scanDialog = new ProgressDialog(context, R.style.CrossDJDialogSpecial);
        scanDialog.setMessage(mContext.getString(R.string.scanning_files_it_can_take_time));
        scanDialog.setCanceledOnTouchOutside(false);
        scanDialog.setButton(DialogInterface.BUTTON_NEUTRAL, mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // Every dismissal lands here, including those in onPostExecute and the scan callback;
        // cancel(false) on a task that has already finished does nothing, so only a dismissal
        // during the folder walk leads to onCancelled.
        scanDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancel(false);
            }
        });
    }

    @Override
    protected void onPreExecute() {
        if (scanDialog != null)
            scanDialog.show();
    }

    @Override
    protected void onPostExecute(String[] result) {
        if (result != null && result.length > 0) {
            // On success the dialog stays open until the last scanner callback. An empty array,
            // when no accepted file was found, or null, when no root was passed, gets the failure
            // toast instead.
            launchMediaScanner(result);
        } else {
            if (scanDialog != null)
                scanDialog.dismiss();
            Toast.makeText(mContext, R.string.folder_scan_has_failed_try_later,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void launchMediaScanner(String[] result) {
        final int fileSize = result.length;
        MediaScannerConnection.scanFile(mContext.getApplicationContext(), result, null, new MediaScannerConnection.OnScanCompletedListener() {

            // Counts down once per callback, starting from the number of paths. With three paths,
            // the third callback takes it from 1 to 0, and only then is the outcome reported,
            // judged by that last callback's uri alone.
            private int progressionIndex = fileSize;

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (mContext == null)
                    return;

                progressionIndex--;
                if (progressionIndex <= 0) {
                    if (scanDialog != null)
                        scanDialog.dismiss();
                    if (uri == null) {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mContext, R.string.folder_scan_has_failed_try_later,
                                            Toast.LENGTH_SHORT).show();
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                    } else {
                        mMainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(mContext, R.string.file_scanning_completed,
                                            Toast.LENGTH_SHORT).show();
                                    SongsSynchronizer.runSynchronization(false);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    @Override
    protected void onCancelled() {
        if (scanDialog != null)
            scanDialog.dismiss();
        Toast.makeText(mContext, R.string.folder_scan_has_been_cancelled, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String[] doInBackground(File... params) {
        if (params != null && params.length > 0) {
            final File root = params[0];
            List<String> res = new ArrayList<>();
            computeFiles(root, res, new FileLoader.SoundtrackFilter());
            final int resultListSize = res.size();
            if (isCancelled())
                return null;
            return res.toArray(new String[resultListSize]);
        }
        return null;
    }

    private void computeFiles(File directory, List<String> res, FileFilter filter) {
        // A .nomedia marker skips this folder and its whole subtree. listFiles returns null for
        // unreadable folders, and the filter also decides which subfolders get descended into.
        final File nomediaFile = new File(directory, ".nomedia");
        if (nomediaFile.exists())
            return;

        File[] filesInDirectory = directory.listFiles(filter);
        if (filesInDirectory == null || filesInDirectory.length <= 0)
            return;
        for (int i = 0; i < filesInDirectory.length; i++) {
            if (isCancelled())
                return;
            if (filesInDirectory[i].isDirectory())
                computeFiles(filesInDirectory[i], res, filter);
            else
                res.add(filesInDirectory[i].getPath());
        }
    }
}

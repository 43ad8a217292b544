/*
 * Keeps track of the sample packs being downloaded from the store and imports each one when its
 * download ends. The store hands it each DownloadManager id with the pack's product id
 * (putNewDownload); the ids are kept in the preferences so that a download which ends while the app
 * is away is imported on the next start (retrieveDownloadsIfAny). A finished download is a zip
 * archive in the private import folder: it is unpacked into the sampler's samples folder (one bank
 * folder, holding presets.json and the samples), recorded in the samplePacks table (product_id,
 * local_path) and the sampler's bank list is refreshed, then the listener hears of it. DownloadManager
 * tells of a finished download through DownloadCompleteReceiver.
 */
package com.evlevan.crossdj.samplepacks;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.evlevan.common.djmix.DjMixSamplesManager;
import com.evlevan.common.djmix.DjMixSession;
import com.evlevan.crossdj.CrossMediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrossDJSamplePacksManager {

    private static final String TAG = "SamplePacksManager";
    /** The folder, under the app's external files folder, where packs are downloaded. */
    private static final String IMPORT_DIR = "samples_import";
    private static final String PREFS_NAME = "sample_packs";
    private static final String PENDING_DOWNLOADS_KEY = "pending_downloads";

    private static CrossDJSamplePacksManager instance;

    private final Context appContext;
    /** Download id to product id, for the downloads not yet imported. */
    private final Map<Long, String> downloads = new HashMap<>();
    private final Executor importExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadListener downloadListener;

    private CrossDJSamplePacksManager(Context context) {
        appContext = context.getApplicationContext();
        readDownloads();
    }

    public static synchronized void createInstance(Context context) {
        if (instance == null)
            instance = new CrossDJSamplePacksManager(context);
    }

    public static CrossDJSamplePacksManager getInstance() {
        return instance;
    }

    /**
     * @return the import folder's name, as DownloadManager.Request.setDestinationInExternalFilesDir
     * takes it, or null when there is no external files folder
     */
    @Nullable
    public String getPrivateImportDir(Context context) {
        File dir = context.getExternalFilesDir(IMPORT_DIR);
        if (dir == null || (!dir.exists() && !dir.mkdirs()))
            return null;
        return IMPORT_DIR;
    }

    public synchronized void putNewDownload(long downloadID, String productID) {
        downloads.put(downloadID, productID);
        writeDownloads();
    }

    public synchronized void removeDownload(long downloadID) {
        if (downloads.remove(downloadID) != null)
            writeDownloads();
    }

    public synchronized long getDownloadIDFromSku(String productID) {
        for (Map.Entry<Long, String> entry : downloads.entrySet()) {
            if (entry.getValue().equals(productID))
                return entry.getKey();
        }
        return -1;
    }

    public void setDownloadListener(@Nullable DownloadListener listener) {
        downloadListener = listener;
    }

    /**
     * Imports the downloads that ended while nobody listened, and forgets those that failed or that
     * DownloadManager no longer knows.
     */
    public void retrieveDownloadsIfAny(Context context) {
        Long[] ids;
        synchronized (this) {
            ids = downloads.keySet().toArray(new Long[0]);
        }
        for (long downloadID : ids) {
            int status = queryStatus(downloadID, null);
            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED || status < 0)
                handleFinishedDownload(downloadID);
        }
    }

    private void handleFinishedDownload(final long downloadID) {
        final String productID;
        synchronized (this) {
            productID = downloads.get(downloadID);
        }
        if (productID == null)
            return;

        String[] localUri = new String[1];
        int status = queryStatus(downloadID, localUri);
        final File archive = localUri[0] == null ? null : new File(Uri.parse(localUri[0]).getPath());
        if (status != DownloadManager.STATUS_SUCCESSFUL || archive == null) {
            if (archive != null)
                archive.delete();
            removeDownload(downloadID);
            notifyDownloadDone(downloadID, null, false);
            return;
        }

        final DjMixSamplesManager samplesManager = DjMixSession.instance.samplesManager(0);
        final File samplesDir = samplesManager.getSampleBankDir(null);
        importExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String localPath = null;
                try {
                    localPath = unpack(archive, samplesDir, productID);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot import the pack " + productID, e);
                }
                archive.delete();
                if (localPath != null) {
                    // A pack downloaded again replaces its row (product_id is unique).
                    appContext.getContentResolver().delete(CrossMediaStore.SamplePacks.CONTENT_URI,
                            "product_id=?", new String[]{productID});
                    ContentValues values = new ContentValues();
                    values.put("product_id", productID);
                    // The bank's path as the sampler lists it (new File(dir, name) of the samples
                    // folder's entry), so that deleting the bank there finds this row.
                    values.put("local_path", new File("", localPath).getPath());
                    appContext.getContentResolver().insert(CrossMediaStore.SamplePacks.CONTENT_URI, values);
                }
                final String finalLocalPath = localPath;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDownload(downloadID);
                        if (finalLocalPath != null)
                            samplesManager.refreshBankList();
                        notifyDownloadDone(downloadID, finalLocalPath, finalLocalPath != null);
                    }
                });
            }
        });
    }

    private void notifyDownloadDone(long downloadID, String localPath, boolean success) {
        DownloadListener listener = downloadListener;
        if (listener != null)
            listener.onDownloadDone(downloadID, localPath, success);
    }

    /**
     * @param localUri when not null, receives the downloaded file's URI
     * @return the download's DownloadManager status, or -1 when it is unknown
     */
    private int queryStatus(long downloadID, @Nullable String[] localUri) {
        DownloadManager dm = (DownloadManager) appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadID));
        if (cursor == null)
            return -1;
        try {
            if (!cursor.moveToFirst())
                return -1;
            if (localUri != null)
                localUri[0] = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
        } finally {
            cursor.close();
        }
    }

    /**
     * Unpacks a pack archive into the samples folder. An archive whose entries all lie in one
     * folder gives that bank folder; otherwise its entries go into a folder named after the product.
     *
     * @return the bank folder's path relative to the samples folder
     */
    private static String unpack(File archive, File samplesDir, String productID) throws IOException {
        String topFolder = null;
        boolean singleFolder = true;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                int slash = name.indexOf('/');
                String first = slash < 0 ? null : name.substring(0, slash);
                if (first == null || (topFolder != null && !topFolder.equals(first)))
                    singleFolder = false;
                topFolder = first;
            }
        }
        String localPath = singleFolder && topFolder != null ? topFolder : productID;
        File targetDir = singleFolder && topFolder != null ? samplesDir : new File(samplesDir, localPath);
        String canonicalSamplesDir = samplesDir.getCanonicalPath() + File.separator;

        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                File out = new File(targetDir, entry.getName());
                // An entry must land inside the samples folder.
                if (!out.getCanonicalPath().startsWith(canonicalSamplesDir))
                    throw new IOException("Entry outside the samples folder: " + entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    copy(zip, os, buffer);
                }
            }
        }
        if (!new File(samplesDir, localPath).isDirectory())
            return null;
        return localPath;
    }

    private static void copy(InputStream in, OutputStream out, byte[] buffer) throws IOException {
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
            out.write(buffer, 0, read);
    }

    private void readDownloads() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            JSONObject saved = new JSONObject(prefs.getString(PENDING_DOWNLOADS_KEY, "{}"));
            for (java.util.Iterator<String> it = saved.keys(); it.hasNext(); ) {
                String id = it.next();
                downloads.put(Long.parseLong(id), saved.getString(id));
            }
        } catch (JSONException | NumberFormatException e) {
            Log.e(TAG, "Cannot read the pending downloads", e);
        }
    }

    private void writeDownloads() {
        JSONObject saved = new JSONObject();
        try {
            for (Map.Entry<Long, String> entry : downloads.entrySet())
                saved.put(String.valueOf(entry.getKey()), entry.getValue());
        } catch (JSONException e) {
            Log.e(TAG, "Cannot save the pending downloads", e);
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(PENDING_DOWNLOADS_KEY, saved.toString()).apply();
    }

    /**
     * Hears DownloadManager's "download complete" (declared in the manifest: the download provider
     * sends it to the package that asked for the download).
     */
    public static final class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            CrossDJSamplePacksManager manager = getInstance();
            if (downloadID >= 0 && manager != null)
                manager.handleFinishedDownload(downloadID);
        }
    }

    public interface DownloadListener {
        void onDownloadDone(long downloadID, String localPath, boolean success);
    }
}

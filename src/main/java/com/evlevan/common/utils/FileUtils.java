/*
 * Static helpers for file-system work: recursive deletion and sizing, copying bundled assets to
 * storage, choosing a free file name, locating the app data, OBB and public music directories,
 * formatting byte counts and reading JSON files. Directory helpers prefer external storage when it
 * is mounted and fall back otherwise. On failure they return null or an empty string rather than
 * throwing. Asset copying recurses through the AssetManager listing, and copyFile does the byte
 * transfer for each file.
 */
package com.evlevan.common.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileUtils {

    /**
     * Locale.US symbols keep the decimal separator a dot whatever the device locale, so 1536 bytes
     * always prints as 1.50 KB.
     */
    private static final DecimalFormat fileSizeFormat = new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US));

    /**
     * Deletes everything below file, depth first. The given file or directory itself is deleted
     * only when clearPersistentDir is true, while nested entries are always deleted because the
     * recursion passes true.
     */
    public static void clearContent(File file, boolean clearPersistentDir) {
        if (file.isDirectory() && file.listFiles() != null) {
            File[] list = file.listFiles();
            for (File entry : list)
                clearContent(entry, true);
        }
        if (clearPersistentDir)
            file.delete();
    }

    private static void copyDirFromAsset(AssetManager assetManager, File assetSrcFile, File outDestFile) throws IOException {
        // Copies into the destination directory, creating it when missing; when it is neither
        // created nor already a directory, nothing from this asset directory is written.
        if (!outDestFile.mkdirs() && !outDestFile.isDirectory())
            return;
        for (String file : assetManager.list(assetSrcFile.getPath())) {
            File outFile = new File(outDestFile, file);
            File assetFile = new File(assetSrcFile, file);

            if (FileUtils.isAssetDirectory(assetManager, assetFile)) {
                copyDirFromAsset(assetManager, assetFile, outFile);
            } else {
                try (InputStream in = assetManager.open(assetFile.getPath());
                     OutputStream out = new FileOutputStream(outFile)) {
                    copyFile(in, out);
                }
            }
        }
    }

    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        // Copies in 1 KB chunks until end of stream, writing only the bytes actually read. Neither
        // stream is closed here.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Recursive delete on a directory.
     *
     * @param dir the directory to delete.
     * @return true if succeed, false if not.
     */
    public static boolean deleteDir(@NonNull File dir) {
        // listFiles returns null for a plain file, so such a file is simply removed by the final
        // delete.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Stops at the first entry that cannot be deleted and reports false, leaving
                    // the rest of the tree in place.
                    if (!deleteDir(file))
                        return false;
                } else if (!file.delete())
                    return false;
            }
        }
        return dir.delete();
    }

    public static String generateNonExistentFilename(File dir, String fileName, String extension, int maxIteration) {
        String fileNameWithExtension = fileName + (extension != null ? extension : "");
        File file = new File(dir, fileNameWithExtension);
        int index = 1;
        // A trailing (n) suffix made only of digits is stripped first, so numbering restarts from
        // the base name instead of stacking suffixes. A name that starts with "(" keeps its
        // suffix, because the "(" must be past index 0.
        int len = fileName.lastIndexOf(")");

        if (len == fileName.length() - 1) {
            int id = fileName.lastIndexOf("(");

            if (id > 0 && id + 1 < len &&
                    fileName.substring(id + 1, len).matches("\\d*"))
                fileName = fileName.substring(0, id);
        }

        // Example: for "mix(2)" with "mix(2).wav" and "mix(1).wav" taken, the base becomes "mix",
        // and the loop tries "mix(1).wav", then "mix(2).wav", then returns "mix(3).wav". A name
        // that does not exist yet is returned unchanged.
        while (file.exists()) {

            String currentFileName = fileName + "(" + index + ")" + (extension != null ? extension : "");
            index++;
            file = new File(dir, currentFileName);

            // Nota: 'maxIteration' stops the loop after 'maxIteration' attempts
            if (maxIteration > 0 && index >= maxIteration && file.exists()) {
                return null;
            }
        }

        return file.getName();
    }

    /**
     * Returns the application's external files directory, or its internal data
     * directory when external storage is unavailable.
     *
     * @param context an Android context
     * @return a File representing the application data directory
     */
    public static File getApplicationDataDir(Context context) {
        if (context == null) return null;
        String extOrInternalDataDir = null;
        // The external files directory is used only when storage is mounted and the call returns a
        // directory; otherwise the internal data directory is used.
        if (FileUtils.isExternalStorageWritable()) { // assume the storage is available
            File extAppDataDir = context.getExternalFilesDir(null);
            if (extAppDataDir != null)
                extOrInternalDataDir = extAppDataDir.getPath();
        }
        if (extOrInternalDataDir == null)
            extOrInternalDataDir = context.getApplicationInfo().dataDir;
        if (extOrInternalDataDir == null)
            return null;
        return new File(extOrInternalDataDir);
    }

    public static File getApplicationOBBDir(Context context) {
        if (context == null) return null;
        String extohbbDataDir = null;
        if (FileUtils.isExternalStorageWritable() || !Environment.isExternalStorageRemovable()) { // assume the storage is available
            // The OBB path is built from the external storage root and the package name, and it is
            // neither created nor checked for existence.
            extohbbDataDir = Environment.getExternalStorageDirectory()+ "/Android/obb/" +context.getPackageName();

        }
        if (extohbbDataDir == null)
            return null;
        return new File(extohbbDataDir);
    }

    public static String getDirExternal(Context context, String fileDirName) {
        File dir = getApplicationDataDir(context);
        if (dir == null)
            return null;
        dir = new File(dir, fileDirName);
        // Returns an empty string when the directory is missing and cannot be created, whereas
        // null means there is no data directory at all.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("CrossDJ Dir " + fileDirName, "Directory not created");
            return "";
        }
        return dir.getAbsolutePath();
    }

    // Computing the file size of a file
    public static long getFileSize(final File file) {
        if (file == null || !file.exists())
            return 0;
        if (!file.isDirectory())
            return file.length();
        // Make a queue to collect all the directories to search.
        List<File> dirs = new LinkedList<>();
        dirs.add(file);
        long result = 0;
        // Breadth-first walk with a queue instead of recursion. The length of every entry,
        // including directory entries, is added to the total.
        while (!dirs.isEmpty()) {
            File dir = dirs.remove(0);
            if (!dir.exists())
                continue; // Skip handling this dir
            // Get all the file[s] and directories here.
            File[] fileList = dir.listFiles();
            if (fileList == null || fileList.length == 0)
                continue;
            for (File child : fileList) {
                result += child.length(); // Sum the file size in bytes
                if (child.isDirectory())
                    dirs.add(child); // Add child directory to a queue for further
                // processing.
            }
        }
        return result;
    }

    public static String getMusicSubDir(Context context, String fileSubDirName) {
        if (!FileUtils.isExternalStorageWritable())
            return null;
        File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File dir = new File(rootDir, fileSubDirName);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e("CrossDJ Record Dir", "Directory not created");
            return "";
        }
        return dir.getAbsolutePath();
    }

    public static String getPresentableFileSize(float size) {
        int unitIndex = 0;
        final String[] units = new String[]{"B", "KB", "MB", "GB"};
        // Divides by 1024 while at least one whole 1024 remains, stopping at GB. For example,
        // 5,000,000 becomes 4882.8 and then 4.77, shown as 4.77 MB.
        while ((unitIndex < units.length - 1) && ((long) size / 1024) > 0) {
            size /= 1024;
            unitIndex++;
        }
        return fileSizeFormat.format(size) + " " + units[unitIndex];
    }

    public static String getPresentableFileSize(Long value) {
        // A null value gives an empty string instead of a size.
        return value == null ? "" : getPresentableFileSize((float) value);
    }

    public static boolean isAssetDirectory(AssetManager assetManager, File file) throws IOException {
        // An asset path counts as a directory only when AssetManager.list returns at least one
        // entry for it.
        return assetManager.list(file.getPath()).length > 0;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount reports false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static boolean isRemoteTrack(String path) {
        if (path == null) {
            return false;
        }
        // Decided by case-sensitive prefix alone.
        return path.startsWith("https://") || path.startsWith("remote-track://") || path.startsWith("http://");
    }

    public static JSONObject readJSONFile(File file) throws IOException, JSONException {
        return readJSONFileFromStream(new FileInputStream(file));
    }

    public static JSONObject readJSONFileFromStream(InputStream inputStream) throws IOException, JSONException {
        if (inputStream == null)
            return null;
        // The buffer is sized from available() and filled by a single read. The stream is closed
        // afterwards in every case, including on a JSON parse error.
        byte[] buffer = new byte[inputStream.available()];
        try {
            inputStream.read(buffer);
            return new JSONObject(new String(buffer, StandardCharsets.UTF_8));
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean updateFilesFromApk(Context context, String assetsPath, File filesPath) throws IOException {
        AssetManager assetManager = context.getAssets();
        // Top-level assets are written straight into filesPath, replacing any existing file of the
        // same name, while subdirectories go through copyDirFromAsset. It always returns true, and
        // failures surface as IOException.
        for (String file : assetManager.list(assetsPath)) {
            File outFile = new File(filesPath, file);
            File assetFile = new File(assetsPath, file);

            if (FileUtils.isAssetDirectory(assetManager, assetFile)) {
                copyDirFromAsset(assetManager, assetFile, outFile);
            } else {
                try (InputStream in = assetManager.open(assetFile.getPath());
                     OutputStream out = new FileOutputStream(outFile)) {
                    copyFile(in, out);
                }
            }
        }

        return true;
    }

}

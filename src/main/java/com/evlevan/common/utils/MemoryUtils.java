/*
 * Reads storage sizes through StatFs and RAM through ActivityManager, turns each into whole
 * megabytes, and formats them as "N MB" with the US locale so the digits never follow the device
 * language. External figures come from the external storage directory and read 0 unless it is
 * mounted; internal figures come from the data directory.
 */
package com.evlevan.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.util.Locale;

/**
 * Free and total sizes of the external and internal storage (in MB) and of the RAM.
 */
public class MemoryUtils {

    private static final long MB = 1024L * 1024L;

    private static long availableMb(File path) {
        StatFs stat = new StatFs(path.getPath());
        // Blocks times block size gives bytes, and the integer division by MB rounds down:
        // 1,500,000 free bytes give 1 MB. Multiplying before dividing keeps the partial block
        // sizes in the total.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / MB;
    }

    private static long totalMb(File path) {
        StatFs stat = new StatFs(path.getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong() / MB;
    }

    private static String mbString(long mb) {
        return String.format(Locale.US, "%d MB", mb);
    }

    /**
     * Free space of the external storage in MB, or 0 when it isn't mounted.
     */
    public static long getAvailableExternalMemorySize() {
        // Any state other than MEDIA_MOUNTED, including read-only mounting, returns 0 without
        // querying StatFs.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return availableMb(Environment.getExternalStorageDirectory());
    }

    public static long getTotalExternalMemorySize() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return totalMb(Environment.getExternalStorageDirectory());
    }

    public static String getAvailableExternalMemorySizeString() {
        return mbString(getAvailableExternalMemorySize());
    }

    public static String getTotalExternalMemorySizeString() {
        return mbString(getTotalExternalMemorySize());
    }

    public static String getAvailableInternalMemorySizeString() {
        return mbString(availableMb(Environment.getDataDirectory()));
    }

    public static String getTotalInternalMemorySizeString() {
        return mbString(totalMb(Environment.getDataDirectory()));
    }

    public static String GetRAMSizeString(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // totalMem is in bytes, so this division also rounds down to whole megabytes.
        return mbString(info.totalMem / MB);
    }
}

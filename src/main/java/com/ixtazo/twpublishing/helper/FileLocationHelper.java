/*
 * Finds where the app keeps downloaded files, which is its own external cache directory, and
 * checks free space on external storage before more downloads start.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileLocationHelper {

    private static final String TAG = "FileLocationHelper";

    public static File twipeBaseDirectory(Context context) {

        File path = context.getExternalCacheDir();

        // A .nomedia file tells the Android media scanner to skip this folder, which keeps cached
        // images out of gallery apps. It is created once, and a failure to create it is only
        // printed.
        File fileNoMedia = new File(path, ".nomedia");
        if (!fileNoMedia.exists()) {
            try {
                fileNoMedia = new File(path, ".nomedia");
                fileNoMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return path;

    }

    public static File splashAdvertiseImage(Context context) {

        File dir = twipeBaseDirectory(context);
        // Only builds the path; the file may not exist yet.
        File filePath = new File(dir, "splash_advertise.png");
        return filePath;

    }

    /**
     * Kijken of er genoeg ruimte over is om extra dingen te downloaden.
     */
    public static boolean freeMemoryAvailable(Context context) {

        Log.e(TAG, "getAvailableSpaceInMB " + getAvailableSpaceInMB());
        // More than 100 MB is required; exactly 100 returns false.
        if (getAvailableSpaceInMB() > 100) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Geeft terug hoeveel MB er nog vrij is.
     */
    public static long getAvailableSpaceInMB() {

        long freeSpace = 0;

        // Measures the volume at the external storage root, not the cache folder itself.
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting to long before multiplying keeps large volumes from overflowing an int. Example:
        // 50,000 blocks of 4096 bytes make 204,800,000 bytes, which integer division turns into
        // 195 MB.
        long bytesAvailable = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        freeSpace = bytesAvailable / (1024 * 1024);

        return freeSpace;

    }
}

package com.ixtazo.twpublishing.utils;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtility {

    private static final String TAG = "FileUtility";

    /**
     * Writes data (null gives an empty file) to file, replacing it and creating its folders.
     * Returns false when the file cannot be written.
     */
    public static boolean writeFileToSDCard(String data, File file) {
        file.getParentFile().mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                if (data != null)
                    out.write(data.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFileToSDCard " + file + ": " + e.getMessage());
            return false;
        }
    }
}

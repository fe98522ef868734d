package com.ixtazo.twpublishing.utils;

import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts a zip file into a directory, keeping the entries' relative paths.
 */
public class Unzipper {

    private static final String TAG = "Unzipper";

    private final String zipFilePath;
    private final String targetDirPath;

    public Unzipper(String zipFilePath, String targetDirPath) {
        this.zipFilePath = zipFilePath;
        this.targetDirPath = targetDirPath;
    }

    public void unzip() throws TWApiException {
        File targetDir = new File(targetDirPath);
        targetDir.mkdirs();
        try {
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zin.getNextEntry()) != null) {
                    File file = new File(targetDir, entry.getName());
                    String dirPath = targetDir.getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
                        throw new IOException("Entry outside target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    file.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int read;
                        while ((read = zin.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zin.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipFilePath + ": " + e.getMessage());
            throw new TWApiException("Unzip failed: " + e.getMessage());
        }
    }
}

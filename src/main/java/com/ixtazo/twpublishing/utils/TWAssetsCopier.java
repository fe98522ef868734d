/*
 * Copies the DefaultReader folder bundled in the app's assets onto storage on a background thread,
 * then reports the result to a listener. copyDefaultReaderFromAssets starts CopyAssetsTask, which
 * first deletes the existing default reader directory. It then walks the asset tree through
 * copyFileOrDir and copyFile into TWDownloadFileManager's HTML5 directory. Both helpers set the
 * shared mCopyFailed flag on error instead of stopping. The listener is read only once the copy
 * has finished.
 */
package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TWAssetsCopier {

    private static final String TAG = "TWAssetsCopier";
    private final Context mContext;
    /**
     * Optional; with none set the copy still runs but no result is reported.
     */
    private onAssetsCopierListener listener;
    // Set by a file or folder that could not be copied; the task then reports onApiException.
    private boolean mCopyFailed;

    /*
     * Instancia de TWAssetsCopier
     */
    public TWAssetsCopier(Context context) {
        mContext = context;
    }

    public void setOnAssetsCopierListener(onAssetsCopierListener listener) {
        this.listener = listener;
    }

    public void copyDefaultReaderFromAssets() {
        new CopyAssetsTask().execute();
    }

    /**
     * Works depth first, removing a directory's children before the directory itself, because
     * File.delete cannot remove a non-empty directory.
     */
    private void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                DeleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * AssetManager.list returns no entries for a plain file, so an empty result is copied as a
     * file. Otherwise the matching directory is made and each entry is visited with the path
     * extended, e.g. "DefaultReader" then "DefaultReader/<name>".
     */
    private void copyFileOrDir(String path) {
        Log.e(TAG, "path: " + path);
        AssetManager assetManager = mContext.getAssets();
        String assets[] = null;
        try {
            assets = assetManager.list(path);
            if (assets.length == 0) {
                copyFile(path);
            } else {
                File dir = new File(TWDownloadFileManager.getHtml5TODirectory(mContext), path);
                // mkdir creates only the last level, which is enough because the recursion reaches
                // each parent folder before its children.
                if (!dir.exists())
                    dir.mkdir();
                for (int i = 0; i < assets.length; ++i) {
                    copyFileOrDir(path + "/" + assets[i]);
                }
            }
        } catch (IOException ex) {
            Log.e("tag", "I/O Exception", ex);
            mCopyFailed = true;
        }

    }

    private void copyFile(String filename) {
        Log.e(TAG, "filename: " + filename);
        AssetManager assetManager = mContext.getAssets();

        InputStream in = null;
        OutputStream out = null;
        String newFileName = null;
        try {
            in = assetManager.open(filename);
            // The asset path is reused under the HTML5 directory, so the folder layout in assets
            // is reproduced there.
            newFileName = TWDownloadFileManager.getHtml5TODirectory(mContext) + "/" + filename;
            out = new FileOutputStream(newFileName);

            // Copies in 1024-byte chunks until read returns -1 at end of stream; each write uses
            // only the count actually read.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            in = null;
            out.flush();
            out.close();
            out = null;
        } catch (Exception e) {
            Log.e("tag", String.valueOf(e.getMessage()));
            mCopyFailed = true;
        }

    }

    private class CopyAssetsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... urls) {
            File defaultReaderDir = TWDownloadFileManager.getDefaultReaderDirectory(mContext);
            if (defaultReaderDir.exists()) {
                DeleteRecursive(defaultReaderDir);
            }
            copyFileOrDir("DefaultReader");
            // An incomplete copy is removed, so the next startup copies the reader again.
            if (mCopyFailed) {
                DeleteRecursive(defaultReaderDir);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.e(TAG, "COPY DONE");
            // onPostExecute runs on the main thread, so the listener is called there, with
            // onApiException if any step set mCopyFailed and onCompleted otherwise.
            if (listener != null) {
                if (mCopyFailed) listener.onApiException(new TWApiException("copy of the default reader failed", false));
                else listener.onCompleted();
            }
        }
    }

    /**
     * Callback pair for the copy result; subclasses implement both, and one of them is called per
     * finished copy when a listener is set.
     */
    public static abstract class onAssetsCopierListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);
    }

}

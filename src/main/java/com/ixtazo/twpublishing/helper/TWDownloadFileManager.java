package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;

/**
 * TWDownloadFileManager - All paths regarding to the file download directories for resources like covers, teaser images, html, etc
 */
public class TWDownloadFileManager {
    private static final   String TAG                     = "TWDownloadFileManager";

    /**
     * covers sits inside HTML5TO. Calling getHtml5TODirectory first creates that parent, which
     * mkdir needs because it creates only one level. The mkdir result is ignored.
     */
    public static File getCoverThumbnailDirectory(Context context) {
        File html5TODirectory = TWDownloadFileManager.getHtml5TODirectory(context);
        File targetFile = new File(html5TODirectory, "covers");

        if (!targetFile.exists()) {
            targetFile.mkdir();
        }

        return targetFile;
    }

    public static File getTeaserListDirectory(Context context) {
        File baseDirectory = FileLocationHelper.twipeBaseDirectory(context);
        File targetFile = new File(baseDirectory, "TeaserList");

        if (!targetFile.exists()) {
            targetFile.mkdir();
        }

        return targetFile;
    }

    /**
     * mkdir here succeeds only if the base directory already exists.
     */
    public static File getHtml5TODirectory(Context context) {
        File baseDirectory = FileLocationHelper.twipeBaseDirectory(context);
        File targetFile = new File(baseDirectory, "HTML5TO");

        if (!targetFile.exists()) {
            targetFile.mkdir();
        }

        return targetFile;
    }

    /* Get the directory for the default newspaper reader */
    public static File getDefaultReaderDirectory(Context context) {
        File html5TOFile = TWDownloadFileManager.getHtml5TODirectory(context);
        File targetFile = new File(html5TOFile,"DefaultReader");

        // getHtml5TODirectory has already created the parent, so a single-level mkdir is enough.
        if (!targetFile.exists())
        {
            targetFile.mkdir();
        }

        return targetFile;
    }

    /* Return the HTML entry file of the default reader, tablet or phone version */
    public static File getDefaultReaderHtmlFile(Context context) {
        File targetFile;

        File readerDirectory = TWDownloadFileManager.getDefaultReaderDirectory(context);
        // The tablet check alone picks the entry file. Neither file is checked for existence.
        if (TWUtils.isHoneycombTablet(context)) {
            targetFile =   new File(readerDirectory, "html/index.html");
        }
        else {
            targetFile =   new File(readerDirectory, "html/index_phone.html");
        }

        return targetFile;
    }

    /* Get the directory for the newspaper articles/content */
    public static File getHtml5TODirectoryForContentPackageId(Context context, int contentPackageID) {
        File applicationDirectory = TWDownloadFileManager.getHtml5TODirectory(context);

        File targetFile = new File(applicationDirectory, contentPackageID + "");

        if (!targetFile.exists()) {
            targetFile.mkdir();
        }
        return targetFile;
    }

    /* Get the directory for the newspaper articles/content */
    public static File getContentDirectoryForContentPackageId(Context context, int contentPackageID) {
        File applicationDirectory = TWDownloadFileManager.getHtml5TODirectory(context);

        // The path is nested twice, so ID 42 gives HTML5TO/42/42. mkdir creates only the last
        // level, so HTML5TO/42 must already exist, for example from
        // getHtml5TODirectoryForContentPackageId.
        File targetFile = new File(applicationDirectory, contentPackageID + "/" + contentPackageID);

        if (!targetFile.exists()) {
            targetFile.mkdir();
        }
        return targetFile;
    }
    
    /* Get the path for the cover image */
    public static File getContentPackageCoverThumbPathWithID(int contentPackageID, Context context) {
        // This returns a path only; for ID 42 it is covers/cover-42.jpg, and no file is created.
        File coverThumbnailDirectory = TWDownloadFileManager.getCoverThumbnailDirectory(context);
        File targetFile = new File(coverThumbnailDirectory, "cover-" + contentPackageID +".jpg");

        return targetFile;
    }

    /* Get the path for the cover image thumbnail
     * file name coversmall-<id>.jpg */
    public static File getContentPackageCoverThumbSmallPathWithID(int contentPackageID, Context context) {
        File coverThumbnailDirectory = TWDownloadFileManager.getCoverThumbnailDirectory(context);
        File targetFile = new File(coverThumbnailDirectory, "coversmall-" + contentPackageID +".jpg");

        return targetFile;
    }

    /* Get the path for the images inside the teaser list. */
    public static File getTeaserListThumbnailPathWithID(int id, Context context) {

        // This returns a path only; for ID 7 it is TeaserList/teaser-image-7.jpg.
        File targetDirectory = TWDownloadFileManager.getTeaserListDirectory(context);
        File targetFile = new File(targetDirectory, "teaser-image-" + id +".jpg");

        return targetFile;
    }
}

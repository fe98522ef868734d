package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;

import java.util.List;

/**
 * A grid adapter that is used to show the latest content packages in archive mode grid format.
 */
public class TWArchiveGridAdapter extends BaseAdapter {

    /**
     * Debugging tag
     */
    private static final String TAG = "DSArchiveAdapter";

    /**
     * A list of supported content packages, these are shown in the grid.
     */
    private final List<ContentPackage> mContentPackages;

    /**
     * Application context required to get resources.
     */
    private final Context mContext;

    /**
     * Listener to handle click and download actions of a grid item.
     */
    private onArchiveListener listener;

    /**
     * Current progress of download.
     */
    private int mDownloadProgress;

    /**
     * Max progress of download.
     */
    private int mDownloadMaxProgress;

    /**
     * Id of content package that is being downloaded.
     */
    private int mContentPackageDownloading;

    /**
     * Interface definition for a callback to be invoked when a grid cell is clicked.
     */
    public interface onArchiveListener {
        /**
         * Called whenever a content package has been clicked
         * @param pckg package that is clicked
         * @param position position in list of packages
         */
        public void downloadOrOpenContentPackage(ContentPackage pckg, int position);
    }

    /**
     * Constructor that sets resources.
     *
     * @param context         application context
     * @param contentPackages list of content packages that should be shown in grid
     */
    public TWArchiveGridAdapter(Context context, List<ContentPackage> contentPackages) {
        // The list is kept by reference. Changes to it show only after notifyDataSetChanged is
        // called.
        mContext = context;
        mContentPackages = contentPackages;
    }

    /**
     * Set listener for archive click events
     *
     * @param listener listener that should receive the events
     */
    public void setArchiveAdapterListener(onArchiveListener listener) {
        this.listener = listener;
    }

    /**
     * Get number of items in grid.
     *
     * @return number of items in list
     */
    @Override
    public int getCount() {
        return mContentPackages.size();
    }

    public void enableEditModus() {
        notifyDataSetChanged();
    }

    /**
     * Get content package that is related to the provided position.
     *
     * @param position of grid item
     * @return content package
     */
    @Override
    public ContentPackage getItem(int position) {
        return mContentPackages.get(position);
    }

    /**
     * Get item ID, not used now.
     *
     * @param position of grid item
     * @return 0
     */
    @Override
    public long getItemId(int position) {
        // Every cell reports id 0, so cells can only be told apart by position.
        return 0;
    }

    /**
     * Update current progress of download
     *
     * @param progress    current progress of download
     * @param maxProgress max progress of download
     */
    public void updateProgress(int progress, int maxProgress) {
        // The progress is drawn only in the cell whose package id was passed to
        // downloadContentPackageStart.
        mDownloadProgress = progress;
        mDownloadMaxProgress = maxProgress;
        notifyDataSetChanged();
    }

    /**
     * Update download progression
     *
     * @param contentPackageIdDownloaded id of the downloaded content package
     */
    public void downloadFinishedForContentpackageId(int contentPackageIdDownloaded) {
        // Sets the downloading id to -1 whatever id is passed, so afterwards no cell shows
        // progress.
        mContentPackageDownloading = -1;
        notifyDataSetChanged();
    }

    /**
     * Update content package.
     *
     * @param contentPackgeId id of content package that is to be downloaded
     */
    public void downloadContentPackageStart(int contentPackgeId) {
        // Progress is reset to 0 so the cell does not start at the previous download's value. The
        // max keeps its old value until updateProgress is called.
        mContentPackageDownloading = contentPackgeId;
        mDownloadProgress = 0;
        notifyDataSetChanged();

    }

    /**
     * Set current download progress.
     *
     * @param progress current progress
     */
    public void setCurrentProgress(int progress) {
        mDownloadProgress = progress;
        notifyDataSetChanged();
    }

    /**
     * Get view of grid item at a given position and return correct view.
     *
     * @param position    of grid item
     * @param convertView view that should be converted into a grid item
     * @param parent      parent view
     * @return grid item view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Holder pattern if we wanna keep a reference to views in the view
        final ViewHolder holder1;
        // CheckableCellLayout is created in code rather than inflated, and the holder lookups run
        // once per new cell.
        CheckableCellLayout l;
        if (convertView == null) {
            l = new CheckableCellLayout(mContext);
            holder1 = new ViewHolder();
            holder1.imageview = (ImageView) l.findViewById(R.id.imgPublication);
            holder1.progress = (ProgressBar) l.findViewById(R.id.progressArchivePublication);
            holder1.txtDate = (TextView) l.findViewById(R.id.txtDate);
            holder1.btnDownload = (Button) l.findViewById(R.id.btnDownload);
            holder1.progressDownload = (ProgressBar) l.findViewById(R.id.progressDownload);
            l.setTag(holder1);
        } else {
            l = (CheckableCellLayout) convertView;
            holder1 = (ViewHolder) l.getTag();
        }

        // Dynamic image downloader, we use image caching by Bitmapajaxcallback and other cool stuff
        AQuery aq = new AQuery(l);

        final ContentPackage contentPackage = getItem(position);

        int thumbnailId = contentPackage.getThumbnailPublicationPageID();

        // Session and user ids from preferences become path segments of the preview url.
        int sessionId = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");
        String appVersion = "";

        // If the package name is not found the version stays empty, leaving an empty segment
        // ("//") in the url.
        try {
            appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Format: api url + "preview/199/285/{thumbnail}/{version}/{session}/{user}". For example,
        // thumbnail 42, version 1.2, session 7 and user 3 give ".../preview/199/285/42/1.2/7/3".
        String imageDownloadUrl = TWApiClient.getApiUrl(mContext) + "preview/199/285/" + thumbnailId + "/" + appVersion + "/" + sessionId + "/" + userId;

        // Rebound on every bind so a recycled cell reports its current package and position.
        // Clicks do nothing while no listener is set.
        holder1.btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.downloadOrOpenContentPackage(contentPackage, position);
                }
            }
        });

        // Display progress of download
        if (contentPackage.getContentPackageID() == mContentPackageDownloading && ((TWApplication) mContext.getApplicationContext()).isDownloading()) {
            // The progress bar replaces the button only for the package started last, and only
            // while the application reports a download running.
            holder1.progressDownload.setVisibility(View.VISIBLE);
            holder1.btnDownload.setVisibility(View.GONE);
            holder1.progressDownload.setMax(mDownloadMaxProgress);
            holder1.progressDownload.setProgress(mDownloadProgress);
        } else {
            holder1.progressDownload.setVisibility(View.GONE);
            holder1.btnDownload.setVisibility(View.VISIBLE);
        }

        // Set text of button
        if (contentPackage.getContentPackageDownloaded()) {
            // Downloaded packages get an open button, others a download button. Both branches set
            // text and background so a recycled cell never keeps the other style.
            holder1.btnDownload.setText(R.string.open);
            // setBackground needs API 16; earlier versions use setBackgroundDrawable.
            if(TWUtils.hasJellyBean()) {
                holder1.btnDownload.setBackground(mContext.getResources().getDrawable(R.drawable.button_open_archive));
            } else {
                holder1.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_open_archive));

            }
        } else {
            holder1.btnDownload.setText(R.string.download);
            if(TWUtils.hasJellyBean()) {
                holder1.btnDownload.setBackground(mContext.getResources().getDrawable(R.drawable.button_download_archive));
            } else {
                holder1.btnDownload.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.button_download_archive));

            }
        }

        // Load the image with memory and file caching, then crop it to the top 160 pixels
        aq.id(holder1.imageview).progress(holder1.progress).image(imageDownloadUrl, true, true, 0, 0, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {

                // A failed load passes a null bitmap, and then nothing is set.
                if (bm != null) {
                    if (bm != null) {
                        try {
                            // Keeps the full width and the top 160 rows; createBitmap requires the
                            // loaded image to be at least 160 pixels tall. On OutOfMemoryError the
                            // cropped image is not set.
                            bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), 160);
                            holder1.imageview.setImageBitmap(bm);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        // Set on every bind because the cell may be recycled from another package.
        holder1.txtDate.setText(ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), false));
        return l;
    }

    /**
     * A view holder is used to avoid looking up views repeatedly.
     */
    private class ViewHolder {

        /**
         * Button to show download progress and start a download.
         */
        Button btnDownload;

        /**
         * Image view to show image of content package.
         */
        ImageView imageview;

        /**
         * Progress bar to show progress of downloading image.
         */
        ProgressBar progress;

        /**
         * Progress bar to show download progress of content package.
         */
        ProgressBar progressDownload;

        /**
         * Text view to show publication date.
         */
        TextView txtDate;
    }
}

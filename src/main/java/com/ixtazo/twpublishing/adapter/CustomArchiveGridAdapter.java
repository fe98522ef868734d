/*
 * Grid adapter for the archive that shows one cell per content package in the list it was given:
 * the small cover thumbnail, a badge for packages not yet downloaded, and the formatted
 * publication date. Cells are CustomGridCellLayout views reused through a ViewHolder kept in their
 * tag. The list is held by reference, so changes to it appear after notifyDataSetChanged, which
 * enableEditModus calls.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.CustomGridCellLayout;

import java.io.File;
import java.util.List;

public class CustomArchiveGridAdapter extends BaseAdapter {

    private static final String TAG = CustomArchiveGridAdapter.class.getSimpleName();

    private final Context mContext;
    /**
     * Held by reference, not copied; getCount and getItem read it directly, so it must not be
     * null.
     */
    private final List<ContentPackage> mContentPackages;

    public CustomArchiveGridAdapter(Context context, List<ContentPackage> publications) {
        this.mContext = context;
        this.mContentPackages = publications;
    }

    @Override
    public int getCount() {
        return this.mContentPackages.size();
    }

    /**
     * Only asks the grid to rebind its cells.
     */
    public void enableEditModus() {
        notifyDataSetChanged();
    }

    @Override
    public ContentPackage getItem(int position) {
        return mContentPackages.get(position);
    }

    /**
     * Every item reports id 0.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        CustomGridCellLayout layout;

        // A new cell looks up its child views once; recycled cells reuse the holder stored in
        // their tag, which assumes every convertView came from this adapter.
        if (convertView == null) {
            layout = new CustomGridCellLayout(this.mContext);
            holder = new ViewHolder();
            holder.imageview = (ImageView) layout.findViewById(R.id.imgPublication);
            holder.txtDate = (TextView) layout.findViewById(R.id.txtDate);
            holder.imgDownloadBadge = (ImageView) layout.findViewById(R.id.imgDownloadBadge);
            layout.setTag(holder);
        } else {
            layout = (CustomGridCellLayout) convertView;
            holder = (ViewHolder) layout.getTag();
        }

        // imagecache
        AQuery aq = new AQuery(layout);

        ContentPackage contentPackage = getItem(position);
        // Cover path is built from the package id cast to int; the 0 passed to image below is the
        // target width given to AQuery.
        File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackage.getContentPackageID(),this.mContext);

        AQuery aQueryImage = aq.id(holder.imageview);
        aQueryImage.image(croppedFileTarget, 0);

        // badge visible when package is not downloaded
        if (contentPackage.getContentPackageDownloaded()) {
            // Visibility is set in both branches because a recycled cell keeps the badge state of
            // its previous package.
            holder.imgDownloadBadge.setVisibility(View.GONE);
        } else {
            holder.imgDownloadBadge.setVisibility(View.VISIBLE);
        }

        // Create Date Layout
        String formattedDate = ContentPackageHelper.getFormattedPubicationDate(this.mContext, contentPackage.getContentPackagePublicationDate(), false);

        // Uppercasing uses the default locale, which TWApplication sets from the configured
        // language.
        if (TWAppManager.isArchiveDateUppercase(this.mContext)) {
            formattedDate = formattedDate.toUpperCase();
        }

        // The custom font is applied only when a non-empty asset path is configured; otherwise the
        // cell keeps whatever typeface it had.
        String typefaceAsset = TWAppManager.getArchiveDateFont(this.mContext);
        if (typefaceAsset != null && !typefaceAsset.isEmpty()) {
            Typeface myTypeface = Typefaces.get(this.mContext, TWAppManager.getArchiveDateFont(this.mContext));
            holder.txtDate.setTypeface(myTypeface);
        }

        // Add label components
        holder.txtDate.setText(formattedDate);

        return layout;
    }

    private class ViewHolder {
        ImageView imageview;
        TextView txtDate;
        ImageView imgDownloadBadge;
    }
}

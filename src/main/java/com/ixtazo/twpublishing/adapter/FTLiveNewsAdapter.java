/*
 * Adapter for a grid of live news category cells. setSource stores the category packages and reads
 * the teaser list JSON file of the given content package into a TeaserList with Gson; getView then
 * shows each category name in uppercase and, when the teaser list was loaded, the thumbnail of the
 * teaser page whose category matches that name. setSource has to run before the first getView,
 * since getItem reads the stored list. On phones each cell is resized to a square of half the
 * screen width minus ten pixels.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserPage;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.io.File;
import java.util.ArrayList;

public class FTLiveNewsAdapter extends BaseAdapter {


    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Null until setSource runs.
     */
    private ArrayList<FTLiveNewsPackage> mLiveNewsPackages;
    /**
     * Null when setSource has not run or the file yields no JSON; getView then skips thumbnails.
     */
    private TeaserList mTeaserList;

    public FTLiveNewsAdapter(Context context) {
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The TeaserList is parsed out of the Teaserlist.json file
     *
     * @param livenewspackages Categories for the LiveNews
     * @param cpid             The contentpackageid of the Current Publication
     */
    public void setSource(ArrayList<FTLiveNewsPackage> livenewspackages, int cpid) {
        // The list is stored by reference, not copied.
        this.mLiveNewsPackages = livenewspackages;
        // find teaserlist in filesystem and convert to object
        File teaserlistfile = ContentPackageHelper.teaserListFileForContentPackageId(cpid, mContext);

        Gson gson = new Gson();
        String teaserlistString = TWUtils.contentsFromFile(teaserlistfile);
        // The file is read and parsed on the calling thread each time the source is set.
        this.mTeaserList = gson.fromJson(teaserlistString, TeaserList.class);
    }

    @Override
    public int getCount() {
        // The grid always shows six cells, so positions 0 to 5 must exist in the packages passed
        // to setSource.
        return 6;
    }

    @Override
    public Object getItem(int pos) {
        return mLiveNewsPackages.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            // Inflated without a parent, so layout params declared on the cell layout's root are
            // not applied.
            convertView = mInflater.inflate(R.layout.ft_livenews_cell, null);

            holder.txtLivenewsCategory = (TextView) convertView.findViewById(R.id.txtLivenewsCategory);
            holder.imgCellBackground = (RelativeLayout) convertView.findViewById(R.id.imgCellBackground);
            holder.imgArticle = (ImageView) convertView.findViewById(R.id.imgArticle);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // for phone, resize the width of each cell to exactly half of the screenwidth
        if (!TWUtils.isHoneycombTablet(this.mContext)) {
            int availableWidth = TWUtils.getScreenWidth(mContext);
            // Example: a 720 px wide screen gives (720 / 2) - 10 = 350, so the background becomes
            // a 350 by 350 px square; tablets keep the layout's own size.
            int cellWidthInPx = ((availableWidth) / 2) - 10;
            RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(cellWidthInPx, cellWidthInPx);
            holder.imgCellBackground.setLayoutParams(parms);
        }


        FTLiveNewsPackage liveNewsPackage = (FTLiveNewsPackage) getItem(position);

        // set the title of the Category
        Typeface tf = Typefaces.get(this.mContext, "fonts/FlandersArtSans-Regular.otf");
        holder.txtLivenewsCategory.setTypeface(tf);
        // The name is uppercased only for display; the match below compares the original name
        // ignoring case.
        holder.txtLivenewsCategory.setText(liveNewsPackage.getPackageName().toUpperCase());


        // if the meta is available, show the thumbnail
        if (this.mTeaserList != null) {
            // Every teaser page is checked; when several match the category, the last match's
            // thumbnail is the one left showing.
            String category = liveNewsPackage.getPackageName();
            for (TeaserPage teaserPage : this.mTeaserList.getTeaserPages()) {
                if (teaserPage.getCategory().equalsIgnoreCase(category)) {
                    // file local path
                    File fileTarget = TWDownloadFileManager.getTeaserListThumbnailPathWithID(teaserPage.getArticleImageID(),this.mContext);
                    // Decoded at full size on the calling thread for each bind; decodeFile returns
                    // null when the file is missing, which clears the image.
                    Bitmap bm = BitmapFactory.decodeFile(fileTarget.getAbsolutePath());
                    holder.imgArticle.setImageBitmap(bm);
                }
            }
        }

        return convertView;
    }

    private static final class ViewHolder {
        private TextView txtLivenewsCategory;
        private RelativeLayout imgCellBackground;
        private ImageView imgArticle;
    }

}

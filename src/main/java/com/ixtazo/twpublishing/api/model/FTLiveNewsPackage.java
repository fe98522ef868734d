/*
 * Wraps a display name for a news package tile and resolves the tile's image from the app's
 * drawable resources. The constructor maps the display name to an identifier through
 * FTTileCategoryMapper. getImageForTile turns that identifier into a resource name and looks it up
 * with the Context kept at construction.
 */
package com.ixtazo.twpublishing.api.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ixtazo.twpublishing.ui.flanderstoday.FTTileCategoryMapper;

public class FTLiveNewsPackage {

    private static final String TAG = "FTLiveNewsPackage";

    private String packageName;
    private String imageName;
    private final Context mContext;


    public FTLiveNewsPackage(Context context, String packageName) {
        this.packageName = packageName;
        // The image identifier is worked out once here, so changing packageName later through its
        // setter does not update imageName.
        imageName = FTTileCategoryMapper.getIdentiferForDisplayName(packageName);
        mContext = context;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public Drawable getImageForTile() {
        //Look up the drawable resource by name
        String drawable = "ft_tile_" + imageName.toLowerCase();
        Resources resources = mContext.getResources();
        // The identifier is lowercased and prefixed, e.g. "Sport" becomes "ft_tile_sport".
        // getIdentifier gives 0 when no drawable has that name, and a missing resource then yields
        // null instead of an exception.
        final int resourceId = resources.getIdentifier(drawable, "drawable",
                mContext.getPackageName());
        if (resourceId != 0) {
            return resources.getDrawable(resourceId);
        }
        return null;
    }


}

/*
 * Lists archived content packages, one row per package, showing the formatted publication date,
 * whether the package is downloaded, and a cropped preview thumbnail. setData replaces the adapter
 * contents, and getView binds each row. For the thumbnail, getView builds a preview URL from the
 * API base, the package's thumbnail page ID, the app version, and the session and user IDs kept in
 * preferences. AQuery fetches that image asynchronously, and it is cropped in the load callback
 * before it is shown.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.List;

public class TWArchiveListAdapter extends ArrayAdapter<ContentPackage> {

	private final LayoutInflater mInflater;
	private final Context mContext;

	public TWArchiveListAdapter(Context context) {
		super(context, R.layout.supplement_list_item);
		this.mContext = context;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces all rows with the given list; a null list leaves the adapter empty.
	 */
	public void setData(List<ContentPackage> publicationList) {
		clear();
		if (publicationList != null) {
			for (ContentPackage appEntry : publicationList) {
				add(appEntry);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are inflated from archive_list_item, and a recycled convertView is reused as it is,
		// so every field below is set again on each call.
		final View view = convertView == null ? mInflater.inflate(R.layout.archive_list_item, parent, false) : convertView;

		ContentPackage item = getItem(position);

		TextView title = (TextView) view.findViewById(android.R.id.text1);
		title.setText(ContentPackageHelper.getFormattedPubicationDate(mContext, item.getContentPackagePublicationDate(), false));

		// Both branches set the label and the icon visibility, because a recycled row may still
		// show the other state.
		if (item.getContentPackageDownloaded()) {
			((TextView) view.findViewById(android.R.id.text2)).setText(R.string.archive_downloaded);
			((ImageView) view.findViewById(R.id.imgDownloaded)).setVisibility(View.VISIBLE);
		} else {
			((TextView) view.findViewById(android.R.id.text2)).setText(R.string.archive_notdownloaded);
			((ImageView) view.findViewById(R.id.imgDownloaded)).setVisibility(View.GONE);
		}

		int thumbnailId = item.getThumbnailPublicationPageID();

		int sessionId = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
		int userId = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

		// Stays empty if the package lookup fails, which leaves an empty path segment in the URL.
		String appVersion = "";
		try {
			appVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

        // For example, thumbnail 42, version 1.2, session 7 and user 9 give the API base followed
        // by preview/100/140/42/1.2/7/9.
        String imageDownloadUrl = TWApiClient.getApiUrl(mContext) +
                "preview/100/140/" + thumbnailId + "/" + appVersion + "/" + sessionId+ "/" + userId;

		AQuery aq = new AQuery(mContext);

		final ImageView img = (ImageView) view.findViewById(R.id.imgArchiveNewspaper);

		Log.d("Test", "img " + img);

		// Memory and file caching are both on. This callback override does not call super, so the
		// bitmap reaches the view only through the crop below.
		aq.id(img).image(imageDownloadUrl, true, true, 0, 0, new BitmapAjaxCallback() {
			@Override
			public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
				if (bm != null) {
					// Show only the top 100 pixels of the preview
					try {
						// Keeps the full width and only the first 100 rows, starting from the
						// top-left corner.
						Bitmap _bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), 100);
						img.setImageBitmap(_bm);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
		});

		return view;
	}
}

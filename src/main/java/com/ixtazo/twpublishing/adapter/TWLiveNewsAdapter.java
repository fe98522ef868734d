/*
 * Shows live news articles in a list and, once an advertisement has arrived, inserts it as an
 * extra row at position 2. The constructor starts the advertisement request. The request's
 * listener flags the ad as loaded and calls notifyDataSetChanged, after which getCount,
 * getItemViewType and getView all shift article positions around the ad row. The ad row holds a
 * WebView that renders the ad body inside an HTML template, while article rows use a view holder
 * and load their thumbnails through AQuery.
 */
package com.ixtazo.twpublishing.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.IOException;
import java.util.ArrayList;

public class TWLiveNewsAdapter extends ArrayAdapter<TWNewsArticle> {
	// ViewType definition
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_ADVERTISE = 1;

	int layoutResourceId;
	Context context;
	/**
	 * The same list handed to super; getCount measures this list directly.
	 */
	ArrayList<TWNewsArticle> articles = null;

	private Advertise mAdvertise;
	/**
	 * Set only by onAdvertiseResult and never cleared; it decides whether the extra row exists in
	 * getCount and getItemViewType.
	 */
	private boolean mAdvertiseLoaded;

	/**
	 * Captured when the ad row is inflated and used by the advertisement callbacks; null until
	 * that row exists.
	 */
	private WebView mAdvertiseWebview;
	private RelativeLayout mMainAdvertiseLayout;

	public TWLiveNewsAdapter(Context context, int layoutResourceId, ArrayList<TWNewsArticle> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.articles = data;

		getAdvertisement();
	}

	@Override
	public int getCount() {
		// The count includes the advertisement row only after onAdvertiseResult has set
		// mAdvertiseLoaded, and only when two articles come before its position 2.
		int count = articles.size();
		// Example: 5 articles with the ad loaded give 6 rows, while a single article stays at 1
		// row.
		if (mAdvertiseLoaded && count >= 2) count++;
		return count;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Only position 2 can ever be the ad type, and only after the ad has loaded.
		return position == 2 && mAdvertiseLoaded ? TYPE_ADVERTISE : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		NewsHolder holder = null;

		if (row == null) {
			// Casts the context to Activity, so the adapter must be constructed with an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			if (getItemViewType(position) == TYPE_ITEM) {
				row = inflater.inflate(layoutResourceId, parent, false);
				holder = new NewsHolder();
				holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
				holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
				holder.txtSubTitle = (TextView) row.findViewById(R.id.txtSubTitle);
				row.setTag(holder);
			} else {
				// The advertisement is loaded into the WebView only when the ad row is inflated,
				// so a recycled ad row keeps its earlier content.
				row = inflater.inflate(R.layout.livenews_advertise_layout, parent, false);
				mMainAdvertiseLayout = (RelativeLayout) row.findViewById(R.id.mainAdvertiseLayout);
				mAdvertiseWebview = (WebView) row.findViewById(R.id.webview);

				loadWebAdvertise(mAdvertise);
			}
		} else {
			// The list recycles views per view type, so a recycled article row carries its
			// NewsHolder tag.
			holder = (NewsHolder) row.getTag();
		}

		if (getItemViewType(position) == TYPE_ITEM) {
			// Skip the advertise row when mapping to the article list
			if (position > 2 && mAdvertiseLoaded)
				position--;

			// With the ad loaded, position 3 maps back to article 2 and position 5 to article 4,
			// while positions 0 and 1 are unchanged.
			TWNewsArticle article = getItem(position);
			holder.txtTitle.setText(Html.fromHtml(article.getTitle()));
			holder.txtSubTitle.setText(article.getPubDate() + " uur");

			AQuery aq = new AQuery(row);
			// This placeholder is shown for articles without an image and for rows whose image
			// load is deferred.
			Bitmap placeholder = aq.getCachedImage(R.drawable.placeholder);

			if (article.isHasImage()) {
				holder.imgIcon.setVisibility(View.VISIBLE);
				String baseImageUrl = TWAppManager.getLiveNewsImageUrl(context);
				String imageUrl = baseImageUrl + "imageResize.xhtml?contentID=" + article.getArticleId() + "&maxWidth=290&maxHeight=170";
				// shouldDelay holds back network loads while the list scrolls quickly, and the
				// placeholder is shown until the row is drawn again.
				if (aq.shouldDelay(position, row, parent, imageUrl)) {
					aq.id(holder.imgIcon).image(placeholder, 0.75f);
				} else {
					// Loads the image with memory and file caching enabled.
					aq.id(holder.imgIcon).image(imageUrl, true, true, 0, 0, null, -1, 1.0f);
				}
			} else {
				aq.id(holder.imgIcon).image(placeholder, 0.75f);
			}
		}

		return row;
	}

	static class NewsHolder {
		ImageView imgIcon;
		TextView txtTitle;
		TextView txtSubTitle;
	}

	/**
	 * Called from the constructor, so the request starts as soon as the adapter exists; its
	 * results arrive through the listener below.
	 */
	private void getAdvertisement() {
		TWAdvertiseHelper helper = new TWAdvertiseHelper(getContext());
		helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
			@Override
			public void onApiException(TWApiException exception) {
				// hide advertise container
				if (mMainAdvertiseLayout != null) {
					// Collapses the ad row to zero size, but only if that row has already been
					// inflated.
					mMainAdvertiseLayout.setLayoutParams(new AbsListView.LayoutParams(0, 0));
				}
			}

			@Override
			public void onAdvertiseResult(Advertise advertise) {
				mAdvertiseLoaded = true;
				mAdvertise = advertise;
				// Refreshing makes getCount grow by one and turns position 2 into the ad row.
				notifyDataSetChanged();
			}
		});

		helper.getLiveNewsAdvertise();
	}

	private void loadWebAdvertise(Advertise advertise) {
		try {
			String content = TWUtils.loadFile("adTemplate.html", false, getContext());
			if (advertise.getBodyXhtml() != null) {
				content = content.replace("@AD@", advertise.getBodyXhtml());
				if (mMainAdvertiseLayout != null) {
					mMainAdvertiseLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
					mAdvertiseWebview.loadData(content, "text/html; charset=utf-8", "UTF-8");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

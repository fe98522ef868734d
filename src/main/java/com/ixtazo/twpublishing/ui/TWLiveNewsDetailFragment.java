/*
 * Displays the tapped live news article in a ViewPager with one page per article, so the user can
 * swipe to neighbouring items. The outer fragment copies the article list from its arguments into
 * a static field; the adapter's page count and every page read that field. Each page fills an HTML
 * template with the article's image, title, text, time and an advertisement banner, then loads it
 * into a WebView. The page renders once without a banner, and renders again when the banner
 * request answers.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNewsArticle;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.ArrayList;

public class TWLiveNewsDetailFragment extends Fragment {

    private final static String TAG = "DSLiveNewsDetailFragment";

    /** Content ID */
    public final static String CONTENT_ID = "contentID";

    /** Publication ID */
    public final static String PUBLICATION_ID = "publicationID";

    /** Publication page ID */
    public final static String PUBLICATION_PAGE_ID = "publicationPageID";

    /** Page category */
    public final static String PAGE_CATEGORY = "pageCategory";

    /** Live news articles to display */
    private static ArrayList<TWNewsArticle> articles;

    /** View pager to browse through all articles */
    private ViewPager mViewPager;

    /**
     * Index of the article to show first, taken from the "position" argument.
     */
    private int mCurrentIndex;

    /**
     * Create a new instance of TWLiveNewsDetailFragment that will be initialized with the
     * given arguments.
     */
    static TWLiveNewsDetailFragment newInstance(int currentIndex, ArrayList<TWNewsArticle> articles) {
        TWLiveNewsDetailFragment myFragment = new TWLiveNewsDetailFragment();

        Bundle args = new Bundle();
        // The list goes in as a Serializable, and the index goes in under "position". onCreateView
        // reads both back.
        args.putSerializable("articles", articles);
        args.putInt("position", currentIndex);
        myFragment.setArguments(args);

        return myFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.livenews_detail_layout, null);

        if (this.getArguments() != null) {
            this.mCurrentIndex = this.getArguments().getInt("position");
            // Assigned before the adapter is created below, because getCount dereferences this
            // static list.
            articles = (ArrayList<TWNewsArticle>) this.getArguments().getSerializable("articles");
        }

        this.mViewPager = (ViewPager)view.findViewById(R.id.livenewsViewPager);
        // Keeps up to two pages on each side alive, so swiping back to a nearby page reuses its
        // WebView instead of rebuilding it.
        this.mViewPager.setOffscreenPageLimit(2);

        LiveNewsAdapter adapter = new LiveNewsAdapter(this.getActivity().getSupportFragmentManager());

        this.mViewPager.setAdapter(adapter);
        // Jumps straight to the tapped article. For example, index 3 opens the fourth page.
        this.mViewPager.setCurrentItem(this.mCurrentIndex);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle arg0) {
        super.onActivityCreated(arg0);


    }

    public static class LiveNewsAdapter extends FragmentStatePagerAdapter {

        private final SparseArray<LiveNewsPageFragment> array = new SparseArray<LiveNewsPageFragment>();

        public LiveNewsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count comes from the static list, so it follows whatever list the outer
            // fragment stored last.
            return articles.size();
        }

        @Override
        public Fragment getItem(int position) {
            // A page carries only its index and reads its article from the static list in
            // onActivityCreated.
            LiveNewsPageFragment fragment = LiveNewsPageFragment.newInstance(position);
            return fragment;
        }

        /**
         * Returns the page fragment stored for the given position.
         *
         * @param position Position of the page
         *
         * @return The stored page fragment, or null if none
         */
        public LiveNewsPageFragment getFragment(int position) {
            return this.array.get(position);
        }

        /** Does nothing, so pages are never removed */
        @Override
        public void destroyItem(View container, int position, Object arg2) {
        }
    }

    public static class LiveNewsPageFragment extends Fragment {

        private TWNewsArticle mCurrentArticle;

        private int mPosition;

        private WebView mWebview;

        /**
         * Stays null until the banner request answers. Until then, updateContent fills the banner
         * slot with an empty string.
         */
        private Advertise mAdvertise;

        public static LiveNewsPageFragment newInstance(int position) {
            LiveNewsPageFragment pageFragment = new LiveNewsPageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            pageFragment.setArguments(args);

            return pageFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            if (this.getArguments() != null) {
                // The value was stored with putInt and is read back as an Integer. onViewCreated
                // runs before onActivityCreated, so mPosition is set before it indexes the list.
                this.mPosition = (Integer)this.getArguments().getSerializable("position");
            }

        }

        @Override
        public void onStart() {
            super.onStart();

            // Counts a view each time a page starts, including neighbouring pages the pager
            // creates off screen.
            AnalyticsUtils.getInstance(this.getActivity().getApplicationContext()).trackPageView("LiveNewsDetail");
        }

        @Override
        public void onActivityCreated(Bundle activityCreated) {
            super.onActivityCreated(activityCreated);

            // Renders first without a banner, then loadAdvertise triggers a second render once the
            // banner result or error arrives.
            if (articles != null) {
                this.mCurrentArticle = articles.get(this.mPosition);
                this.updateContent();
                this.loadAdvertise();
            }
        }

        @SuppressLint("SetJavaScriptEnabled")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // attachToRoot is false because the pager adds the page view itself.
            View view = inflater.inflate(R.layout.livenews_page_layout, container, false);

            this.mWebview = (WebView)view.findViewById(R.id.pagePreview);

            this.mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
            // JavaScript is enabled so scripts in the template and the banner markup can run.
            this.mWebview.getSettings().setJavaScriptEnabled(true);
            this.mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);

            return view;
        }

        /** Loads the banner for the live news detail page */
        private void loadAdvertise() {
            TWAdvertiseHelper helper = new TWAdvertiseHelper(this.getActivity());
            // Both callbacks re-render. On error the banner is cleared, so the article still
            // appears without it.
            helper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {

                @Override
                public void onApiException(TWApiException e) {
                    LiveNewsPageFragment.this.mAdvertise = null;
                    LiveNewsPageFragment.this.updateContent();
                }

                @Override
                public void onAdvertiseResult(Advertise advertise) {
                    LiveNewsPageFragment.this.mAdvertise = advertise;
                    LiveNewsPageFragment.this.updateContent();
                }
            });
            helper.getLiveNewsAdvertise();
        }

        /** Fills the article and the advertisement into the template and shows it in the web view */
        private void updateContent() {

            // A banner callback can arrive after the page is detached. getActivity is then null
            // and nothing is rendered.
            if (getActivity() == null) {
                return;
            }

            try {
                // The template has placeholders @IMAGE@, @TITLE@, @TEXT@, @ARTICLEDATE@ and
                // @BANNER@. Each one is replaced with content or an empty string, so no
                // placeholder text reaches the WebView.
                String wikipediaContent = TWUtils.loadFile("latestNewsTemplate.html", false, this.getActivity());

                if (this.mCurrentArticle.isHasImage())
                {
                    String imageUrl = TWAppManager.getLiveNewsImageUrl(this.getActivity());
                    // Requests the article image scaled within 290×170. The URL is HTML-encoded
                    // before it goes into the src attribute, so its & separators become &amp;.
                    imageUrl = imageUrl + "imageResize.xhtml?contentID=" + this.mCurrentArticle.getArticleId() +"&maxWidth=290&maxHeight=170";

                    wikipediaContent = wikipediaContent.replace("@IMAGE@",
                            "<div class=\"Image\"  align=\"center\"><img id=\"MainImage\" class=\"ImageStyle\" align=\"middle\" src=\"" + TextUtils.htmlEncode(imageUrl) + "\"/></div>");
                } else {
                    wikipediaContent = wikipediaContent.replace("@IMAGE@", "");
                }

                String articleTitle = this.mCurrentArticle.getTitle();

                if (articleTitle !=null && articleTitle.length()>0) {
                    // The title is encoded as text, while the description below is inserted as raw
                    // HTML.
                    wikipediaContent = wikipediaContent.replace("@TITLE@", TextUtils.htmlEncode(articleTitle));
                }
                else {
                    wikipediaContent = wikipediaContent.replace("@TITLE@", "");
                }

                String htmlText = this.mCurrentArticle.getDescription();

                if (htmlText !=null && htmlText.length()>0) {
                    wikipediaContent = wikipediaContent.replace("@TEXT@", htmlText);
                }
                else {
                    wikipediaContent = wikipediaContent.replace("@TEXT@", "");
                }

                // pubDate is the "HH:mm" string the activity produced from the feed's timestamp.
                String pubDate = this.mCurrentArticle.getPubDate();

                if (pubDate !=null && articleTitle.length()>0) {
                    wikipediaContent = wikipediaContent.replace("@ARTICLEDATE@", pubDate);
                }
                else {
                    wikipediaContent = wikipediaContent.replace("@ARTICLEDATE@", "");
                }

                if (this.mAdvertise != null) {
                    // The banner body is inserted as markup without encoding.
                    wikipediaContent = wikipediaContent.replace("@BANNER@", this.mAdvertise.getBodyXhtml());
                } else {
                    wikipediaContent = wikipediaContent.replace("@BANNER@", "");
                }

                // The charset is declared in the MIME type so non-ASCII text in the filled
                // template displays correctly.
                this.mWebview.loadData(wikipediaContent, "text/html; charset=utf-8",
                        "UTF-8");
                this.mWebview.reload();
            } catch (Exception e) {
                // Any failure, such as a missing template or a null article, is printed and leaves
                // the WebView showing its previous content.
                e.printStackTrace();
            }
        }

    }
}

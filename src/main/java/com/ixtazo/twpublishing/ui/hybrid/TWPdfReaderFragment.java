/*
 * Shows a publication's page images in a ViewPager, either one page per item or, in landscape
 * spread mode, two facing pages per item, and mixes in advertisement pages and an optional
 * supplements item. The static fields hold the page list, the advertisement indices, the content
 * package and the pager; the outer fragment and the nested static fragments and adapter all read
 * them. setupPagesArray pulls the page list from the host activity and must run before a
 * PdfAdapter is built, because the adapter fixes its item count in its constructor. Page changes
 * go back to the host through updateBottomAndHeaderPosition, and JavaScript in each page WebView
 * calls back through JSBridge to open articles and enrichments.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArticlesPopupAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneBaseActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWSupplementsView;
import com.ixtazo.twpublishing.view.TWToast;
import com.ixtazo.twpublishing.view.WebImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class TWPdfReaderFragment extends SherlockFragment {

    private static final String TAG = "TWPdfReaderFragment";

    protected static MotionEvent mLastOnDownEvent = null;
    private int mOpenPosition;
    /**
     * Static so the nested static fragments can move it through loadPage; only one pager is
     * reachable at a time.
     */
    private static ViewPager mViewPager;
    private PdfAdapter mAdapter;
    /**
     * Set when the tablet article lightbox is started, and cleared in onResume and
     * articlePopupClosed; while it is set, further taps do not start a second lightbox.
     */
    private static boolean mArticlePopupOpen;
    public static final String OPEN_POSITION = "open_position";
    public static final String CONTENTPACKAGE_ID = "contentpackage";
    public static final String IS_SUPPLEMENT = "is_supplement";
    /**
     * Read directly by PdfAdapter and the page fragments, so it must be filled by setupPagesArray
     * before an adapter is built or a page loads; null means nothing to show.
     */
    private static List<PublicationPage> mPublicationPagesList;
    /**
     * Indices into mPublicationPagesList of pages whose category equals "ad" in any case, in
     * ascending order; rebuilt as a new list each time the page list is refreshed.
     */
    private static ArrayList<Integer> advertisePositions;
    private static int mContentPackageId;
    private static ContentPackage mContentPackage;
    /**
     * Filled in onActivityCreated before the first adapter is built; PdfAdapter adds one extra
     * item for the supplements view when this is true.
     */
    public static boolean mSupplementsAvaileble = false;
    private boolean mIsSupplement = false;
    private int currentPagePosition;
    /**
     * Set when an enrichment is opened from JavaScript so that the next openArticleAtPoint call is
     * ignored once and clears it again.
     */
    private static boolean mEnrichmentClicked;
    /**
     * moveToPage stores the requested page index here and sets mPageMoved, so the next
     * onPageSelected reports that exact index instead of recomputing it from the spread position.
     */
    private int mNewPageIndex;
    private boolean mPageMoved;


    public static TWPdfReaderFragment newInstance() {
        TWPdfReaderFragment pageFragment = new TWPdfReaderFragment();
        return pageFragment;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Tablets follow the sensor again, so rotation can switch between single pages and
        // spreads.
        if (TWUtils.isHoneycombTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        mArticlePopupOpen = false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The list is nulled, but COUNT is only computed in the PdfAdapter constructor, so this notify
     * does not change the number of items the pager sees.
     */
    public void reset() {
        Log.e(TAG, "PDF reset!");
        mPublicationPagesList = null;
        Log.e(TAG, "mAdapter " + mAdapter);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    public static boolean isInSpreadMode(Context context) {
        // Spread mode needs landscape orientation and spread support turned on for the app.
        boolean spreadMode = (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && TWAppManager.isPdfSpreadAvailable(context));
        // When the user can switch replica page mode, a stored preference other than spread turns
        // spreads off even in landscape.
        if (spreadMode && TWAppManager.isReplicaSpreadSwitchButtonAvailable(context)
                && TWPreferencesHelper.getReplicaPageMode(context) != TWPreferencesHelper.REPLICA_PAGE_MODE_SPREAD) {
            spreadMode = false;
        }

        return spreadMode;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.pdf_reader_viewpager_layout, null);
        mViewPager = (ViewPager) root.findViewById(R.id.pdfViewPager);
        // Keeps only the neighbouring items alive, which limits how many page WebViews exist at
        // once.
        mViewPager.setOffscreenPageLimit(1);

        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }


            @Override
            public void onPageSelected(int position) {
                // Page events can come after the fragment has been detached, so no work is done
                // without an activity.
                if (getActivity() != null) {
                    currentPagePosition = position;
                    AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("PDFPage");

                    if (getActivity() instanceof TWHybridReaderActivity) {
                        // In spread mode the pager position is turned back into a page index for
                        // the host: subtract the advertisement offset, then double. With no ads,
                        // item 3 gives page 6; with an ad at or before index 3, the result is (3 -
                        // 1) * 2 = 4.
                        int posForMaster = position;
                        if (TWPdfReaderFragment.isInSpreadMode(getActivity())) {
                            posForMaster -= offsetForAdvertiseAtPosition(position);
                            posForMaster *= 2;

                            // The last spread can have only a left page; for 10 pages, item 5
                            // gives 10, which is past the end, so it is stepped back to page 9.
                            if (posForMaster == mPublicationPagesList.size()) {
                                posForMaster--;
                            }
                        }

                        // A jump made by moveToPage reports the page it was asked for once, then
                        // this goes back to the computed index.
                        if (mPageMoved) {
                            ((TWHybridReaderActivity) getActivity()).updateBottomAndHeaderPosition(mNewPageIndex);
                            mPageMoved = false;
                        } else {
                            ((TWHybridReaderActivity) getActivity()).updateBottomAndHeaderPosition(posForMaster);
                        }
                    } else {
                        ((TWPhoneBaseActivity) getActivity()).updateBottomAndHeaderPosition(position);
                    }

                    // Ad impressions are tracked when their item becomes the selected one.
                    checkAdvertiseTrackForPosition(currentPagePosition);
                }
            }


            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        if (getArguments() != null) {
            // Bundle.getInt returns 0 when the key is missing, so a zero or absent open position
            // leaves mOpenPosition as it was.
            if (getArguments().getInt(OPEN_POSITION) != 0) {
                mOpenPosition = getArguments().getInt(OPEN_POSITION);
            }
            mContentPackageId = getArguments().getInt(CONTENTPACKAGE_ID);
            mIsSupplement = getArguments().getBoolean(IS_SUPPLEMENT);

            // Kept statically so WebAdvertiseFragment can read the publication date when tracking.
            mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
        }

        // Phones get the options menu, and the categories dropdown unless a supplement is shown.
        if (!TWUtils.isHoneycombTablet(getActivity())) {
            setHasOptionsMenu(true);
            /* phone */
            if (!mIsSupplement && getActivity() instanceof TWPhoneBaseActivity) {
                ((TWPhoneBaseActivity) getActivity()).setupCategoriesDropdown();
            }
        }

        return root;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "ON DESTROY VIEW = PDF FRAGMENT!!");
    }


    /**
     * Looks the fragment up in the adapter's SparseArray by currentPagePosition, which
     * onPageSelected has just set to the same value as position. Any exception, such as a missing
     * adapter, is printed and ignored.
     */
    private void checkAdvertiseTrackForPosition(int position) {
        try {
            PdfAdapter pdfAdapter = (PdfAdapter) mViewPager.getAdapter();
            Fragment fragment = pdfAdapter.array.get(currentPagePosition);
            if (fragment != null && fragment instanceof WebAdvertiseFragment) {
                WebAdvertiseFragment advertiseFragment = (WebAdvertiseFragment) fragment;
                advertiseFragment.trackAdvertise();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isAdvertisePosition(int position) {

        if (advertisePositions != null) {
            for (int i = 0; i < advertisePositions.size(); i++) {

                // The Integer from the list is unboxed, so this compares values, not references.
                if (advertisePositions.get(i) == position) {
                    return true;
                }
            }
        }

        return false;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }


    /**
     * Rebuilds the page list and adapter, then maps the single-page item to its spread: half the
     * index plus the number of ads, plus one when the index is odd. With no ads, page 5 gives 5 /
     * 2 = 2, plus 1, so spread 3, which holds pages 5 and 6.
     */
    public void rotatedToLandscape() {
        if (mViewPager != null) {
            Log.d(TAG, "rotatedToLandscape");
            setupPagesArray();
            // A new adapter recomputes COUNT for the current orientation, which is why it is built
            // after the rotation.
            mAdapter = new PdfAdapter(getActivity().getSupportFragmentManager(), getActivity());

            if (advertisePositions != null) {
                mOpenPosition = (mViewPager.getCurrentItem() / 2) + advertisePositions.size();
            } else {
                mOpenPosition = mViewPager.getCurrentItem() / 2;
            }

            if (mViewPager.getCurrentItem() % 2 != 0) {
                mOpenPosition += 1;
            }
        }
        // update reattaches the adapter and jumps to mOpenPosition.
        update();
    }


    /**
     * Maps a spread back to a page index: double it and subtract the number of ads. With no ads,
     * spread 3 gives page 6, its right page.
     */
    public void rotatedToPortrait() {
        if (mViewPager != null) {
            Log.d(TAG, "rotatedToPortrait");
            setupPagesArray();
            mAdapter = new PdfAdapter(getActivity().getSupportFragmentManager(), getActivity());

            if (advertisePositions != null) {
                mOpenPosition = mViewPager.getCurrentItem() * 2 - advertisePositions.size();
            } else {
                mOpenPosition = mViewPager.getCurrentItem() * 2;
            }
        }
        update();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null) {

            setupPagesArray();
            // Must be set before the PdfAdapter below, since the adapter's count reads it in its
            // constructor.
            mSupplementsAvaileble = PublicationHelper.supplementsAvailable(mContentPackageId, getActivity());

            // Setup Adapter here
            if (mPublicationPagesList != null) {

                mAdapter = new PdfAdapter(getActivity().getSupportFragmentManager(), getActivity());
                setupAdapterOnMainThread();
            }
        }
    }


    /**
     * Takes the page list from the host, which is either a TWHybridReaderActivity or a
     * TWPhoneBaseActivity, then recomputes the advertisement indices from it.
     */
    private void setupPagesArray() {
        Log.d(TAG, "SETUP PAGES ARRAY!");
        if (getActivity() instanceof TWHybridReaderActivity) {
            mPublicationPagesList = ((TWHybridReaderActivity) getActivity()).getPublicationPagesList();
        } else {
            mPublicationPagesList = ((TWPhoneBaseActivity) getActivity()).getPublicationPagesList();
        }

        setupAdvertisePositionsArray();
    }


    /**
     * Switches to another publication: refresh pages, build a new adapter, attach it, then move to
     * openPosition.
     */
    public void updateForPublication(int openPosition) {
        // Setup Adapter here
        setupPagesArray();
        mOpenPosition = openPosition;
        mAdapter = new PdfAdapter(getActivity().getSupportFragmentManager(), getActivity());
        // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
        // otherwise, so the adapter may be attached before or after the next line runs.
        setupAdapterOnMainThread();
        mViewPager.setCurrentItem(openPosition);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "PDF FRAGMENT DESTROY");
    }


    /**
     * Attaches mAdapter and jumps to mOpenPosition without animation; zero skips the jump. Any
     * exception is caught, so a missing pager does not crash the caller.
     */
    private void setupAdapter() {
        try {
            if (getActivity() != null) {
                mViewPager.setAdapter(mAdapter);
                if (mOpenPosition != 0) {
                    mViewPager.setCurrentItem(mOpenPosition, false);
                }
                if (mAdapter != null) {
                    Log.e(TAG, "ADAPTER NOTIFY!");
                    mAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
            new TWApiException(e.getMessage());
        }
    }


    private void setupAdvertisePositionsArray() {
        advertisePositions = new ArrayList<Integer>();
        if (mPublicationPagesList != null) {
            for (int i = 0; i < mPublicationPagesList.size(); i++) {
                PublicationPage pubPage = mPublicationPagesList.get(i);
                // The match ignores case, so both "ad" and "Ad" count as advertisement pages here.
                if (pubPage.getPageCategory().equalsIgnoreCase("ad")) {
                    advertisePositions.add(i);
                }
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        Log.w(TAG, "DETACHEDDETACHEDDETACHEDDETACHEDDETACHEDDETACHED");
    }


    /**
     * Converts a page index into a pager item. In spread mode the advertisement offset is added
     * and the sum halved, rounding up, once it is above 1. Page 5 gives ceil(2.5) = 3, page 6
     * gives 3, page 1 stays 1 and page 0 stays 0, which matches spread n holding pages 2n-1 and
     * 2n.
     */
    public void moveToPage(int position) {
        Log.e(TAG, "moveToPage " + position);
        int newPos = position;
        if (getActivity() != null && isAdded()) {
            if (TWPdfReaderFragment.isInSpreadMode(getActivity())) {

                int offset = offsetForAdvertiseAtPosition(position);
                newPos = newPos + offset;

                if (newPos > 1) {
                    newPos = (int) Math.ceil((newPos / 2.0));
                }
            }

            Log.e(TAG, "MOVE NEW POS " + newPos);

            // The flag and index are read by onPageSelected, which fires because of the
            // setCurrentItem below.
            mPageMoved = true;
            mNewPageIndex = position;
            mViewPager.setCurrentItem(newPos, false);
        }
    }


    /**
     * Returns 1 as soon as any advertisement index is at or below position, otherwise 0, so
     * several earlier ads still give only 1. The page fragment's version of this method counts
     * them instead.
     */
    private int offsetForAdvertiseAtPosition(int position) {
        if (advertisePositions != null) {
            for (int i = 0; i < advertisePositions.size(); i++) {
                if (advertisePositions.get(i) <= position) {
                    return 1;
                }
            }
        }

        return 0;
    }


    private void setupAdapterOnMainThread() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setupAdapter();
            }
        });

    }


    /**
     * Reuses the rotation mappings: single mode maps the current spread to a page, any other mode
     * maps the current page to a spread.
     */
    public void updateForPageMode(int pageMode) {
        if (pageMode == TWPreferencesHelper.REPLICA_PAGE_MODE_SINGLE) {
            rotatedToPortrait();
        } else {
            rotatedToLandscape();
        }

        // The rotated methods already call update, so the adapter is notified and attached a
        // second time here.
        update();
    }


    public void notifyDataSetChanged() {
        Log.d(TAG, "adapter " + mAdapter);
        if (mAdapter != null) {
            Log.e(TAG, "ADAPTER NOTIFY!");
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Keeps the current item as the open position and reattaches the existing adapter, whose COUNT
     * is not recomputed.
     */
    public void updateForRotation() {
        Log.d(TAG, "updateForRotation!");
        if (mViewPager != null) {
            mOpenPosition = mViewPager.getCurrentItem();
            update();
        }
    }


    /**
     * Notifies the current adapter, then reattaches it on the UI thread so the pager jumps to
     * mOpenPosition.
     */
    private void update() {
        Log.e(TAG, "ADAPTER NOTIFY!");
        if (mAdapter != null) {
            Log.e(TAG, "ADAPTER NOTIFY!");
            mAdapter.notifyDataSetChanged();
        }
        setupAdapterOnMainThread();
    }


    public void articlePopupClosed() {
        mArticlePopupOpen = false;
    }


    public void moveToSupplementsPage() {
        // An index equal to the page count is the supplements item in single-page mode. ViewPager
        // clamps an index past the end to the last item.
        mViewPager.setCurrentItem(mPublicationPagesList.size(), false);
    }

    /* Adapter to handle the main content (pages) */
    private static class PdfAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragments created by getItem, keyed by pager position; checkAdvertiseTrackForPosition
         * reads it to find the selected advertisement fragment.
         */
        public final SparseArray<Fragment> array;
        private final Context mContext;
        /**
         * Fixed when the adapter is built; notifyDataSetChanged does not recompute it, so a
         * changed page count or mode needs a new adapter.
         */
        private int COUNT = 0;


        public PdfAdapter(FragmentManager fm, Context context) {
            super(fm);
            Log.e(TAG, "create new PDF ADAPTER!");
            array = new SparseArray<Fragment>();
            mContext = context;
            calulcateNumberOfPages();
        }


        /**
         * Works out the item count from the static page list, the advertisement indices and the
         * mode, and stores it in COUNT. A null page list gives 0.
         */
        private void calulcateNumberOfPages() {
            if (mPublicationPagesList == null) {
                Log.d(TAG, "PDF ADAPTER - COUNT 0");
                COUNT = 0;
                return;
            }
            if (TWPdfReaderFragment.isInSpreadMode(mContext)) {
                int advertiseCount = 0;
                if (advertisePositions != null) {
                    advertiseCount = advertisePositions.size();
                }

                boolean isEvenNumberOfPages = false;
                if (mPublicationPagesList.size() % 2 == 0) {
                    isEvenNumberOfPages = true;
                }

                int count = 0;

                if (advertiseCount == 0) {
                    // Without ads, spread 0 holds page 0 alone and each later spread holds two
                    // pages. With 10 pages this gives 5 + 1 = 6 spreads.
                    count = (mPublicationPagesList.size() / 2) + (isEvenNumberOfPages ? 1 : 0);
                } else {
                    // With ads, each advertisement adds a spread of its own, and an odd page count
                    // adds one more. With 10 pages and 1 ad this gives 5 + 1 + 0 = 6.
                    count = (mPublicationPagesList.size() / 2) + advertiseCount + (isEvenNumberOfPages ? 0 : 1);
                }

                // Supplements style 2 on a tablet adds a final supplements item when supplements
                // exist.
                if (TWAppManager.getSupplementsStyle(mContext) == 2
                        && mSupplementsAvaileble
                        && TWUtils.isHoneycombTablet(mContext)) {
                    count++;
                }

                Log.d(TAG, "PDF ADAPTER - SPREAD COUNT " + count + " this " + this);
                COUNT = count;
            } else {
                if (TWAppManager.getSupplementsStyle(mContext) == 2
                        && mSupplementsAvaileble
                        && TWUtils.isHoneycombTablet(mContext)) {
                    int count = mPublicationPagesList.size() + 1;
                    Log.d(TAG, "PDF ADAPTER - SINGLE COUNT " + count);
                    COUNT = count;
                } else {
                    int count = mPublicationPagesList.size();
                    Log.d(TAG, "PDF ADAPTER - SINGLE COUNT " + count + " this " + this);
                    COUNT = count;
                }
            }
        }


        @Override
        public int getCount() {
            return COUNT;
        }


        /**
         * Chooses the fragment type for a pager position, records it in array and returns it. The
         * supplements item is checked first; it is the last position in spread mode and the
         * position just past the pages in single mode.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            if (TWAppManager.getSupplementsStyle(mContext) == 2) {
                if (TWPdfReaderFragment.isInSpreadMode(mContext)) {
                    if (mSupplementsAvaileble && TWUtils.isHoneycombTablet(mContext) && position == getCount() - 1) {
                        return ReplicaSupplementsFragment.newInstance(position);
                    }
                } else {
                    if (mPublicationPagesList != null
                            && position == mPublicationPagesList.size()) {
                        return ReplicaSupplementsFragment.newInstance(position);
                    }
                }
            }

            if (TWPdfReaderFragment.isInSpreadMode(mContext)) {
                // Spread n covers pages 2n-1 and 2n; for position 0 the left index is -1 and no
                // advertisement can match it.
                int pagePosition = position * 2 - 1;
                int pagePositionRight = position * 2;
                boolean isAdvertiseForLeftPage = isAdvertisePosition(pagePosition);
                boolean isAdvertiseForRightPage = isAdvertisePosition(pagePositionRight);

                // The adapter's isAdvertisePosition matches an index one past an ad page, so
                // subtracting 1 passes the ad's own page index. With an ad at page 4, position 3
                // gives a left index of 5, which matches, and WebAdvertiseFragment gets 4.
                if (isAdvertiseForLeftPage) {
                    fragment = WebAdvertiseFragment.newInstance(pagePosition - 1);
                    array.put(position, fragment);
                } else if (isAdvertiseForRightPage) {
                    fragment = WebAdvertiseFragment.newInstance(pagePositionRight - 1);
                    array.put(position, fragment);
                } else {
                    fragment = WebviewPageFragment.newInstance(position);
                    array.put(position, fragment);
                }
            } else {
                PublicationPage pubPage = mPublicationPagesList.get(position);
                // Single-page mode compares with "Ad" exactly, while the advertisement index list
                // ignores case.
                if (pubPage.getPageCategory().equals("Ad")) {
                    fragment = WebAdvertiseFragment.newInstance(position);
                    array.put(position, fragment);
                } else {
                    fragment = WebviewPageFragment.newInstance(position);
                    array.put(position, fragment);
                }
            }

            return fragment;
        }


        /**
         * True when position is exactly one more than some advertisement page index; getItem
         * relies on that shift.
         */
        public boolean isAdvertisePosition(int position) {
            if (advertisePositions != null) {
                for (int i = 0; i < advertisePositions.size(); i++) {
                    if (advertisePositions.get(i) + 1 == position) {
                        return true;
                    }
                }
            }

            return false;
        }


        public Fragment getFragment(int key) {
            return array.get(key);
        }


        @Override
        public void destroyItem(View container, int position, Object object) {
            array.remove(position);
        }
    }

    public static class WebviewPageFragment extends Fragment {

        private RelativeLayout mRootLayout;
        private ProgressBar mProgressbar;
        private WebView mWebview;
        private Button buttonBack;
        private Button buttonForward;
        private int mPosition;
        private PublicationPage mPageLeft, mPageRight;

        /**
         * Every callback returns false or the default, so the detector reports touches as
         * unhandled and the WebView still receives them for scrolling and its own scripts.
         */
        private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }


            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }


            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return super.onDoubleTap(e);
            }


            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {

                return false;
            }
        };


        /**
         * Sends a "PDF" / "Click" analytics event with msg as the label.
         */
        public void fireTrackerEvent(String msg) {
            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("PDF", "Click", msg, 0);
        }


        /**
         * The position is read back in onViewCreated with getSerializable, which returns the boxed
         * int stored here.
         */
        public static WebviewPageFragment newInstance(int position) {
            WebviewPageFragment pageFragment = new WebviewPageFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            pageFragment.setArguments(bundle);
            return pageFragment;
        }


        /**
         * Only the forward arrow stays visible.
         */
        public void showRightButton() {
            buttonBack.setVisibility(View.GONE);
            buttonForward.setVisibility(View.VISIBLE);
        }


        /**
         * Only the back arrow stays visible.
         */
        public void showLeftButton() {
            buttonForward.setVisibility(View.GONE);
            buttonBack.setVisibility(View.VISIBLE);
        }


        public void showArrowButtons(boolean show) {
            buttonBack.setVisibility(show ? View.VISIBLE : View.GONE);
            buttonForward.setVisibility(show ? View.VISIBLE : View.GONE);
        }


        /**
         * The WebView is taken out of the layout and destroyed before the view goes away; the
         * fields are nulled so later callbacks find no WebView.
         */
        @Override
        public void onDestroyView() {
            mProgressbar = null;
            if (mWebview != null) {
                mRootLayout.removeView(mWebview);
                mWebview.removeAllViews();
                mWebview.destroy();
            }
            mWebview = null;
            super.onDestroyView();
        }


        public void cancelWork() {
        }


        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (getArguments() != null) {
                // onViewCreated runs before onActivityCreated, so mPosition is set before
                // loadLargeImage uses it.
                mPosition = (Integer) getArguments().getSerializable("position");
            }
        }


        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            loadLargeImage();
        }


        @Override
        public void onResume() {
            super.onResume();
            // The arrow buttons are recomputed each time the page becomes active.
            checkPagePosition(mPosition);
        }


        /**
         * Sets the arrow buttons for an item. The last item shows the forward arrow when the host
         * reports a next publication, the first item shows the back arrow unless the publication
         * position is 1, and every other item hides both. The last item wins when it is also the
         * first.
         */
        private void checkPagePosition(int position) {
            Log.e(TAG, "checkPagePosition " + position);
            int publicationPosition;
            if (getActivity() instanceof TWHybridReaderActivity) {
                publicationPosition = ((TWHybridReaderActivity) getActivity()).getPublicationPosition();
            } else {
                publicationPosition = ((TWPhoneBaseActivity) getActivity()).getPublicationPosition();
            }

            if (mPublicationPagesList != null) {
                int midPos = mPublicationPagesList.size();
                if (isInSpreadMode(getActivity())) {
                    // Same count as a spread adapter without ads: 10 pages gives 5 + 1 = 6 items,
                    // so item 5 is the last.
                    midPos = (mPublicationPagesList.size() / 2) + ((mPublicationPagesList.size() % 2) == 0 ? 1 : 0);
                }

                boolean hasNextPublication;
                if (position == midPos - 1) {
                    if (getActivity() instanceof TWHybridReaderActivity) {
                        hasNextPublication = ((TWHybridReaderActivity) getActivity()).nextPublicationAvailable();
                    } else {
                        hasNextPublication = ((TWPhoneBaseActivity) getActivity()).nextPublicationAvailable();
                    }

                    // On tablets with supplements style 2 the supplements item follows the last
                    // page, so the forward arrow is never shown there.
                    if (TWUtils.isHoneycombTablet(getActivity())
                            && TWAppManager.getSupplementsStyle(getActivity()) == 2) {
                        hasNextPublication = false;
                    }

                    if (hasNextPublication) {
                        showRightButton();
                    } else {
                        showArrowButtons(false);
                    }
                } else if (position == 0) {
                    if (publicationPosition == 1) {
                        showArrowButtons(false);
                    } else {
                        showLeftButton();
                    }
                } else {
                    showArrowButtons(false);
                }
            } else {
                Log.e(TAG, "mPublicationPagesList is null");
            }
        }


        /**
         * Counts the advertisement pages strictly before position. With ads at 2 and 6, position 7
         * gives 2 and position 6 gives 1.
         */
        private int offsetForAdvertiseAtPosition(int position) {
            int offset = 0;
            if (advertisePositions != null) {
                for (int i = 0; i < advertisePositions.size(); i++) {
                    if (advertisePositions.get(i) < position) {
                        offset++;
                    }
                }
            }

            return offset;
        }


        /**
         * Resolves the page or pair of pages for this item and loads their preview images into the
         * WebView through WebImage, or loads a placeholder when something needed is missing. Any
         * exception is printed and the page stays as it is.
         */
        public void loadLargeImage() {
            Log.d(TAG, "loadLargeImage " + mPosition);
            try {
                if (mPublicationPagesList != null) {
                    WebImage wi;
                    if (isInSpreadMode(getActivity())) {
                        // Item 0 starts at page 0; item n starts at 2n-1, moved back by the ads
                        // before it. With no ads, item 3 gives pages 5 and 6.
                        int posLeft = (mPosition == 0 ? 0 : mPosition * 2 - 1);
                        posLeft -= offsetForAdvertiseAtPosition(posLeft);

                        int posRight = mPosition * 2;
                        // The right index is shifted by the ads before the adjusted left index,
                        // not before the right index itself.
                        posRight -= offsetForAdvertiseAtPosition(posLeft);
                        mPageLeft = mPublicationPagesList.get(posLeft);
                        // A right index past the end falls back to page 0; the type checks below
                        // decide whether it is drawn.
                        mPageRight = mPublicationPagesList.get((posRight >= mPublicationPagesList.size()) ? 0 : posRight);

                        boolean isFrontPage = false;

                        boolean isBackPage = false;

                        Log.e(TAG, "mPageLeft " + mPageLeft);
                        if (mPageLeft != null && mPageLeft.getPageCategory() != null) {

                            // A page typed "front" is drawn alone: the right slot takes the same
                            // page and the left path is dropped below. A page typed "back" drops
                            // the right path, so it is drawn alone on the left.
                            if (mPageLeft.getPagePositionType().equalsIgnoreCase("front")) {
                                isFrontPage = true;
                                mPageRight = mPageLeft;
                            } else if (mPageLeft.getPagePositionType().equalsIgnoreCase("back")) {
                                isBackPage = true;
                            }

                            int publicationPageId = (int) mPageLeft.getPublicationPageID();
                            int publicationPageIdRight = (int) mPageRight.getPublicationPageID();

                            int pubId = (int) mPageLeft.getPublicationID();

                            // Nothing is loaded when the left page is typed "right" or the right
                            // page is typed "left".
                            if (mPageLeft.getPagePositionType().equalsIgnoreCase("right")
                                    || (mPageRight != null
                                    && mPageRight.getPagePositionType() != null
                                    && mPageRight.getPagePositionType().equalsIgnoreCase("left"))) {

                                /* No double page rendering for right or left page */
                            } else {
                                boolean leftPageDownloaded = mPageLeft.getPDFDownloaded();
                                boolean rightPageDownloaded = mPageRight.getPDFDownloaded();

                                File pathLeft = PublicationPageHelper.previewFilePathForPublicationPageID(pubId, publicationPageId, getActivity());
                                File pathRight = PublicationPageHelper.previewFilePathForPublicationPageID(pubId, publicationPageIdRight, getActivity());

                                File publicationPath = PublicationPageHelper.publicationPath(pubId, getActivity());

                                // The placeholder is used when either page is not downloaded, any
                                // path is missing, or the WebView is gone. Clearing mPageLeft and
                                // mPageRight stops getEnrichment from matching either page.
                                if (mWebview == null || pathLeft == null || !leftPageDownloaded || pathRight == null || !rightPageDownloaded || publicationPath == null) {
                                    Log.e(TAG, "SHOW PLACEHOLDER");
                                    mPageLeft = null;
                                    mPageRight = null;

                                    wi = replicaWebImage(null, null, publicationPath, 0, 0);
                                } else {
                                    String pathLeftChecked = null;
                                    if (!isFrontPage) {
                                        // A file that does not exist on disk is passed as null,
                                        // leaving that half of the spread empty.
                                        pathLeftChecked = (pathLeft.exists() ? pathLeft.getAbsolutePath().toString() : null);
                                    }
                                    String pathRightChecked = null;
                                    if (!isBackPage) {
                                        pathRightChecked = (pathRight.exists() ? pathRight.getAbsolutePath().toString() : null);
                                    }
                                    wi = replicaWebImage(pathLeftChecked,
                                            pathRightChecked,
                                            publicationPath,
                                            publicationPageId,
                                            publicationPageIdRight);
                                }
                                wi.load();
                            }
                        }
                    } else {
                        // Single-page mode reads the page at mPosition directly, so mPosition must
                        // be below the page count.
                        mPageLeft = mPublicationPagesList.get(mPosition);

                        int publicationPageId = (int) mPageLeft.getPublicationPageID();
                        int pubId = (int) mPageLeft.getPublicationID();

                        File pathLeft = PublicationPageHelper.previewFilePathForPublicationPageID(pubId, publicationPageId, getActivity());
                        File publicationPath = PublicationPageHelper.publicationPath(pubId, getActivity());

                        // Unlike spread mode, a missing file also leads to the placeholder here.
                        if (mWebview == null
                                || pathLeft == null
                                || !mPageLeft.getPDFDownloaded()
                                || publicationPath == null
                                || !pathLeft.exists()) {

                            wi = replicaWebImage(null, null, publicationPath, 0, 0);
                        } else {
                            wi = replicaWebImage(pathLeft.getAbsolutePath(), null, publicationPath, publicationPageId, 0);
                        }
                        wi.load();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Builds the WebImage helper bound to this fragment's WebView and progress bar, with the
         * publication folder as base path and a white background.
         */
        private WebImage replicaWebImage(String leftPageSrc, String rightPageSrc, File basePathSrc, int leftPageId, int rightPageId) {
            return new WebImage(mWebview, leftPageSrc, rightPageSrc, basePathSrc.getAbsolutePath().toString(), leftPageId, rightPageId, mProgressbar, true, false, android.R.color.white);
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRootLayout = (RelativeLayout) inflater.inflate(R.layout.pdf_page_layout, container, false);
            mWebview = (WebView) mRootLayout.findViewById(R.id.pagePreview);


            if (TWUtils.hasJellyBean()) {
                // On Jelly Bean and later this lets pages loaded from file URLs read other local
                // files, such as the page preview images.
                mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
            }

            // Page scripts reach the JSBridge methods under the name "JSBridge".
            mWebview.addJavascriptInterface(new JSBridge(), "JSBridge");


            // Returning true marks console messages as handled, so they are not logged by default.
            mWebview.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    return true;
                }
            });


            mProgressbar = (ProgressBar) mRootLayout.findViewById(R.id.progress);

            // The detector's callbacks return false, so every touch also reaches the WebView.
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), simpleOnGestureListener);
            mWebview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });

            buttonBack = (Button) mRootLayout.findViewById(R.id.buttonBack);
            buttonBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The back arrow asks the host to show the previous supplement.
                    if (getActivity() instanceof TWHybridReaderActivity) {
                        ((TWHybridReaderActivity) getActivity()).showPreviousSupplement();
                    } else {
                        ((TWPhoneBaseActivity) getActivity()).showPreviousSupplement();
                    }

                }
            });


            buttonForward = (Button) mRootLayout.findViewById(R.id.buttonForward);
            buttonForward.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The forward arrow asks the host to show the next supplement.
                    if (getActivity() instanceof TWHybridReaderActivity) {
                        ((TWHybridReaderActivity) getActivity()).showNextSupplement();
                    } else {
                        ((TWPhoneBaseActivity) getActivity()).showNextSupplement();
                    }
                }
            });

            return mRootLayout;
        }


        /**
         * Linear search of the static page list by id; returns null when no page has that id.
         */
        private PublicationPage getPublicationPageForId(int publicationPageId) {
            PublicationPage page = null;
            for (PublicationPage pg : mPublicationPagesList) {
                if (pg.getPublicationPageID() == publicationPageId) {
                    page = pg;
                    break;
                }
            }
            return page;
        }


        /**
         * One article opens directly; several show a chooser; none does nothing.
         */
        private void displayArticlesForPage(PublicationPage page) {
            ArrayList<PublicationPageContent> articles = PublicationPageHelper.getArticlesForPage(page, getActivity());

            if (articles != null && articles.size() > 0) {
                if (articles.size() == 1) {
                    PublicationPageContent content = articles.get(0);
                    openArticlePopupWithPageContent(content, page);
                } else {
                    showArticlesPopup(articles);
                }
            }
        }


        /**
         * Shows a dialog listing the articles that have a text content item; tapping a row opens
         * that article. A null or empty list shows a toast, while a list whose articles all lack
         * text items returns without showing anything.
         */
        public void showArticlesPopup(final ArrayList<PublicationPageContent> articles) {
            if (getActivity() != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.select_article);
                ListView modeList = new ListView(getActivity());
                modeList.setBackgroundColor(Color.TRANSPARENT);
                modeList.setCacheColorHint(0);
                if (articles != null && articles.size() > 0) {
                    ArrayList<ContentItem> contentItemsArray = new ArrayList<ContentItem>();
                    // Kept parallel to contentItemsArray, so a row index in the dialog maps back
                    // to the article it stands for.
                    final ArrayList<PublicationPageContent> shownArticles = new ArrayList<PublicationPageContent>();
                    for (PublicationPageContent pageContent : articles) {
                        ContentItem contentItem = ContentHelper.getTextContentItem(pageContent.getContentID(), getActivity());

                        if (contentItem != null) {
                            contentItemsArray.add(contentItem);
                            shownArticles.add(pageContent);
                        }
                    }

                    if (contentItemsArray.size() == 0) {
                        return;
                    }


                    TWArticlesPopupAdapter modeAdapter = new TWArticlesPopupAdapter(getActivity());
                    modeAdapter.setData(contentItemsArray);
                    modeList.setAdapter(modeAdapter);
                    builder.setView(modeList);

                    final Dialog dialog = builder.create();

                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setCancelable(true);
                    dialog.show();

                    // The dialog is dismissed first, then the article's page is looked up by id in
                    // the static page list.
                    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                            dialog.dismiss();
                            PublicationPageContent pageContent = shownArticles.get(position);
                            if (pageContent != null) {
                                PublicationPage page = getPublicationPageForId((int) pageContent.getPublicationPageID());
                                openArticlePopupWithPageContent(pageContent, page);
                            }
                        }

                    });
                } else if (getActivity() != null) {
                    TWToast toast = new TWToast(getActivity(), R.string.replica_no_article_found);
                    toast.setDuration(0);
                    toast.show();
                }
            }
        }


        /**
         * Hit-tests the tapped point against the page's articles. Without a match that has
         * content, it either lists all the page's articles, when the app allows multiple articles,
         * or shows a "no article found" toast.
         */
        private void searchArticleAtPoint(double x, double y, PublicationPage page) {
            PublicationPageContent pageContent = PublicationPageHelper.getArticleAtCoordinates(x, y, page, getActivity());

            if (pageContent != null && ContentHelper.getContentForContentID(pageContent.getContentID(), getActivity()) != null) {
                openArticlePopupWithPageContent(pageContent, page);
            } else {
                if (getActivity() != null && TWAppManager.pdfMultipleArticlesAvailable(getActivity())) {
                    displayArticlesForPage(page);
                } else if (getActivity() != null) {
                    TWToast toast = new TWToast(getActivity(), R.string.replica_no_article_found);
                    toast.setDuration(0);
                    toast.show();
                }
            }
        }


        /**
         * Moves the shared pager to item id.
         */
        public void loadPage(int id) {
            mViewPager.setCurrentItem(id);
        }


        /**
         * Tablets open the article lightbox, guarded by mArticlePopupOpen so a second tap does not
         * stack another one. Phones open TWPhoneArticleActivity without that guard. Both receive
         * the same four extras.
         */
        private void openArticlePopupWithPageContent(PublicationPageContent pageContent, PublicationPage page) {
            if (TWUtils.isHoneycombTablet(getActivity())) {
                if (!mArticlePopupOpen) {
                    Intent intent = new Intent(getActivity(), TWArticleLightBoxActivity.class);
                    intent.putExtra("contentID", pageContent.getContentID());
                    intent.putExtra("publicationPageID", page.getPublicationPageID());
                    intent.putExtra("publicationID", page.getPublicationID());
                    intent.putExtra("pageCategory", page.getPageCategory());

                    mArticlePopupOpen = true;

                    fireTrackerEvent("ArticlePopup");
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(getActivity(), TWPhoneArticleActivity.class);
                intent.putExtra("contentID", pageContent.getContentID());
                intent.putExtra("publicationPageID", page.getPublicationPageID());
                intent.putExtra("publicationID", page.getPublicationID());
                intent.putExtra("pageCategory", page.getPageCategory());
                startActivity(intent);
            }
        }


        class JSBridge {

            @JavascriptInterface
            public void openArticleAtPoint(String strX, String strY, String publicationPageIdString) {
                // A tap that opened an enrichment also arrives here; it is swallowed once and the
                // flag cleared.
                if (mEnrichmentClicked) {
                    mEnrichmentClicked = false;
                } else if (strX != null && strY != null) {
                    // The coordinates come as strings from JavaScript and are parsed as doubles
                    // before being handed to the UI thread.
                    final double x = Double.valueOf(strX);
                    final double y = Double.valueOf(strY);

                    final PublicationPage page = getPublicationPageForId(Integer.valueOf(publicationPageIdString));
                    if (page != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                searchArticleAtPoint(x, y, page);
                            }
                        });
                    }
                }
            }


            @JavascriptInterface
            public void openEnrichmentForIdAndType(String idString, String type) {
                Log.e(TAG, "open enrichment " + idString + " type " + type);
                // The id must be a decimal integer string; Integer.valueOf throws otherwise.
                int id = Integer.valueOf(idString);
                showEnrichmentForContentId(id, type);
            }


            private void showEnrichmentForContentId(final int id, final String type) {
                // Set before posting so the article tap that the same touch produces is ignored.
                mEnrichmentClicked = true;
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Video and link types match in any case and image types only exactly; any
                        // other type does nothing beyond setting the flag.
                        if (type.equalsIgnoreCase("video/url")) {
                            showVideoForContentID(id);
                        } else if (type.equalsIgnoreCase("ad/url")) {
                            showLinkForContentID(id);
                        } else if (type.equals("image/url")) {
                            showImagesForContentID(id);
                        }
                    }
                });
            }


            /**
             * Opens only the first video item's URL in TWWebviewActivity.
             */
            private void showVideoForContentID(int id) {
                List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(id, "video/url", getActivity());
                if (items != null && items.size() > 0) {
                    ContentItem item = items.get(0);
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, item.getContentItemUrl());
                    startActivity(intent);
                }
            }


            /**
             * Opens only the first link item's URL in TWWebviewActivity.
             */
            private void showLinkForContentID(int id) {

                List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(id, "ad/url", getActivity());
                Log.d(TAG, "contentItems " + items);
                if (items != null && items.size() > 0) {
                    ContentItem item = items.get(0);
                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                    intent.putExtra(TWWebviewActivity.WEB_URL, item.getContentItemUrl());
                    startActivity(intent);
                }
            }


            /**
             * Wraps every image item as an online TWContentItem and opens the image viewer at
             * index 0, flagged as coming from the PDF reader.
             */
            private void showImagesForContentID(int id) {
                List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForContentID(id, "image/url", getActivity());
                if (items != null) {

                    ArrayList<TWContentItem> images = new ArrayList<TWContentItem>();
                    for (ContentItem item : items) {
                        TWContentItem image = new TWContentItem(item.getContentItemId());
                        image.setContentType("ContentItemImage");
                        image.setContentItemUrl(item.getContentItemUrl());
                        image.setOnlineImage(true);
                        images.add(image);
                    }

                    Intent intent = new Intent(getActivity(), TWImageViewerActivity.class);
                    intent.putExtra("images", images);
                    intent.putExtra("from_pdf", true);
                    intent.putExtra("open_index", 0);
                    getActivity().startActivity(intent);
                }
            }


            /**
             * Called by a page script with a page id. Collects the enrichments of whichever shown
             * page has that id, merges them into one object per page content item, and sends them
             * back as JSON to the page's gotEnrichment function.
             */
            @JavascriptInterface
            public void getEnrichment(final String publicationPageId) {
                // Taken together, the condition needs an attached activity and replica enrichment
                // turned on for the app.
                if (getActivity() != null && (getActivity() == null || (getActivity() != null && TWAppManager.isReplicaEnrichmentAvailable(getActivity())))) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            PublicationPage activePage = null;
                            // The string id is parsed to a Long and unboxed for the comparison;
                            // ids that match neither page give no reply.
                            if (mPageLeft != null && mPageLeft.getPublicationPageID() == Long.valueOf(publicationPageId)) {
                                activePage = mPageLeft;
                            } else if (mPageRight != null && mPageRight.getPublicationPageID() == Long.valueOf(publicationPageId)) {
                                activePage = mPageRight;
                            }

                            if (activePage != null) {
                                ArrayList<TWEnrichmentObject> enrichmentObjects = new ArrayList<TWEnrichmentObject>();

                                List<PublicationPageContentItem> items = activePage.getPageContentItems();

                                for (PublicationPageContentItem pubContentItem : items) {
                                    int itemId = (int) pubContentItem.getPublicationPageContentItemID();

                                    List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(itemId, getActivity());

                                    if (contentItems != null && contentItems.size() > 0) {
                                        for (ContentItem cItem : contentItems) {
                                            int contentId = pubContentItem.getContentID();

                                            boolean contentExist = false;
                                            TWEnrichmentObject existingObj = null;
                                            // Finds an object already built for this page content
                                            // item so its type list can be extended instead of
                                            // adding a duplicate entry.
                                            for (TWEnrichmentObject obj : enrichmentObjects) {
                                                if (obj.getPublicationPageContentItemId() == itemId) {
                                                    contentExist = true;
                                                    existingObj = obj;
                                                    break;
                                                }
                                            }

                                            if (!contentExist) {
                                                TWEnrichmentObject obj = new TWEnrichmentObject();

                                                obj.setStartX(pubContentItem.getStartX());
                                                obj.setStartY(pubContentItem.getStartY());
                                                obj.setWidth(pubContentItem.getWidth());
                                                obj.setHeight(pubContentItem.getHeight());
                                                obj.setPublicationPageContentItemId(itemId);
                                                obj.setPublicationPageContentId(contentId);

                                                ArrayList<String> types = new ArrayList<String>();
                                                types.add(cItem.getContentType());
                                                obj.setTypes(types);
                                                enrichmentObjects.add(obj);

                                            } else {
                                                if (existingObj != null) {
                                                    ArrayList<String> types = existingObj.getTypes();
                                                    // Types are kept distinct: two content items of one
                                                    // type and one of another give two entries.
                                                    if (!types.contains(cItem.getContentType())) {
                                                        types.add(cItem.getContentType());
                                                        existingObj.setTypes(types);
                                                    }
                                                }
                                            }
                                        }

                                    }

                                }


                                Log.d(TAG, "enrichmentObjects " + enrichmentObjects.size());
                                if (enrichmentObjects != null && enrichmentObjects.size() > 0) {

                                    TWEnrichmentObjects obj = new TWEnrichmentObjects();
                                    obj.setEnrichments(enrichmentObjects);
                                    obj.setPubPageId((int) activePage.getPublicationPageID());
                                    Gson gson = new Gson();
                                    String json = gson.toJson(obj);
                                    Log.d(TAG, "json " + json);

                                    // Escaping the JSON for a JavaScript string literal keeps
                                    // quotes inside it from ending the argument of gotEnrichment.
                                    String jsonEscaped = StringEscapeUtils.escapeJavaScript(json);
                                    String uriString = new String("javascript:gotEnrichment('" + jsonEscaped + "')");
                                    mWebview.loadUrl(uriString);

                                }
                            }
                        }
                    });
                }

            }
        }
    }


    /**
     * Shows one advertisement page: a stored image first, replaced by web content once it has
     * loaded.
     */
    public static class WebAdvertiseFragment extends Fragment {

        public WebView webview;
        /**
         * Page index of the advertisement in the page list; it is also the page number reported
         * when tracking.
         */
        private int mPage;
        private ImageView advertiseImageView;
        /**
         * Click-through address from the advertisement record; a tap does nothing while it is
         * null.
         */
        private String url;
        private Advertise mAdvertise;


        public static WebAdvertiseFragment newInstance(int position) {
            WebAdvertiseFragment pageFragment = new WebAdvertiseFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            pageFragment.setArguments(bundle);
            return pageFragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }


        @Override
        public void onDestroyView() {
            webview.destroy();
            webview = null;
            advertiseImageView = null;
            super.onDestroyView();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.pdf_advertise_layout, container, false);

            // Created in code with the application context and added after inflation, so in the
            // FrameLayout it draws over the image once made visible.
            webview = new WebView(getActivity().getApplicationContext());
            webview.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webview.setVisibility(View.GONE);
            layout.addView(webview);

            advertiseImageView = (ImageView) layout.findViewById(R.id.advertiseImageView);

            return layout;
        }


        public void loadPage(int id) {
            mViewPager.setCurrentItem(id);
        }


        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            int position = 0;
            if (getArguments() != null) {
                // getItem passes the advertisement's page index here, and it indexes the static
                // page list directly.
                position = (Integer) getArguments().getSerializable("position");
            }
            mPage = position;

            if (mPublicationPagesList != null) {
                PublicationPage pubPage = mPublicationPagesList.get(position);
                // The advertisement setup runs only when the page at that index is in the "ad"
                // category, ignoring case.
                if (pubPage.getPageCategory().equalsIgnoreCase("ad")) {
                    advertiseImageView.setClickable(true);
                    advertiseImageView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (TWUtils.haveNetworkConnection(getActivity()) && url != null) {
                                // With a network connection, tablets show the target inline in
                                // place of the image; phones open it in TWWebviewActivity with a
                                // fixed title.
                                if (TWUtils.isHoneycombTablet(getActivity())) {
                                    webview.setVisibility(View.VISIBLE);
                                    advertiseImageView.setVisibility(View.GONE);
                                    webview.loadUrl(url);
                                } else {
                                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
                                    intent.putExtra(TWWebviewActivity.WEB_TITLE, "Advertentie");
                                    startActivity(intent);
                                }

                            }
                        }
                    });

                    webview.setVisibility(View.GONE);
                    webview.setWebViewClient(new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Null checks are needed because onDestroyView clears these fields
                            // while a load may still finish.
                            if (webview != null) {
                                webview.setVisibility(View.VISIBLE);
                            }

                            if (advertiseImageView != null) {
                                advertiseImageView.setVisibility(View.GONE);
                            }
                        }


                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            boolean openElsewhere = false;
                            // Links whose URL contains this marker, in any case, open in
                            // TWWebviewActivity; returning true stops this WebView from loading
                            // them, and any other link loads in place.
                            if (url.toLowerCase().contains("twipeexternalurl")) {
                                Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                                intent.putExtra(TWWebviewActivity.WEB_URL, url);
                                startActivity(intent);
                                openElsewhere = true;
                            }

                            return openElsewhere;
                        }
                    });
                    WebSettings webSettings = webview.getSettings();
                    webSettings.setPluginState(WebSettings.PluginState.ON);
                    webSettings.setJavaScriptEnabled(true);

                    // The page label must hold the advertisement id as a decimal integer;
                    // Integer.valueOf throws otherwise.
                    int advertiseId = Integer.valueOf(pubPage.getPageLabel());
                    Log.d(TAG, "advertiseId " + advertiseId);

                    TWApplication application = (TWApplication) getActivity().getApplicationContext();
                    AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();

                    mAdvertise = advertiseDao.queryBuilder().where(AdvertiseDao.Properties.AdvertiseID.eq(advertiseId)).unique();

                    File advertiseFilePath = ContentPackageHelper.advertiseFilePathForContentPackageID(mContentPackageId, advertiseId, getActivity());

                    int orientation = getResources().getConfiguration().orientation;

                    File advertiseFile;
                    String body;
                    // Tablets in landscape use the landscape image and body; all other cases use
                    // the "_p" portrait image and portrait body. For id 42 the files are
                    // advertise_42.jpg and advertise_42_p.jpg.
                    if (TWUtils.isHoneycombTablet(getActivity())) {
                        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            advertiseFile = new File(advertiseFilePath, "advertise_" + advertiseId + ".jpg");
                            body = mAdvertise.getBodyXhtml();
                        } else {
                            advertiseFile = new File(advertiseFilePath, "advertise_" + advertiseId + "_p.jpg");
                            body = mAdvertise.getBodyXhtmlPortrait();
                        }
                    } else {
                        advertiseFile = new File(advertiseFilePath, "advertise_" + advertiseId + "_p.jpg");
                        body = mAdvertise.getBodyXhtmlPortrait();
                    }

                    // Falls back to the landscape body when no portrait body exists.
                    if (body == null) {
                        body = mAdvertise.getBodyXhtml();
                    }


                    // The image is shown only when the file exists on disk; otherwise the image
                    // view stays empty until web content loads.
                    if (advertiseFile.exists()) {
                        Bitmap image = BitmapFactory.decodeFile(advertiseFile.getAbsolutePath());
                        advertiseImageView.setImageBitmap(image);
                    }

                    url = mAdvertise.getUrl();

                    // Web content loads only when online. For type "html" the body is loaded as a
                    // URL; otherwise it is loaded as inline HTML and then reloaded.
                    if (TWUtils.haveNetworkConnection(getActivity())) {
                        if (mAdvertise.getType() != null && mAdvertise.getType().equalsIgnoreCase("html")) {
                            webview.loadUrl(body);
                        } else {
                            if (body != null) {
                                webview.loadData(body, "text/html", "UTF-8");
                                webview.reload();
                            }
                        }
                    }
                }
            }

        }


        /**
         * Calls the advertisement's tracker URL through TWGuaranteedHttpRequest, then logs a page
         * view built from the app version, publication date, page index and campaign name. A part
         * that could not be found appears as "null" in that path.
         */
        public void trackAdvertise() {
            Log.d(TAG, "track advertise!");

            TWGuaranteedHttpRequest request = new TWGuaranteedHttpRequest(getActivity());
            request.trackAdvertiseUrl(mAdvertise.getTrackerUrl());

            String appVersion = null;
            try {
                appVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            String publicationDate = null;
            if (mContentPackage != null) {
                publicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(mContentPackage.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss");
            }

            /* track */
            AnalyticsUtils.getInstance(getActivity()).trackPageView("AdvertisementInterstitial/" + appVersion + "/" + publicationDate + "/" + mPage + "/" + mAdvertise.getCampaignName());
        }
    }


    /**
     * The extra pager item that lists a publication's supplements, with open or download actions.
     */
    public static class ReplicaSupplementsFragment extends Fragment {

        private LinearLayout mRootView;


        public static ReplicaSupplementsFragment newInstance(int position) {
            ReplicaSupplementsFragment pageFragment = new ReplicaSupplementsFragment();
            return pageFragment;
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }


        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.reader_supplements_layout, container, false);
            mRootView = view;
            return view;
        }


        @Override
        @SuppressLint("SetJavaScriptEnabled")
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            showSupplements();
        }


        /**
         * Adds one equal-weight TWSupplementsView per supplement of the current content package.
         * Its action opens a downloaded supplement or starts the download, logging a matching
         * analytics event, and both paths cast the host to TWHybridReaderActivity.
         */
        private void showSupplements() {
            List<ContentPackagePublication> supplementsArray = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, getActivity());
            for (int i = 0; i < supplementsArray.size(); i++) {
                final ContentPackagePublication publication = supplementsArray.get(i);

                TWSupplementsView view = new TWSupplementsView(getActivity(), true);
                view.setPublication(publication);

                ViewGroup.LayoutParams param = (new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                view.setLayoutParams(param);
                mRootView.addView(view);
                view.setOnAction(new Runnable() {

                    @Override
                    public void run() {
                        if (publication.getDownloaded()) {
                            AnalyticsUtils.getInstance(getActivity()).trackEvent("Supplement", "Click", "Open", 0);
                            ((TWHybridReaderActivity) getActivity()).openSupplementWithPublicationId(publication.getPublicationID());
                        } else {
                            AnalyticsUtils.getInstance(getActivity()).trackEvent("Supplement", "Click", "Download", 0);
                            ((TWHybridReaderActivity) getActivity()).downloadSupplementWithPublicationId(publication.getPublicationID());
                        }
                    }
                });
            }
        }
    }

    /**
     * Turns a horizontal fling at either end of the pager into a move to the next or previous
     * supplement.
     */
    class PdfViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum horizontal travel in pixels between the two events.
         */
        private static final int SWIPE_MIN_DISTANCE = 50;

        /**
         * Minimum horizontal speed, in pixels per second as GestureDetector reports it.
         */
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                if (e1 != null && e2 != null) {

                    int pageCount = ((PdfAdapter) mViewPager.getAdapter()).getCount();
                    // A right-to-left fling on the last item moves forward to the next supplement.
                    if ((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && currentPagePosition == (pageCount - 1)) {
                        if (getActivity() instanceof TWHybridReaderActivity) {
                            ((TWHybridReaderActivity) getActivity()).showNextSupplement();
                        } else {
                            ((TWPhoneBaseActivity) getActivity()).showNextSupplement();
                        }
                        // Returning false leaves the event unconsumed after the host has been told
                        // to switch.
                        return false;
                    } else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY && currentPagePosition == 0) {
                        if (getActivity() instanceof TWHybridReaderActivity) {
                            ((TWHybridReaderActivity) getActivity()).showPreviousSupplement();
                        } else {
                            ((TWPhoneBaseActivity) getActivity()).showPreviousSupplement();
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }
}

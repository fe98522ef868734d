/*
 * The phone home screen: a sliding menu sits behind a content container, and that container
 * switches between the live-news home fragment, the archive list and an HtmlFragment category
 * reader. Menu callbacks and live-news callbacks replace the container's fragment, restyle the
 * action bar and flip or close the menu. On resume after the app was in the background, a chain of
 * asynchronous steps runs: network check, new session, content-package list download, live-news
 * check, then a refresh of the home fragment. Sharing takes two steps. Choosing a share target
 * stores the intent and asks the reader for article data, and that data comes back through
 * shareArticle to share().
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.FTLiveNewsUpdateHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.FTLiveNewsPackage;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWPhoneBaseActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.TWShareObject;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.PlayMarketService;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class FTPhoneHomeActivity extends TWPhoneBaseActivity implements FTPhoneMenuFragment.OnMenuSelectedListener,
        FTLiveNewsGridFragment.OnLiveNewsGridListener, HtmlFragment.onHtmlFragmentListener {

    private static final String TAG = "FTPhoneHomeActivity";

    /**
     * Sends an analytics event with category "PhoneHome", action "Click", the given label and
     * value 0.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getApplicationContext()).trackEvent("PhoneHome", "Click", label, 0);
    }

    /**
     * Created lazily the first time openLiveNewsHomeFragment runs, then reused on later visits.
     * updateLiveNewsGrid refreshes it only once it exists.
     */
    private FTPhoneHomeFragment mLiveNewsFragment;
    /**
     * Holds the reader for the most recently opened category. getShareInformation asks this
     * fragment for the current article's data.
     */
    private HtmlFragment mHtmlFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_main_container);
        // The behind view is the frame layout that the menu fragment fills, just below.
        setBehindContentView(R.layout.frame);

        // set the Behind View Fragment
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.frame, new FTPhoneMenuFragment());
        t.commit();
        
        setSlidingActionBarEnabled(true);
        
        // customize the SlidingMenu
        getSlidingMenu().setShadowWidthRes(R.dimen.shadow_width);
        getSlidingMenu().setShadowDrawable(R.drawable.shadow);
        getSlidingMenu().setBehindOffsetRes(R.dimen.actionbar_home_width);
        // A scroll scale of 0 keeps the menu still while the content slides over it. The menu is
        // 240dp wide, converted to pixels for the current screen density.
        getSlidingMenu().setBehindScrollScale(0.0f);
        getSlidingMenu().setFadeDegree(0.35f);
        getSlidingMenu().setBehindWidth((int)TWUtils.convertDpToPixel(240f, this));

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        ArchiveHelper helper = new ArchiveHelper(this);
        // Content packages are archived each time the activity is created, before the home screen
        // is shown.
        helper.archiveContentPackages();

        IntentFilter filter = new IntentFilter();
        filter.addAction(TWUtils.actionRefreshFilter(getApplicationContext()));

        // Starts on the live-news home, which also starts a live-news check.
        openLiveNewsHomeFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics activity tracking starts here and stops in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "HOME PHONE ON RESUME");
        TWApplication myApp = ((TWApplication) this.getApplication());
        // The refresh chain runs only when the application reports it was in the background. The
        // transition timer is stopped after this check.
        if (myApp.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            refreshFromBackground();
        }
        myApp.stopActivityTransitionTimer();

        // The update check runs on every resume, not only after returning from the background.
        checkAppUpdate();
    }

    private void checkAppUpdate() {
        Log.d(TAG, "app Update force " + TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE") + " suggest " + TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE"));
        // The forced update takes precedence. If both flags are set, only the forced check runs.
        if (TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE")) {
            final PlayMarketService ms = new PlayMarketService(this);
            ms.level(0).force(true).checkVersion();
        } else if (TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE")) {
            final PlayMarketService ms = new PlayMarketService(this);
            ms.level(0).suggest(true).checkVersion();
        }
    }

    public void refreshFromBackground() {
        Log.i(TAG, "activities REFRESH BACKGROUND!!");
        // Without a network connection nothing is refreshed, and the next attempt comes on a later
        // resume from the background.
        if (TWUtils.haveNetworkConnection(getApplicationContext())) {
            openNewSession();
        } else {
            Log.d(TAG, "no internet");
        }

    }

    private void openNewSession() {
        TWSessionHelper sessionHelper = new TWSessionHelper(this);
        // On success the chain moves on to the package list. API errors are ignored, so on failure
        // the chain just stops.
        sessionHelper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {

            public void onOpenNewSessionFinished() {
                Log.d(TAG, "open new session finished");
                downloadContentPackageList();
            }

            @Override
            public void onApiException(TWApiException exception) {}
        });
        sessionHelper.openNewSession();
    }

    private void downloadContentPackageList() {
        Log.d(TAG, "downloadContentPackageList!");
        // Connectivity is checked again here. Without it, the chain ends before the live-news
        // check.
        if (TWUtils.haveNetworkConnection(this)) {
            TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(this);
            contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {

                public void onContentPackageListFinished() {
                    // Once the package list is stored, the newest live-news content is checked.
                    checkLatestTeaserList();
                }

                @Override
                public void onApiException(TWApiException exception) {}
            });
            contentPackageHelper.downloadContentPackageList(false);
        }
    }

    private void checkLatestTeaserList() {
        Log.e(TAG, "checkLatestTeaserList!!");

        // Called both at the end of the refresh chain and each time the home fragment is opened.
        // On completion it refreshes the home fragment.
        FTLiveNewsUpdateHelper liveNewsUpdateHelper = new FTLiveNewsUpdateHelper(this);
        liveNewsUpdateHelper.setOnLiveNewsUpdateHelperListener(new FTLiveNewsUpdateHelper.onLiveNewsUpdateHelperListener() {
            @Override
            public void onLiveNewsCheckFinished() {
                Log.d(TAG, "onLiveNewsCheckFinished");
                updateLiveNewsGrid();
            }
        });
        liveNewsUpdateHelper.checkLatestLiveNews();
    }

    private void updateLiveNewsGrid() {
        Log.d(TAG, "update live news " + mLiveNewsFragment);
        // The fragment is null until the home screen has been opened once, and then there is
        // nothing to refresh.
        if (mLiveNewsFragment != null) {
            mLiveNewsFragment.update();
        }
    }

    @Override
    public void onPause() {
        // Starts the application's transition timer; onResume of this or another activity stops
        // it.
        super.onPause();
        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    @Override
    public void openLiveNewsHomeFragment() {
        // The check starts before the home fragment is shown, and its callback refreshes the
        // fragment whenever the check completes.
        checkLatestTeaserList();

        // Marks live news as open, which decides whether onCreateOptionsMenu inflates the share
        // menu.
        mLiveNewsOpen = true;
        getSupportActionBar().hide();

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_light_holo));

        if (mLiveNewsFragment == null) {
            mLiveNewsFragment = new FTPhoneHomeFragment();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved. The switch may then be lost if the activity is restored.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, mLiveNewsFragment).commitAllowingStateLoss();

        // Flips the sliding menu between shown and hidden.
        toggle();
    }

    @Override
    public void openArchive(int archiveIdToOpen) {

        // Resetting clears the live-news flag and rebuilds the options menu, so the share item is
        // removed before the archive list is shown.
        resetActionBar();
        getSupportActionBar().show();

        TWArchiveListFragment liveNewsFragment = new TWArchiveListFragment();

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.fragment_container, liveNewsFragment).commitAllowingStateLoss();

        toggle();
    }

    @Override
    public void openSettings() {
        Intent intent = new Intent(this, TWPreferencesActivity.class);
        startActivity(intent);
        toggle();
    }

    @Override
    public void openNextGenReader() {

    }

    @Override
    public void openReplicaReader() {
        resetActionBar();
        getSupportActionBar().show();
        toggle();

        showReplicaReaderOrDownloadFragment(true);
    }

    @Override
    public void openLiveNewsCategory(FTLiveNewsPackage liveNewspackage) {
        // The live-news flag plus invalidateOptionsMenu makes onCreateOptionsMenu run again, so
        // the share item appears for the category reader.
        mLiveNewsOpen = true;

        invalidateOptionsMenu();

        getSupportActionBar().show();
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        setupActionBarCategory(liveNewspackage.getImageName());

        // Title text color
        if(TWUtils.hasHoneycombMR1())
        {
            // On Honeycomb MR1 and later, the title is the platform's action_bar_title view, found
            // by id. getIdentifier returns 0 when that id is missing, hence the check. Older
            // versions use ActionBarSherlock's own title view. Either way the title turns black.
            final int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            if(titleId > 0)
            {
                final TextView title = (TextView)findViewById(titleId);
                if(title != null)
                    title.setTextColor(Color.BLACK);
            }
        }
        else
        {
            final TextView title = (TextView)findViewById(R.id.abs__action_bar_title);
            if(title != null)
                title.setTextColor(Color.BLACK);
        }



        // Builds the same arguments as the standalone reader activity. The tile's display name is
        // converted by FTTileCategoryMapper into the category identifier that HtmlFragment
        // expects.
        ContentPackage latestCP = ContentPackageHelper.latestLiveNewsContentPackage(this);
        int cpId = (int) latestCP.getContentPackageID();
        int publicationId = PublicationHelper.getTabletOptimizedPublicationIdForContentPackage(this, cpId);
        Bundle bundle = new Bundle();
        bundle.putBoolean("showCover", false);
        bundle.putInt("contentPackageId", cpId);
        bundle.putInt("publicationId", publicationId);
        bundle.putBoolean("showDownloadButton", false);
        if (liveNewspackage.getPackageName() != null) {
            bundle.putString("category", FTTileCategoryMapper.getIdentiferForDisplayName(liveNewspackage.getPackageName()));
        }

        // The reader is kept in a field so the share flow can ask it for the current article.
        mHtmlFragment = new HtmlFragment();
        mHtmlFragment.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, mHtmlFragment).commitAllowingStateLoss();

        // Shows the content pane so the new reader is visible.
        showContent();
    }

    /**
     * When true, the options menu includes the share item. openLiveNewsHomeFragment and
     * openLiveNewsCategory set it, and resetActionBar clears it.
     */
    private boolean mLiveNewsOpen;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        boolean handled = false;
        // When the flag is false, nothing is inflated and false is returned, so no options menu is
        // shown.
        if (mLiveNewsOpen) {
            handled = true;

            getSupportMenuInflater().inflate(R.menu.detail_menu, menu);
            MenuItem actionItem = menu.findItem(R.id.menu_share);

            ShareActionProvider actionProvider = (ShareActionProvider) actionItem.getActionProvider();
            // The base intent carries only the MIME type. The text is added later in share(), once
            // the article is known.
            actionProvider.setShareIntent(createShareIntent());
            actionProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {

                @Override
                public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
                    Log.e("Share", "source: " + source + ", intent: " + intent);
                    mShareIntent = intent;
                    getShareInformation();
                    return true;
                }
            });
        }


        return handled;
    }

    /**
     * Set only when a share target is chosen. share() does nothing while it is null.
     */
    private Intent mShareIntent;

    private Intent createShareIntent() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    private void getShareInformation() {
        mHtmlFragment.getSharingInfoForCurrentArticle();
    }

    /**
     * Puts "title, url" into the stored intent's text and starts it. For example, title A and URL
     * B give "A, B". The same intent object is reused, so each later share overwrites the text.
     */
    private void share(TWShareObject object) {
        if (mShareIntent != null) {
            String textUrl = object.getUrl();
            String title = object.getTitle();

            // share
            mShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, title + ", " + textUrl);
            startActivity(mShareIntent);
        }
    }

    /**
     * setDisplayOptions(DISPLAY_SHOW_CUSTOM) replaces every display flag at once. It hides the
     * title, home and logo and leaves only the custom title layout, and resetActionBar turns those
     * flags back on. The title view is looked up after setCustomView, so the inflated layout is
     * already in the hierarchy.
     */
    private void setupActionBarCategory(String category) {

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ft_phone_category_background));
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ft_slide_icon));
        getSupportActionBar().setTitle(FTTileCategoryMapper.getDisplayNameForIdentifier(category));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.ft_actionbar_title);

        final TextView textViewTitle = (TextView) findViewById(R.id.txtActionBar);
        // The category title is drawn with the typeface loaded from the app's font assets.
        Typeface font = Typefaces.get(this, "fonts/FlandersArtSans-Regular.otf");
        textViewTitle.setTypeface(font);
        // set title to View:
        textViewTitle.setText(FTTileCategoryMapper.getDisplayNameForIdentifier(category));
        // With the standard home hidden, this custom button is what flips the sliding menu.
        ImageButton imageButton = (ImageButton) findViewById(R.id.btnHome);
        imageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggle();
            }
        });

    }

    /**
     * The home (hamburger) item is tracked and flips the menu. Every other item goes to the base
     * class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                fireTrackerEvent("hamburger");
                toggle();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * The View parameter fits the signature that a layout's onClick attribute needs. The method
     * just flips the sliding menu.
     */
    public void toggle(View v) {
        toggle();
    }

    private void resetActionBar() {
        mLiveNewsOpen = false;
        invalidateOptionsMenu();
        // Reset title color
        if(TWUtils.hasHoneycombMR1())
        {
            final int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
            if(titleId > 0)
            {
                final TextView title = (TextView)findViewById(titleId);
                if(title != null)
                    title.setTextColor(Color.BLACK);
            }
        }
        else
        {
            final TextView title = (TextView)findViewById(R.id.abs__action_bar_title);
            if(title != null)
                title.setTextColor(Color.BLACK);
        }


        // Restores the standard background, logo and title flags, and turns off the custom view
        // set by setupActionBarCategory.
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.abs__ab_solid_light_holo));
        getSupportActionBar().setLogo(getResources().getDrawable(R.drawable.ft_slide_icon));
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
    }

    @Override
    public void startDownload() {

    }

    @Override
    public void onReady() {
    }

    @Override
    public void onCoverReady() {
    }

    @Override
    public void openUrl(String url) {

    }

    @Override
    public void openImageViewer(ArrayList<TWContentItem> items, int index) {

    }

    @Override
    public void goBack() {

    }

    @Override
    public void categoryChanged(String categoryIdentifier) {
        Log.e(TAG, "categoryChanged " + categoryIdentifier);
        // When the reader changes category, the custom action-bar title is rebuilt to match.
        setupActionBarCategory(categoryIdentifier);
    }

    @Override
    public void shareArticle(TWShareObject object) {
        // Article data from the reader is passed to share(), which sends only if a share target
        // was chosen first.
        share(object);
    }

    @Override
    public void openArchive() {
        // The no-argument variant opens the archive with id 0.
        openArchive(0);
    }

    @Override
    public void sendLinksToClient(HtmlLinks links) {

    }

    @Override
    public void showSupplementWithPrefix(String prefix) {

    }

    @Override
    public void getSupplementsNotOpenedValue() {

    }
}

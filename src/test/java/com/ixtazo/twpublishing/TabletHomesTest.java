/*
 * Robolectric tests that start each tablet home screen on a landscape 1280x800 configuration. They
 * run against a local publishing server that starts before every test. Each test waits through
 * TestApp.await for pages, images and grids that load asynchronously, then clicks buttons, menu
 * items or grid cells the way a user would. It checks the activity the screen would start next,
 * what the archive grid holds, or what got stored in preferences and on the server. The helpers
 * locate an archive issue in a grid by its content package id, tap it after a forced layout, and
 * check that an intent opens the hybrid reader for a given package. Tear-down finishes pending
 * downloads before the server is stopped.
 */
package com.ixtazo.twpublishing;

import static com.ixtazo.twpublishing.Homes.app;
import static com.ixtazo.twpublishing.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.adapter.TWArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWArchiveActivity;
import com.ixtazo.twpublishing.ui.TWDemoActivity;
import com.ixtazo.twpublishing.ui.TWHelpDialogActivity;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.TWHomeArchiveSplitActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.TWHomeOverlayInternetFragment;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.TWRegioActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import server.PublishingServer;

/** The library's other tablet homes (styles 0, 1, 2) and the first-run region list, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletHomesTest {

    private PublishingServer server;
    /**
     * Formatted in the English locale, so the checks do not depend on the device language. The day
     * has no leading zero and the month is spelled out in full, which is the form the `contains`
     * checks below expect in the homes' date texts.
     */
    private final String today = new SimpleDateFormat("d MMMM yyyy", Locale.ENGLISH).format(new Date());

    @Before
    public void setUp() throws Exception {
        // Kept in a field because the region test reads the profile the app stored on this server.
        server = TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        Homes.finishDownloads();
        TestApp.stopServer();
    }

    /**
     * Linear search over the archive adapter by content package id. A missing id throws an
     * AssertionError naming the id instead of returning -1, so a test fails at the lookup rather
     * than clicking a wrong cell.
     */
    private static int indexOf(GridView grid, long contentPackageId) {
        TWArchiveGridAdapter adapter = (TWArchiveGridAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).getContentPackageID() == contentPackageId)
                return i;
        throw new AssertionError("no issue " + contentPackageId);
    }

    private static void tap(GridView grid, long contentPackageId) {
        // A GridView has no child views until it is measured and laid out, so without these two
        // calls getChildAt would return null. The size matches the configured screen.
        grid.measure(1280, 800);
        grid.layout(0, 0, 1280, 800);
        // The child index equals the adapter position only while the first visible position is 0.
        // That holds here because the grid was just laid out from the top.
        int i = indexOf(grid, contentPackageId);
        // The position is also passed as the row id, rather than the adapter's own id.
        grid.performItemClick(grid.getChildAt(i), i, i);
    }

    /**
     * Asserts that the intent targets the hybrid reader and carries the expected package id.
     */
    private static void assertReaderOf(int contentPackageId, Intent intent) {
        assertEquals(TWHybridReaderActivity.class.getName(), intent.getComponent().getClassName());
        // The extra is read with a default of 0, so an intent without the id fails for any package
        // id other than 0.
        assertEquals(contentPackageId, intent.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
    }

    @Test
    public void slideshowHomeShowsTodayBesideTheSlideshowAndLeadsToArchiveSettingsReaderAndDemo() throws Exception {
        final TWHomeActivity home = Homes.start(TWHomeActivity.class);

        // The overlay fragment is found by its tag. The wait allows up to 8 s.
        assertTrue(await(() -> home.getFragmentManager().findFragmentByTag("right_layout") instanceof TWHomeOverlayInternetFragment, 8000));
        final ImageView preview = (ImageView) home.findViewById(R.id.imgPublication);
        final ImageView slide = (ImageView) home.findViewById(R.id.slide0);
        assertTrue(await(() -> preview.getDrawable() != null && slide.getDrawable() != null, 8000));
        // The preview bitmap's height is pinned at 160 pixels, the same value the newspaper cover
        // check uses.
        assertEquals(160, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
        assertTrue(((TextView) home.findViewById(R.id.txtDate)).getText().toString().contains(today));
        // the splash ad stays its 3 s (the clock moves 1 s a round), then the slideshow of today's pictures shows
        final View ad = home.findViewById(R.id.imgAdvertise);
        assertTrue(await(() -> {
            // The main looper does not move on its own here. Each await round advances its clock
            // one second, so the splash's delayed hide can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ad.getVisibility() == View.GONE && slide.isShown();
        }, 8000));

        home.findViewById(R.id.btnSettings).performClick();
        // Each button is followed by a check of the activity the home asked to start.
        assertEquals(TWPreferencesActivity.class.getName(), Homes.nextName(home));
        home.findViewById(R.id.btnArchive).performClick();
        // The archive intent is kept, and the archive screen is started from it further down.
        Intent archive = Homes.next(home);
        home.findViewById(R.id.btnDownload).performClick();
        // The download runs against the local server before the reader starts. The wait is
        // therefore longer than the UI waits.
        assertTrue(await(() -> shadowOf(home).peekNextStartedActivity() != null, 15000));
        assertReaderOf(1002, Homes.next(home));

        // the archive, once today is in: yesterday's paid issue goes to the paywall; the menu tells how to delete
        Homes.finishDownloads();
        TWArchiveActivity screen = Homes.start(TWArchiveActivity.class, archive);
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // The archive shows two issues, 1001 and 1002.
        assertEquals(2, grid.getAdapter().getCount());
        tap(grid, 1001);
        // Idling runs the pending fragment transaction, so the login dialog can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("login") instanceof TWLoginDialogFragment);
        // The options menu is built by hand through onCreatePanelMenu, because no real panel is
        // drawn. This makes its delete item reachable.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertNotNull(menu.findItem(R.id.menu_delete));
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        assertEquals(app().getString(R.string.delete_info), Homes.toast());
        // a choice refused while a download runs is not deleted with the next one
        Field modeField = AbsListView.class.getDeclaredField("mChoiceActionMode");
        modeField.setAccessible(true);
        ((TWApplication) app()).setDownloading(true);
        grid.setItemChecked(indexOf(grid, 1002), true);
        ((ActionMode) modeField.get(grid)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        assertEquals(app().getString(R.string.delete_while_downloading), ShadowToast.getTextOfLatestToast());
        ((TWApplication) app()).setDownloading(false);
        // Issue 1002 was checked during the refused attempt. Deleting again after 1001 is checked
        // must leave 1002 downloaded, which the check below confirms.
        grid.setItemChecked(indexOf(grid, 1001), true);
        ((ActionMode) modeField.get(grid)).getMenu().performIdentifierAction(R.id.menu_delete, 0);
        // Each round idles the main looper so the delete's progress dialog can be dismissed. The
        // loop then waits until it is no longer showing.
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return !ShadowProgressDialog.getLatestDialog().isShowing();
        }, 8000));
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1002, app()).getContentPackageDownloaded());

        // the demo (its button shows only where the app has one)
        ViewPager pager = (ViewPager) Homes.start(TWDemoActivity.class).findViewById(R.id.demoViewPager);
        // The demo pager holds 11 pages, and the first page's image must be loaded.
        assertEquals(11, pager.getAdapter().getCount());
        assertNotNull(((ImageView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getDrawable());

        // offline, a new home plays the slideshow of the pictures it has
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        TWHomeActivity offline = Homes.start(TWHomeActivity.class);
        // Six seconds is past the 3 s splash, so the offline slideshow has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNotNull(((ImageView) offline.findViewById(R.id.slide0)).getDrawable());
    }

    @Test
    public void newspaperHomeShowsTodaysFrontPageAndLeadsToArchiveSettingsHelpAndReader() throws Exception {
        Homes.openSession();
        // Fills the home publications that this home reads its front page from.
        new TWSessionHelper(app()).insertToHomePublications(); // as startup does for this home
        final TWHomeNewsPaperActivity home = Homes.start(TWHomeNewsPaperActivity.class);
        final WebView web = (WebView) home.findViewById(R.id.webview);

        // The front page is shown only once its layout becomes visible.
        assertTrue(await(() -> home.findViewById(R.id.layoutTO).isShown(), 10000));
        // The extra second lets the web view's posted load run before its URL is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        String page = shadowOf(web).getLastLoadedUrl();
        // The page must be the index of package 1002's unpacked zip.
        assertTrue(page, page.endsWith("/zip_html_contentPackageID_1002/index.html"));
        assertTrue(new java.io.File(page.substring("file://".length())).exists());
        // Simulates the page's JavaScript alert asking for resources. The app answers by loading a
        // `javascript:` URL that hands back the page JSON files.
        Homes.alert(web, "getResources");
        String resources = shadowOf(web).getLastLoadedUrl();
        assertTrue(resources, resources.startsWith("javascript:twp.util.android.gotResources(")
                && resources.contains("publicationpage-30221.json") && resources.contains("publicationpage-30223.json"));
        home.findViewById(R.id.buttonToForward).performClick();
        // The forward button only asks the page to scroll to its next page. No native page change
        // happens.
        assertEquals("javascript:twp.util.anim.scrollToPage(1);", shadowOf(web).getLastLoadedUrl());

        final ImageView cover = (ImageView) home.findViewById(R.id.newspaperContentPackageThumbnail);
        assertTrue(await(() -> cover.getDrawable() != null, 5000));
        assertEquals(160, ((BitmapDrawable) cover.getDrawable()).getBitmap().getHeight());
        // The shown date is in upper case and begins with one upper-case word and a space. The
        // regex strips that word, and the rest must equal today's date in upper case.
        assertEquals(today.toUpperCase(Locale.ENGLISH), ((TextView) home.findViewById(R.id.txtNewspaperToday)).getText().toString().replaceAll("^[A-Z]+ ", ""));

        View root = home.getWindow().getDecorView();
        // Homes.withText finds a view under the decor view by its text. This reaches the entries
        // that have no id here.
        Homes.withText(root, app().getString(R.string.archive)).performClick();
        assertEquals(TWArchiveActivity.class.getName(), Homes.nextName(home));
        Homes.withText(root, app().getString(R.string.menu_settings)).performClick();
        assertEquals(TWPreferencesActivity.class.getName(), Homes.nextName(home));
        Homes.withText(root, app().getString(R.string.phone_menu_help)).performClick();
        // The help intent is actually started, to check that its web view loads the FAQ address.
        TWHelpDialogActivity help = Homes.start(TWHelpDialogActivity.class, Homes.next(home));
        assertEquals(app().getString(R.string.faq_url), shadowOf((WebView) help.findViewById(R.id.helpWebview)).getLastLoadedUrl());

        home.findViewById(R.id.btnDownload).performClick();
        assertTrue(await(() -> shadowOf(home).peekNextStartedActivity() != null, 15000));
        assertReaderOf(1002, Homes.next(home));
    }

    @Test
    public void splitHomeShowsTodaysCoverBesideTheArchiveAndItsMenuLeadsToSettingsAndHelp() throws Exception {
        final TWHomeArchiveSplitActivity home = Homes.start(TWHomeArchiveSplitActivity.class);
        final GridView grid = (GridView) home.findViewById(R.id.gridview);
        final ImageView cover = (ImageView) home.findViewById(R.id.imgNewspaper);

        // the grid leaves today out only when the app is of this home style
        assertTrue(await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2 && cover.getDrawable() != null, 10000));
        assertTrue(home.findViewById(R.id.layoutHomeSplit).isShown());
        assertTrue(((TextView) home.findViewById(R.id.txtNewspaperToday)).getText().toString().contains(today));
        // The download button carries the plain download label on this home.
        assertEquals(app().getString(R.string.download), ((TextView) home.findViewById(R.id.btnDownload)).getText());

        // The menu items are clicked through the activity shadow. Each click must start the
        // matching screen.
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        assertEquals(TWPreferencesActivity.class.getName(), Homes.nextName(home));
        shadowOf(home).clickMenuItem(R.id.menu_help);
        assertEquals(TWHelpDialogActivity.class.getName(), Homes.nextName(home));

        // Issue 1001 is the paid issue, so a tap on it opens the login dialog instead of the
        // reader.
        tap(grid, 1001);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("login") instanceof TWLoginDialogFragment);
        ((TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login")).dismiss();

        cover.performClick();
        // Tapping the cover downloads today's issue and opens it in the reader.
        assertTrue(await(() -> shadowOf(home).peekNextStartedActivity() != null, 15000));
        assertReaderOf(1002, Homes.next(home));
    }

    @Test
    public void regionListStoresTheChosenRegionForTheUserAndTheApp() throws Exception {
        Homes.openSession();
        // A session is opened first, because the region list loads its entries for a session.
        final TWRegioActivity screen = Homes.start(TWRegioActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.regioList);

        assertTrue(await(() -> list.getAdapter() != null, 5000));
        assertEquals(2, list.getAdapter().getCount());
        // The first region is checked by default before any tap.
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals("Antwerp", ((TWRegio) list.getItemAtPosition(1)).getName());

        // The second region is chosen, then confirmed with the continue button.
        shadowOf(list).performItemClick(1);
        screen.findViewById(R.id.btnRegioContinue).performClick();
        // The region name is written asynchronously, so the test waits for it before reading the
        // token.
        assertTrue(await(() -> "Antwerp".equals(TWPreferencesHelper.getRegioName(screen)), 5000));
        assertEquals("ft-antwerp", TWPreferencesHelper.getDownloadToken(screen));
        // The server keeps the user's profile under the user id from preferences. Its Regio entry
        // must hold the same token the app stored.
        assertEquals("ft-antwerp", server.profiles(TWPreferencesHelper.getIntvalue(screen, "UD_USER_ID")).get("Regio"));
    }
}

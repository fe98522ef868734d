/*
 * Robolectric tests that drive the archive through the real screens against a local publishing
 * server. They cover the tablet archive dialog with its grid, the phone archive list, and the
 * archive period setting that decides which downloaded issues the homes delete. Issues either come
 * from the server, through the startup or loadIssues, or are written straight into the database
 * and files by storedIssue and storedPublication. The fixed waits of TestApp.await(() -> false,
 * ms) only let posted work and fragment transactions run. cp clears the DAO session, so every read
 * sees the database rather than a cached object.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWPhoneLoginActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.DSAArchiveDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import server.PublishingServer;

/** The archive as a user runs it: the tablet archive dialog, the phone archive list, the archive setting. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Qualifiers for a large landscape screen, under which the tests use the tablet screens and
     * FTHomeActivity.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";
    private TWApplication app;
    private PublishingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        app = (TWApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletArchiveOpensDownloadsAndDeletesIssues() throws Exception {
        // the start lists the issues and downloads the live news before it opens the home
        FTStartupActivity start = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        // The home is built from the startup's next started activity, so it gets the same extras
        // the startup gave it.
        assertTrue(TestApp.await(() -> shadowOf(start).peekNextStartedActivity() != null, 20000));
        FTHomeActivity home = Robolectric.buildActivity(FTHomeActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();

        GridView grid = openTabletArchive(home);
        // Position 0 is issue 1002; it shows that issue's formatted date and the download badge,
        // since nothing is downloaded yet.
        assertEquals(2, grid.getCount());
        assertEquals(ContentPackageHelper.getFormattedPubicationDate(app, cp(1002).getContentPackagePublicationDate(), false),
                ((TextView) grid.getChildAt(0).findViewById(R.id.txtDate)).getText().toString());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgDownloadBadge).getVisibility());

        // 1001 is paid: the paywall opens
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        TestApp.await(() -> false, 300);
        // The paywall is found by its fragment tag login, and dismissing it lets the archive be
        // opened again.
        DialogFragment paywall = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue(paywall instanceof TWLoginDialogFragment);
        paywall.dismiss();

        // 1002 is free: it downloads and opens in the reader
        grid = openTabletArchive(home);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Waits until 1002 is marked downloaded and the app's downloading flag has cleared, so the
        // reader check below sees the finished download.
        assertTrue(TestApp.await(() -> cp(1002).getContentPackageDownloaded() && !app.isDownloading(), 30000));
        assertReaderStarted(home);

        // downloaded: it opens without a download
        grid = openTabletArchive(home);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imgDownloadBadge).getVisibility());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        TestApp.await(() -> false, 300);
        assertReaderStarted(home);
        // Only one download request reached the server across both opens, so the second open used
        // the stored copy.
        assertEquals(1, server.calls().stream().filter(c -> c.contains("Request_Download")).count());

        // a long press checks it, a tap checks another, Delete removes them
        grid = openTabletArchive(home);
        // The long press starts checking mode. In that mode a tap checks the cell instead of
        // opening it, which is why no paywall appears for 1001.
        longPress(grid, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals(2, grid.getCheckedItemCount());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("login"));
        clickText("Delete");
        // Delete must clear 1002's downloaded flag, its page rows and the folder of publication
        // 2021, and bring the download badge back. The home's download button also returns to the
        // download label.
        assertTrue(TestApp.await(() -> !cp(1002).getContentPackageDownloaded(), 5000));
        assertEquals(0, app.daoSession.getPublicationPageDao().count());
        assertFalse(PublicationHelper.publicationFilePathForPublicationID(2021, app).exists());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imgDownloadBadge).getVisibility());
        assertEquals(app.getString(R.string.download).toUpperCase(),
                ((Button) home.findViewById(R.id.btnDownload)).getText().toString().toUpperCase());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletArchiveKeepsTheIssueBeingDownloaded() throws Exception {
        // The issues come from loadIssues and the files from storedPublication: 1002 with
        // publication 2021 not marked downloaded, and 1001 with 2011 marked downloaded.
        loadIssues();
        File replica1002 = storedPublication(1002, 2021, false);
        File replica1001 = storedPublication(1001, 2011, true);
        FTHomeActivity home = Robolectric.buildActivity(FTHomeActivity.class).setup().get();

        // While a download runs, tapping Archive opens no dialog.
        app.setDownloading(true);
        app.setContentPackageIdDownloading(1002);
        home.findViewById(R.id.btnArchive).performClick();
        TestApp.await(() -> false, 300);
        assertNull(home.getSupportFragmentManager().findFragmentByTag("fragment_archive_dialog"));

        // the download starts while the archive is open: both are checked, only 1001 goes
        app.setDownloading(false);
        GridView grid = openTabletArchive(home);
        // The downloading flag is set only after the dialog is open, so the delete itself must
        // skip 1002, the issue being downloaded.
        app.setDownloading(true);
        longPress(grid, 0);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        clickText("Delete");
        assertTrue(TestApp.await(() -> !cp(1001).getContentPackageDownloaded(), 5000));
        assertFalse(replica1001.exists());
        assertTrue(replica1002.exists());
        // 1002 keeps its publication row as well as its files.
        assertEquals(1, app.daoSession.getContentPackagePublicationDao().queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(1002L)).count());
    }

    @Test
    public void phoneArchiveOpensDownloadsAndDeletesIssues() throws Exception {
        loadIssues();
        FTPhoneHomeActivity home = Robolectric.buildActivity(FTPhoneHomeActivity.class).setup().get();
        // the home first downloads the live news; meanwhile the archive answers "download in progress"
        assertTrue(TestApp.await(() -> ContentPackageHelper.latestLiveNewsContentPackage(app) != null
                && ContentPackageHelper.latestLiveNewsContentPackage(app).getContentPackageDownloaded() && !app.isDownloading(), 20000));

        ListView list = openPhoneArchive(home);
        // Opening the archive from the phone menu also changes the action bar title.
        assertEquals("Archive", home.getSupportActionBar().getTitle());
        assertEquals(2, list.getCount());
        assertEquals(app.getString(R.string.archive_notdownloaded), text(list, 0, android.R.id.text2));
        // not downloaded: a long press starts no delete mode
        longPress(list, 0);
        assertNull(findText("Delete"));

        // 1001 is paid: the phone paywall opens
        list.performItemClick(list.getChildAt(1), 1, 0);
        TestApp.await(() -> false, 300);
        // On the phone the paywall is an activity started for a result, carrying issue id 1001
        // under CONTENTPACKAGE_ID.
        Intent login = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(TWPhoneLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1001L, login.getLongExtra(TWArchiveListFragment.CONTENTPACKAGE_ID, 0));

        // 1002 downloads and opens in the reader
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(TestApp.await(() -> cp(1002).getContentPackageDownloaded() && !app.isDownloading(), 30000));
        TestApp.await(() -> false, 300);
        // On the phone the reader opens as a fragment inside the home, not as a new activity.
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWPdfReaderFragment);

        list = openPhoneArchive(home);
        assertEquals(app.getString(R.string.archive_downloaded), text(list, 0, android.R.id.text2));
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestApp.await(() -> false, 300);
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWPdfReaderFragment);

        list = openPhoneArchive(home);
        // The long press on the now downloaded 1002 does start delete mode, and Delete puts its
        // row back to not downloaded.
        longPress(list, 0);
        clickText("Delete");
        assertTrue(TestApp.await(() -> !cp(1002).getContentPackageDownloaded(), 5000));
        assertEquals(0, app.daoSession.getPublicationPageDao().count());
        assertFalse(PublicationHelper.publicationFilePathForPublicationID(2021, app).exists());
        assertEquals(app.getString(R.string.archive_notdownloaded), text(list, 0, android.R.id.text2));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletArchiveSettingDecidesWhichIssuesTheHomeCleansUp() throws Exception {
        // Two main-edition issues, 10 and 20 days old. The default 7 days would remove both, so
        // choosing 14 days is what keeps 901.
        File tenDays = storedIssue(901, "ft-main", 10 * 24);
        File twentyDays = storedIssue(902, "ft-main", 20 * 24);

        TWPreferencesActivity settings = Robolectric.buildActivity(TWPreferencesActivity.class).setup().get();
        ListView headers = settings.getListView();
        View header = findText(headers, "Archive");
        // Climbs from the matched text to the row that is a direct child of the header list,
        // because performItemClick needs that row and its position.
        while (header.getParent() != headers)
            header = (View) header.getParent();
        headers.performItemClick(header, headers.getPositionForView(header), 0);
        TestApp.await(() -> false, 300);
        // On the tablet the header opens the settings fragment in the same activity, found in the
        // platform's prefs container.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(com.android.internal.R.id.prefs);
        ListPreference archive = (ListPreference) fragment.findPreference("pref_archive");
        // The summary shows the period: 7 days when nothing has been chosen, and 14 after entry 1.
        assertEquals("7 " + app.getString(R.string.days), archive.getSummary().toString());
        chooseArchiveEntry((ListView) fragment.getView().findViewById(android.R.id.list), 1);
        assertEquals("14 " + app.getString(R.string.days), archive.getSummary().toString());

        // Building the home runs the clean-up: 902, at 20 days, is removed and 901, at 10 days,
        // stays.
        Robolectric.buildActivity(FTHomeActivity.class).setup();
        assertTrue(TestApp.await(() -> !cp(902).getContentPackageDownloaded(), 5000));
        assertFalse(twentyDays.exists());
        assertTrue(cp(901).getContentPackageDownloaded());
        assertTrue(tenDays.exists());
    }

    @Test
    public void phoneArchiveSettingDecidesWhichIssuesThePhoneHomeCleansUp() throws Exception {
        File twentyDays = storedIssue(903, "ft-main", 20 * 24);
        File fortyDays = storedIssue(904, "ft-main", 40 * 24);

        TWPreferencesActivity settings = Robolectric.buildActivity(TWPreferencesActivity.class).setup().get();
        ListView headers = settings.getListView();
        // On the phone a header starts a new settings activity, which is rebuilt here from the
        // intent it started.
        headers.performItemClick(headers.getChildAt(1), 1, 1);
        settings = Robolectric.buildActivity(TWPreferencesActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ListPreference archive = (ListPreference) settings.findPreference("pref_archive");
        // Entry 2 is 31 days, so the 40-day issue goes and the 20-day one stays.
        chooseArchiveEntry(settings.getListView(), 2);
        assertEquals("31 days", archive.getSummary().toString());

        Robolectric.buildActivity(FTPhoneHomeActivity.class).setup();
        assertTrue(TestApp.await(() -> !cp(904).getContentPackageDownloaded(), 5000));
        assertFalse(fortyDays.exists());
        assertTrue(cp(903).getContentPackageDownloaded() && twentyDays.exists());
    }

    @Test
    public void cleanUpTakesTheDownloadedIssuesOfTheEditionFromBeforeThePeriod() throws Exception {
        // One hour either side of the default 7 days, plus a 30-day issue under the ft-livenews
        // token. Only 912 may be removed.
        File inside = storedIssue(911, "ft-main", 7 * 24 - 1);
        File outside = storedIssue(912, "ft-main", 7 * 24 + 1);
        File liveNews = storedIssue(913, "ft-livenews", 30 * 24);

        // no setting chosen: 7 days
        new ArchiveHelper(app).archiveContentPackages();
        assertTrue(TestApp.await(() -> !cp(912).getContentPackageDownloaded(), 5000));
        assertFalse(outside.exists());
        assertTrue(cp(911).getContentPackageDownloaded() && inside.exists());
        assertTrue(cp(913).getContentPackageDownloaded() && liveNews.exists());
    }

    /** Opens a session and lists the issues, as the start does. */
    private void loadIssues() throws Exception {
        // The listeners run asynchronously, so a flag array records the listing and await polls it
        // for up to 10 seconds. API errors are ignored and leave the flag false, which fails the
        // assert.
        final boolean[] listed = new boolean[1];
        TWSessionHelper session = new TWSessionHelper(app);
        session.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                // The issue list is requested inside the session listener, so it runs only after
                // the session has opened.
                TWContentPackageDownloaderHelper issues = new TWContentPackageDownloaderHelper(app);
                issues.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                    @Override
                    public void onContentPackageListFinished() {
                        listed[0] = true;
                    }

                    @Override
                    public void onApiException(TWApiException e) {
                    }
                });
                issues.downloadContentPackageList();
            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });
        session.openNewSession();
        assertTrue(TestApp.await(() -> listed[0], 10000));
    }

    /** A downloaded issue of some hours ago with one stored replica page; returns its folder. */
    static File storedIssue(long id, String token, long hoursAgo) throws Exception {
        TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();
        // hoursAgo becomes milliseconds, so 24 gives a date 86,400,000 ms back. The same date
        // fills both date arguments of the constructor.
        Date date = new Date(System.currentTimeMillis() - hoursAgo * 3600000L);
        app.daoSession.getContentPackageDao().insert(new ContentPackage(id, "Today News", "Replica", 1, date, null, null,
                "0", 0, 0, true, token, null, "1", date, null, null));
        // The publication id is ten times the issue id, so 901 gets 9010, and it is always stored
        // as downloaded.
        return storedPublication(id, (int) id * 10, true);
    }

    /**
     * Adds a publication row for the issue, sets the issue's downloaded flag to match, and creates
     * the publication folder with one empty page.png. The issue row must already exist, because it
     * is loaded and then updated.
     */
    static File storedPublication(long cpId, int publicationId, boolean downloaded) throws Exception {
        TWApplication app = (TWApplication) RuntimeEnvironment.getApplication();
        app.daoSession.getContentPackagePublicationDao().insert(new ContentPackagePublication(publicationId, "Today News", 0, 0,
                "main", "Replica", true, true, false, 1, null, downloaded, false, cpId));
        ContentPackage cp = app.daoSession.getContentPackageDao().load(cpId);
        cp.setContentPackageDownloaded(downloaded);
        app.daoSession.getContentPackageDao().update(cp);
        File dir = PublicationHelper.publicationFilePathForPublicationID(publicationId, app);
        dir.mkdirs();
        // createNewFile returns false if the file already exists, which fails the assert, so each
        // publication id can be stored only once per test.
        assertTrue(new File(dir, "page.png").createNewFile());
        return dir;
    }

    /** Taps the archive setting and one of its entries (7, 14, 31 days). */
    private static void chooseArchiveEntry(ListView prefs, int entry) throws Exception {
        // Row 0 is taken as the archive setting, and its choice dialog is then found as the latest
        // dialog shown.
        prefs.performItemClick(prefs.getChildAt(0), 0, 0);
        TestApp.await(() -> false, 100);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getChildAt(entry), entry, entry);
        TestApp.await(() -> false, 100);
    }

    private ContentPackage cp(long id) {
        // Clearing the session drops cached entities, so flags changed by background work are read
        // fresh from the database.
        app.daoSession.clear();
        return ContentPackageHelper.contentPackageForContentPackageId(id, app);
    }

    private GridView openTabletArchive(FTHomeActivity home) throws Exception {
        home.findViewById(R.id.btnArchive).performClick();
        TestApp.await(() -> false, 300);
        DSAArchiveDialogFragment archive = (DSAArchiveDialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_archive_dialog");
        return (GridView) archive.getDialog().findViewById(R.id.gridview);
    }

    private ListView openPhoneArchive(FTPhoneHomeActivity home) throws Exception {
        ListView menu = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
        // Menu row 10 is the archive entry. Its view is built from the adapter, so the click works
        // even when that row is not laid out.
        menu.performItemClick(menu.getAdapter().getView(10, null, menu), 10, 10);
        TestApp.await(() -> false, 300);
        return ((TWArchiveListFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
    }

    private void assertReaderStarted(FTHomeActivity home) {
        Intent reader = shadowOf(home).getNextStartedActivity();
        assertEquals(TWHybridReaderActivity.class.getName(), reader.getComponent().getClassName());
        // Both opens must start the hybrid reader for issue 1002.
        assertEquals(1002, reader.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
    }

    /** Holds a finger on a row or cell for a long press. */
    private static void longPress(AbsListView list, int position) throws Exception {
        View cell = list.getChildAt(position);
        // Touches the centre of the child. getChildAt counts laid-out children, so position is an
        // on-screen index.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the main looper past the tap and long-press timeouts, with 100 ms spare, lets
        // the long-press callback fire before the finger is lifted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestApp.await(() -> false, 100);
    }

    private static String text(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Taps the view showing this text in any window (the action mode's items). */
    private static void clickText(String text) {
        View view = findText(text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static View findText(String text) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        // Searches every window's root, so views in menus and action modes outside the activity
        // are found; only a match that is shown counts.
        for (String name : windows.getViewRootNames()) {
            View view = findText(windows.getRootView(name), text);
            if (view != null && view.isShown())
                return view;
        }
        return null;
    }

    private static View findText(View view, String text) {
        // Depth-first search: the first TextView whose text equals the string exactly wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }
}

/*
 * Tests three home screens end to end against the server started in setUp. DSAMainActivity and
 * SideMenuMainActivity are driven by feeding their HtmlFragment cover and reader pages JSON
 * alerts, as the page script would send them, and then checking the javascript the app sends back
 * or the activity it starts. TWPhoneHomeActivity is driven through its drawer instead. The
 * class-level qualifiers make every test a landscape tablet unless a method overrides them with
 * PHONE. Tests that use the bundled reader copy it first, and tearDown waits out any download
 * before stopping the server.
 */
package com.ixtazo.twpublishing;

import static com.ixtazo.twpublishing.Homes.alert;
import static com.ixtazo.twpublishing.Homes.app;
import static com.ixtazo.twpublishing.TestApp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.ui.phone.TWPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneRegioActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.TWPhoneArchiveGridActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The night-edition home (style 3), the side-menu home (style 4) and the generic phone home, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class HtmlAndPhoneHomesTest {

    /**
     * Qualifiers for a small portrait phone, used by methods that override the class's tablet
     * configuration.
     */
    private static final String PHONE = "sw320dp-w320dp-h470dp-port";

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        // Downloads are waited out first, while the server can still answer them.
        Homes.finishDownloads();
        TestApp.stopServer();
    }

    /** Today's cover page of the bundled reader, once the issue list and the cover picture are in. */
    private static HtmlFragment cover(final DSAMainActivity home) throws Exception {
        // The cover fragment is added only after the activity's asynchronous loading, and both the
        // fragment and its view must exist before pageFinished can find the WebView.
        assertTrue(await(() -> home.getCoverFragment() != null && home.getCoverFragment().getView() != null, 10000));
        HtmlFragment cover = home.getCoverFragment();
        // The page is marked finished before the caller inspects what the app sent to it.
        Homes.pageFinished(cover);
        return cover;
    }

    private static void assertReaderOfToday(final HtmlFragment reader) {
        assertEquals(1002, reader.getArguments().getInt("contentPackageId"));
        assertEquals(2022, reader.getArguments().getInt("publicationId"));
        // what the page reads: the edition's pages under HTML5TO/{cp}/{cp}
        assertTrue(new File(TWDownloadFileManager.getHtml5TODirectory(app()), "1002/1002/publication-2022.json").exists());
    }

    @Test
    public void nightEditionHomeShowsTheCoverThenReadsTodayAndLeadsToSettingsLinksArchiveAndImages() throws Exception {
        Homes.copyDefaultReader();
        final DSAMainActivity home = Homes.start(DSAMainActivity.class); // onResume logs the visit through the Facebook SDK
        HtmlFragment cover = cover(home);

        assertEquals(1002, cover.getArguments().getInt("contentPackageId"));
        // After the page finishes and the cover is in, the app tells the page to show its download
        // button.
        assertEquals("javascript:app.platform.downloadButton(true)", Homes.lastJs(cover));
        assertTrue(TWDownloadFileManager.getContentPackageCoverThumbPathWithID(1002, app()).exists());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cover_html_layout).getVisibility());

        // Each alert below starts at most one activity, and nextName or next consumes it, so each
        // check sees only the start caused by the alert just before it.
        alert(cover, "{\"openSettings\":true}");
        assertEquals(TWPreferencesActivity.class.getName(), Homes.nextName(home));
        alert(cover, "{\"openUrl\":\"http://localhost:8765/faq/\"}");
        assertEquals("http://localhost:8765/faq/", Homes.next(home).getStringExtra(TWWebviewActivity.WEB_URL));
        // On a tablet the archive opens as a dialog fragment; the looper is idled so the pending
        // transaction commits before the lookup by tag, and the dialog is dismissed before the
        // download starts.
        alert(cover, "{\"openArchive\":0}");
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_archive_dialog")).dismiss();

        // startDownload fetches the issue before the reader fragment is added, which is why this
        // wait allows 15 s.
        alert(cover, "{\"startDownload\":true}");
        assertTrue(await(() -> home.getReaderFragment() != null && home.getReaderFragment().getView() != null, 15000));
        HtmlFragment reader = home.getReaderFragment();
        assertReaderOfToday(reader);
        alert(reader, "{\"onReady\":true}");
        // The reader page's onReady is what hides the cover layout and leaves the reader shown.
        assertEquals(View.GONE, home.findViewById(R.id.cover_html_layout).getVisibility());
        assertTrue(reader.getView().isShown());

        // The images array uses the page's own field names; the viewer intent carries the images
        // as a serializable list, with one entry here.
        alert(reader, "{\"openImageViewer\":{\"images\":[{\"Id\":62211,\"FileName\":\"image-62211.jpg\",\"Caption\":\"A tram\"}],\"index\":0}}");
        Intent viewer = Homes.next(home);
        assertEquals(TWImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, ((java.util.List<?>) viewer.getSerializableExtra("images")).size());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void nightEditionArchiveOnAPhoneReturnsTheChosenIssueWhichGoesToThePaywall() throws Exception {
        Homes.copyDefaultReader();
        final DSAMainActivity home = Homes.start(DSAMainActivity.class);
        HtmlFragment cover = cover(home);

        // On a phone the same openArchive starts a separate grid activity instead of the tablet
        // dialog, and hands it the download token.
        alert(cover, "{\"openArchive\":0}");
        Intent archive = Homes.next(home);
        assertEquals(TWPhoneArchiveGridActivity.class.getName(), archive.getComponent().getClassName());
        assertEquals("ft-main", archive.getStringExtra("DOWNLOAD_TOKEN"));
        // Started by hand from the captured intent, since Robolectric only records a started
        // activity and does not launch it.
        TWPhoneArchiveGridActivity screen = Homes.start(TWPhoneArchiveGridActivity.class, archive);
        GridView grid = (GridView) screen.findViewById(R.id.gridview);
        // Measured and laid out at the phone size so the grid creates its child views; without a
        // layout, getChildAt(1) would return null.
        grid.measure(320, 470);
        grid.layout(0, 0, 320, 470);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(1), 1, 1); // yesterday's issue, paid
        assertTrue(screen.isFinishing());
        // The grid puts the chosen content package in the result as "cp" and finishes.
        assertEquals(1001, shadowOf(screen).getResultIntent().getIntExtra("cp", 0));

        // Hands the archive's result back to the home as onActivityResult would receive it. The
        // cover is then finished again and the looper idled, so the choice of 1001 ends in the
        // login dialog for that content package.
        shadowOf(home).receiveResult(archive, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Homes.pageFinished(cover);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment paywall = home.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue(paywall instanceof TWLoginDialogFragment);
        assertEquals(1001L, paywall.getArguments().getLong("contentPackageId"));
    }

    @Test
    public void sideMenuHomeOpensItsMenuWhoseItemsLeadToArchiveRegionSettingsLinksAndPages() throws Exception {
        Homes.copyDefaultReader();
        final SideMenuMainActivity home = Homes.start(SideMenuMainActivity.class);
        // Same wait as in cover(), but pageFinished is left for later, after the menu checks.
        assertTrue(await(() -> home.getCoverFragment() != null && home.getCoverFragment().getView() != null, 10000));
        HtmlFragment cover = home.getCoverFragment();
        final ListView menu = (ListView) home.findViewById(R.id.list);
        // The menu fills asynchronously, so its count is polled.
        assertTrue(await(() -> menu.getAdapter().getCount() == 6, 5000)); // view modes, and the server's links
        // The menu starts closed, and slideBtn opens it.
        assertFalse(menu.isShown());

        home.findViewById(R.id.slideBtn).performClick();
        assertTrue(menu.isShown());
        // Position 5 is the last of the six items, the FAQ link.
        assertEquals("FAQ", ((SideMenuObject) menu.getAdapter().getItem(5)).mTitle);
        shadowOf(menu).performItemClick(5);
        assertEquals("http://localhost:8765/faq/", Homes.next(home).getStringExtra(TWWebviewActivity.WEB_URL));
        home.findViewById(R.id.layout_settings).performClick();
        assertEquals(TWPreferencesActivity.class.getName(), Homes.nextName(home));
        home.findViewById(R.id.layout_change_region).performClick();
        assertEquals(TWPhoneRegioActivity.class.getName(), Homes.nextName(home));
        // The archive item opens the same dialog as on the night-edition home and is closed the
        // same way.
        home.findViewById(R.id.layout_archive).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_archive_dialog")).dismiss();

        Homes.pageFinished(cover);
        alert(cover, "{\"startDownload\":true}");
        assertTrue(await(() -> home.getReaderFragment() != null && home.getReaderFragment().getView() != null, 15000));
        HtmlFragment reader = home.getReaderFragment();
        assertReaderOfToday(reader);
        alert(reader, "{\"onReady\":true}");
        // On this home onReady hides content_frame rather than a cover layout.
        assertEquals(View.GONE, home.findViewById(R.id.content_frame).getVisibility());

        // the page's links become "go to" items that turn the reader's page; home goes back to its first page
        alert(reader, "{\"sendLinksToClient\":[{\"displayName\":\"Politics\",\"publicationPageId\":30222}]}");
        // One link from the page grows the menu from 6 to 8 items, and position 7, the last one,
        // is that link's item.
        assertEquals(8, menu.getAdapter().getCount());
        shadowOf(menu).performItemClick(7);
        assertEquals("javascript:app.state.set('currentPage', app.pages.getIndexOfPage(30222))", Homes.lastJs(reader));
        // Waits for the download before tapping home, so the newspaper version fetched with the
        // issue is on disk before menu item 2 opens it.
        Homes.finishDownloads();
        home.findViewById(R.id.layout_home).performClick();
        assertEquals("javascript:app.state.set('currentPage', 0)", Homes.lastJs(reader));
        // the newspaper version, downloaded with it, opens in the replica reader
        shadowOf(menu).performItemClick(2);
        // Menu position 2 starts the replica reader, and the intent carries the reader's content
        // package, 1002.
        Intent replica = Homes.next(home);
        assertEquals(TWHybridReaderActivity.class.getName(), replica.getComponent().getClassName());
        assertEquals(1002, replica.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void phoneHomeDrawerLeadsToTodayArchiveAndSettings() throws Exception {
        // Opens the session startup would have opened, since this home is started directly.
        Homes.openSession();
        final TWPhoneHomeActivity home = Homes.start(TWPhoneHomeActivity.class);
        // The download fragment reaches the container asynchronously.
        assertTrue(await(() -> home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWHomeDownloadFragment, 8000));
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        assertEquals(3, drawer.getAdapter().getCount()); // help is for tablets with a demo
        Homes.finishDownloads(); // the download screen fetches today's issue by itself

        // Drawer position 2 is settings, 1 is the archive and 0 is today's issue; settings is a
        // separate activity, while the other two swap fragments, so the looper is idled before the
        // container is checked.
        shadowOf(drawer).performItemClick(2);
        assertEquals(TWPreferencesActivity.class.getName(), Homes.nextName(home));
        shadowOf(drawer).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWArchiveListFragment);
        shadowOf(drawer).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWPdfReaderFragment);
    }
}

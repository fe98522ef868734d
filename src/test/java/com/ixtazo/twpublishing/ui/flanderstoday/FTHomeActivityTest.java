/*
 * Drives the tablet home from launch to its screens against the local publishing server. The tests
 * run in a large landscape configuration, so the start picks FTHomeActivity, and WebView is
 * shadowed by FTPhoneHomeTest.PageWebView so the reader's page URL can be read back. Every test
 * goes through startHome, which launches, builds the home and waits for its six live news tiles.
 * Only then does it check the issue cover, the date and the buttons, the tile-to-reader path, or
 * the update dialog that the session answer triggers.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtazo.twpublishing.C2DMessaging;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import server.PublishingServer;

/** The tablet home (home style 5) as the start opens it: the newest issue, its button, live news tiles and their reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land", shadows = FTPhoneHomeTest.PageWebView.class)
public class FTHomeActivityTest {

    private PublishingServer server;
    /**
     * Set by startHome; every test must call that first.
     */
    private FTHomeActivity home;

    @Before
    public void startServer() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void stop() {
        TestApp.stopServer();
    }

    /** Starts the app as the launcher does and opens the home it starts, once its live news tiles are up. */
    private void startHome() throws Exception {
        Intent next = TestApp.launch();
        assertEquals(FTHomeActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when the
        // tiles are looked up.
        home = Robolectric.buildActivity(FTHomeActivity.class, next).setup().get();
        final GridView tiles = (GridView) home.findViewById(R.id.gridview);
        // The tiles fill asynchronously. The test waits up to 5000 ms for exactly six children and
        // fails if they never arrive.
        assertTrue(TestApp.await(new TestApp.Condition() {
            public boolean met() {
                return tiles.getChildCount() == 6;
            }
        }, 5000));
    }

    @Test
    public void startShowsNewestIssueWithDownloadButtonLiveNewsTilesArchiveAndSettings() throws Exception {
        startHome();
        // Starting the home asks for push registration as a started service; its sender must be
        // the project id from resources.
        Intent push = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(C2DMessaging.REQUEST_REGISTRATION_INTENT, push.getAction());
        assertEquals(home.getString(R.string.gcm_project_id), push.getStringExtra("sender"));

        final ImageView cover = (ImageView) home.findViewById(R.id.imgNewspaper);
        // The cover image loads after the home is shown, so the test waits for a drawable instead
        // of checking it at once.
        assertTrue(TestApp.await(new TestApp.Condition() {
            public boolean met() {
                return cover.getDrawable() != null;
            }
        }, 5000));
        // The expected header is today's date in English (full weekday, unpadded day, full month,
        // four-digit year), upper-cased to match the screen.
        String today = new SimpleDateFormat("EEEE d MMMM yyyy", Locale.ENGLISH).format(new Date()).toUpperCase();
        assertEquals(today, ((TextView) home.findViewById(R.id.txtNewspaperToday)).getText().toString());
        assertEquals("DOWNLOAD", ((TextView) home.findViewById(R.id.btnDownload)).getText().toString());
        GridView tiles = (GridView) home.findViewById(R.id.gridview);
        String[] categories = {"POLITICS", "BUSINESS", "CURRENT AFFAIRS", "ART & LIVING", "INNOVATION", "EDUCATION"};
        // The tiles must follow this category order exactly, and each tile's article image must be
        // loaded.
        for (int i = 0; i < 6; i++) {
            assertEquals(categories[i], ((TextView) tiles.getChildAt(i).findViewById(R.id.txtLivenewsCategory)).getText().toString());
            assertNotNull(categories[i], ((ImageView) tiles.getChildAt(i).findViewById(R.id.imgArticle)).getDrawable());
        }

        home.findViewById(R.id.btnArchive).performClick();
        // Idling the main looper commits the archive dialog's fragment transaction; without it the
        // lookup by tag finds nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("fragment_archive_dialog"));
        home.findViewById(R.id.btnSettings).performClick();
        assertEquals(TWPreferencesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileOpensLiveNewsReaderOnItsCategoryPage() throws Exception {
        startHome();
        GridView tiles = (GridView) home.findViewById(R.id.gridview);
        // Position 2 is the third tile, CURRENT AFFAIRS in the order checked above. Its intent
        // carries the category key "curAffairs".
        tiles.performItemClick(tiles.getChildAt(2), 2, 0);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("curAffairs", open.getStringExtra("category"));

        Activity reader = Robolectric.buildActivity(FTLiveNewsReaderActivity.class, open).setup().get();
        // The shadow keeps the last non-javascript URL, so this is the reader page even after the
        // app runs scripts on it.
        String html = ((FTPhoneHomeTest.PageWebView) Shadow.extract(reader.findViewById(R.id.htmlWebview))).page;
        // The reader opens the tablet index.html of package 1901 at publication 2901, with the
        // category fragment in lower case.
        assertTrue(html, html.endsWith("/HTML5TO/1901/html/index.html#package/1901/pub/2901/category/curaffairs"));
        File edition = new File(html.substring("file://".length(), html.indexOf("html/index.html")), "1901");
        assertTrue(new File(edition.getParentFile(), "html/index.html").exists());
        assertTrue(TWUtils.contentsFromFile(new File(edition, "publicationpage-39013.json")).contains("Trains delayed by frozen points"));
    }

    @Test
    public void sessionSuggestingUpdateShowsDialogWithLater() throws Exception {
        // Only the third flag is set, so the session answer suggests an update without forcing it.
        server.answerSessions(null, false, true);
        startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_suggest_message), shadowOf(dialog).getMessage().toString());
        // The negative button is the "later" choice. It must close the dialog and start nothing,
        // so it does not lead to the store.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!dialog.isShowing() && shadowOf(home).getNextStartedActivity() == null);
    }
}

/*
 * Base for tests that take the whole path a user does. Each test gets a fresh server, runs
 * FTStartupActivity and follows the intent it starts to the tablet or phone home. Today's issue is
 * then downloaded, with the tablet's download button or with item 9 of the phone menu. Subclasses
 * get the resulting reader and inspect it through the view helpers, which walk the view tree and
 * find replica pages by the HTML loaded into their WebViews. Download state is read from the
 * application's isDownloading flag, and the helpers wait for it to clear before they return.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWPdfReaderFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.PublishingServer;

/** Downloading and reading issues: the app started from its launcher against the server replacement. */
public abstract class IssueTestBase {

    protected static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /**
     * Set by startServer before each test, so subclasses can inspect what the server saw.
     */
    protected PublishingServer server;

    @Before
    public void startServer() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void stopServer() {
        TestApp.stopServer();
    }

    /** The activity the given one starts within the time (null if none). */
    protected static Intent started(final Activity from, long millis) throws Exception {
        final Intent[] next = new Intent[1];
        // getNextStartedActivity consumes the intent, so the assignment inside the condition keeps
        // it for the return. The await's result is ignored, so a timeout gives null here instead
        // of a failure.
        TestApp.await(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, millis);
        return next[0];
    }

    /** Runs the start from the launcher and sets up the home screen it opens. */
    protected static <T extends Activity> T home(Class<T> homeClass) throws Exception {
        // The startup activity is only set up, not kept. The first activity it starts within 20 s
        // decides the home, and a different home or none fails the assertion, with the intent
        // shown in the message.
        Intent intent = started(Robolectric.buildActivity(FTStartupActivity.class).setup().get(), 20000);
        assertTrue("start opened " + intent, intent != null && intent.getComponent().getClassName().equals(homeClass.getName()));
        // The home is built from that same intent, so it gets whatever extras startup put in it.
        return Robolectric.buildActivity(homeClass, intent).setup().get();
    }

    protected static boolean downloading(Activity activity) {
        return ((TWApplication) activity.getApplication()).isDownloading();
    }

    /** The text of the last toast (the app's toasts have a view of their own). */
    protected static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Tablet: reads the replica (the settings' reading choice), downloads today's issue and waits for its end. */
    protected static Intent downloadOnTablet(FTHomeActivity home) throws Exception {
        // Stores the PDF mode's ordinal under UD_PREFERED_READER before the tap, so the download
        // uses the replica reader.
        TWPreferencesHelper.saveIntValue(home, DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
        home.findViewById(R.id.btnDownload).performClick();
        // The reader intent is taken first, then the download's end and the remaining background
        // work are awaited, so a reader built from the intent finds the issue complete.
        Intent reader = started(home, 30000);
        assertTrue("download ended", TestApp.await(() -> !downloading(home), 20000));
        TestApp.awaitBackgroundWork();
        return reader;
    }

    protected static TWHybridReaderActivity tabletReader() throws Exception {
        Intent intent = downloadOnTablet(home(FTHomeActivity.class));
        // The reader activity is built by hand from the captured intent.
        return Robolectric.buildActivity(TWHybridReaderActivity.class, intent).setup().get();
    }

    /** Phone: an item of the side menu (0 home, 9 NEWSPAPER), as a user taps it. */
    protected static void tapMenu(FTPhoneHomeActivity home, int position) {
        ListView menu = ((ListFragment) home.getSupportFragmentManager().findFragmentById(R.id.frame)).getListView();
        // getChildAt counts only the list's laid-out children, so the position must be on screen;
        // otherwise the view passed in is null.
        menu.performItemClick(menu.getChildAt(position), position, position);
    }

    protected static boolean showsReader(FTPhoneHomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof TWPdfReaderFragment;
    }

    /** Phone: today's issue downloaded from the menu and shown in the home's reader. */
    protected static FTPhoneHomeActivity phoneReader() throws Exception {
        FTPhoneHomeActivity home = home(FTPhoneHomeActivity.class);
        tapMenu(home, 9);
        // The reader reaches the container before the download ends, so both conditions are waited
        // on, one after the other.
        assertTrue("reader shown", TestApp.await(() -> showsReader(home), 30000));
        assertTrue("download ended", TestApp.await(() -> !downloading(home), 20000));
        return home;
    }

    /** The WebView showing the replica page with this id (null when that page is not laid out). */
    protected static WebView page(View root, int pageId) {
        for (View v : views(root)) {
            // Only pagePreview WebViews are checked, and the page is matched by the "LEFT_ID = n,"
            // text in its HTML; the trailing comma keeps id 12 from matching 123.
            if (v.getId() == R.id.pagePreview && html((WebView) v).contains("LEFT_ID = " + pageId + ",")) {
                return (WebView) v;
            }
        }
        return null;
    }

    protected static String html(WebView view) {
        // An empty string when nothing was loaded through loadDataWithBaseURL, so callers can run
        // contains on the result without a null check.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Depth-first with each parent before its children, so texts() keeps the order of the view
     * tree.
     */
    protected static List<View> views(View root) {
        List<View> all = new ArrayList<View>();
        all.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                all.addAll(views(((ViewGroup) root).getChildAt(i)));
            }
        }
        return all;
    }

    /** The non-empty texts of the text views in a bar, in order. */
    protected static List<String> texts(View bar) {
        List<String> texts = new ArrayList<String>();
        for (View v : views(bar)) {
            // Views with empty text are skipped; visibility is not checked, so hidden views are
            // included.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        return texts;
    }
}

/*
 * Checks that a download tap on the home opens the tablet-optimized edition in
 * TWHtmlReaderFragment, that the page's messages drive the reader, and that the switch to the
 * replica and the reader preference both work. The page speaks to the app by calling alert() with
 * a JSON payload, which pageSays feeds straight to the WebView's chrome client. The app answers by
 * loading javascript: URLs, so every reply is read as the WebView's last loaded URL. The last test
 * takes an issue that has no tablet edition, which opens as the replica along with a toast.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

/** The tablet-optimized edition in the tablet reader, and the reader preference. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TabletOptimizedReaderTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopServer();
    }

    /** What the reader page does under a browser: alert(JSON) to the app. */
    static void pageSays(WebView web, String message) {
        // Calls onJsAlert directly, with an empty url, as the WebView would for alert(message);
        // the JsResult's receiver does nothing, so whether the app confirms or cancels the alert
        // has no effect here.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "", message, new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
            }
        }));
    }

    /**
     * Returns the label of the selected child in the bottom bar, or null when none is selected.
     * The labels count from 1: after pagePosition 2 the child labelled "3" is selected.
     */
    static String selectedPage(TWHybridReaderActivity reader) {
        ViewGroup bar = (ViewGroup) reader.findViewById(R.id.bottomLayout);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).isSelected()) return ((TextView) bar.getChildAt(i)).getText().toString();
        }
        return null;
    }

    @Test
    public void tabletOptimizedEditionOpensInTheHtmlReaderAndSwitchesToTheReplica() throws Exception {
        Intent intent = ReaderRun.tapDownload(ReaderRun.home());
        // The open mode travels as a DownloadMode ordinal; the default of -1 matches no mode, so a
        // missing extra fails.
        assertEquals(DownloadMode.DownloadModeTabletOptimized.ordinal(), intent.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
        TWHybridReaderActivity reader = ReaderRun.reader(intent);
        // The fragment in html_layout shows which reader is open: the HTML one here,
        // TWPdfReaderFragment for the replica.
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.html_layout) instanceof TWHtmlReaderFragment);

        WebView web = (WebView) reader.findViewById(R.id.htmlWebview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The page is an index.html file; URI.create turns the file URL into a File, which
        // confirms the edition is on disk.
        assertTrue(page, page.endsWith("/index.html") && new File(URI.create(page)).exists());

        // The resources request is answered through gotResources with the edition's page JSON
        // files, two of which are checked by name.
        pageSays(web, "{\"getResources\":true}");
        String answer = shadowOf(web).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:twp.util.android.gotResources(")
                && answer.contains("publicationpage-30221.json") && answer.contains("publicationpage-30223.json"));
        pageSays(web, "{\"getConfig\":true}");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:twp.util.android.gotConfig('{"));

        pageSays(web, "{\"pagePosition\":2}");
        // pagePosition counts from 0, so position 2 selects the bar's third label.
        assertEquals("3", selectedPage(reader));
        // the header's categories and a link to another page scroll the page (the advert is the second page)
        ViewGroup categories = (ViewGroup) reader.findViewById(R.id.catLayout);
        // The header's category is found by its label and clicked.
        for (int i = 0; i < categories.getChildCount(); i++) {
            if (((TextView) categories.getChildAt(i)).getText().toString().equals("ART & LIVING")) categories.getChildAt(i).performClick();
        }
        // scrollToPage takes a zero-based index.
        assertEquals("javascript:twp.util.anim.scrollToPage(3);", shadowOf(web).getLastLoadedUrl());
        pageSays(web, "{\"jumpTo\":30221}");
        // jumpTo names a publication page id; page 30221 sits at index 0, so the reader answers
        // with scrollToPage(0).
        assertEquals("javascript:twp.util.anim.scrollToPage(0);", shadowOf(web).getLastLoadedUrl());
        pageSays(web, "{\"openUrl\":\"http://localhost:8765/faq/\"}");
        // openUrl does not load the link in the reader's WebView; it starts TWWebviewActivity with
        // the URL in WEB_URL.
        Intent link = shadowOf(reader).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://localhost:8765/faq/", link.getStringExtra(TWWebviewActivity.WEB_URL));

        // a tapped picture: the article's images in the full-screen viewer, from the edition's zip
        pageSays(web, "[{\"ContentItemId\":62211,\"ContentType\":\"ContentItemImage\",\"Text\":\"A tram\"}]");
        // A JSON array of content items, here a single image, makes the reader start
        // TWImageViewerActivity for content package 1002.
        Intent images = shadowOf(reader).getNextStartedActivity();
        assertEquals(1002, images.getIntExtra(TWImageViewerActivity.CONTENTPACKAGE_ID, 0));
        // The test builds the viewer itself and idles the looper so the image can load; a non-null
        // bitmap shows the picture was read.
        TWImageViewerActivity viewer = Robolectric.buildActivity(TWImageViewerActivity.class, images).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable()).getBitmap());

        // the replica is downloaded too, so the reader offers the switch
        View switchButton = reader.findViewById(R.id.btnSwitchNewspaper);
        assertEquals(View.VISIBLE, switchButton.getVisibility());
        switchButton.performClick();
        // The switch button only brings up the SwitchNewspaperLayout prompt; buttonContinue does
        // the switch.
        assertEquals(View.VISIBLE, reader.findViewById(R.id.SwitchNewspaperLayout).getVisibility());
        reader.findViewById(R.id.buttonContinue).performClick();
        // Runs the fragment replacement before the reader fragment is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.html_layout) instanceof TWPdfReaderFragment);
        // The replica of this issue is publication 2021.
        assertEquals(2021, reader.getPublication().getPublicationID());
    }

    @Test
    public void theReaderPreferenceDecidesWhichReaderOpens() throws Exception {
        FTHomeActivity home = ReaderRun.home();
        // The preference is stored under "UD_PREFERED_READER" as a DownloadMode ordinal; the same
        // home is reused, so the next tap reads the new value.
        TWPreferencesHelper.saveIntValue(home, DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
        Intent intent = ReaderRun.tapDownload(home);
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), intent.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
        TWHybridReaderActivity reader = ReaderRun.reader(intent);
        assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.html_layout) instanceof TWPdfReaderFragment);

        // Setting it back changes the mode on the very next tap, so the preference is read at each
        // tap.
        TWPreferencesHelper.saveIntValue(home, DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");
        intent = ReaderRun.tapDownload(home);
        assertEquals(DownloadMode.DownloadModeTabletOptimized.ordinal(), intent.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
    }

    @Test
    public void anIssueWithoutTabletEditionOpensAsTheReplicaWithANotice() throws Exception {
        // the Antwerp region's issue (1101) has no tablet edition; the tablet edition stays preferred
        ReaderRun.antwerpRegion();
        FTHomeActivity home = ReaderRun.home();
        // The issue must be downloaded first; the tap after that yields the reader intent for
        // content package 1101.
        home.findViewById(R.id.btnDownload).performClick();
        ReaderRun.waitForDownloads(home);
        Intent intent = ReaderRun.tapDownload(home);
        assertEquals(1101, intent.getIntExtra(TWHybridReaderActivity.CONTENTPACKAGE_ID, 0));
        // The tablet mode remains the stored preference, yet the intent asks for the replica.
        assertEquals(DownloadMode.DownloadModePDF.ordinal(), intent.getIntExtra(TWHybridReaderActivity.OPEN_MODE, -1));
        Toast notice = ShadowToast.getLatestToast();
        // The toast's text is read from the R.id.text view inside the toast's view.
        assertEquals(home.getString(R.string.digital_version_not_available), ((TextView) notice.getView().findViewById(R.id.text)).getText().toString());
        // nothing to switch to
        assertEquals(View.GONE, ReaderRun.reader(intent).findViewById(R.id.btnSwitchNewspaper).getVisibility());
    }
}

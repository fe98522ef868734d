/*
 * Reads a downloaded issue through the replica reader on tablet and phone. It relies on helpers
 * inherited from IssueTestBase to open readers, find page WebViews by id, read their HTML and
 * collect bar texts. The test WebViews run no script, so page taps and enrichment requests are
 * made by calling the JSBridge object that the reader registered on each page. The reader then
 * answers with a started activity, a dialog or a javascript: URL. article and click wrap these
 * calls and always let the main looper or a 1000 ms wait settle before the result is read.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.IssueTestBase;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneArticleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import uk.co.senab.photoview.PhotoView;

/** Reading a downloaded issue: the replica pages and bars, articles, images, links and adverts. */
@RunWith(RobolectricTestRunner.class)
public class ReplicaReaderTest extends IssueTestBase {

    /** The page's script: taps reach the reader through the bridge it was given (a WebView here runs no script). */
    private static TWPdfReaderFragment.WebviewPageFragment.JSBridge bridge(WebView page) {
        // Returns the object the reader registered under "JSBridge"; calling it is how these tests
        // tap a page.
        return (TWPdfReaderFragment.WebviewPageFragment.JSBridge) shadowOf(page).getJavascriptInterface("JSBridge");
    }

    private static Intent article(Activity reader, WebView page, String x, String y, int pageId) throws Exception {
        // The bridge takes the point and page id as strings, just as the page's script passes
        // them.
        bridge(page).openArticleAtPoint(x, y, String.valueOf(pageId));
        // Null when the tap starts no activity, as in the between-articles case that shows a
        // choice dialog instead.
        return started(reader, 1000);
    }

    private static void click(View bar, String text) {
        // Every TextView under the bar with this exact text is clicked. The looper is idled
        // afterwards so the pager has moved before the caller reads it.
        for (View v : views(bar)) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                v.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletReaderShowsThePagesWithTheirBarsAndGoesHome() throws Exception {
        TWHybridReaderActivity reader = tabletReader();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pdfViewPager);
        // The advert counts as an item of its own, so three pages give four.
        assertEquals("three pages and an advert", 4, pager.getAdapter().getCount());
        String front = html(page(pager, 30211));
        // (?s) lets the pattern span the whole HTML, which is replaced by the LEFT_SRC path; "\/"
        // escapes are then undone. For example, "file:\/x\/preview_30211.png" gives
        // "/x/preview_30211.png". With no match the HTML is returned unchanged, and the assertion
        // fails with it as the message.
        String source = front.replaceAll("(?s).*var LEFT_SRC = \"file:([^\"]*)\".*", "$1").replace("\\/", "/");
        assertTrue(source, source.endsWith("preview_30211.png") && new File(source).length() > 0);

        View header = reader.findViewById(R.id.catLayout);
        View bottom = reader.findViewById(R.id.bottomLayout);
        assertEquals(Arrays.asList("FRONT PAGE", "POLITICS", "ART & LIVING"), texts(header));
        // The bottom bar numbers all four pager items, the advert included.
        assertEquals(Arrays.asList("1", "2", "3", "4"), texts(bottom));
        // Label "3" is the third item, index 2. Page 30212 is there.
        click(bottom, "3");
        assertEquals(2, pager.getCurrentItem());
        assertNotNull(page(pager, 30212));
        // ART & LIVING jumps to item 3, the last one. The manual swipe back checks that the bars
        // leave the pager free to move.
        click(header, "ART & LIVING");
        assertEquals(3, pager.getCurrentItem());
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());

        reader.findViewById(R.id.btnReaderHome).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTapOnAnArticleOpensItsTextInThePopupWhoseArrowsStepThroughThePage() throws Exception {
        TWHybridReaderActivity reader = tabletReader();
        // A tap at (384, 700) on the front page opens the tablet pop-up rather than a full-screen
        // article.
        Intent intent = article(reader, page(reader.getWindow().getDecorView(), 30211), "384", "700", 30211);
        assertEquals(TWArticleLightBoxActivity.class.getName(), intent.getComponent().getClassName());
        Activity box = Robolectric.buildActivity(TWArticleLightBoxActivity.class, intent).setup().get();
        assertEquals("Front page", ((TextView) box.findViewById(R.id.txtCategory)).getText().toString());
        WebView web = (WebView) box.findViewById(R.id.webView1);
        String text = html(web);
        assertTrue(text, text.contains("<h1>Ghent port ships record grain cargo</h1>") && text.contains("80,000 tonnes of wheat"));

        // Back shows the page's previous article, and Forward returns to the one that was tapped.
        box.findViewById(R.id.buttonBack).performClick();
        assertTrue(html(web).contains("<h1>Night trams to run across Brussels</h1>"));
        box.findViewById(R.id.buttonForward).performClick();
        assertTrue(html(web).contains("<h1>Ghent port ships record grain cargo</h1>"));
    }

    @Test
    public void phoneTapOnAPageOpensTheArticleUnderIt() throws Exception {
        FTPhoneHomeActivity home = phoneReader();
        WebView front = page(home.getWindow().getDecorView(), 30211);
        // On the phone the article tapped depends on height: y 200 gives 40211 and y 700 gives
        // 40212.
        Intent top = article(home, front, "100", "200", 30211);
        assertEquals(40211, top.getIntExtra("contentID", 0));
        Activity shown = Robolectric.buildActivity(TWPhoneArticleActivity.class, top).setup().get();
        assertEquals("Night trams to run across Brussels", ((TWPhoneArticleActivity) shown).getSupportActionBar().getTitle().toString());
        assertTrue(html((WebView) shown.findViewById(R.id.webView1)).contains("lines 3, 4 and 7 through the night"));
        assertEquals(40212, article(home, front, "100", "700", 30211).getIntExtra("contentID", 0));

        // between two articles: the page's articles to choose from
        assertNull(article(home, front, "100", "536", 30211));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.select_article), shadowOf(choice).getTitle().toString());
        ListView list = (ListView) shadowOf(choice).getView();
        assertEquals(2, list.getAdapter().getCount());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Ghent port ships record grain cargo", ((TextView) second.findViewById(android.R.id.text1)).getText().toString());
        // Picking row 1 opens the second article, 40212.
        list.performItemClick(second, 1, 1);
        assertEquals(40212, started(home, 1000).getIntExtra("contentID", 0));

        // a page with one article opens it wherever it is tapped
        ((ViewPager) home.findViewById(R.id.pdfViewPager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40213, article(home, page(home.getWindow().getDecorView(), 30212), "5", "1000", 30212).getIntExtra("contentID", 0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void pageEnrichmentsOpenVideosLinksAndImagesAndArticleImagesOpenFullScreen() throws Exception {
        TWHybridReaderActivity reader = tabletReader();
        WebView front = page(reader.getWindow().getDecorView(), 30211);
        TWPdfReaderFragment.WebviewPageFragment.JSBridge page = bridge(front);
        // The reader answers by calling gotEnrichment on the page. The JSON is escaped inside a JS
        // string, which is why \\\" in Java stands for \" in the URL.
        page.getEnrichment("30211");
        shadowOf(Looper.getMainLooper()).idle();
        String drawn = shadowOf(front).getLastLoadedUrl();
        assertTrue(drawn, drawn.startsWith("javascript:gotEnrichment(") && drawn.contains("\\\"publicationPageContentId\\\":40211")
                && drawn.contains("\\\"types\\\":[\\\"image\\/url\\\",\\\"video\\/url\\\",\\\"ad\\/url\\\"]"));

        // a tap on an enrichment's button also reaches the page under it, which must not open the article
        page.openEnrichmentForIdAndType("40211", "video/url");
        // The same touch also lands as an article tap. Only the video may start; the empty 200 ms
        // wait below proves the article did not open.
        page.openArticleAtPoint("500", "200", "30211");
        Intent video = started(reader, 1000);
        assertNull(started(reader, 200));
        assertEquals("http://localhost:8765/video/", video.getStringExtra(TWWebviewActivity.WEB_URL));
        Activity web = Robolectric.buildActivity(TWWebviewActivity.class, video).setup().get();
        assertEquals("http://localhost:8765/video/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // The ad enrichment opens the server root in the web view activity, and again the article
        // tap that follows is ignored.
        page.openEnrichmentForIdAndType("40211", "ad/url");
        page.openArticleAtPoint("500", "200", "30211");
        assertEquals("http://localhost:8765/", started(reader, 1000).getStringExtra(TWWebviewActivity.WEB_URL));

        page.openEnrichmentForIdAndType("40211", "image/url");
        page.openArticleAtPoint("500", "200", "30211");
        Activity online = Robolectric.buildActivity(TWImageViewerActivity.class, started(reader, 1000)).setup().get();
        // The image viewer loads the picture from the server asynchronously, so the test waits for
        // its drawable.
        assertTrue(TestApp.await(() -> ((PhotoView) online.findViewById(R.id.imageView)).getDrawable() != null, 5000));

        // the article's own picture, tapped in the pop-up
        Activity box = Robolectric.buildActivity(TWArticleLightBoxActivity.class, article(reader, front, "100", "200", 30211)).setup().get();
        WebView text = (WebView) box.findViewById(R.id.webView1);
        // The pop-up's page reports an image tap as an alert whose text is "0". The reader answers
        // by starting the image viewer.
        shadowOf(text).getWebChromeClient().onJsAlert(text, null, "0", new JsResult(r -> { }));
        Activity viewer = Robolectric.buildActivity(TWImageViewerActivity.class, started(box, 1000)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((PhotoView) viewer.findViewById(R.id.imageView)).getDrawable());
        assertTrue(html((WebView) viewer.findViewById(R.id.webCaption)).contains("A tram at Brussels-North station"));

        // the pop-up's own links to the article's extras
        TWArticleLightBoxActivity.JSBridge links = (TWArticleLightBoxActivity.JSBridge) shadowOf(text).getJavascriptInterface("JSBridge");
        links.openVideo();
        assertEquals("http://localhost:8765/video/", started(box, 1000).getStringExtra(TWWebviewActivity.WEB_URL));
        links.openPhotos();
        assertEquals(TWImageViewerActivity.class.getName(), started(box, 1000).getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void advertsShowBetweenThePagesAndAroundArticles() throws Exception {
        TWHybridReaderActivity reader = tabletReader();
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pdfViewPager);
        // Item 1 is the advert between the first and second pages.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView advert = (ImageView) reader.findViewById(R.id.advertiseImageView);
        assertNotNull("the downloaded advert", advert.getDrawable());
        // The server records a track for the advert once it is shown; the wait allows for the
        // request to arrive late.
        assertTrue("seen", TestApp.await(() -> server.advertTracks().contains("71"), 5000));
        advert.performClick();
        // Tapping the advert does not start an activity. It shows its link in the WebView beside
        // the image, the second child of the same parent.
        WebView inPlace = (WebView) ((ViewGroup) advert.getParent()).getChildAt(1);
        assertEquals(View.VISIBLE, inPlace.getVisibility());
        assertEquals("http://localhost:8765/subscribe/", shadowOf(inPlace).getLastLoadedUrl());

        Intent intent = article(reader, page(reader.getWindow().getDecorView(), 30211), "100", "200", 30211);
        Activity box = Robolectric.buildActivity(TWArticleLightBoxActivity.class, intent).setup().get();
        WebView text = (WebView) box.findViewById(R.id.webView1);
        // The article's banners are added to its HTML after the pop-up is shown, so the test waits
        // for both.
        assertTrue(TestApp.await(() -> html(text).contains("top banner") && html(text).contains("bottom banner"), 5000));
    }
}

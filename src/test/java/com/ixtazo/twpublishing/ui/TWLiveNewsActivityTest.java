/*
 * Robolectric test, on a large landscape screen, of the live news activity opened from the
 * reader's live news button. It gets a reader on a downloaded issue through ReaderRun, takes the
 * started intent and builds TWLiveNewsActivity from it. It then walks from the list to an article
 * and back, opens a second article, and recreates the activity. shownArticle finds the article on
 * screen through the fragment manager, since the pager holds more pages than the one it shows.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.hybrid.ReaderRun;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The breaking-news overlay over the tablet reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TWLiveNewsActivityTest {

    /**
     * A server runs for each test to supply the news and the advert that the list loads.
     */
    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopServer();
    }

    /** The text of the article page the detail pager shows. */
    static String shownArticle(TWLiveNewsActivity news) {
        // A page fragment counts only if it has a view, that view sits in the pager, and its
        // position argument equals the pager's current item. The pager keeps neighbouring pages
        // too, so the position check picks the one on screen. Returns the WebView's last loaded
        // data, or null when no fragment matches.
        ViewPager pager = (ViewPager) news.findViewById(R.id.livenewsViewPager);
        for (Fragment f : news.getSupportFragmentManager().getFragments()) {
            if (f instanceof TWLiveNewsDetailFragment.LiveNewsPageFragment && f.getView() != null && f.getView().getParent() == pager
                    && f.getArguments().getInt("position") == pager.getCurrentItem()) {
                return shadowOf((WebView) f.getView().findViewById(R.id.pagePreview)).getLastLoadData().data;
            }
        }
        return null;
    }

    @Test
    public void latestNewsListedOverTheReaderAndTheTappedOneRead() throws Exception {
        TWHybridReaderActivity reader = ReaderRun.downloadedIssue();
        View button = reader.findViewById(R.id.btnLiveNews);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(TWLiveNewsActivity.class.getName(), intent.getComponent().getClassName());
        // The reader passes its orientation as an extra; under this class's landscape qualifier it
        // must be ORIENTATION_LANDSCAPE.
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, intent.getIntExtra("orientation", 0));

        ActivityController<TWLiveNewsActivity> controller = Robolectric.buildActivity(TWLiveNewsActivity.class, intent).setup();
        final TWLiveNewsActivity news = controller.get();
        final ListView list = (ListView) news.findViewById(android.R.id.list);
        // the server's live news and, once it has come, the advert row at position 2
        assertTrue(TestApp.await(new TestApp.Condition() {
            public boolean met() {
                // A count above 3 also ensures that row 3, tapped below, exists.
                return list.getAdapter() != null && list.getAdapter().getCount() > 3 && list.getAdapter().getItemViewType(2) == 1;
            }
        }, 8000));
        String first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txtTitle)).getText().toString();
        assertEquals("Budget talks run into the night", first);
        // Row 3's title is read before the tap so the detail page can be checked against it.
        String title = ((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.txtTitle)).getText().toString();

        shadowOf(list).performItemClick(3);
        // Runs the pending fragment transaction and page load on the main looper.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, news.findViewById(R.id.liveBackButton).getVisibility());
        String article = shownArticle(news);
        assertTrue(article, article.contains("<h1>" + title + "</h1>"));

        news.findViewById(R.id.liveBackButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, news.findViewById(R.id.liveBackButton).getVisibility());
        assertTrue(news.findViewById(android.R.id.list).isShown());
        // a second article after going back (the detail pager's pages live in the activity's fragment manager)
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        article = shownArticle(news);
        assertTrue(article, article.contains("<h1>" + first + "</h1>"));

        // turned, the overlay lists the news again
        news.findViewById(R.id.liveBackButton).performClick();
        ShadowLooper.idleMainLooper();
        // recreate destroys and rebuilds the activity as a configuration change would. The new
        // instance loads its list again, which is why there is a second wait of up to 8 s.
        final ListView relisted = (ListView) controller.recreate().get().findViewById(android.R.id.list);
        assertTrue(TestApp.await(() -> relisted.getAdapter() != null && relisted.getAdapter().getCount() > 3, 8000));
    }
}

/*
 * Shows TWArticleOverlayFragment as a dialog over the replica reader and checks what it renders
 * and where its actions go. The fragment receives a content id, a publication id and a page
 * category as arguments, and loads the article's HTML into its WebView. Its JSBridge's openPhotos
 * makes the reader start the image viewer, and its close button removes the fragment.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The article dialog over the tablet reader, the reader being its listener. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class TWArticleOverlayFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestApp.startServer();
    }

    @After
    public void tearDown() throws Exception {
        TestApp.stopServer();
    }

    @Test
    public void articleDialogShowsTheArticleOverTheReaderAndHandsItsPhotosToIt() throws Exception {
        TWHybridReaderActivity reader = ReaderRun.replicaReader();
        TWArticleOverlayFragment dialog = new TWArticleOverlayFragment();
        Bundle args = new Bundle();
        args.putInt(TWArticleOverlayFragment.CONTENT_ID, 40211);
        args.putLong(TWArticleOverlayFragment.PUBLICATION_ID, 2021);
        args.putString(TWArticleOverlayFragment.PAGE_CATEGORY, "Front page");
        // Arguments are attached before show, so the fragment has them when it is created.
        dialog.setArguments(args);
        dialog.show(reader.getSupportFragmentManager(), "article");
        // show commits its transaction asynchronously; idling runs it, so getView is not null
        // below.
        ShadowLooper.idleMainLooper();

        View view = dialog.getView();
        assertEquals("Front page", ((TextView) view.findViewById(R.id.txtCategory)).getText().toString());
        WebView web = (WebView) view.findViewById(R.id.webView1);
        // The HTML goes in through loadDataWithBaseURL, so the rendered article is that call's
        // data argument; passing html as the assertion message prints it when the check fails.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Night trams to run across Brussels") && html.contains("lines 3, 4 and 7"));

        // the article page's photos button
        ((TWArticleOverlayFragment.JSBridge) shadowOf(web).getJavascriptInterface("JSBridge")).openPhotos();
        // The bridge is called the way the page's script would call it; the viewer is started from
        // the reader, so the reader's shadow records the intent, with from_pdf set to true.
        Intent photos = shadowOf(reader).getNextStartedActivity();
        assertEquals(TWImageViewerActivity.class.getName(), photos.getComponent().getClassName());
        assertTrue(photos.getBooleanExtra("from_pdf", false));

        view.findViewById(R.id.buttonClose).performClick();
        // Runs the dismissal the close click posted, after which the fragment is no longer added.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}

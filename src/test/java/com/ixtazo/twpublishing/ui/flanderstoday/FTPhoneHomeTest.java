/*
 * Robolectric tests of the phone home, started the way the launcher starts the app. TestApp.launch
 * returns the intent the start screen sends, and the home is built from that intent with an
 * activity controller, so a test can later pause and resume it. A WebView shadow records the last
 * non-JavaScript URL, so the page that was opened can still be read after the app's later
 * `javascript:` calls. The helpers idle the main looper before reading the menu list, the fragment
 * in the content container, or whether the menu is shown, so pending transactions and posts run
 * first. The tests cover menu navigation and the refresh on resume, sharing the article in sight
 * to a registered mail activity, and a forced-update dialog.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.ActionProviderWrapper;
import com.android.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import server.PublishingServer;

/** The phone home (home style 5) as the start opens it: the sliding menu, its content, live news and sharing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FTPhoneHomeTest.PageWebView.class)
public class FTPhoneHomeTest {

    /** Keeps the page a WebView opened (the app's later javascript: calls replace the last URL). */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Stays null until the web view loads its first URL that is not JavaScript.
         */
        String page;

        @Implementation
        protected void loadUrl(String url) {
            if (!url.startsWith("javascript:"))
                page = url;
            // The call passes through to ShadowWebView, so getLastLoadedUrl still reports every
            // URL, JavaScript calls included. The share test relies on both values.
            super.loadUrl(url);
        }
    }

    private PublishingServer server;
    private ActivityController<FTPhoneHomeActivity> controller;
    private FTPhoneHomeActivity home;

    @Before
    public void startServer() throws Exception {
        server = TestApp.startServer();
    }

    /** Starts the app as the launcher does and opens the home it starts, once its live news tiles are up. */
    private void startHome() throws Exception {
        Intent next = TestApp.launch();
        assertEquals(FTPhoneHomeActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs the activity through create, start and resume. The controller is kept so a
        // test can pause and resume the same home.
        controller = Robolectric.buildActivity(FTPhoneHomeActivity.class, next).setup();
        home = controller.get();
        final GridView tiles = (GridView) home.findViewById(R.id.gridview);
        // The home counts as up only when the grid has six tiles, which is its full set of live
        // news tiles. The wait allows up to 5 s.
        assertTrue(TestApp.await(new TestApp.Condition() {
            public boolean met() {
                return tiles.getChildCount() == 6;
            }
        }, 5000));
    }

    @After
    public void stop() {
        TestApp.stopServer();
    }

    /** The menu's row at this position, scrolled into sight. */
    private View menuRow(int position) {
        ListView menu = (ListView) home.findViewById(android.R.id.list);
        // setSelection scrolls the row into the list, and idling lays the list out. The child
        // index is the position minus the first visible position: position 11 with first visible 5
        // is child 6.
        menu.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return menu.getChildAt(position - menu.getFirstVisiblePosition());
    }

    private Object content() {
        shadowOf(Looper.getMainLooper()).idle();
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private boolean menuShown() {
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(android.R.id.list).isShown();
    }

    @Test
    public void menuOpensFromTheBarsAndSwitchesBetweenTilesCategoryNewspaperArchiveAndSettings() throws Exception {
        startHome();
        // the home opens with the menu shown beside the tiles
        assertTrue(menuShown());
        // Row 0 is the home entry.
        assertEquals("HOME", ((TextView) menuRow(0).findViewById(R.id.txtMenuHome)).getText().toString());
        assertTrue(content() instanceof FTPhoneHomeFragment);

        // A category button replaces the tiles with an HTML fragment, hides the menu and puts the
        // category name in the bar.
        menuRow(4).findViewById(R.id.btnCategoryMenu).performClick();
        assertTrue(content() instanceof HtmlFragment);
        assertFalse(menuShown());
        assertEquals("CURRENT AFFAIRS", ((TextView) home.findViewById(R.id.txtActionBar)).getText().toString());
        // The bar's home button brings the menu back.
        home.findViewById(R.id.btnHome).performClick();
        assertTrue(menuShown());

        // Grey-menu rows at positions 9 and 10 open the download fragment and the archive list.
        // The action bar's home item reopens the menu.
        menuRow(9).findViewById(R.id.btnGreyMenu).performClick();
        assertTrue(content() instanceof TWHomeDownloadFragment);
        assertFalse(menuShown());
        shadowOf(home).clickMenuItem(android.R.id.home);
        assertTrue(menuShown());

        menuRow(10).findViewById(R.id.btnGreyMenu).performClick();
        assertTrue(content() instanceof TWArchiveListFragment);
        shadowOf(home).clickMenuItem(android.R.id.home);

        ((ListView) home.findViewById(android.R.id.list)).performItemClick(menuRow(0), 0, 0);
        assertTrue(content() instanceof FTPhoneHomeFragment);
        assertFalse(menuShown());
        ArrayList<View> menuButton = new ArrayList<View>();
        // The menu button inside the content is found through its content description, because it
        // has no text.
        home.findViewById(R.id.fragment_container).findViewsWithText(menuButton, home.getString(R.string.ft_menu), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menuButton.get(0).performClick();
        assertTrue(menuShown());

        // back in the app after a while away: the refresh reaches the tiles again
        final GridView tiles = (GridView) home.findViewById(R.id.gridview);
        // The current adapter is kept, so that a new one can be detected by identity.
        final Object shownTiles = tiles.getAdapter();
        // Pausing lets the application mark itself as in the background. Resuming after that must
        // swap in a new tile adapter.
        controller.pause();
        final TWApplication app = (TWApplication) home.getApplication();
        assertTrue(TestApp.await(() -> app.wasInBackground, 15000));
        controller.resume();
        assertTrue(TestApp.await(() -> tiles.getAdapter() != shownTiles, 15000));

        // Row 11 starts the preferences screen instead of changing the content.
        menuRow(11).findViewById(R.id.btnGreyMenu).performClick();
        assertEquals(TWPreferencesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoryOpensItsLiveNewsPageAndSharesTheArticleInSight() throws Exception {
        startHome();
        // A mail activity is registered for plain-text SEND intents, so the share provider has a
        // target to offer.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.email";
        mail.activityInfo.name = "com.example.email.Compose";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(send, mail);

        menuRow(2).findViewById(R.id.btnCategoryMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) home.findViewById(R.id.htmlWebview);
        String html = ((PageWebView) Shadow.extract(page)).page;
        assertTrue(html, html.endsWith("/HTML5TO/1901/html/index_phone.html#package/1901/pub/2901/category/politics"));
        // The edition directory is taken from the path before `html/index_phone.html`, then `1901`
        // is added. For `.../HTML5TO/1901/html/index_phone.html`, this gives
        // `.../HTML5TO/1901/1901`.
        File edition = new File(html.substring("file://".length(), html.indexOf("html/index_phone.html")), "1901");
        // The parent of the edition directory must hold the HTML page, so the page and the edition
        // files are unpacked side by side.
        assertTrue(new File(edition.getParentFile(), "html/index_phone.html").exists());
        assertTrue(TWUtils.contentsFromFile(new File(edition, "publicationpage-39011.json")).contains("Budget talks run into the night"));

        // the user picks the mail app from the share action; the page answers with the article in sight
        MenuBuilder menu = new MenuBuilder(home);
        // The options menu is built into a MenuBuilder. The share provider is then unwrapped from
        // its action bar wrapper.
        home.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        ShareActionProvider share = (ShareActionProvider) ((ActionProviderWrapper) menu.findItem(R.id.menu_share).getActionProvider()).unwrap();
        // The listener the home registered on the provider is private. It is read by reflection
        // and called as if the user had picked the mail target.
        Field picked = ShareActionProvider.class.getDeclaredField("mOnShareTargetSelectedListener");
        picked.setAccessible(true);
        ((ShareActionProvider.OnShareTargetSelectedListener) picked.get(share)).onShareTargetSelected(share, new Intent(send).setClassName(mail.activityInfo.packageName, mail.activityInfo.name));
        // Picking a target only asks the page for the sharing info of the article in sight.
        assertEquals("javascript:app.getSharingInfoForCurrentArticle()", shadowOf(page).getLastLoadedUrl());
        // The page's answer arrives as a JavaScript alert carrying JSON. The result receiver is
        // empty because the test needs no reply.
        shadowOf(page).getWebChromeClient().onJsAlert(page, html, "{\"shareArticle\":{\"title\":\"Budget talks run into the night\","
                + "\"introduction\":\"The Flemish government is close to a deal.\",\"contentId\":\"49011\",\"url\":\"\"}}", new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
            }
        }));
        // A one-element array, so the anonymous condition can hand back the intent it found.
        final Intent[] chooser = new Intent[1];
        assertTrue(TestApp.await(new TestApp.Condition() {
            public boolean met() {
                // The chooser is started through the application, so it is read from the
                // application's shadow and not the activity's.
                chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return chooser[0] != null;
            }
        }, 5000));
        // The chooser wraps the send intent, which must be aimed at the picked mail package.
        Intent mailed = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.email", mailed.getPackage());
        assertEquals("Budget talks run into the night", mailed.getStringExtra(Intent.EXTRA_SUBJECT));
        // The url field in the answer is empty, yet the text ends with a link built from the
        // server address and the contentId. The introduction and the link are joined by a space
        // and a newline.
        assertEquals("The Flemish government is close to a deal. \nhttp://localhost:8765/?article=49011", mailed.getStringExtra(Intent.EXTRA_TEXT));

        // the next article shared, with quotes in its title, goes out with its own title and link
        shadowOf(page).getWebChromeClient().onJsAlert(page, html, "{\"shareArticle\":{\"title\":\"Port says \\\"no\\\" to the plan\","
                + "\"introduction\":\"Antwerp waits.\",\"contentId\":\"49012\",\"url\":\"\"}}", new JsResult(new JsResult.ResultReceiver() {
            public void onJsResultComplete(JsResult result) {
            }
        }));
        assertTrue(TestApp.await(new TestApp.Condition() {
            public boolean met() {
                chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return chooser[0] != null;
            }
        }, 5000));
        mailed = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The subject keeps the quotes, and the link carries the new article's id.
        assertEquals("Port says \"no\" to the plan", mailed.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Antwerp waits. \nhttp://localhost:8765/?article=49012", mailed.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sessionAskingForceUpdateShowsDialogThatOnlyLeadsToTheStore() throws Exception {
        // With these arguments the server answers the session with a forced update, which the
        // dialog below checks.
        server.answerSessions(null, true, false);
        startHome();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.update_force_message), shadowOf(dialog).getMessage().toString());
        // The dialog cannot be cancelled and shows no negative button, so the store is the only
        // way on.
        assertFalse(shadowOf(dialog).isCancelable());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the app's store page through a market URI.
        assertEquals("market://details?id=be.dalnorio.flanderstoday", shadowOf(home).getNextStartedActivity().getDataString());
    }
}

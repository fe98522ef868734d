/*
 * Static helpers shared by the home-screen tests: they reach the Robolectric application, start
 * activities through a full setup, and put on disk what startup would have left there (an open
 * session, the default reader files). They also drive an HtmlFragment's WebView from the page's
 * side by calling the shadow's chrome and view clients directly. A test typically starts a home,
 * waits for its HtmlFragment, fires pageFinished or alert with JSON, then reads back lastJs, the
 * latest toast or the next started activity. finishDownloads has to run before a test ends so the
 * shared executor is free for the next test.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** What the tests of the library's other home screens share: the steps startup takes before them, and the page's side. */
final class Homes {

    /**
     * Private constructor, since the class only holds static helpers.
     */
    private Homes() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Lets a download the test started run to its end: the app's AsyncTasks share one serial executor across
     * tests, so a task left waiting on this test's main looper would hold up every later test's tasks.
     */
    static void finishDownloads() throws Exception {
        final TWApplication application = (TWApplication) app();
        // Polls through TestApp.await for up to 30 s, and the assertion fails the test if the
        // application still reports a download after that.
        assertTrue(TestApp.await(() -> !application.isDownloading(), 30000));
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() runs create, start, resume and visible, so the returned activity's views exist;
        // the intent names the class itself, so its component is set.
        return Robolectric.buildActivity(type, new Intent(app(), type)).setup().get();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The session startup opens before any home shows. */
    static void openSession() throws Exception {
        // A one-element array lets the anonymous listener set the flag that the lambda below
        // polls; onApiException leaves it false, so a failed open ends with the 5 s wait failing.
        final boolean[] done = {false};
        TWSessionHelper helper = new TWSessionHelper(app());
        helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            public void onOpenNewSessionFinished() {
                done[0] = true;
            }

            public void onApiException(TWApiException e) {
            }
        });
        helper.openNewSession();
        assertTrue(TestApp.await(() -> done[0], 5000));
    }

    /**
     * The default reader, where startup's TWAssetsCopier puts it for home styles 3 and 4. Robolectric lists an
     * asset folder with its subfolders' files (a device gives only its children), so the copier can't run here.
     */
    static void copyDefaultReader() throws Exception {
        File dir = TWDownloadFileManager.getHtml5TODirectory(app());
        // Each name Robolectric lists under DefaultReader keeps its relative path, so nested files
        // land in matching subfolders, which mkdirs creates. Files.copy without REPLACE_EXISTING
        // throws if the target already exists, so copying twice in one test fails.
        for (String name : app().getAssets().list("DefaultReader")) {
            File out = new File(dir, "DefaultReader/" + name);
            out.getParentFile().mkdirs();
            Files.copy(app().getAssets().open("DefaultReader/" + name), out.toPath());
        }
    }

    static WebView webView(HtmlFragment page) {
        return (WebView) page.getView().findViewById(R.id.htmlWebview);
    }

    /** The page's message to the app, as its script sends it: alert(message). */
    static void alert(WebView web, String message) {
        // Calls the WebChromeClient the fragment installed, the way the WebView would for a script
        // alert; the JsResult gets a receiver that does nothing, so confirm or cancel from the
        // handler has no effect.
        shadowOf(web).getWebChromeClient().onJsAlert(web, "file:///", message, new JsResult(r -> {
        }) {
        });
    }

    static void alert(HtmlFragment page, String json) {
        alert(webView(page), json);
    }

    static void pageFinished(HtmlFragment page) {
        WebView web = webView(page);
        // Calls the installed WebViewClient's onPageFinished by hand, because Robolectric's
        // WebView never loads a page and so never finishes one on its own.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///");
    }

    static String lastJs(HtmlFragment page) {
        // Script the app runs through loadUrl("javascript:...") is recorded as the last loaded
        // URL, so this returns the app's most recent call into the page.
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /** The text of the latest TWToast (its own layout). */
    static String toast() {
        // Throws a NullPointerException if no toast has been shown yet.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    static View withText(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT matches, case-insensitively, any view whose text contains the given
        // text, and this returns the first match in traversal order; found.get(0) throws
        // IndexOutOfBoundsException when nothing matches.
        return found.get(0);
    }

    static Intent next(Activity activity) {
        // The shadow removes the intent from its queue on each call, so consecutive calls return
        // successive starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String nextName(Activity activity) {
        Intent intent = next(activity);
        // Null when no activity was started since the last check.
        return intent == null ? null : intent.getComponent().getClassName();
    }
}

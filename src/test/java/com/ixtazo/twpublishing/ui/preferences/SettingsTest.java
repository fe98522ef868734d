/*
 * Walks the settings screens on phone and tablet and checks where each choice goes. On a phone,
 * TWPreferencesActivity lists headers and each header starts another activity, which open builds
 * from the started intent; on a tablet the activity is multi-pane and show swaps each header's
 * fragment in place. choose drives list preferences, which take their answer from an AlertDialog.
 * Results are read back through TWPreferencesHelper, preference summaries, broadcast intents and
 * the test server's stored profile; the last test logs in and out through the subscription screen.
 */
package com.ixtazo.twpublishing.ui.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.PaywallTest;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneRegioActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import server.PublishingServer;

/** Settings: the phone and tablet headers, each screen, and where its choice goes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Kept so the tablet test can read the message settings stored on the server.
     */
    private PublishingServer server;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /**
     * Builds the list of row titles: a Preference row gives its title, and any other row is cast
     * to a header whose title is resolved from resources, so an item of another type throws.
     * String.valueOf turns a null title into "null".
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            titles.add(String.valueOf(item instanceof Preference ? ((Preference) item).getTitle()
                    : ((PreferenceActivity.Header) item).getTitle(list.getResources())));
        }
        return titles;
    }

    /** Clicks the row and picks an entry in the list dialog it opens. */
    private static void choose(ListView list, int row, int entry) {
        // The click opens the preference's list dialog, which is then found as the latest dialog.
        shadowOf(list).performItemClick(row);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(entry);
        // the click posts the dialog's dismissal to its window, which the test host does not run
        dialog.dismiss();
        // Runs the work the choice posted, so the stored value and the summary are in place before
        // callers check them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the header and opens the screen its intent names. */
    private static Activity open(PreferenceActivity headers, int position) {
        // The header click starts an activity, which the shadow records; the test builds it below.
        shadowOf(headers.getListView()).performItemClick(position);
        Intent intent = shadowOf(headers).getNextStartedActivity();
        // An intent with no component is taken to open another settings screen; a component that
        // is not TWWebviewActivity is always built as TWPhoneRegioActivity.
        Class<? extends Activity> target = intent.getComponent() == null ? TWPreferencesActivity.class
                : TWWebviewActivity.class.getName().equals(intent.getComponent().getClassName()) ? TWWebviewActivity.class : TWPhoneRegioActivity.class;
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    @Test
    public void phoneSettingsOpenEachScreenAndStoreItsChoice() throws Exception {
        TWPreferencesActivity headers = Robolectric.buildActivity(TWPreferencesActivity.class).setup().get();
        // The phone list has no reading-preference header, so Region sits at position 2.
        assertEquals("[Subscription, Archive, Region, Readability, Notifications, Frequently asked questions, About]",
                titles(headers.getListView()).toString());

        TWPreferencesActivity subscription = (TWPreferencesActivity) open(headers, 0);
        assertEquals("[Subscription, Google Play]", titles(subscription.getListView()).toString());

        TWPreferencesActivity archive = (TWPreferencesActivity) open(headers, 1);
        // Entry 1 of the archive list stores 14, and the summary follows it.
        choose(archive.getListView(), 0, 1);
        assertEquals(14, TWPreferencesHelper.getArchiveIntValue(archive, "pref_archive"));
        assertEquals("14 days", archive.findPreference("pref_archive").getSummary().toString());

        assertTrue(open(headers, 2) instanceof TWPhoneRegioActivity);

        TWPreferencesActivity readability = (TWPreferencesActivity) open(headers, 3);
        // Entry 2 of the font list gives size 18; entry 0 of the page-quality list gives 0.
        choose(readability.getListView(), 0, 2);
        choose(readability.getListView(), 1, 0);
        assertEquals(18, TWPreferencesHelper.getFontSize(readability));
        assertEquals(0, TWPreferencesHelper.getPageQuality(readability));

        TWPreferencesActivity messages = (TWPreferencesActivity) open(headers, 4);
        assertEquals("[Notifications, News, Offers, Service messages]", titles(messages.getListView()).toString());
        // The click toggles the service-messages checkbox, and the stored value reads false
        // afterwards.
        shadowOf(messages.getListView()).performItemClick(3);
        assertFalse(TWPreferencesHelper.getSettingsBooleanValue(messages, "service_alert"));

        Activity faq = open(headers, 5);
        // The FAQ header opens TWWebviewActivity with its page in WEB_URL.
        assertEquals("http://localhost:8765/faq/", faq.getIntent().getStringExtra(TWWebviewActivity.WEB_URL));
        // back from another app, the page is still there
        WebView page = (WebView) faq.findViewById(R.id.webview);
        String shown = shadowOf(page).getLastLoadedUrl();
        // Stop then start, as when the user leaves and returns; the last loaded URL is compared
        // before and after.
        getInstrumentation().callActivityOnStop(faq);
        getInstrumentation().callActivityOnStart(faq);
        assertEquals(shown, shadowOf(page).getLastLoadedUrl());

        TWPreferencesActivity about = (TWPreferencesActivity) open(headers, 6);
        // The About list's second row has the version as its title.
        assertEquals("1.0", titles(about.getListView()).get(1));
    }

    /** Shows the header's fragment and returns its list of preferences. */
    private static ListView show(TWPreferencesActivity settings, int position) {
        // In multi-pane mode switchToHeader replaces the detail fragment; idling runs that
        // transaction, and the newest fragment is taken to be the one just shown.
        settings.switchToHeader((PreferenceActivity.Header) settings.getListView().getItemAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        List<Fragment> fragments = settings.getFragmentManager().getFragments();
        return (ListView) fragments.get(fragments.size() - 1).getView().findViewById(android.R.id.list);
    }

    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    @Test
    public void tabletSettingsShowEachScreenAndTheCodeReadsTheirChoices() throws Exception {
        PaywallTest.startApp();
        ActivityController<TWPreferencesActivity> controller = Robolectric.buildActivity(TWPreferencesActivity.class).setup();
        final TWPreferencesActivity settings = controller.get();
        // The tablet qualifiers make the screen multi-pane; Reading preference takes position 1,
        // which moves Archive to 3.
        assertTrue(settings.onIsMultiPane());
        assertEquals("[Subscription, Reading preference, Region, Archive, Readability, Notifications, Frequently asked questions, About]",
                titles(settings.getListView()).toString());

        assertEquals("[Subscription, Google Play]", titles(show(settings, 0)).toString());

        ListView reader = show(settings, 1);
        assertEquals("[Newspaper version, Tablet version]", titles(reader).toString());
        // The tablet version is the stored default.
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, TWPreferencesHelper.getPreferedReaderVersion(settings));
        // Ticking Newspaper version makes the replica preferred, and once the screen is shown
        // again Tablet version is unchecked, so the two boxes exclude each other.
        shadowOf(reader).performItemClick(0);
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModePDF, TWPreferencesHelper.getPreferedReaderVersion(settings));
        reader = show(settings, 1);
        assertFalse(((CheckBoxPreference) reader.getItemAtPosition(1)).isChecked());
        // unchecking the newspaper version turns to the tablet version, and the reader button is told so
        shadowOf(reader).performItemClick(0);
        assertEquals(TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, TWPreferencesHelper.getPreferedReaderVersion(settings));
        // The newest broadcast carries the button state for the tablet choice.
        List<Intent> sent = shadowOf(settings.getApplication()).getBroadcastIntents();
        assertEquals("NEXTGEN", sent.get(sent.size() - 1).getStringExtra("preferredReaderButtonState"));

        final ListView regions = show(settings, 2);
        // As on the phone, the regions load asynchronously and the current one starts checked.
        assertTrue(TestApp.await(() -> regions.getCount() == 2, 15000));
        assertTrue(regions.isItemChecked(0));
        shadowOf(regions).performItemClick(1);
        assertTrue(TestApp.await(() -> "ft-antwerp".equals(TWPreferencesHelper.getDownloadToken(settings)), 15000));

        ListView archive = show(settings, 3);
        // Entry 2 stores 31 days; the screen is shown again to read the refreshed summary.
        choose(archive, 0, 2);
        assertEquals("31 days", ((Preference) show(settings, 3).getItemAtPosition(0)).getSummary().toString());

        ListView readability = show(settings, 4);
        // Entry 3 gives size 22 and the summary "Extra large".
        choose(readability, 0, 3);
        assertEquals(22, TWPreferencesHelper.getFontSize(settings));
        assertEquals("Extra large", ((Preference) show(settings, 4).getItemAtPosition(0)).getSummary().toString());

        ListView messages = show(settings, 5);
        assertEquals("[Notifications, News, Offers, Service messages]", titles(messages).toString());
        // Clicking row 1, News, changes the publisher-messages setting; service messages stay as
        // they are.
        shadowOf(messages).performItemClick(1);
        assertEquals("1.0", titles(show(settings, 7)).get(1));

        // leaving the settings sends the message choices to the server
        controller.pause().stop().destroy();
        // Polled only after destroy, because the settings go to the server as the activity closes;
        // the unchanged service messages stay "true".
        assertTrue(TestApp.await(() -> "false".equals(server.profiles(101).get("AllowPublisherMessages")), 15000));
        assertEquals("true", server.profiles(101).get("AllowServiceMessages"));
    }

    @Test
    public void theSubscriptionEntryLogsInAndOut() throws Exception {
        PaywallTest.startApp();
        TWPreferencesActivity headers = Robolectric.buildActivity(TWPreferencesActivity.class).setup().get();
        TWPreferencesActivity subscription = (TWPreferencesActivity) open(headers, 0);
        // Row 0 starts TWSubscriptionActivity for the digital subscription.
        shadowOf(subscription.getListView()).performItemClick(0);
        Intent intent = shadowOf(subscription).getNextStartedActivity();
        assertEquals("digital", intent.getStringExtra("aboType"));
        final TWSubscriptionActivity screen = Robolectric.buildActivity(TWSubscriptionActivity.class, intent).setup().get();
        View root = screen.findViewById(R.id.fragment_container);
        assertEquals("Log in with your digital subscription.", ((TextView) root.findViewById(R.id.txtDescriptionAbo)).getText().toString());

        PaywallTest.typeAndConfirm(root, "subscriber@example.com", "secret");
        // The login runs asynchronously, so the test polls until the helper reports a logged-in
        // user.
        assertTrue(TestApp.await(() -> TWLoginHelper.isLoggedIn(screen), 15000));
        assertEquals("You are logged in.", PaywallTest.toast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutLoggedIn).getVisibility());
        assertEquals("subscriber@example.com", ((TextView) root.findViewById(R.id.txtLoggedInUsername)).getText().toString());

        // When logged in, the same confirm button logs out, and that takes effect at once, with no
        // wait.
        root.findViewById(R.id.btnConfirm).performClick();
        assertFalse(TWLoginHelper.isLoggedIn(screen));
        assertEquals("You are logged out.", PaywallTest.toast());
        assertEquals(View.VISIBLE, root.findViewById(R.id.layoutNotLoggedIn).getVisibility());
    }
}

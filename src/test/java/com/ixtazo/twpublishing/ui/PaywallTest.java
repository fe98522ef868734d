/*
 * Robolectric tests of the paywall around paid issue 1001, each run against a fresh
 * PublishingServer that is started before and stopped after every test. On a phone, the archive
 * list starts TWPhoneLoginActivity for a result, and its result is handed back to the home by
 * hand. On a tablet, the archive dialog's tap shows TWLoginDialogFragment under the tag login.
 * After a valid login each test waits until downloaded reports both the server's confirmed state
 * and the local downloaded flag. The public static helpers keep no state.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWPhoneLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import server.PublishingServer;

/** The paywall of a paid issue (1001): login on a phone and a tablet, refused logins, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class PaywallTest {

    /**
     * Set fresh for each test; its recorded calls and download states are what the assertions
     * read.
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

    /** Runs the launcher activity until it starts the home screen, and returns that intent. */
    public static Intent startApp() throws Exception {
        // setup takes the startup activity through create, start and resume. It then starts the
        // home itself, which the test polls for up to 60 s.
        final Activity start = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        // A one-element array lets the lambda keep the intent it found, since a captured local
        // cannot be assigned.
        final Intent[] home = new Intent[1];
        // The intent is saved inside the condition because getNextStartedActivity removes it from
        // the queue, so a second call would return null.
        assertTrue(TestApp.await(() -> (home[0] = shadowOf(start).getNextStartedActivity()) != null, 60000));
        return home[0];
    }

    /** The text of the latest toast (the app's toasts have their own view). */
    public static String toast() {
        Toast t = ShadowToast.getLatestToast();
        // Returns null when no toast has been shown; otherwise it reads R.id.text inside the
        // toast's view.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Clicks the first row whose item has the given id. Every item must be a ContentPackage or the
     * cast throws. An id that is not listed fails the test with an AssertionError instead of doing
     * nothing.
     */
    public static void clickItem(AdapterView<?> list, long contentPackageId) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((ContentPackage) list.getItemAtPosition(i)).getContentPackageID() == contentPackageId) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("issue " + contentPackageId + " not listed");
    }

    /**
     * root must contain txtEmail, txtPassword and btnConfirm; the fields are set before the click
     * so the confirm handler reads the new values.
     */
    public static void typeAndConfirm(View root, String email, String password) {
        ((EditText) root.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) root.findViewById(R.id.txtPassword)).setText(password);
        root.findViewById(R.id.btnConfirm).performClick();
    }

    /** The server handed out the paid issue's download and the app confirmed it had it all. */
    private boolean downloaded() {
        ContentPackage issue = ContentPackageHelper.contentPackageForContentPackageId(1001, RuntimeEnvironment.getApplication());
        // Boolean.TRUE.equals also covers a null downloaded flag. The server side and the local
        // record must both agree.
        return server.downloadStates().containsValue("confirmed") && Boolean.TRUE.equals(issue.getContentPackageDownloaded());
    }

    /** Phone: the archive opens the login screen for the paid issue; after the login it downloads. */
    private TWPhoneLoginActivity openPhonePaywall(FTPhoneHomeActivity[] home) throws Exception {
        // Builds the phone home from the intent that the startup activity produced, then opens
        // archive position 0.
        home[0] = Robolectric.buildActivity(FTPhoneHomeActivity.class, startApp()).setup().get();
        home[0].openArchive(0);
        // Commits the transaction so the archive fragment is in the container before it is looked
        // up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TWArchiveListFragment archive = (TWArchiveListFragment) home[0].getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        clickItem(archive.getListView(), 1001);
        // The login screen is started for a result, so its intent is taken from the for-result
        // queue.
        Intent login = shadowOf(home[0]).getNextStartedActivityForResult().intent;
        assertEquals(TWPhoneLoginActivity.class.getName(), login.getComponent().getClassName());
        // Robolectric does not launch started activities, so the login activity is built from the
        // captured intent.
        return Robolectric.buildActivity(TWPhoneLoginActivity.class, login).setup().get();
    }

    @Test
    public void phoneSubscriberLogsInAndThePaidIssueDownloads() throws Exception {
        FTPhoneHomeActivity[] home = new FTPhoneHomeActivity[1];
        final TWPhoneLoginActivity login = openPhonePaywall(home);
        typeAndConfirm(login.findViewById(android.R.id.content), "subscriber@example.com", "secret");
        assertTrue(TestApp.await(login::isFinishing, 15000));
        assertEquals(TWPhoneLoginActivity.LOGIN_OK, shadowOf(login).getResultCode());
        assertEquals("You are logged in.", toast());

        // Delivers the login result to the home as onActivityResult would. receiveResult finds the
        // request code by matching the original intent, and the download then follows.
        shadowOf(home[0]).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertTrue(TestApp.await(() -> downloaded(), 30000));
    }

    /** Tablet: the archive's paid issue opens the paywall dialog; after the login it downloads. */
    private TWLoginDialogFragment openTabletPaywall() throws Exception {
        // Tablet home built from the startup activity's intent; the archive button opens a dialog
        // fragment.
        FragmentActivity home = Robolectric.buildActivity(FTHomeActivity.class, startApp()).setup().get();
        home.findViewById(R.id.btnArchive).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The archive is a dialog fragment found by its tag, and its grid lives in the dialog, not
        // in the activity's view tree.
        DialogFragment archive = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("fragment_archive_dialog");
        clickItem((AdapterView<?>) archive.getDialog().findViewById(R.id.gridview), 1001);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Null when the tap did not show the paywall; callers then fail on first use.
        return (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
    }

    /**
     * Large landscape screen qualifiers, under which the home takes its tablet layout with the
     * archive and login dialogs.
     */
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    @Test
    public void tabletSubscriberLogsInAndThePaidIssueDownloads() throws Exception {
        TWLoginDialogFragment paywall = openTabletPaywall();
        assertTrue(paywall.getDialog().isShowing());
        typeAndConfirm(paywall.getView(), "subscriber@example.com", "secret");
        assertTrue(TestApp.await(() -> downloaded(), 30000));
        // Once the download is done, the paywall fragment must no longer be added.
        assertFalse(paywall.isAdded());
    }

    /**
     * Empty fields are refused with field errors before any Validate_Subscription call. A wrong
     * password reaches the server, ends in a toast and leaves the user logged out on the
     * still-open screen.
     */
    @Test
    public void emptyFieldsAndAWrongPasswordAreRefusedWithTheAppsMessages() throws Exception {
        final TWPhoneLoginActivity login = openPhonePaywall(new FTPhoneHomeActivity[1]);
        View root = login.findViewById(android.R.id.content);
        EditText email = (EditText) root.findViewById(R.id.txtEmail);
        EditText password = (EditText) root.findViewById(R.id.txtPassword);

        typeAndConfirm(root, "", "secret");
        assertEquals("Please enter a valid e-mail address.", email.getError().toString());
        typeAndConfirm(root, "subscriber@example.com", "");
        assertEquals("Please enter your password.", password.getError().toString());
        // contains on the call list compares whole call strings, so this looks for the exact
        // method and path text.
        assertFalse(server.calls().contains("POST /Session/SessionService.svc/json/Validate_Subscription"));

        typeAndConfirm(root, "subscriber@example.com", "wrong");
        assertTrue(TestApp.await(() -> "Login failed. Please check your e-mail address and password.".equals(toast()), 15000));
        assertFalse(TWLoginHelper.isLoggedIn(login));
        assertFalse(login.isFinishing());
    }

    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    @Test
    public void aLoginWithoutSubscriptionIsRefusedTheIssue() throws Exception {
        final TWLoginDialogFragment first = openTabletPaywall();
        typeAndConfirm(first.getView(), "reader@example.com", "secret");
        // the login succeeds, the server refuses the paid issue: logged out again and back on the paywall
        final FragmentActivity home = first.getActivity();
        // Waits up to 30 s for a different fragment instance under the same tag, which shows the
        // paywall was shown again rather than left open.
        assertTrue(TestApp.await(() -> home.getSupportFragmentManager().findFragmentByTag("login") != first
                && home.getSupportFragmentManager().findFragmentByTag("login") != null, 30000));
        assertTrue(server.calls().contains("POST /Session/SessionService.svc/json/Request_Download"));
        // No download state was recorded, because the server refused the request.
        assertTrue(server.downloadStates().isEmpty());
        assertFalse(TWLoginHelper.isLoggedIn(home));
        View again = home.getSupportFragmentManager().findFragmentByTag("login").getView();
        assertEquals("Log in", ((TextView) again.findViewById(R.id.btnConfirm)).getText().toString());
    }

    /**
     * Runs the forgot-password dialog twice, first for a known address and then for an unknown
     * one, each time waiting up to 15 s for its own toast.
     */
    @Test
    public void aForgottenPasswordIsSentForAKnownAddressOnly() throws Exception {
        TWPhoneLoginActivity login = openPhonePaywall(new FTPhoneHomeActivity[1]);
        for (String[] c : new String[][]{{"subscriber@example.com", "An e-mail to reset your password has been sent."},
                {"nobody@example.com", "Your password could not be reset. Please check your e-mail address."}}) {
            // Reopened each round, because the previous round's dialog is dismissed.
            login.findViewById(R.id.txtForgetPassword).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            final DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("forgetpassword");
            EditText email = (EditText) dialog.getDialog().findViewById(R.id.txtForgetEmail);
            email.setText(c[0]);
            // Fires the Go editor action as the keyboard would; no send button is clicked.
            email.onEditorAction(EditorInfo.IME_ACTION_GO);
            assertTrue(c[0], TestApp.await(() -> c[1].equals(toast()), 15000));
            // Also passes when the dialog has already been torn down to null.
            assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        }
        // The unknown address must reach SendPassword URL-encoded, along with the user and session
        // ids given in the query.
        assertTrue(server.calls().stream().anyMatch(c -> c.contains("SendPassword.xhtml?UserID=101&SessionID=9001&email=nobody%40example.com")));
    }
}

/*
 * Checks how the start ends when the device has no network and when the server refuses the
 * session, using a local publishing server that records the calls it receives. Each test starts a
 * fresh server before it runs and stops it afterwards. A launch returns the intent of the next
 * screen, or null when the start closes. The offline case first launches once online so that an
 * issue is stored before the network is removed again.
 */
package com.ixtazo.twpublishing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.GridView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.PublishingServer;

/** How the start ends when it cannot reach the server (phone). */
@RunWith(RobolectricTestRunner.class)
public class TWStartupActivityTest {

    private PublishingServer server;

    @Before
    public void startServer() throws Exception {
        server = TestApp.startServer();
    }

    @After
    public void stop() {
        TestApp.stopServer();
    }

    @Test
    public void withoutNetworkStartClosesWithToastOrOpensTheStoredIssueOffline() throws Exception {
        // Keeps the real active network so it can be restored after the first offline launch.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network is what the start sees as "no connection".
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(TestApp.launch());
        assertEquals("Niet mogelijk om de applicatie te openen. Controleer uw internetverbinding!", ShadowToast.getTextOfLatestToast());

        // This online launch stores the issue that the second offline launch must open.
        shadowOf(cm).setActiveNetworkInfo(online);
        TestApp.launch();
        shadowOf(cm).setActiveNetworkInfo(null);
        Intent home = TestApp.launch();
        assertEquals(FTPhoneHomeActivity.class.getName(), home.getComponent().getClassName());
        FTPhoneHomeActivity offline = Robolectric.buildActivity(FTPhoneHomeActivity.class, home).setup().get();
        // The offline home still fills its grid with six tiles from the stored issue.
        assertEquals(6, ((GridView) offline.findViewById(R.id.gridview)).getAdapter().getCount());
        String calls = server.calls().toString();
        // Passes only if "/OpenSession" was called at most once. For example, calls at 40 and 90
        // give 40 ≠ 90 and fail; no call gives -1 == -1 and passes. So neither offline launch may
        // open a session.
        assertEquals(calls.indexOf("/OpenSession"), calls.lastIndexOf("/OpenSession"));
    }

    @Test
    public void refusedSessionClosesTheStart() throws Exception {
        // As the other tests use it, the first argument makes the server refuse the session; the
        // two flags stay off, so no update is asked for.
        server.answerSessions("refused", false, false);
        assertNull(TestApp.launch());
        String calls = server.calls().toString();
        // The call log is the failure message. After a refusal, the package list must never be
        // requested.
        assertTrue(calls, calls.contains("/OpenSession") && !calls.contains("/GetContentPackageList"));
    }
}

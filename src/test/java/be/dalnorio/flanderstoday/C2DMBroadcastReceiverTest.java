/*
 * Robolectric tests that play the push service by broadcasting registration and receive intents to
 * the app, then check what follows. They check the REGISTER request the startup sends, the
 * registration and profile calls the local server records, and the notifications that are posted
 * or withheld. Each test starts a fresh publishing server and fixes the device id. deliver and
 * alert build the broadcasts, and TestApp.await polls the asynchronous work with a timeout.
 */
package be.dalnorio.flanderstoday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTPhoneHomeActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import server.PublishingServer;

/** Push registration and alerts, the host's C2DM service played by broadcasts to the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class C2DMBroadcastReceiverTest {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private PublishingServer server;
    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        app = RuntimeEnvironment.getApplication();
        // The device id goes into the registration URL and the stored token, so every expected
        // string below ends with device-1.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Shadow of the real notification manager, which the tests read to count and inspect
        // posted notifications.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    /** A broadcast as the C2DM service sends it: to the app's package, in its category. */
    private void deliver(String action, String... extras) {
        // Extras are given as alternating names and values, so their count must be even.
        Intent intent = new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver before deliver returns, so asserts right after
        // it already see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void alert(String messageId, String type, long expiresInMillis) {
        // The expiry is written in UTC as day/month/year and time, offset from now; a negative
        // offset gives a time already past.
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        deliver(RECEIVE, "Alert", "Alert " + messageId, "MessageId", messageId, "mt", type,
                "utcExpiration", format.format(new Date(System.currentTimeMillis() + expiresInMillis)));
    }

    /** Runs the launcher until it starts the home, and returns the home's intent. */
    private Intent startApp() throws Exception {
        Robolectric.buildActivity(FTStartupActivity.class).setup();
        final Intent[] home = new Intent[1];
        // The one-element array lets the lambda keep the intent it found, while await polls for up
        // to 20 seconds until the startup has started its next activity.
        assertTrue(TestApp.await(() -> (home[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
        return home[0];
    }

    private boolean storedProfilesAfter(String call) {
        List<String> calls = server.calls();
        int at = calls.indexOf(call);
        // True only if profiles were stored at or after the given call, so a store that happened
        // before registration does not count.
        return at >= 0 && calls.subList(at, calls.size()).contains("POST /Session/SessionService.svc/json/StoreUserProfiles");
    }

    @Test
    public void startupRegistersAndTheTokenReachesTheServer() throws Exception {
        startApp();
        // The startup must have asked for registration: the REGISTER service intent carries the
        // project id as sender and a parcelable under app.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals(app.getString(R.string.gcm_project_id), register.getStringExtra("sender"));
        assertNotNull(register.getParcelableExtra("app"));

        deliver(REGISTRATION, "registration_id", "reg-1");
        assertTrue(TestApp.await(() -> storedProfilesAfter("GET /RegisterDeviceToken/reg-1/device-1"), 5000));
        // Exactly one token is recorded, for reg-1 and device-1.
        assertEquals("[0/reg-1/device-1/]", server.pushTokens().toString());
    }

    @Test
    public void registrationErrorOrUnregisteredSendsNoToken() throws Exception {
        // The first two broadcasts carry error and unregistered extras. Only the third, with a
        // plain registration id, may reach the server, as the single recorded token for reg-2
        // shows.
        deliver(REGISTRATION, "error", "SERVICE_NOT_AVAILABLE", "registration_id", "reg-error");
        deliver(REGISTRATION, "unregistered", "be.dalnorio.flanderstoday", "registration_id", "reg-gone");
        deliver(REGISTRATION, "registration_id", "reg-2");
        assertTrue(TestApp.await(() -> storedProfilesAfter("GET /RegisterDeviceToken/reg-2/device-1"), 5000));
        assertEquals("[0/reg-2/device-1/]", server.pushTokens().toString());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void alertIsNotifiedAcknowledgedAndOpensTheTabletHome() throws Exception {
        startApp();
        alert("m-1", "1", 86400000);

        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Alert m-1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // the receipt goes to the push queue's fixed host, out of a test's reach: the request fails, the alert stays
        assertTrue(TestApp.await(() -> !ShadowLog.getLogsForTag("C2DM").isEmpty(), 20000));
        assertFalse(ShadowLog.getLogsForTag("C2DM").get(0).msg.equals("Status: 200"));

        // Sending the notification's pending intent acts as the tap. Under the tablet qualifiers
        // it starts FTHomeActivity, which must then build without finishing and show a non-empty
        // date text.
        n.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(FTHomeActivity.class.getName(), tap.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(FTHomeActivity.class, tap).setup().get();
        assertFalse(home.isFinishing());
        assertFalse(((TextView) home.findViewById(com.ixtazo.twpublishing.R.id.txtNewspaperToday)).getText().toString().isEmpty());
    }

    @Test
    public void expiredAlertIsDropped() throws Exception {
        alert("m-old", "1", -86400000);
        // An expiry a day in the past posts nothing.
        assertEquals(0, notifications.size());
    }

    @Test
    public void alertOfATypeSwitchedOffIsNotShownButRefreshesTheProfiles() throws Exception {
        // With marketing_alert off, the type 3 alert posts nothing. The profiles sent to the
        // server still change, carrying AllowMarketingMessages as false.
        TWPreferencesHelper.saveBooleanValue(app, false, "marketing_alert");
        alert("m-marketing", "3", 86400000);
        assertEquals(0, notifications.size());
        // no session was opened: the profiles go to the first user the server makes
        assertTrue(TestApp.await(() -> "false".equals(server.profiles(101).get("AllowMarketingMessages")), 5000));

        // A type 2 alert is still shown, and without tablet qualifiers its tap goes to the phone
        // home.
        alert("m-service", "2", 86400000);
        assertEquals(1, notifications.size());
        Intent tap = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(FTPhoneHomeActivity.class.getName(), tap.getComponent().getClassName());
    }
}

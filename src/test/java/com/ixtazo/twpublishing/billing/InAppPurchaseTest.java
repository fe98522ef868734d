/*
 * Covers in-app purchase through the Play billing intent, which setUp binds to the
 * BillingServiceStandIn service so the app's IabHelper talks to it. Two tests walk the phone and
 * tablet paywalls: the app asks the PublishingServer to register an order, the store does not
 * sell, and the test checks that no download or subscription request follows and that an error
 * dialog shows. A third signs a purchase with a generated RSA key to exercise signature and
 * payload checks, and the last restores purchases from the settings.
 */
package com.ixtazo.twpublishing.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TestApp;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.PaywallTest;
import com.ixtazo.twpublishing.ui.TWHomeBaseActivity;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneLoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import server.PublishingServer;

/** In-app purchase against the host's billing service, which the stand-in plays: it answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /**
     * Purchase data as the store returns it: the product id, a purchase token and a developer
     * payload joining the product id, the issue id 1001 and ft-main with colons.
     */
    private static final String PURCHASE = "{\"productId\":\"ft_issue_1001\",\"purchaseToken\":\"t1\",\"developerPayload\":\"ft_issue_1001:1001:ft-main\"}";

    private PublishingServer server;
    private BillingServiceStandIn store;

    @Before
    public void setUp() throws Exception {
        server = TestApp.startServer();
        // the host's part: Play's billing intent binds to the stand-in
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate; its binder is then handed to
        // matching bindService calls.
        store = Robolectric.setupService(BillingServiceStandIn.class);
        // The intent the billing helper binds with; registering it on the application's shadow
        // routes that bind to the store object.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store.onBind(bind));
    }

    @After
    public void tearDown() {
        TestApp.stopServer();
    }

    @Test
    public void anIssueOrASubscriptionBoughtOnThePhonePaywallDoesNotGoThrough() throws Exception {
        PaywallTest.startApp();
        // what the archive sends for the paid issue
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TWPhoneLoginActivity.class).putExtra("contentPackageId", 1001L);
        TWPhoneLoginActivity paywall = Robolectric.buildActivity(TWPhoneLoginActivity.class, intent).setup().get();
        final View waiting = paywall.findViewById(R.id.layoutWaiting);
        // layoutWaiting hides once the paywall has its prices.
        assertTrue(TestApp.await(() -> waiting.getVisibility() == View.GONE, 15000));
        // Prices come from the store's product details, shown with the euro sign.
        assertEquals("\u20ac 1.99", ((TextView) paywall.findViewById(R.id.txtBillingDay)).getText().toString());

        paywall.findViewById(R.id.button1).performClick();
        // Buying the issue first asks the publishing server to register an order, then the store
        // refuses; the wait ends once the order call is seen and the waiting layout is hidden.
        assertTrue(TestApp.await(() -> server.calls().contains("POST /Session/SessionService.svc/json/Request_Order")
                && waiting.getVisibility() == View.GONE, 15000));

        // Switching to the subscription shows the monthly price and its button.
        paywall.findViewById(R.id.txtGooglePlaySubscribe).performClick();
        assertEquals("\u20ac 9.99", ((TextView) paywall.findViewById(R.id.txtBillingMonth)).getText().toString());
        paywall.findViewById(R.id.btnBillingMonth).performClick();
        // The subscription's order makes two Request_Order calls in all.
        assertTrue(TestApp.await(() -> server.calls().stream().filter(c -> c.endsWith("Request_Order")).count() == 2
                && waiting.getVisibility() == View.GONE, 15000));

        // the store refused both: no payment reached the server, nothing downloads, the paywall stays
        assertFalse(server.calls().contains("POST /Session/SessionService.svc/json/Request_Download"));
        assertFalse(server.calls().contains("POST /Session/SessionService.svc/json/Request_Subscription"));
        assertFalse(paywall.isFinishing());
        assertTrue(refusalShown());
    }

    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    @Test
    public void anIssueBoughtOnTheTabletPaywallDoesNotGoThrough() throws Exception {
        // The intent returned by PaywallTest.startApp starts the tablet home.
        TWHomeBaseActivity home = Robolectric.buildActivity(FTHomeActivity.class, PaywallTest.startApp()).setup().get();
        home.openPayWall(ContentPackageHelper.contentPackageForContentPackageId(1001, home));
        // openPayWall shows the login dialog through a fragment transaction that runs only when
        // the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        TWLoginDialogFragment paywall = (TWLoginDialogFragment) home.getSupportFragmentManager().findFragmentByTag("login");
        final View waiting = paywall.getView().findViewById(R.id.layoutWaiting);
        assertTrue(TestApp.await(() -> waiting.getVisibility() == View.GONE, 15000));
        // the store's panel, added at the end of the paywall
        ViewGroup container = (ViewGroup) paywall.getView().findViewById(R.id.containerLayout);
        // The store's panel is the container's last child.
        View panel = container.getChildAt(container.getChildCount() - 1);
        assertEquals("\u20ac 1.99", ((TextView) panel.findViewById(R.id.txtBillingDay)).getText().toString());
        assertEquals("\u20ac 9.99", ((TextView) panel.findViewById(R.id.txtBillingMonth)).getText().toString());

        panel.findViewById(R.id.button1).performClick();
        // Waits until the server has seen two Request_Order calls and the waiting layout is hidden
        // again.
        assertTrue(TestApp.await(() -> server.calls().stream().filter(c -> c.endsWith("Request_Order")).count() == 2
                && waiting.getVisibility() == View.GONE, 15000));
        assertFalse(server.calls().contains("POST /Session/SessionService.svc/json/Request_Download"));
        // The paywall dialog stays open after the refusal.
        assertTrue(paywall.getDialog().isShowing());
        assertTrue(refusalShown());
    }

    /** The app tells the user that the store did not sell. */
    private static boolean refusalShown() {
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        return shown != null && shown.isShowing() && shadowOf(shown).getMessage().toString().startsWith("Error purchasing");
    }

    /**
     * Runs IabHelper setup with the given key, then an inventory query, polling for up to 15 s
     * until the query's callback hands over an inventory.
     */
    private Inventory owned(String publicKey) throws Exception {
        final IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), publicKey);
        final Inventory[] inventory = new Inventory[1];
        // The query starts only from the setup callback, since it needs the finished setup.
        helper.startSetup(setup -> helper.queryInventoryAsync((result, inv) -> inventory[0] = inv));
        assertTrue(TestApp.await(() -> inventory[0] != null, 15000));
        return inventory[0];
    }

    @Test
    public void anOwnedPurchaseCountsOnlyWhenItsSignatureVerifiesUnderTheAppsKey() throws Exception {
        // A fresh RSA key pair signs the purchase data with SHA1withRSA on every run, and the
        // signature is Base64 without line breaks.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        store.addOwnedPurchaseForTests("inapp", PURCHASE, signature);
        String forged = PURCHASE.replace("1001", "1002");
        // The forged purchase names 1002 but carries the signature made over the 1001 data, so it
        // must not verify.
        store.addOwnedPurchaseForTests("inapp", forged, signature);

        // the app has no key: no purchase verifies, whatever its signature
        assertEquals("", TWAppManager.getBillingPublicKey(RuntimeEnvironment.getApplication()));
        assertNull(owned(TWAppManager.getBillingPublicKey(RuntimeEnvironment.getApplication())).getPurchase("ft_issue_1001"));

        // under the key that signed it the purchase counts, a changed one does not
        Inventory inventory = owned(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        Purchase purchase = inventory.getPurchase("ft_issue_1001");
        assertEquals("t1", purchase.getToken());
        // The genuine purchase's developer payload passes the payload check.
        assertTrue(Security.verifyDeveloperPayload(purchase));
        // The forged entry is absent from the inventory, its signature having failed.
        assertNull(inventory.getPurchase("ft_issue_1002"));
        // Only the payload's leading product id is set back to ft_issue_1001; the product id stays
        // ft_issue_1002 and the payload still names 1002, so the payload check refuses it.
        assertFalse(Security.verifyDeveloperPayload(new Purchase("inapp", forged.replace("ft_issue_1002:", "ft_issue_1001:"))));
    }

    @Test
    public void restoringPurchasesFromTheSettingsReportsThatNothingWasRestored() throws Exception {
        PaywallTest.startApp();
        // The first header's intent opens the subscription settings page.
        TWPreferencesActivity headers = Robolectric.buildActivity(TWPreferencesActivity.class).setup().get();
        Intent subscription = ((PreferenceActivity.Header) headers.getListView().getItemAtPosition(0)).intent;
        TWPreferencesActivity settings = Robolectric.buildActivity(TWPreferencesActivity.class, subscription).setup().get();
        // The Google Play subscription preference, checked by its summary.
        Preference googlePlay = settings.findPreference("pref_googleplay_abo");
        assertEquals("Subscribe through Google Play", googlePlay.getSummary().toString());
        // The item at list position 1 starts the restore; the store owns nothing for the app, so
        // the toast reports that nothing was restored.
        shadowOf(settings.getListView()).performItemClick(1);
        assertTrue(TestApp.await(() -> "Your purchases could not be restored.".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The restore still sends an order request to the publishing server.
        assertTrue(server.calls().contains("POST /Session/SessionService.svc/json/Request_Order"));
    }
}

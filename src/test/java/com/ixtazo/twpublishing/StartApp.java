/*
 * Runs the app as a user would from the launcher, once as a phone under the default qualifiers and
 * once as a tablet. Before each test, host() starts the server and makes billing binds reach a
 * local service. start() then loops: it builds the activity named by the current intent, waits for
 * it to settle, saves a PNG of its window, prints what it shows, and moves on to the activity it
 * started. The loop ends at a screen that starts nothing, either because it finished or because it
 * stopped changing.
 */
package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import server.PublishingServer;

/**
 * The start command (README "Start"): Robolectric plays the host. It starts the publishing-server replacement, binds
 * the billing stand-in, launches the launcher activity as a phone and as a tablet, follows each activity it starts
 * until one starts no other, prints each screen and what it shows, and writes target/start-DEVICE-N-SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private PublishingServer server;

    @Before
    public void host() throws Exception {
        server = TestApp.startServer();
        // The service is created through Robolectric and its binder is registered for the billing
        // bind intent, so the app's bindService with that action and package gets this binder
        // back.
        BillingServiceStandIn billing = Robolectric.setupService(BillingServiceStandIn.class);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), billing.onBind(bind));
    }

    @After
    public void stop() {
        TestApp.stopServer();
    }

    @Test
    public void phone() throws Exception {
        start("phone");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tablet() throws Exception {
        start("tablet");
    }

    private void start(String device) throws Exception {
        System.out.println("== " + device);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FTStartupActivity.class);
        // n numbers the screens from 1 for the file names, and the loop stops once a screen starts
        // no activity.
        for (int n = 1; intent != null; n++) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
            // Runs the app until it starts the next screen or closes, or until neither what it shows nor its calls to the
            // server have changed for 3 s.
            final Intent[] next = new Intent[1];
            // One-element arrays let the anonymous condition keep state across polls: the last
            // snapshot and the time it last changed.
            final String[] shown = {""};
            final long[] changed = {System.currentTimeMillis()};
            TestApp.await(new TestApp.Condition() {
                public boolean met() {
                    next[0] = shadowOf(activity).getNextStartedActivity();
                    // The snapshot joins the visible content with the count of server calls, so a
                    // screen still talking to the server counts as changing even when nothing new
                    // is shown.
                    String now = shows(activity.getWindow().getDecorView()) + server.calls().size();
                    if (!now.equals(shown[0])) {
                        shown[0] = now;
                        changed[0] = System.currentTimeMillis();
                    }
                    // Example: if the snapshot last changed at time t and nothing else happens,
                    // met() turns true on the first poll after t plus 3000 ms, while a started
                    // intent or a finish ends the wait at once. The 30 s await caps a screen that
                    // keeps changing, and its result is ignored, so the screen is pictured either
                    // way.
                    return next[0] != null || activity.isFinishing() || System.currentTimeMillis() - changed[0] > 3000;
                }
            }, 30000);
            File png = new File("target/start-" + device + "-" + n + "-" + screen.getSimpleName() + ".png");
            View root = activity.getWindow().getDecorView();
            // Drawn at the decor view's laid-out size, and in NATIVE graphics mode the canvas
            // holds real pixels; createBitmap throws if the width or height is zero.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println(n + ". " + screen.getSimpleName() + " shows: " + shows(root));
            System.out.println("   picture: " + png);
            // Closing is reported only for a screen that finished without starting another, along
            // with the latest toast if there is one.
            if (next[0] == null && activity.isFinishing())
                System.out.println("   closed" + (ShadowToast.getTextOfLatestToast() == null ? "" : " with the toast \"" + ShadowToast.getTextOfLatestToast() + "\""));
            // A null intent here ends the loop.
            intent = next[0];
        }
    }

    /** The texts and pictures a user sees, in screen order. */
    private static String shows(View view) {
        List<String> parts = new ArrayList<String>();
        collect(view, parts);
        return parts.toString();
    }

    private static void collect(View view, List<String> parts) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            parts.add("\"" + ((TextView) view).getText() + "\"");
        // Only bitmap images that have an id are listed, because the id's resource entry name
        // labels them. Example: a 200 by 80 bitmap in an ImageView whose id entry is NAME gives
        // "picture NAME 200x80".
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable && view.getId() > 0) {
            Bitmap b = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            parts.add("picture " + view.getResources().getResourceEntryName(view.getId()) + " " + b.getWidth() + "x" + b.getHeight());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), parts);
    }
}

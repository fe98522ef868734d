package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.lang.reflect.Field;

import server.PublishingServer;

/**
 * What the app's tests share: the publishing-server replacement on localhost, and waiting for the app's background
 * work (AsyncTasks, AQuery and downloads run on real threads and post back to the main looper).
 */
public final class TestApp {

    public interface Condition {
        boolean met() throws Exception;
    }

    private static PublishingServer server;

    private TestApp() {
    }

    /**
     * Starts a server with fresh state on the app's port, stopping the one before. It also drops the app's singletons
     * of an earlier test (TWDownloadHelper, the shared AQuery): they keep the first test's context, so a download
     * would mark its issue downloaded in that test's database.
     */
    public static PublishingServer startServer() throws IOException {
        for (String[] single : new String[][]{{"TWDownloadHelper", "instance"}, {"RecurrentAndroidQuery", "mAQuery"}}) {
            try {
                Field field = Class.forName("com.ixtazo.twpublishing.api." + single[0]).getDeclaredField(single[1]);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        stopServer();
        server = PublishingServer.start();
        return server;
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Launches the app's launcher activity and runs it until it starts a screen (returned) or closes (null). */
    public static Intent launch() throws Exception {
        final Activity startup = Robolectric.buildActivity(FTStartupActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        if (!await(new Condition() {
            public boolean met() {
                next[0] = shadowOf(startup).getNextStartedActivity();
                return next[0] != null || startup.isFinishing();
            }
        }, 20000))
            throw new AssertionError("the start neither opened a screen nor closed");
        return next[0];
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    public static boolean await(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}

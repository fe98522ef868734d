package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;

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

    /** Starts a server with fresh state on the app's port, stopping the one before. */
    public static PublishingServer startServer() throws IOException {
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

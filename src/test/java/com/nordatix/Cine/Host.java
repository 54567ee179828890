package com.nordatix.Cine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.concurrent.Callable;

/**
 * The host's part under Robolectric: getContent gives the reply's stream as on Android, and the
 * app's background tasks are waited for while the main looper runs their results.
 */
public class Host {

    /** Once per JVM: Robolectric may load this class more than once, so a system property keeps the mark. */
    public static synchronized void setUp() {
        if (System.getProperty("cine.contentHandler") == null) {
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
            System.setProperty("cine.contentHandler", "set");
        }
    }

    /** Runs the main looper until the condition holds (or ten seconds pass). */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}

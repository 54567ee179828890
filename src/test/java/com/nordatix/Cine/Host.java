package com.nordatix.Cine;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ContentHandler;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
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

    /** A port that nothing listens on, for the proxy setting of a refused connection. */
    public static String closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return "" + s.getLocalPort();
        }
    }

    /**
     * Runs open on a device set to locale, with the app's requests sent to a socket of the
     * test's own, and gives the form of the first request to path. The request gets no answer.
     */
    public static String posted(Locale locale, String path, Runnable open) throws Exception {
        String port = System.getProperty("http.proxyPort");
        Locale before = Locale.getDefault();
        Locale.setDefault(locale);
        try (ServerSocket s = new ServerSocket(0)) {
            s.setSoTimeout(10000);
            System.setProperty("http.proxyPort", "" + s.getLocalPort());
            open.run();
            while (true) {
                try (Socket c = s.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                    boolean wanted = r.readLine().contains(path + " ");
                    int length = 0;
                    for (String h = r.readLine(); !h.isEmpty(); h = r.readLine()) {
                        length = h.toLowerCase().startsWith("content-length:") ? Integer.parseInt(h.substring(15).trim()) : length;
                    }
                    char[] body = new char[length];
                    for (int n = 0; n < length; n += r.read(body, n, length - n)) { }
                    if (wanted) {
                        return new String(body);
                    }
                }
            }
        } finally {
            System.setProperty("http.proxyPort", port);
            Locale.setDefault(before);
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

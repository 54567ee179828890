/*
 * Tests MyFirebaseMessagingService's handling of new tokens and incoming messages. Token tests run
 * with Play services shadowed as present or left at Robolectric's default, and check the stored
 * gcmID, the SENT_TOKEN_TO_SERVER flag, the notification channel and the state file under target.
 * Message tests check that exactly one notification is posted, with its title and text, and that
 * its content intent opens MainActivity carrying the same title and text.
 */
package com.nordatix.Cine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    /** A device with Play services. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context c) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private MyFirebaseMessagingService service() {
        // The Firebase init provider is set up first so Firebase is initialised before the service
        // is created.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.nordatix.Cine.firebaseinitprovider");
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void newTokenIsStoredAndRegistered() throws Exception {
        // nanoTime makes the token unique, so the state-file check cannot match an earlier run.
        String token = "tkn-" + System.nanoTime();
        service().onNewToken(token);
        assertTrue(Host.await(() -> prefs.getBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, false)));
        assertEquals(token, prefs.getString("gcmID", null));
        assertTrue(nm.getNotificationChannel(app.getString(R.string.notification_channel_id)) != null);
        String state = new String(Files.readAllBytes(Paths.get("target/stub-state.json")), StandardCharsets.UTF_8);
        // The state file must hold an entry pairing this token with "android".
        assertTrue(state, state.contains("\"" + token + "\": \"android\""));
        assertEquals(0, ShadowToast.shownToastCount()); // no error_notificaciones (e.g. subscribing failed)
    }

    @Test
    @Config(shadows = PlayServicesPresent.class)
    public void tokenTheServerDidNotGetIsNotMarkedSent() throws Exception {
        String port = System.getProperty("http.proxyPort");
        // With a refused connection the flag is still written, so the wait is for the key to exist
        // and not for it to be true.
        System.setProperty("http.proxyPort", Host.closedPort());
        try {
            service().onNewToken("tkn-lost");
            assertTrue(Host.await(() -> prefs.contains(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER)));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
        // The default of true makes a missing key fail. A stored false passes, showing the token
        // was not marked as sent.
        assertFalse(prefs.getBoolean(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER, true));
    }

    @Test
    public void withoutPlayServicesNothingIsStored() throws Exception {
        // Without the PlayServicesPresent shadow nothing is stored: no token, no flag and no
        // channel. A single idle runs any work posted to the main looper before the checks.
        service().onNewToken("tkn-none");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(prefs.getString("gcmID", null));
        assertFalse(prefs.contains(MyFirebaseMessagingService.SENT_TOKEN_TO_SERVER));
        assertNull(nm.getNotificationChannel(app.getString(R.string.notification_channel_id)));
    }

    private Notification receive(RemoteMessage message) {
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message);
        // Each call expects exactly one notification. A second message therefore replaces the
        // first rather than adding a notification.
        assertEquals(1, shadowOf(nm).size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private void assertShown(Notification n, String title, String text) {
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        // The content intent must be an activity PendingIntent to MainActivity, with the title and
        // text as extendedTitle and extendedText.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(title, open.getStringExtra("extendedTitle"));
        assertEquals(text, open.getStringExtra("extendedText"));
    }

    @Test
    public void messageIsNotifiedAndOpensMainActivity() {
        assertShown(receive(new RemoteMessage.Builder("x").addData("title", "Estreno")
                .addData("body", "Hoy en todas las salas").build()), "Estreno", "Hoy en todas las salas");
        // a second message before the first is opened: its notification opens with its own text
        assertShown(receive(new RemoteMessage.Builder("x").addData("title", "Preventa")
                .addData("body", "Boletos ya disponibles").build()), "Preventa", "Boletos ya disponibles");
    }

    @Test
    public void messageWithoutDataUsesDefaults() {
        // A message with no data uses the default title and an empty text.
        assertShown(receive(new RemoteMessage.Builder("x").build()), "Cine - Powered by Acme", "");
    }
}

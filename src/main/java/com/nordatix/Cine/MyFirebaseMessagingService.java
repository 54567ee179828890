/*
 * Handles Firebase Cloud Messaging for the app: token refresh and incoming data messages. When a
 * new token arrives and Play services are present and the device is online, onNewToken stores it
 * under "gcmID", turns on "cinePush", creates the notification channel on Android O and later,
 * posts the token to the server from a background task, and subscribes to TOPICS. When offline or
 * on any exception, it stores false under SENT_TOKEN_TO_SERVER and posts a toast through the main
 * looper, since these callbacks run off the main thread. The background task later writes its own
 * outcome under the same key. Each incoming data message becomes one notification that opens
 * MainActivity with the title and body as extras.
 */
package com.nordatix.Cine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every notification uses this id, so a new message replaces the one still shown.
     */
    private int NOTIFICATION_ID = 1;
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Preference key for whether the server has accepted the current token.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    private static final String TAG = "MyFCMService";
    /**
     * Topics subscribed after each new token.
     */
    public static final String[] TOPICS = {"global"};
    /**
     * Shared by the service and the inner task, and reassigned at each use rather than set once.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    public void onNewToken(String s) {
        // Check if google play services is installed on the device
        // If it's installed, Push notifications can be used
        if (checkPlayServices()) {
            prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            editor = prefs.edit();
            try {
                // The token is stored only when a network is connected, and the offline branch
                // records it as not sent.
                if (isOnline()) {
                    editor.putString("gcmID", s);
                    editor.putBoolean("cinePush", true);
                    // A synchronous commit, so the token is already in preferences when the
                    // background task reads it back.
                    editor.commit();
                    // Channels exist only from Android O on, and creating the same channel id
                    // again does not replace its importance.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                        String channelId  = getString(R.string.notification_channel_id);
                        String channelName = getString(R.string.notification_channel_name);
                        String channelDescription = getString(R.string.notification_channel_description);
                        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setDescription(channelDescription);
                        channel.enableLights(true);
                        channel.setLightColor(Color.BLUE);
                        channel.enableVibration(true);
                        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                        notificationManager.createNotificationChannel(channel);
                    }

                    // Runs asynchronously; the topic subscription below starts without waiting for
                    // the server result.
                    sendRegistrationToServer(s);
                    subscribeTopics(s);
                } else {
                    editor.putBoolean(SENT_TOKEN_TO_SERVER, false).commit();
                    // Toasts need a Looper thread, so this one is posted to the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.no_conexion), Toast.LENGTH_LONG).show();
                                }
                            });
                }
            } catch (Exception e) {
                editor.putBoolean(SENT_TOKEN_TO_SERVER, false).commit();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MyFirebaseMessagingService.this, getString(R.string.error_notificaciones), Toast.LENGTH_LONG).show();
                            }
                        });
            }
        }
    }

    /**
     * Check if the device has Google Play Services installed
     *
     * @return true if Google Play Services is installed
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS, including a version that needs an update, counts as
        // unavailable.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            return false;
        }
        return true;
    }

    private class onlineBackgroundTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays false unless the POST returns status 200.
         */
        private boolean sent = false;

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the token back from preferences; an empty value skips the request, so sent
            // stays false.
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String gcmID = prefs.getString("gcmID", "");
            if (!gcmID.equals("")) {
                try {
                    HttpDataHandler http = new HttpDataHandler();
                    // Form-encoded body with the platform and the token.
                    String data = "deviceOS=android&devicetkn=" + gcmID;
                    sent = http.sendPost("http://movies.example/update_tkn.php", data, 10000) == 200;
                } catch (Exception e) {

                }
            }
            return null;
        }

        /**
         * Runs whenever doInBackground returns. The flag is true only when the server took the
         * token, and false after a failed request or an empty token.
         */
        @Override
        protected void onPostExecute(Void result) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            editor = prefs.edit();
            editor.putBoolean(SENT_TOKEN_TO_SERVER, sent).commit();
        }
    }

    /**
     * Send the stored registration token to the server
     */
    private void sendRegistrationToServer(String token) {
        // The task reads the token from preferences rather than from this argument, so onNewToken
        // must commit it first.
        new onlineBackgroundTask().execute();

    }


    /**
     * Subscribe to the topics defined by the TOPICS constant.
     */
    private void subscribeTopics(String token) throws IOException {
        // subscribeToTopic returns a Task that is not awaited here, so a subscription failure does
        // not reach the catch in onNewToken.
        for (String topic : TOPICS) {

            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as offline.
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // A message without a data payload gives an empty map, which still yields a notification
        // with the default title and an empty body.
        Map<String, String> data = remoteMessage.getData();
        if (data != null) sendNotification(data);
    }

    private void sendNotification(Map data) {
        Object title = data.get("title");
        Object body  = data.get("body");
        String messageBody  =  (body  != null) ? body.toString()  : "";
        // Missing keys fall back to a default title and an empty body.
        String messageTitle =  (title != null) ? title.toString() : "Cine - Powered by Acme";
        Intent intent = new Intent(this, MainActivity.class);
        // The extras carry the full title and text so MainActivity can show them.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("extendedTitle",messageTitle);
        intent.putExtra("extendedText",messageBody);
        intent.putExtra("notificationId",NOTIFICATION_ID);
        // Request code 0 and a fixed NOTIFICATION_ID mean each new message replaces the previous
        // notification, and FLAG_UPDATE_CURRENT gives the intent this message's extras.
        // FLAG_ONE_SHOT lets the intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android O and later the channel id must already exist; it is created only in
        // onNewToken's online path.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setChannelId(getString(R.string.notification_channel_id))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as white masks, so the silhouette variant is
        // used there.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_stat_ic_notification_silhoutte : R.drawable.ic_stat_ic_notification;
    }
}

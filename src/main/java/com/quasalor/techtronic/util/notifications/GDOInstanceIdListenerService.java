/*
 * Receives Firebase Cloud Messaging callbacks for token refreshes and incoming messages. On a new
 * token it asks FirebaseMessaging for the current token and starts GDORegistrationIntentService
 * with it under the "token" extra, as a foreground service from Android O on. Each incoming
 * message becomes a system notification whose text is the payload's "data" value, or a generic
 * word when that key is absent; tapping it opens LaunchActivity.
 */
package com.quasalor.techtronic.util.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quasalor.techtronic.R;
import com.quasalor.techtronic.activities.LaunchActivity;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GDOInstanceIdListenerService extends FirebaseMessagingService {
    private static final String TAG = "GDO-InstanceID";

    /**
     * Called when the FCM token is updated. Fetches the current token and hands it
     * to the registration service.
     */
    @Override
    public void onNewToken(String token) {
        Log.e("NEW_TOKEN", token);
        // The Intent is built before the asynchronous fetch and captured by the listener, which
        // adds the token once it arrives.
        final Intent intent = new Intent(this, GDORegistrationIntentService.class);
        // fetch FCM token

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On a failed fetch no service is started, so this callback leads to no
                // registration.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Fetch FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Log.e("Token Received in Listener: ", token);
                intent.putExtra("token", token);
                // startForegroundService obliges the started service to call startForeground soon
                // after, which GDORegistrationIntentService does in its onCreate from Android O
                // on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.e(TAG, "start foreground in listener new");
                    startForegroundService(intent);
                } else {
                    Log.e(TAG, "start foreground in listener old");
                    startService(intent);
                }
            }
        });
    }

    /**
     * Called when message is received.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // Wrapping the message's string map as a JSONObject lets the code test for and read the
        // "data" key; every value in the map is a String.
        JSONObject jsonData = new JSONObject(data);
        Log.e(TAG, "onMessageReceived - JSON Object: " + jsonData.toString());
        try {
            if (jsonData.has("data")) {
                String message = jsonData.getString("data");
                Log.d(TAG, "Data Type: " + jsonData.get("data").getClass().getName() + ", Message: " + message);
                sendNotification(message);
            } else {
                // A message without a "data" key still produces a notification, with the generic
                // text.
                sendNotification("Notification");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendNotification(String message) {
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is the current time in whole seconds modulo Integer.MAX_VALUE, so notifications
        // in different seconds keep separate ids while two in the same second share one and the
        // later replaces the earlier. Example: 1700000000123 ms gives 1700000000, unchanged by the
        // modulo. If anything fails the id stays 0.
        int notificationId = 0;
        try {
            Date date = new Date();
            notificationId = (int) ((date.getTime() / 1000L) % Integer.MAX_VALUE);
        } catch (Exception e) {
            Log.d(TAG, "Error creating random ID");
        }

        final int NOTIFY_ID = notificationId;

        Intent launchIntent = new Intent(this, LaunchActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Request code 0 and an equal Intent each time mean every notification shares one
        // PendingIntent; FLAG_IMMUTABLE sets the mutability that apps targeting Android 12 and
        // later must state.
        PendingIntent onClickPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //Oreo uses Notification Channels
            String CHANNEL_ID = "GDO_notification_channel";
            // Creating a channel with an id that already exists is allowed, so doing it per
            // message is harmless, but the sound set here only takes effect when the channel is
            // first created.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "GDO Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("gdo_notification");
            notificationChannel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), notificationChannel.getId())
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setSmallIcon(R.drawable.notification_200)
                    .setAutoCancel(true)
                    .setContentIntent(onClickPendingIntent);
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFY_ID, builder.build());
            } else {
                Log.d(TAG, "Error showing notification. NotificationManager is NULL");
            }
        } else {
            // Below Android O there are no channels, so the sound is set on the notification
            // itself.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification_200)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setContentIntent(onClickPendingIntent);
            if (mNotificationManager != null) {
                mNotificationManager.notify(NOTIFY_ID, notificationBuilder.build());
            } else {
                Log.d(TAG, "Error showing notification. NotificationManager is NULL");
            }
        }

    }
}

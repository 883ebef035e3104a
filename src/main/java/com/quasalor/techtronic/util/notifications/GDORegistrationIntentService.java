/*
 * Runs as an IntentService that, given an Intent with a "token" extra, fetches the current FCM
 * token and registers it with the TalmeDor server, then registers the signed-in TalmeDor user's
 * notification token, storing success or failure per user through UserCredentialUtil, and
 * subscribes to the "global" topic. From Android O on, onCreate creates a channel and posts a
 * blank foreground notification so a start through startForegroundService is honoured.
 */
package com.quasalor.techtronic.util.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.quasalor.techtronic.util.UserCredentialUtil;
import com.talmedor.Constants;
import com.talmedor.TalmeDor;
import com.talmedor.models.ResponseObject;

import java.util.HashMap;

/**
 * IntentService that registers the FCM token and the user's notification token with TalmeDor,
 * then subscribes to the "global" topic.
 */
public class GDORegistrationIntentService extends IntentService {
    private static final String TAG = "GDORegIntent";

    public GDORegistrationIntentService() {
        // IntentService requires a name for its worker thread; the log tag is used for it.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        try {
            if (Constants.DEBUG) Log.d(TAG, "onHandleIntent()");
            // Intents without a "token" extra do nothing; the extra's value is not read, since the
            // token is fetched again here.
            if (intent.hasExtra("token")) {
                // The fetch reports its result to the listener, so the catch below only sees
                // exceptions raised while starting the fetch, not failures delivered to
                // onComplete.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();
                        Log.e("Token Received in Registration Intent: ", token);
                        intent.putExtra("token", token);

                        Log.d(TAG, "onHandleIntent() Token - " + token);
                        sendRegistrationInfo(token);
                        subscribeTopics();
                    }
                });

            }
        } catch (Exception e) {
            if (Constants.DEBUG) Log.d(TAG, "Failed to complete token refresh", e);
            // If an exception happens while fetching the new token or updating notifications on
            // app server we should consider notifications failed and set false on the preference.
            UserCredentialUtil.setSentTokenToServer(this, UserCredentialUtil.getLastUser(this), false);
        }
    }

    /**
     * Registers the FCM token, then the user's notification token, with the TalmeDor server.
     *
     * @param token The new token.
     */
    private void sendRegistrationInfo(String token) {
        try {
            // The first registration pairs service "fcm" with the FCM token.
            final HashMap<String, Object> tokenMap = new HashMap<>();
            tokenMap.put("service", "fcm");
            tokenMap.put("token", token);


            // The user is read once and captured, so both callbacks store their result under the
            // same user.
            final String lastUser = UserCredentialUtil.getLastUser(this);


            TalmeDor.sharedInstance().addRegistration(tokenMap, new ResponseObject<String>() {
                @Override
                public void success(String str) {
                    if (Constants.DEBUG) Log.d(TAG, "Registration Part 1 Worked");
                    // With no signed-in TalmeDor user the second step is skipped and no sent-token
                    // flag is written.
                    if (TalmeDor.sharedInstance().getUser() == null) {
                        if (Constants.DEBUG) Log.d(TAG, "User == Null.  End RegistrationIntent");
                        return;
                    }

                    HashMap<String, Object> notificationTokenMap = new HashMap<>();
                    notificationTokenMap.put("service", "talmedor-notif");
                    // The second registration uses the user's getVarName value as its token under
                    // service "talmedor-notif".
                    notificationTokenMap.put("token", TalmeDor.sharedInstance().getUser().getVarName());


                    TalmeDor.sharedInstance().addRegistration(notificationTokenMap, new ResponseObject<String>() {
                        @Override
                        public void success(String s) {

                            if (Constants.DEBUG) Log.d(TAG, "Registration Part 2 Worked");
                            // The sent-token flag becomes true only after both registrations
                            // succeed.
                            UserCredentialUtil.setSentTokenToServer(GDORegistrationIntentService.this, lastUser, true);
                        }

                        @Override
                        public void failed(String error) {
                            if (Constants.DEBUG) Log.d(TAG, "Registration Failed: " + error);
                            UserCredentialUtil.setSentTokenToServer(GDORegistrationIntentService.this, lastUser, false);

                        }
                    });

                }

                @Override
                public void failed(String error) {

                    // A failure of the first registration is only logged; the stored flag is left
                    // as it was.
                    if (Constants.DEBUG) Log.d(TAG, "Registration Failed: " + error);
                }
            });

            // The topic subscription is issued whatever the registration outcome; subscribeTopics
            // subscribes to the same topic again.
            FirebaseMessaging.getInstance().subscribeToTopic("global");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create channel for registration service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "registration_channel";
            // The channel must exist before startForeground, because from Android O a foreground
            // notification has to name an existing channel.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Ryobi GDO", NotificationManager.IMPORTANCE_DEFAULT);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("")
                    .build();
            // Foreground id 1 with empty title and text; calling startForeground here fulfils the
            // startForegroundService contract used by GDOInstanceIdListenerService.
            startForeground(1, notification);
        }
    }


    /**
     * Subscribes to the global FCM topic.
     */
    private void subscribeTopics() {

        FirebaseMessaging.getInstance().subscribeToTopic("global");

    }


}

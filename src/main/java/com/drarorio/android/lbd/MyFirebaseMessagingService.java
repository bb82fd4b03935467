/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * acts only on messages that carry a notification payload and passes the body and the "custom"
 * data value to sendNotification. That method builds a notification that opens MainActivity with
 * "custom" as an extra, creating the channel first on Android O and newer; every notification uses
 * channel "my_channel_id_01" and id 0.
 */
package com.drarorio.android.lbd;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
// Check if message contains a notification payload.

        if (remoteMessage.getNotification() != null) {
            // Data-only messages also reach this method but produce no notification; their data is
            // only logged below.
            sendNotification(remoteMessage.getNotification().getBody(), remoteMessage.getData().get("custom"));
        }
        Log.i("_data", "onMessageReceived: " + remoteMessage.getData());
        Log.i("_custom", "onMessageReceived: " + remoteMessage.getData().get("custom"));

    }
    private void sendNotification(String messageBody, String custom) {

        Bundle extras = new Bundle();
        // A missing "custom" key gives null, which is stored in the extra unchanged.
        extras.putString("custom", custom);


        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(extras);

        // CLEAR_TOP brings an existing MainActivity to the front and removes the activities above
        // it. FLAG_ONE_SHOT lets the PendingIntent fire once, and UPDATE_CURRENT replaces the
        // extras of an earlier pending intent with request code 0.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "my_channel_id_01")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Creating a channel that already exists
        // leaves it unchanged, so doing this for each message does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Objects.requireNonNull(notificationManager).createNotificationChannel(new NotificationChannel("my_channel_id_01", getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        // Posting with the fixed id 0 replaces any notification from an earlier message instead of
        // adding another.
        Objects.requireNonNull(notificationManager).notify(0, notificationBuilder.build());
    }
}

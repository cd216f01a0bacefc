package com.belteno.messages;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.math.BigInteger;

public class NotificationUtil {
    public static final String Notifications_Channel_Id = "onboard-notifications";
    private static final String Notifications_Channel = "Onboard Notifications";
    private static final String Notifications_Channel_Desc = "Receive onboard notifications";

    /**
     * Channels exist only from API 26. Creating a channel again with the same id does not change
     * the importance the user already sees.
     */
    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(Notifications_Channel_Id,
                    Notifications_Channel, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(Notifications_Channel_Desc);

            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showNotification(Context context, Class<? extends Activity> activityClass, MessageData messageData, int actionBarIcon) {
        final Bundle data = messageData.toBundle();
        final Intent intent = new Intent(context, activityClass);
        intent.setAction("com.belteno.messages.onClicked");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                //causes onNewIntent to be called if activity already started
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(data);

        // The same id is both the request code and the notification id, so messages that map to
        // the same id replace each other's notification. FLAG_UPDATE_CURRENT gives the shared
        // PendingIntent the newest extras.
        final int id = messageId(messageData.id);
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtil.Notifications_Channel_Id)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setSmallIcon(actionBarIcon)
                .setContentTitle(messageData.title)
                .setContentText(messageData.body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Derive an integer notification id from the message id. Android notifications require an
     * integer, so the id's digits are used, without leading zeros.
     * @param id Unique ID of message - may be null, which yields 0.
     * @return ID as integer value, or 0 if the id has no non-zero digit
     */
    public static int messageId(String id) {
        // "0042" gives 42, "a7b9" gives 79, and "000" or "abc" give 0.
        if(id == null) return 0;
        final StringBuilder numericId = new StringBuilder();
        boolean stillLeadingZeros = true;
        for(int i = 0; i < id.length(); i++) {
            final char c = id.charAt(i);
            if(Character.isDigit(c) && (!stillLeadingZeros || c != '0')) {
                stillLeadingZeros = false;
                numericId.append(c);
            }
        }
        final String numericIdString = numericId.toString();
        // Digits beyond an int's range keep its low 32 bits rather than overflow.
        return numericIdString.length() == 0 ? 0 : new BigInteger(numericIdString).intValue();
    }
}

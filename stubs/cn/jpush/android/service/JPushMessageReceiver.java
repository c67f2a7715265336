// Stand-in of JPush's JPushMessageReceiver: the app's subclass, declared in the manifest for the actions of
// JPushInterface, gets each answer and notification event the stand-in broadcasts in the matching method.
// A notification that arrives is posted here; tapping it (or swiping it away) comes back as a broadcast.
package cn.jpush.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CmdMessage;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "jpush_stand_in";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (JPushInterface.ACTION_OPERATOR_RESULT.equals(action)) {
            JPushMessage message = new JPushMessage(intent);
            String operator = intent.getStringExtra(JPushInterface.EXTRA_OPERATOR);
            if (JPushInterface.OPERATOR_TAG.equals(operator)) {
                onTagOperatorResult(context, message);
            } else if (JPushInterface.OPERATOR_CHECK_TAG.equals(operator)) {
                onCheckTagOperatorResult(context, message);
            } else if (JPushInterface.OPERATOR_ALIAS.equals(operator)) {
                onAliasOperatorResult(context, message);
            }
        } else if (JPushInterface.ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            NotificationMessage message = new NotificationMessage(intent);
            post(context, message);
            onNotifyMessageArrived(context, message);
        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(action)) {
            onNotifyMessageOpened(context, new NotificationMessage(intent));
        } else if (JPushInterface.ACTION_NOTIFICATION_DISMISSED.equals(action)) {
            onNotifyMessageDismiss(context, new NotificationMessage(intent));
        }
    }

    private void post(Context context, NotificationMessage message) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        String pkg = context.getPackageName();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        int icon = context.getApplicationInfo().icon;
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(message.notificationTitle)
                .setContentText(message.notificationContent)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, message.notificationId,
                        message.toIntent(JPushInterface.ACTION_NOTIFICATION_OPENED, pkg), flags))
                .setDeleteIntent(PendingIntent.getBroadcast(context, message.notificationId,
                        message.toIntent(JPushInterface.ACTION_NOTIFICATION_DISMISSED, pkg), flags))
                .build();
        manager.notify(message.notificationId, notification);
    }

    public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageArrived(Context context, NotificationMessage message) {
    }

    public void onNotifyMessageDismiss(Context context, NotificationMessage message) {
    }

    public void onRegister(Context context, String registrationId) {
    }

    public void onConnected(Context context, boolean isConnected) {
    }

    public void onCommandResult(Context context, CmdMessage cmdMessage) {
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
    }
}

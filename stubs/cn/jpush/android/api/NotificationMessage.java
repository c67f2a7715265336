// Stand-in of JPush's NotificationMessage: a notification the stand-in posts, as its receiver sees it.
package cn.jpush.android.api;

import android.content.Intent;

public class NotificationMessage {
    public final int notificationId;
    public final String notificationTitle;
    public final String notificationContent;
    /** The notification's extras, a JSON object as text. */
    public final String notificationExtras;

    /** Read from a notification broadcast of JPushInterface's; without an id it gets one from the clock. */
    public NotificationMessage(Intent intent) {
        notificationId = intent.getIntExtra(JPushInterface.EXTRA_NOTIFICATION_ID,
                (int) (System.currentTimeMillis() & Integer.MAX_VALUE));
        notificationTitle = intent.getStringExtra(JPushInterface.EXTRA_TITLE);
        notificationContent = intent.getStringExtra(JPushInterface.EXTRA_CONTENT);
        notificationExtras = intent.getStringExtra(JPushInterface.EXTRA_EXTRAS);
    }

    /** The fields back as extras, for the broadcasts the posted notification sends. */
    public Intent toIntent(String action, String packageName) {
        return new Intent(action).setPackage(packageName)
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(JPushInterface.EXTRA_TITLE, notificationTitle)
                .putExtra(JPushInterface.EXTRA_CONTENT, notificationContent)
                .putExtra(JPushInterface.EXTRA_EXTRAS, notificationExtras);
    }

    @Override
    public String toString() {
        return "NotificationMessage{id=" + notificationId + ", title=" + notificationTitle + ", content="
                + notificationContent + ", extras=" + notificationExtras + "}";
    }
}

// Stand-in of JPush's JPushInterface: keeps the device's tags and alias in the app's preferences, answers
// each request with its sequence by a broadcast to the app's JPushMessageReceiver (a tag it would not take
// fails the request with error 6005 and changes nothing), and schedules local
// notifications (AlarmManager, or at once when due) that the receiver posts.
package cn.jpush.android.api;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

public final class JPushInterface {
    /** The answer to a tag, tag-check or alias request; EXTRA_OPERATOR says which. */
    public static final String ACTION_OPERATOR_RESULT = "cn.jpush.android.intent.OPERATOR_RESULT";
    /** A notification to post (a local one when due, or a remote one the push server sends). */
    public static final String ACTION_NOTIFICATION_ARRIVED = "cn.jpush.android.intent.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String ACTION_NOTIFICATION_DISMISSED = "cn.jpush.android.intent.NOTIFICATION_DISMISSED";

    public static final String EXTRA_OPERATOR = "operator";
    public static final String OPERATOR_TAG = "tag";
    public static final String OPERATOR_CHECK_TAG = "check_tag";
    public static final String OPERATOR_ALIAS = "alias";
    public static final String EXTRA_SEQUENCE = "sequence";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_ALIAS = "alias";
    public static final String EXTRA_CHECK_STATE = "check_state";
    /** 0, or why the request failed: 6005 when a tag is not 1 to 40 bytes of letters, digits, Chinese or _@!#$&*+=.| */
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_CONTENT = "content";
    public static final String EXTRA_EXTRAS = "extras";

    private static final String PREFS = "jpush_stand_in";
    private static final String KEY_TAGS = "tags";
    private static final String KEY_ALIAS = "alias";
    private static final String KEY_LOCAL_IDS = "local_ids";

    private JPushInterface() {
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        saveTags(context, new HashSet<>(tags), sequence);
    }

    public static void addTags(Context context, int sequence, Set<String> tags) {
        Set<String> held = getTags(context);
        held.addAll(tags);
        saveTags(context, held, sequence);
    }

    public static void deleteTags(Context context, int sequence, Set<String> tags) {
        Set<String> held = getTags(context);
        held.removeAll(tags);
        saveTags(context, held, sequence);
    }

    public static void cleanTags(Context context, int sequence) {
        saveTags(context, new HashSet<>(), sequence);
    }

    public static void getAllTags(Context context, int sequence) {
        answerTags(context, sequence);
    }

    public static void checkTagBindState(Context context, int sequence, String tag) {
        ArrayList<String> asked = new ArrayList<>();
        asked.add(tag);
        context.sendBroadcast(answer(context, OPERATOR_CHECK_TAG, sequence)
                .putStringArrayListExtra(EXTRA_TAGS, asked)
                .putExtra(EXTRA_CHECK_STATE, getTags(context).contains(tag)));
    }

    public static void setAlias(Context context, int sequence, String alias) {
        prefs(context).edit().putString(KEY_ALIAS, alias).apply();
        context.sendBroadcast(answer(context, OPERATOR_ALIAS, sequence).putExtra(EXTRA_ALIAS, alias));
    }

    public static void deleteAlias(Context context, int sequence) {
        prefs(context).edit().remove(KEY_ALIAS).apply();
        context.sendBroadcast(answer(context, OPERATOR_ALIAS, sequence));
    }

    /** Shown at time (ms since the epoch), at once when that has passed. */
    public static void addLocalNotification(Context context, int id, String title, String content, String extras, long time) {
        Set<String> ids = new HashSet<>(prefs(context).getStringSet(KEY_LOCAL_IDS, new HashSet<>()));
        ids.add(String.valueOf(id));
        prefs(context).edit().putStringSet(KEY_LOCAL_IDS, ids).apply();
        Intent arrived = new Intent(ACTION_NOTIFICATION_ARRIVED).setPackage(context.getPackageName())
                .putExtra(EXTRA_NOTIFICATION_ID, id)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONTENT, content)
                .putExtra(EXTRA_EXTRAS, extras);
        if (time <= System.currentTimeMillis()) {
            context.sendBroadcast(arrived);
        } else {
            alarms(context).set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, id, arrived,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    /** Drops it whether it is still waiting or already shown. */
    public static void removeLocalNotification(Context context, int id) {
        PendingIntent waiting = PendingIntent.getBroadcast(context, id,
                new Intent(ACTION_NOTIFICATION_ARRIVED).setPackage(context.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (waiting != null) {
            alarms(context).cancel(waiting);
            waiting.cancel();
        }
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
        Set<String> ids = new HashSet<>(prefs(context).getStringSet(KEY_LOCAL_IDS, new HashSet<>()));
        ids.remove(String.valueOf(id));
        prefs(context).edit().putStringSet(KEY_LOCAL_IDS, ids).apply();
    }

    public static void clearLocalNotifications(Context context) {
        for (String id : new HashSet<>(prefs(context).getStringSet(KEY_LOCAL_IDS, new HashSet<>()))) {
            removeLocalNotification(context, Integer.parseInt(id));
        }
    }

    private static Set<String> getTags(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_TAGS, new HashSet<>()));
    }

    private static void saveTags(Context context, Set<String> tags, int sequence) {
        for (String tag : tags) {
            if (!tag.matches("[\\w\\p{IsHan}@!#$&*+=.|]+") || tag.getBytes(StandardCharsets.UTF_8).length > 40) {
                context.sendBroadcast(answer(context, OPERATOR_TAG, sequence).putExtra(EXTRA_ERROR_CODE, 6005));
                return;
            }
        }
        prefs(context).edit().putStringSet(KEY_TAGS, tags).apply();
        answerTags(context, sequence);
    }

    /** Every tag the device holds, sorted. */
    private static void answerTags(Context context, int sequence) {
        context.sendBroadcast(answer(context, OPERATOR_TAG, sequence)
                .putStringArrayListExtra(EXTRA_TAGS, new ArrayList<>(new TreeSet<>(getTags(context)))));
    }

    private static Intent answer(Context context, String operator, int sequence) {
        return new Intent(ACTION_OPERATOR_RESULT).setPackage(context.getPackageName())
                .putExtra(EXTRA_OPERATOR, operator)
                .putExtra(EXTRA_SEQUENCE, sequence);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}

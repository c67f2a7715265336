/*
 * Checks the push module's tags, alias and notifications from the game's side: each call goes
 * through game.call, and answers are read from the test game's callback list of name and JSON
 * pairs. ask looks only at callbacks added since its own call, so an answer to an earlier call
 * cannot be taken for the current one. Notifications and pending ones are checked through
 * Robolectric's NotificationManager and AlarmManager shadows, and tapping a notification must
 * bring the matching receive callback.
 */
package com.torvinor.module.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torvinor.SdkTestBase;
import com.torvinor.example.GameActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushModuleTest extends SdkTestBase {

    /** Calls as the game does and returns the newest callback of that name the call brought. */
    private JSONObject ask(String funcName, String params) throws Exception {
        // Callbacks before this index belong to earlier calls.
        int from = game.game.callbacks.size();
        game.call(funcName, params);
        game.settle(100, 3000);
        // Searches backwards, so the newest match wins when one call brings several callbacks of
        // that name.
        for (int i = game.game.callbacks.size() - 1; i >= from; i--) {
            if (funcName.equals(game.game.callbacks.get(i)[0])) {
                return new JSONObject(game.game.callbacks.get(i)[1]);
            }
        }
        // fail throws, so null never reaches a caller.
        fail("no callback " + funcName);
        return null;
    }

    private static String tags(JSONObject result) throws Exception {
        return result.getJSONObject("data").getJSONArray("tags").toString();
    }

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Taps the posted notification, then returns the callback it brings. */
    private JSONObject tap(int id, String funcName) throws Exception {
        // tapNotification gives false when no notification with that id is posted.
        assertTrue(game.tapNotification(id));
        String json = game.await(funcName);
        assertNotNull(json);
        return new JSONObject(json);
    }

    @Test
    public void tagCallsAnswerWithTheTagsTheDeviceHolds() throws Exception {
        // Tags come back as the device holds them: adding c and b to a answers a, b, c, not the
        // order given, and deleting a leaves b and c.
        assertEquals("[\"a\"]", tags(ask("push_set_tags", "{\"tags\":[\"a\"]}")));
        assertEquals("[\"a\",\"b\",\"c\"]", tags(ask("push_add_tags", "{\"tags\":[\"c\",\"b\"]}")));
        assertEquals("[\"b\",\"c\"]", tags(ask("push_delete_tags", "{\"tags\":[\"a\"]}")));
        assertEquals("[\"b\",\"c\"]", tags(ask("push_get_all_tags", "")));
        // A tag containing a space makes the whole add fail with 6005; the next query shows that d
        // was not added either.
        assertEquals(6005, ask("push_add_tags", "{\"tags\":[\"d\",\"no spaces\"]}").getInt("ret"));
        assertEquals("[\"b\",\"c\"]", tags(ask("push_get_all_tags", "")));
        // A bound tag answers 0, and the deleted tag a answers -201.
        assertEquals(0, ask("push_check_tag_bind_state", "{\"tag\":\"b\"}").getInt("ret"));
        assertEquals(-201, ask("push_check_tag_bind_state", "{\"tag\":\"a\"}").getInt("ret"));
        // Null params are accepted; clean answers 0 with no data field and leaves no tags.
        JSONObject cleaned = ask("push_clean_tags", null);
        assertEquals(0, cleaned.getInt("ret"));
        assertFalse(cleaned.has("data"));
        assertEquals("[]", tags(ask("push_get_all_tags", null)));
    }

    @Test
    public void paramsThatAreNotJsonAreAnsweredWithAnError() throws Exception {
        // The text a,b is not JSON, so the answer is -1.
        assertEquals(-1, ask("push_add_tags", "a,b").getInt("ret"));
    }

    @Test
    public void aliasIsSetAndDeletedOnTheDevice() throws Exception {
        game.call("push_set_alias", "{\"alias\":\"player-1\"}");
        game.settle(100, 2000);
        // The alias is read back from shared preferences; deleting it removes the key.
        assertEquals("player-1", app().getSharedPreferences("jpush_stand_in", 0).getString("alias", null));
        game.call("push_delete_alias", null);
        game.settle(100, 2000);
        assertNull(app().getSharedPreferences("jpush_stand_in", 0).getString("alias", null));
    }

    @Test
    public void tappedLocalNotificationReportsLocalPushAndBringsTheGameUp() throws Exception {
        game.call("push_add_local_notification",
                "{\"notification_id\":7,\"title\":\"Stamina\",\"content\":\"Full\",\"ext\":\"e1\"}");
        game.settle(100, 2000);
        JSONObject result = tap(7, "push_notify_receive_local_push");
        assertEquals(0, result.getInt("ret"));
        JSONObject data = result.getJSONObject("data");
        assertEquals("Stamina", data.getString("title"));
        assertEquals("Full", data.getString("content"));
        assertEquals("e1", data.getString("ext"));
        // The tap must start GameActivity with FLAG_ACTIVITY_NEW_TASK, which Android requires when
        // an activity is started from a context that is not an activity.
        Intent started = game.broughtUp.get(0);
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tappedRemoteNotificationReportsRemotePush() throws Exception {
        // The push server's part: a remote notification reaches the device.
        game.remotePush(new JSONObject("{\"notification_id\":9,\"title\":\"News\",\"content\":\"Event\",\"ext\":\"r1\"}"));
        game.settle(100, 2000);
        JSONObject data = tap(9, "push_notify_receive_remote_push").getJSONObject("data");
        assertEquals("News", data.getString("title"));
        assertEquals("r1", data.getString("ext"));
    }

    @Test
    public void laterNotificationWaitsAndRemoveAndClearDropThem() throws Exception {
        // One hour ahead: notification 2 must wait as an alarm, while notification 1, which has no
        // time, is posted at once.
        long later = System.currentTimeMillis() + 3_600_000;
        game.call("push_add_local_notification", "{\"notification_id\":1,\"title\":\"Now\"}");
        game.call("push_add_local_notification", "{\"notification_id\":2,\"title\":\"Later\",\"time\":" + later + "}");
        game.settle(100, 2000);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(notifications().getNotification(1));
        assertNull(notifications().getNotification(2));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Removing notification 1 takes it down but leaves the alarm for notification 2.
        game.call("push_remove_local_notification", "{\"notification_id\":1}");
        game.settle(100, 2000);
        assertNull(notifications().getNotification(1));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Clearing also cancels the pending alarm.
        game.call("push_clear_local_notification", null);
        game.settle(100, 2000);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }
}

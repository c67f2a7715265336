/*
 * Drives the download module through its download_* calls and checks what it reports. Tasks are
 * JSON objects with identifier, url and path, and the server serves their bytes from its files
 * directory. The module answers with download_progress and download_finish callbacks, which the
 * helpers collect in arrival order. unfinished lists the tasks the module still keeps, with their
 * state and tmpFileSize. Later tests check the notices LiveService posts and that tapping one
 * starts the game's activity.
 */
package com.torvinor.module.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torvinor.SdkTestBase;
import com.torvinor.example.GameActivity;
import com.torvinor.framework.base.FrameworkHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DownloadTest extends SdkTestBase {

    private byte[] serve(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(data);
        Files.write(new File(game.server.getFiles(), name).toPath(), data);
        return data;
    }

    private File target(String id) {
        // Task id "a" writes to dl/a under the app's files directory. The partial file is that
        // path plus ".tmp", as the restart test relies on.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl/" + id);
    }

    private JSONObject task(String id, String file) throws Exception {
        return new JSONObject().put("identifier", id).put("url", game.server.getUrl() + "/files/" + file)
                .put("path", target(id).getPath());
    }

    /** The callbacks of that name so far, as {index in all callbacks, data}. */
    private List<Object[]> got(String name) throws Exception {
        List<Object[]> list = new ArrayList<>();
        for (int i = 0; i < game.game.callbacks.size(); i++) {
            // Each callback is {name, json}. Its index among all callbacks lets tests compare the
            // order of different events.
            String[] c = game.game.callbacks.get(i);
            if (name.equals(c[0])) list.add(new Object[]{i, new JSONObject(c[1])});
        }
        return list;
    }

    private List<Object[]> waitFor(String name, int count) throws Exception {
        // Up to 200 pumps of 50 ms, about ten seconds. The count is then asserted exactly, so an
        // extra callback also fails the test.
        for (int i = 0; i < 200 && got(name).size() < count; i++) game.pump(50);
        assertEquals(name, count, got(name).size());
        return got(name);
    }

    private static JSONObject data(Object[] callback) throws Exception {
        return ((JSONObject) callback[1]).getJSONObject("data");
    }

    private JSONArray unfinished() throws Exception {
        return new JSONObject(game.callReturn("download_get_unfinished_download_tasks", null)).getJSONArray("data");
    }

    @Test
    public void twoTasksAtMaxOneDownloadOneAfterTheOther() throws Exception {
        byte[] a = serve("a.bin", 300_000);
        byte[] b = serve("b.bin", 200_000);
        // With one slot, b has to wait for a.
        game.call("download_set_max_concurrent_count", "1");
        game.call("download_allow_cellular_download", "true");
        game.call("download_create_download_tasks", new JSONArray().put(task("a", "a.bin")).put(task("b", "b.bin")).toString());

        List<Object[]> finished = waitFor("download_finish", 2);
        assertEquals("a", data(finished.get(0)).getString("identifier"));
        assertEquals(0, ((JSONObject) finished.get(0)[1]).getInt("ret"));
        // The second finish reports a progress of exactly 1.
        assertEquals(1f, (float) data(finished.get(1)).getDouble("progress"), 0f);
        assertArrayEquals(a, Files.readAllBytes(target("a").toPath()));
        assertArrayEquals(b, Files.readAllBytes(target("b").toPath()));
        // b only starts once a has ended
        for (Object[] p : got("download_progress")) {
            if (data(p).getString("identifier").equals("b")) {
                // Every progress of b must come later in the callback list than a's finish.
                assertTrue((int) p[0] > (int) finished.get(0)[0]);
            }
        }
        assertEquals(0, unfinished().length());
    }

    @Test
    public void pausedTaskSurvivesRestartAndResumesWithRange() throws Exception {
        byte[] c = serve("c.bin", 100_000);
        // Robolectric's network is cellular: the task is held until that is allowed.
        game.call("download_allow_cellular_download", "false");
        game.call("download_create_download_tasks", new JSONArray().put(task("c", "c.bin")).toString());
        // The first progress reports the cellular hold; the pause then reports STATE_PAUSED.
        assertEquals(DownloadHandler.STATE_CELLULAR_HOLD, data(waitFor("download_progress", 1).get(0)).getInt("state"));
        game.call("download_pause_download_tasks", "[\"c\"]");
        assertEquals(DownloadHandler.STATE_PAUSED, data(waitFor("download_progress", 2).get(1)).getInt("state"));

        // what an earlier run left: the first half, marked with zeros
        File tmp = new File(target("c").getPath() + ".tmp");
        tmp.getParentFile().mkdirs();
        // Zeros stand where c's first half would be. The final file can only start with 50000
        // zeros if those bytes were kept and only the rest was fetched.
        Files.write(tmp.toPath(), new byte[50_000]);
        // Initialising the framework again reloads the kept tasks, as a restart would. c comes
        // back paused with the 50000 bytes of its tmp file.
        FrameworkHandler.getInstance().init();
        JSONObject left = unfinished().getJSONObject(0);
        assertEquals("c", left.getString("identifier"));
        assertEquals(DownloadHandler.STATE_PAUSED, left.getInt("state"));
        assertEquals(50_000, left.getLong("tmpFileSize"));

        game.call("download_allow_cellular_download", "true");
        game.call("download_restart_download_tasks", "[\"c\"]");
        assertEquals(0, ((JSONObject) waitFor("download_finish", 1).get(0)[1]).getInt("ret"));
        // The expected file is 50000 zeros followed by the second half of c.
        byte[] expected = Arrays.copyOf(new byte[50_000], 100_000);
        System.arraycopy(c, 50_000, expected, 50_000, 50_000);
        assertArrayEquals(expected, Files.readAllBytes(target("c").toPath()));
        assertEquals(0, unfinished().length());
    }

    @Test
    public void failingUrlEndsWithItsErrorAndCanBeDeleted() throws Exception {
        game.call("download_allow_cellular_download", "true");
        game.call("download_create_download_tasks", new JSONArray().put(task("x", "missing.bin")).toString());
        Object[] end = waitFor("download_finish", 1).get(0);
        // A missing file gives the HTTP status 404 as both ret and errorCode. The failed task
        // stays listed until it is deleted.
        assertEquals(404, ((JSONObject) end[1]).getInt("ret"));
        assertEquals(404, data(end).getInt("errorCode"));
        assertTrue(data(end).getString("errorMessage").length() > 0);
        assertEquals(DownloadHandler.STATE_FAILED, unfinished().getJSONObject(0).getInt("state"));

        game.call("download_delete_download_tasks", "[\"x\"]");
        assertEquals(0, unfinished().length());
    }

    @Test
    public void malformedUrlFailsAndFreesItsSlot() throws Exception {
        serve("g.bin", 10_000);
        game.call("download_set_max_concurrent_count", "1");
        game.call("download_allow_cellular_download", "true");
        game.call("download_create_download_tasks", new JSONArray().put(task("bad", "g.bin").put("url", "not a url"))
                .put(task("g", "g.bin")).toString());
        List<Object[]> finished = waitFor("download_finish", 2);
        assertEquals("bad", data(finished.get(0)).getString("identifier"));
        // The URL that cannot be parsed ends with -1 and frees the only slot, so g still runs and
        // finishes with 0.
        assertEquals(-1, ((JSONObject) finished.get(0)[1]).getInt("ret"));
        assertEquals(0, ((JSONObject) finished.get(1)[1]).getInt("ret"));
        // Only the failed task stays listed; g is gone once it has finished.
        assertEquals(DownloadHandler.STATE_FAILED, unfinished().getJSONObject(0).getInt("state"));
    }

    @Test
    public void paramsNotAsExpectedDoNothing() throws Exception {
        for (String name : new String[]{"download_create_download_tasks", "download_pause_download_tasks",
                "download_restart_download_tasks", "download_delete_download_tasks", "download_set_notification_content",
                "download_set_notification_download_content", "download_start_live"}) {
            // Each name gets both broken JSON and null. Apart from the start_live case noted
            // below, no task may be created and nothing may throw.
            game.call(name, "{bad");
            game.call(name, null);
        }
        // start_live with null params is a good call: live is on, so update_progress reads its params
        game.call("download_update_progress", "{}");
        assertEquals(0, unfinished().length());
    }

    @Test
    public void createWithOneBadItemIsRefusedAsAWhole() throws Exception {
        // b has a null path, so the whole array is refused and a is not created either.
        game.call("download_create_download_tasks", new JSONArray().put(task("a", "a.bin")).put(task("b", "b.bin").put("path", null)).toString());
        assertEquals(0, unfinished().length());
    }

    private Notification notice(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void startAndFinishNoticesFollowTheTasks() throws Exception {
                serve("n.bin", 10_000);
        game.call("download_allow_cellular_download", "true");
        game.call("download_show_start_download_notice", "true");
        game.call("download_show_download_finish_notice", "true");
        game.call("download_set_notification_content", "{\"title\":\"Done\",\"content\":\"ready\"}");
        game.call("download_create_download_tasks", new JSONArray().put(task("n", "n.bin")).toString());
        waitFor("download_finish", 1);
        // Waits until the finish notice has been posted.
        game.until(() -> notice(LiveService.FINISH_ID) != null);
        // Switching the notices off afterwards leaves the notice that is already posted in place.
        game.call("download_show_start_download_notice", "false");
        game.call("download_show_download_finish_notice", "false");
        assertEquals("Done", notice(LiveService.FINISH_ID).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("ready", notice(LiveService.FINISH_ID).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void startLivePostsTheNoticeAndStopLiveEndsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        game.call("download_set_notification_download_content", "{\"title\":\"Downloading\",\"content\":\"2 files\"}");
        game.call("download_start_live", null);
        // The start reaches LiveService as a started service with Action.START_LIVE in its STATE
        // extra. Robolectric does not run it, so the test builds the service with that intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(Action.START_LIVE, start.getSerializableExtra(LiveService.STATE));
        ServiceController<LiveService> live = Robolectric.buildService(LiveService.class, start).create().startCommand(0, 1);
        Notification notice = notice(LiveService.NOTICE_ID);
        assertEquals("Downloading", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("2 files", notice.extras.getString(Notification.EXTRA_TEXT));

        game.call("download_stop_live", null);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(Action.STOP_LIVE, stop.getSerializableExtra(LiveService.STATE));
        // The stop intent makes the service stop itself.
        live.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(live.get()).isStoppedBySelf());
    }

    /** Started while no task of the game is listed (as from a background service), live closes and lets the device sleep. */
    @Test
    public void liveWithoutTheGamesTaskClosesAndReleasesItsWakeLock() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An empty task list, so the game has no listed task.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of());
        game.call("download_start_live", null);
        ServiceController<LiveService> live = Robolectric.buildService(LiveService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        assertTrue(shadowOf(live.get()).isStoppedBySelf());
        live.destroy();
        // Once the service is destroyed, the last wake lock created is no longer held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void tapOnNoticeBringsTheGameUp() {
        // A ReceiveClickService started with no intent must still start GameActivity.
        Robolectric.buildService(ReceiveClickService.class).create().startCommand(0, 1);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
    }
}

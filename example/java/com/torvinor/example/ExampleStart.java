package com.torvinor.example;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.torvinor.framework.base.FrameworkHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * The example's start: the game makes the calls it is given, one a line, from the file named by
 * -Dcalls or from standard input.
 * <ul>
 * <li>"name params" invokes; "?name params" invokes and prints what comes back;</li>
 * <li>"@module name params" prints what a module call returns;</li>
 * <li>"tap text" taps the shown view with that text, as the player would; "touch x y" taps there
 * on the newest dialog;</li>
 * <li>"background" and "foreground" send the game away and bring it back;</li>
 * <li>"notifications" lists the posted notifications; "tap_notification id" taps one;</li>
 * <li>"remote_push {json}" delivers a push from the push server;</li>
 * <li>"js method arg" calls, as the page's script would, that method of the SDK's bridge on the
 * newest notice dialog's page;</li>
 * <li>"wait ms" lets ms pass on the SDK's (Android's) clock, running what falls due.</li>
 * </ul>
 * "${server}" in params is the stand-in server's address; it serves example/files under /files/.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.err;
        }
        GameHarness harness = new GameHarness();
        File[] files = new File("example/files").listFiles();
        for (File file : files == null ? new File[0] : files) {
            Files.copy(file.toPath(), new File(harness.server.getFiles(), file.getName()).toPath());
        }
        String calls = System.getProperty("calls");
        try (BufferedReader reader = new BufferedReader(calls == null || calls.isEmpty()
                ? new InputStreamReader(System.in) : new FileReader(calls))) {
            harness.settle(300, 5000);
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String name = line.split("\\s+", 2)[0];
                String params = line.contains(" ") ? line.substring(name.length()).trim() : "";
                params = params.replace("${server}", harness.server.getUrl());
                try {
                    if (name.equals("wait")) {
                        harness.pass(Long.parseLong(params));
                    } else if (name.equals("tap")) {
                        System.out.println("tap " + params + " " + harness.tap(params));
                    } else if (name.equals("background")) {
                        harness.controller.pause().stop();
                    } else if (name.equals("foreground")) {
                        harness.controller.restart().resume();
                    } else if (name.equals("touch")) {
                        String[] at = params.split("\\s+");
                        System.out.println("touch " + params + " " + harness.touch(Float.parseFloat(at[0]), Float.parseFloat(at[1])));
                    } else if (name.equals("notifications")) {
                        for (StatusBarNotification posted : ((NotificationManager) harness.game
                                .getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                            System.out.println("notification " + posted.getId() + " "
                                    + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                                    + posted.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
                        }
                    } else if (name.equals("tap_notification")) {
                        System.out.println("tap_notification " + params + " " + harness.tapNotification(Integer.parseInt(params)));
                    } else if (name.equals("js")) {
                        String[] call = params.split("\\s+", 2);
                        System.out.println("js " + params + " " + harness.js(call[0], call.length > 1 ? call[1] : null));
                    } else if (name.equals("remote_push")) {
                        harness.remotePush(new JSONObject(params));
                    } else if (name.startsWith("@")) {
                        String[] call = params.split("\\s+", 2);
                        System.out.println("module " + name.substring(1) + " " + call[0] + " " + FrameworkHandler.getInstance()
                                .moduleCallReturn(name.substring(1), call[0], call.length > 1 ? call[1] : null));
                    } else if (name.startsWith("?")) {
                        System.out.println("return " + name.substring(1) + " " + harness.callReturn(name.substring(1), params));
                    } else {
                        harness.call(name, params);
                    }
                    harness.settle(400, 8000);
                } catch (Exception e) {
                    System.out.println("error " + name + " " + e);
                }
            }
        } finally {
            harness.stop();
        }
    }
}

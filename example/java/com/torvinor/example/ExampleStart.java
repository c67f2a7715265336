package com.torvinor.example;

import com.torvinor.framework.base.FrameworkHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;

/**
 * The example's start: the game makes the calls it is given, one a line, from the file named by
 * -Dcalls or from standard input. "name params" invokes; "?name params" invokes and prints what
 * comes back; "@module name params" prints what a module call returns; "tap text" taps the
 * shown view with that text, as the player would; "tap_notification id" taps a posted
 * notification; "remote_push {json}" delivers a push from the push server; "wait ms" lets the SDK
 * run on. Every callback is printed by the game's activity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleStart {

    @Test
    public void run() throws Exception {
        if (System.getProperty("log") != null) {
            ShadowLog.stream = System.err;
        }
        GameHarness harness = new GameHarness();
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
                try {
                    if (name.equals("wait")) {
                        harness.pump(Long.parseLong(params));
                    } else if (name.equals("tap")) {
                        System.out.println("tap " + params + " " + harness.tap(params));
                    } else if (name.equals("tap_notification")) {
                        System.out.println("tap_notification " + params + " " + harness.tapNotification(Integer.parseInt(params)));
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

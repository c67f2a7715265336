package com.torvinor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.miHoYo.support.http.OkhttpHelper;
import com.torvinor.framework.base.FrameworkHandler;
import com.torvinor.module.notice.NoticeBridge;
import com.torvinor.module.notice.NoticeDialog;
import com.torvinor.module.push.PushConst;
import com.torvinor.stub.server.StubServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs the game under Robolectric beside the stand-in server, and plays the system's part: it runs
 * the main looper, runs each activity the SDK starts for a result and hands its result back to the
 * game's activity, runs the services the SDK starts and fires alarms when they fall due.
 */
public class GameHarness {
    public final StubServer server;
    public final ActivityController<GameActivity> controller;
    public final GameActivity game;
    /** The intents that brought the game's activity up again. */
    public final List<Intent> broughtUp = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public GameHarness() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String config = new String(app.getAssets().open(FrameworkHandler.CONFIG_FILE).readAllBytes(), "UTF-8");
        ShadowAlarmManager.setAutoSchedule(true);
        server = StubServer.start(new JSONObject(config).getString("app_key"));
        System.setProperty(OkhttpHelper.SERVER_SETTING, server.getUrl());
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        game = controller.get();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, GameActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    public void call(String funcName, String params) {
        game.runOnUiThread(() -> FrameworkHandler.getInstance().invoke(funcName, params));
    }

    public String callReturn(String funcName, String params) {
        return FrameworkHandler.getInstance().invokeReturn(funcName, params);
    }

    /**
     * Runs everything due for about ms milliseconds.
     */
    public void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Lets ms pass on Android's clock: it moves on to each task that falls due on a background
     * looper, the main looper running what falls due on the way, and what each task starts is
     * answered in real time before it moves on.
     */
    public void pass(long ms) throws Exception {
        long end = SystemClock.uptimeMillis() + ms;
        long now;
        while ((now = SystemClock.uptimeMillis()) < end) {
            settle(200, 5000);
            long next = end;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                long at = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (looper != Looper.getMainLooper() && at > now) {
                    next = Math.min(next, at);
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(next - now));
        }
        settle(200, 5000);
    }

    /**
     * Runs until callbacks stop coming for quietMs, at most maxMs.
     */
    public void settle(long quietMs, long maxMs) throws Exception {
        long end = System.currentTimeMillis() + maxMs;
        int seen = game.callbacks.size();
        long quietUntil = System.currentTimeMillis() + quietMs;
        while (System.currentTimeMillis() < Math.min(end, quietUntil)) {
            step();
            Thread.sleep(10);
            if (game.callbacks.size() != seen) {
                seen = game.callbacks.size();
                quietUntil = System.currentTimeMillis() + quietMs;
            }
        }
    }

    /**
     * Runs until done holds, at most 10 s.
     */
    public void until(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            step();
            Thread.sleep(10);
        }
    }

    /**
     * The newest callback of that name, waiting up to 5 s for it; null when none came.
     */
    public String await(String funcName) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        int from = game.callbacks.size();
        for (int i = from - 1; i >= 0; i--) {
            if (funcName.equals(game.callbacks.get(i)[0])) {
                return game.callbacks.get(i)[1];
            }
        }
        while (System.currentTimeMillis() < end) {
            step();
            for (int i = from; i < game.callbacks.size(); i++) {
                if (funcName.equals(game.callbacks.get(i)[0])) {
                    return game.callbacks.get(i)[1];
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(game).getNextStartedActivityForResult()) != null) {
            if (started.requestCode >= 0) {
                deliverResult(started);
            } else {
                bringUp(started.intent);
            }
        }
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            runService(service);
        }
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            endService(service.getComponent().getClassName());
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                endService(name);
            }
        }
    }

    private void endService(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * The game's activity, already running, is brought to the front with the intent; any other
     * activity started is only reported.
     */
    private void bringUp(Intent intent) {
        if (intent.getComponent() != null && intent.getComponent().getClassName().equals(GameActivity.class.getName())) {
            broughtUp.add(intent);
            controller.newIntent(intent);
            System.out.println("system: the game is brought up");
        } else {
            System.out.println("system: started " + intent);
        }
    }

    /**
     * Runs the activity the game was asked to start for a result, hands its result back, and takes
     * the finished screen through the rest of its lifecycle.
     */
    @SuppressWarnings("unchecked")
    private void deliverResult(ShadowActivity.IntentForResult started) throws Exception {
        ComponentName component = started.intent.getComponent();
        if (component == null) {
            System.out.println("system: no activity for " + started.intent);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, started.intent).setup();
        shadowOf(game).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        screen.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, service);
        }
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Taps the shown view whose text is this, in the newest dialog or else the game's window, as
     * the player would; false when there is none.
     */
    public boolean tap(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : game.getWindow().getDecorView();
        View view = find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown());
        return view != null && view.performClick();
    }

    /**
     * A tap (down and up) at (x, y) on the newest shown dialog's window: the view under the finger
     * takes it first, the dialog where none does; false when no dialog is shown.
     */
    public boolean touch(float x, float y) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        dialog.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        return true;
    }

    /**
     * The page's part: its script calls this method of the SDK's bridge, with arg, on the newest
     * shown notice dialog's web view, from a thread of its own; false when there is no such method.
     */
    public boolean js(String method, String arg) throws Exception {
        Object bridge = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View web = dialog instanceof NoticeDialog && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), v -> v instanceof WebView) : null;
            bridge = web == null ? bridge : shadowOf((WebView) web).getJavascriptInterface(NoticeBridge.NAME);
        }
        Method called = null;
        for (Method exposed : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
            called = exposed.getName().equals(method) && exposed.isAnnotationPresent(JavascriptInterface.class) ? exposed : called;
        }
        if (called == null) {
            return false;
        }
        Object page = bridge;
        Method call = called;
        Thread script = new Thread(() -> {
            try {
                call.invoke(page, arg);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        script.start();
        script.join();
        return true;
    }

    /**
     * The first view in view's tree that matches, or null.
     */
    public View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Taps the posted notification with this id, as the player would; false when there is none.
     */
    public boolean tapNotification(int id) throws Exception {
        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(id);
        if (notification == null || notification.contentIntent == null) {
            return false;
        }
        notification.contentIntent.send();
        return true;
    }

    /**
     * The push server's part: a remote notification {notification_id, title, content, ext}
     * reaches the device.
     */
    public void remotePush(JSONObject push) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_ARRIVED).setPackage(app.getPackageName())
                .putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, push.optInt("notification_id"))
                .putExtra(JPushInterface.EXTRA_TITLE, push.optString("title"))
                .putExtra(JPushInterface.EXTRA_CONTENT, push.optString("content"))
                .putExtra(JPushInterface.EXTRA_EXTRAS, new JSONObject().put(PushConst.Keys.REMOTE_EXT, push.optString("ext")).toString()));
    }

    public void stop() {
        server.stop();
    }
}

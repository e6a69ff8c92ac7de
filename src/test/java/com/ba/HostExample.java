/*
 * Drives the Float and Manager uni-app modules from a script of calls under Robolectric, printing
 * what each step leaves behind. A line is a module call with JSON options, a tap or drag on a
 * float window, or a switch for the overlay permission or the battery exemption. After each line
 * the main looper is drained, a window the line touched is described, started activities are
 * printed, started services are built and run, and active notifications are listed. The touch,
 * notifications and describe helpers and the Replies callback serve the unit tests too.
 */
package com.ba;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ba.floatwindow.Float;
import com.ba.keepalivesuit.Manager;
import com.yhao.floatwindow.FloatWindow;
import com.yhao.floatwindow.IFloatWindow;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.PageInstance;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start: the uni-app host's part, under Robolectric, on the calls file named by -Dcalls.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Activity page = Robolectric.setupActivity(Activity.class);
        Application app = page.getApplication();
        ShadowPowerManager power = shadowOf(app.getSystemService(PowerManager.class));
        Map<String, UniModule> modules = Map.of("Float", new Float(), "Manager", new Manager());
        for (UniModule module : modules.values()) {
            module.mUniSDKInstance = new PageInstance(page);
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Trimming first means a blank line splits into one empty word, which is skipped like
            // a line starting with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            String tag = null;
            // A dotted first word, as in Float.showIcon, names a module and a method; whatever
            // follows on the line is parsed as the options.
            if (words[0].contains(".")) {
                String[] call = words[0].split("\\.");
                JSONObject options = JSON.parseObject(line.trim().substring(words[0].length()));
                UniModule module = modules.get(call[0]);
                Replies callback = new Replies(words[0]);
                // Every public method with that name and the UniJSMethod annotation is invoked:
                // two parameters get the options and the callback, any other count only the
                // callback.
                for (Method method : module.getClass().getMethods()) {
                    if (method.getName().equals(call[1]) && method.isAnnotationPresent(UniJSMethod.class)) {
                        method.invoke(module, method.getParameterCount() == 2 ? new Object[]{options, callback} : new Object[]{callback});
                    }
                }
                // Only Float calls leave a window to describe; a call without a tag option is
                // described through the untagged default window, marked by the empty string.
                tag = call[0].equals("Float") ? (options == null ? "" : (String) options.getOrDefault("tag", "")) : null;
            } else if (words[0].equals("tap") || words[0].equals("drag")) {
                // An even word count means a tag follows the verb: "tap show" has 2 words and
                // "drag show 10 0" has 4, while "tap" and "drag 10 0" touch the untagged window.
                tag = words.length % 2 == 0 ? words[1] : "";
                boolean drag = words[0].equals("drag");
                touch(window(tag), drag ? Integer.parseInt(words[words.length - 2]) : 0,
                        drag ? Integer.parseInt(words[words.length - 1]) : 0);
            } else if (words[0].equals("overlay")) {
                ShadowSettings.setCanDrawOverlays(words[1].equals("on"));
            } else if (words[0].equals("battery")) {
                power.setIgnoringBatteryOptimizations(app.getPackageName(), words[1].equals("on"));
            }
            // Draining the main looper runs the callbacks the step posted before its results are
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (tag != null) {
                System.out.println("  window " + (tag.isEmpty() ? "(untagged)" : tag) + ": " + describe(window(tag)));
            }
            // getNextStartedActivity removes what it returns, so each screen is printed once.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("  screen: " + intent.toUri(0));
            }
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                System.out.println("  service: " + intent.toUri(0));
                // Robolectric only records a started service, so the class named by the intent's
                // component is built here and given one start command to run its onStartCommand.
                Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
                        .create().startCommand(0, 1);
            }
            System.out.println("  notifications: " + notifications());
        }
    }

    private static IFloatWindow window(String tag) {
        // An empty tag stands for FloatWindow.get(), the window built without a tag.
        return tag.isEmpty() ? FloatWindow.get() : FloatWindow.get(tag);
    }

    /** A tap when dx and dy are 0, else a drag; then any slide runs out. */
    public static void touch(IFloatWindow window, int dx, int dy) {
        View view = window == null ? null : window.getView();
        // A missing, detached or hidden window is left untouched and nothing is thrown.
        if (view == null || view.getParent() == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Down at the origin, one move by (dx, dy), then up at that offset; with both 0 nothing
        // passes the touch slop, so the window takes it as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, dx, dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, dx, dy, 0));
        // Advancing the clock ten seconds lets any slide animation shorter than that finish, so
        // positions read later are final.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The notifications posted: each one's id, title, text and icon, and whether it is ongoing. */
    public static List<String> notifications() {
        List<String> all = new ArrayList<>();
        for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            all.add(posted.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " icon=" + resourceName(n.getSmallIcon().getResId())
                    + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0 ? " (ongoing)" : ""));
        }
        return all;
    }

    private static String resourceName(int id) {
        // Id 0 means no icon resource and prints as none instead of being looked up.
        return id == 0 ? "none" : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id);
    }

    /** Whether the window is shown, where and how large, and the image it draws. */
    public static String describe(IFloatWindow window) {
        if (window == null) {
            return "none";
        }
        // The casts hold only for a window whose view is an ImageView laid out with
        // WindowManager.LayoutParams.
        ImageView view = (ImageView) window.getView();
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) view.getLayoutParams();
        // Shown needs the view both attached to the window manager and VISIBLE; a window that is
        // attached but INVISIBLE reads as hidden.
        return (view.getParent() != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " x=" + at.x + " y=" + at.y + " width=" + at.width + " height=" + at.height
                + " image=" + resourceName(view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId());
    }

    /** A host callback that keeps every reply and, when named, prints it. */
    public static class Replies implements UniJSCallback {
        /**
         * Every reply in arrival order, read through last() and messages().
         */
        public final List<JSONObject> all = new ArrayList<>();
        public boolean keptAlive;
        /**
         * Null prints nothing, the quiet form the unit tests use.
         */
        private final String printAs;

        public Replies(String printAs) {
            this.printAs = printAs;
        }

        @Override
        public void invoke(Object data) {
            reply(data, false);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            reply(data, true);
        }

        private void reply(Object data, boolean keptAlive) {
            // A reply that is not a JSONObject throws ClassCastException here.
            all.add((JSONObject) data);
            this.keptAlive = keptAlive;
            if (printAs != null) {
                System.out.println("  reply to " + printAs + (keptAlive ? " (kept alive): " : ": ") + data);
            }
        }

        public JSONObject last() {
            return all.get(all.size() - 1);
        }

        public String messages() {
            // Gathers each reply's msg field, giving text such as [success, showIcon error].
            return all.stream().map(reply -> reply.getString("msg")).toList().toString();
        }
    }
}

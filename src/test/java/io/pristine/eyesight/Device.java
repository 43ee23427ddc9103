/*
 * Stands in for a phone under Robolectric. Every step sleeps 20 ms and idles the main looper by 20
 * ms. It then turns the service and activity starts and stops recorded on the shadow application
 * into ServiceController and ActivityController lifecycles, and pops finished activities off the
 * stack. Tests start the app with launch or start, drive it with tap and swipe and wait with until
 * or run. All of these end in a step, so the looper advances only inside them.
 */
package io.pristine.eyesight;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device the app runs on under Robolectric: it runs the main looper in step with the clock,
 * creates the services and activities the app starts, stops and finishes them as the app asks,
 * and keeps the activity stack.
 */
public class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activities in start order, with the top at the end; an entry leaves only when a step finds
     * its activity finishing.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Running services keyed by class name, one controller each; a repeated start reuses the
     * controller.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Device() {
        for (int facing = 0; facing < 2; facing++) { // a back and a front camera
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // the battery's sticky broadcast, which a device always holds
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
    }

    public Device launch(Class<? extends Activity> activity) {
        // The application context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start one from it.
        return start(() -> app.startActivity(new Intent(app, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }

    /** Runs what starts the app (an activity or a service), then the network comes up. */
    public Device start(Runnable start) {
        start.run();
        // The first step creates what the start asked for, so its receivers are registered before
        // the connectivity broadcast goes out.
        step();
        // as on a device, the network's sticky broadcast reaches receivers after they register
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return step();
    }

    /** The activity on top, or null. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // Null when the service was never started or a step has since destroyed it.
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : (T) controller.get();
    }

    /** Runs the main looper for 20 ms of the clock and 20 ms of real time, then starts and ends what the app asked for. */
    public Device step() {
        try {
            // Sleeping as well as idling keeps the wall clock, which until and run measure, moving
            // with the looper's clock.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        ShadowApplication shadow = shadowOf(app);
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            startService(intent);
        }
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            stopService(intent.getComponent().getClassName());
        }
        // Iterates over a copy because stopService removes from the map; services that stopped
        // themselves are destroyed here.
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                stopService(name);
            }
        }
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; ) {
            startActivity(intent);
        }
        // Walks from the top down, so removing an entry leaves the unvisited indices intact. Only
        // when the removed activity was on top is the new top restarted and resumed. With Home,
        // Team and Call stacked and Call finishing, Call is destroyed and Team comes back; with
        // Team finishing instead, Call stays as it is.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                ActivityController<? extends Activity> finished = stack.remove(i);
                finished.pause().stop().destroy();
                if (top && !stack.isEmpty()) {
                    stack.get(stack.size() - 1).restart().start().resume().visible();
                }
            }
        }
        return this;
    }

    /** Steps until the condition holds; fails after the timeout. */
    public Device until(String what, long timeoutMs, BooleanSupplier condition) {
        // The condition is tested before each step, so one that already holds returns without
        // stepping; the timeout is wall time, and the error names the activity on top.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what + "; showing " + current());
            }
            step();
        }
        return this;
    }

    public Device run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    private void stopService(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        // Granted for the package named in the intent's data, whether or not an activity here
        // handles the intent.
        if (Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(intent.getAction())) { // the system's request, which the user allows
            shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(intent.getData().getSchemeSpecificPart(), true);
        }
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            return; // no activity of this app handles it, e.g. the system settings
        }
        // CLEAR_TASK only marks every stacked activity finishing; the finishing pass later in the
        // same step removes and destroys them, while the new activity is pushed above them.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> controller : stack) {
                controller.get().finish();
            }
        }
        // The activity below is paused before the new one is set up and stopped after it, the
        // order Android uses; one already finishing is left to the finishing pass.
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.get().isFinishing()) {
            below.pause();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(component.getClassName());
            stack.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        if (below != null && !below.get().isFinishing()) {
            below.stop();
        }
    }

    /** The texts shown on the current screen, in layout order. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        Activity activity = current();
        if (activity != null) {
            collect(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    /** Taps what shows the text on the current screen: the nearest clickable view holding it. */
    public Device tap(String text) {
        // Matches the whole text exactly, taking the first visible view in depth-first order.
        View view = find(current().getWindow().getDecorView(),
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
        // Climbs to the nearest clickable ancestor, since the view holding the text may not be the
        // one that handles the click.
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view == null) {
            throw new AssertionError("Nothing shows " + text + " on " + current() + ": " + texts());
        }
        view.performClick();
        return step();
    }

    /** Drags a finger across the current screen, from (x1, y1) to (x2, y2) in pixels. */
    public Device swipe(float x1, float y1, float x2, float y2) {
        View root = current().getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        // One down, ten moves at equal tenths of the distance 10 ms apart in event time, and an up
        // at 110 ms; from x 0 to 100 the moves land at 10, 20 and so on up to 100. No real time
        // passes between events.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x2, y2, 0));
        return step();
    }

    /** The first view of the given type on the activity's screen, or null. */
    public static View find(Activity activity, Class<? extends View> type) {
        return find(activity.getWindow().getDecorView(), type::isInstance);
    }

    /** The first visible view that matches, or null. */
    private static View find(View view, Predicate<View> match) {
        // A view that is not VISIBLE hides its whole subtree, so nothing under an invisible or
        // gone parent matches.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Pre-order, depth first: a parent is tested before its children, and the first child
        // subtree holding a match wins.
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

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; texts come in the same depth-first order that find uses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}

/*
 * The host's part in the tests: the device's sensors, touches, clock and running services, set
 * through Robolectric's shadows, and what the other programs on the phone see (started activities
 * and broadcasts).
 */
package com.talletia.zgesture;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Device {
    static final int[] ALL_SENSORS = {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PROXIMITY, Sensor.TYPE_GRAVITY,
            Sensor.TYPE_LINEAR_ACCELERATION};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void addSensors(int... types) {
        for (int type : types) {
            shadowOf(app().getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(type));
        }
    }

    static void sense(int type, float... values) {
        SensorManager sensors = app().getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values)
                .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle(0);
    }

    /** The raise-to-ear gesture: a turn of the wrist, the phone upright, then the ear covers it. */
    static void raiseToEar() {
        sense(Sensor.TYPE_GYROSCOPE, 0f, 1.2f, 2f);
        sense(Sensor.TYPE_GRAVITY, 0f, 7f, -3f);
        sense(Sensor.TYPE_PROXIMITY, 0f);
        idle(250);
    }

    /** Face up, then face down within a second. */
    static void turnOver() {
        sense(Sensor.TYPE_GRAVITY, 0f, 0f, 9.5f);
        idle(100);
        sense(Sensor.TYPE_GRAVITY, 0f, 0f, -9.5f);
    }

    static boolean listening() {
        return !shadowOf(app().getSystemService(SensorManager.class)).getListeners().isEmpty();
    }

    /** System overlay windows on screen, such as the icon strip. */
    static List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(WindowManager.class)))
                .getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** Lets time pass on both clocks: the looper's and the wall clock the recognizers read. */
    static void pass(long millis) throws InterruptedException {
        Thread.sleep(millis);
        idle(millis);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** One touch event; each point is {x, y}, the first point is pointer 0. */
    static MotionEvent touch(int action, float[]... points) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
            action |= (points.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    /** Three fingers down one after the other at the start points, moved to the end points, lifted. */
    static List<MotionEvent> threeFingers(float[][] start, float[][] end) {
        List<MotionEvent> events = new ArrayList<>();
        events.add(touch(MotionEvent.ACTION_DOWN, start[0]));
        events.add(touch(MotionEvent.ACTION_POINTER_DOWN, start[0], start[1]));
        events.add(touch(MotionEvent.ACTION_POINTER_DOWN, start));
        events.add(touch(MotionEvent.ACTION_MOVE, end));
        events.add(touch(MotionEvent.ACTION_UP, end[0]));
        return events;
    }

    /** Three fingers side by side, moved by (dx, dy) each. */
    static List<MotionEvent> swipe(float dx, float dy) {
        float[][] start = {{100, 200}, {160, 200}, {220, 200}};
        float[][] end = new float[3][];
        for (int i = 0; i < 3; i++) {
            end[i] = new float[] {start[i][0] + dx, start[i][1] + dy};
        }
        return threeFingers(start, end);
    }

    /** Three fingers spread around (160, 240), then drawn 40 px towards the centre. */
    static List<MotionEvent> pinch() {
        return threeFingers(new float[][] {{100, 180}, {220, 180}, {160, 320}},
                new float[][] {{130, 210}, {190, 210}, {160, 280}});
    }

    /** What the phone's framework broadcasts for each touch on any screen. */
    static void viewRootMotion(List<MotionEvent> events) {
        for (MotionEvent event : events) {
            app().sendBroadcast(new Intent("com.talletia.zgesture.viewrootmotion").putExtra("motion", event));
            idle(0);
        }
    }

    static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        idle(0);
    }

    static List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    static void setServiceRunning(boolean running) {
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        if (running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), GestureService.class);
            services.add(info);
        }
        shadowOf(app().getSystemService(ActivityManager.class)).setServices(services);
    }

    static void setTopActivity(String packageName, String className) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, className);
        task.id = 1;
        shadowOf(app().getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    private static ServiceController<GestureService> service;

    /** Creates GestureService the way Android does after startService. */
    static void startService() {
        service = Robolectric.buildService(GestureService.class).create();
        setServiceRunning(true);
        idle(0);
    }

    /**
     * Destroys the service that startService created, as each test that starts one does at its end,
     * so that the service's singletons do not outlive the test's Application.
     */
    static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(0);
        }
    }
}

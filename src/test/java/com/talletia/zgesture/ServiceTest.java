/*
 * Runs the gesture service end to end under Robolectric. Sensors are added, then the service is
 * started; settings are changed through GestureSetting, and phone state is changed through shadows
 * or broadcasts. The tests then check the registered receivers, started activities, sent
 * broadcasts, overlays and vibration. Recent tasks and launchable apps are faked through the
 * package and activity manager shadows for the app-switching tests. stopService runs after every
 * test.
 */
package com.talletia.zgesture;

import static com.talletia.zgesture.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.os.SystemProperties;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.talletia.zgesture.data.MultitouchApp;
import com.talletia.zgesture.setting.GestureSetting;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Stops any service a test started, so that its receivers and sensor listeners do not carry
     * into the next test.
     */
    @After
    public void stopService() {
        Device.stopService();
    }

    /**
     * Sensors must exist before the service starts, because
     * serviceCreatesOnlyTheControlsWhoseSensorsExist expects controls only for sensors present at
     * that moment.
     */
    private void start(int... sensorTypes) {
        Device.addSensors(sensorTypes);
        Device.startService();
    }

    /**
     * A fresh GestureSetting is used each time, so the value is stored only through writeBack;
     * idling afterwards gives the running service a turn to react before the caller's next step.
     */
    private static void set(String key, boolean value) {
        GestureSetting setting = new GestureSetting(app());
        setting.setValue(key, value);
        setting.writeBack();
        Device.idle(0);
    }

    private static boolean stored(String key) {
        return new GestureSetting(app()).getValue(key);
    }

    /**
     * Flattens every action of every registered receiver's filter into one list; duplicates are
     * kept, and tests check membership or, after stopping, exact equality.
     */
    private static List<String> receiverActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            for (int i = 0; i < wrapper.getIntentFilter().countActions(); i++) {
                actions.add(wrapper.getIntentFilter().getAction(i));
            }
        }
        return actions;
    }

    /**
     * Changes the call state on the telephony shadow, then idles so that listeners see the new
     * state before the next step.
     */
    private static void callState(int state) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(state);
        Device.idle(0);
    }

    /** A call rings for the given time while the proximity sensor reads the given value. */
    private static void ringFor(long millis, float proximity) throws InterruptedException {
        callState(TelephonyManager.CALL_STATE_RINGING);
        // Reads the same proximity value at the start of the ring and again after the wait, so the
        // sensor state spans the whole ring.
        Device.sense(Sensor.TYPE_PROXIMITY, proximity);
        Device.pass(millis);
        Device.sense(Sensor.TYPE_PROXIMITY, proximity);
        callState(TelephonyManager.CALL_STATE_IDLE);
    }

    /** The dialer asks for raise-to-call, as it does when it opens. */
    private static void dialerRegisters() {
        app().sendBroadcast(new Intent("com.talletia.zgesture.callRegister").putExtra("open", true));
        Device.idle(1000);
    }

    /** Takes the phone from the ear and raises it to the ear again. */
    private static void raiseAgain() {
        // Moves the phone away from the ear and waits a second, so that the following raiseToEar
        // is a fresh lift rather than a continuation of the last one.
        Device.sense(Sensor.TYPE_PROXIMITY, 5f);
        Device.idle(1000);
        Device.raiseToEar();
    }

    private static long vibrated() {
        return shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds();
    }

    private static void locked(boolean locked) {
        // The keyguard's restricted-input flag is what these tests set to put the phone on the
        // lock screen.
        shadowOf(app().getSystemService(KeyguardManager.class)).setinRestrictedInputMode(locked);
    }

    private static ComponentName installApp(String packageName, String label) {
        // Registers a launcher activity named packageName + ".Main" with the given label, so that
        // the package manager can resolve and launch it.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        ActivityInfo info = shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        info.nonLocalizedLabel = label;
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        return main;
    }

    private static ActivityManager.RecentTaskInfo recent(ComponentName app, int id, int persistentId) {
        // id is the running task's id, or -1 for a task without a running instance; persistentId
        // identifies the task either way.
        ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
        task.baseIntent = new Intent(Intent.ACTION_MAIN).setComponent(app);
        task.id = id;
        task.persistentId = persistentId;
        return task;
    }

    /** Recent tasks A (in front, task 1), B and C, none of them the home screen. */
    private static ComponentName[] recentApps() {
        ComponentName a = installApp("com.example.a", "A");
        ComponentName b = installApp("com.example.b", "B");
        ComponentName c = installApp("com.example.c", "C");
        shadowOf(app().getSystemService(ActivityManager.class)).setRecentTasks(
                Arrays.asList(recent(a, 1, 1), recent(b, -1, 2), recent(c, -1, 3)));
        // Puts A on top so that the front app agrees with the first recent task.
        Device.setTopActivity("com.example.a", "com.example.a.Main");
        return new ComponentName[] {a, b, c};
    }

    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void bootStartsTheServiceWhenItWasOn() {
        // setting_all defaults to on, so the boot broadcast starts GestureService.
        Device.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(GestureService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        set("setting_all", false);
        // With setting_all stored off, the same broadcast starts nothing.
        Device.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void serviceCreatesItsControlsAndUndoesThemOnDestroy() {
        set("setting_all", false);
        // setting_all is stored off first, yet starting the service must turn it on, and stopping
        // it must turn it off again.
        start(Device.ALL_SENSORS);
        assertTrue(stored("setting_all"));
        List<String> actions = receiverActions();
        for (String action : new String[] {"com.talletia.zgesture.viewrootmotion", "com.talletia.zgesture.gesture_call",
                "com.talletia.zgesture.gesture_turn", "com.talletia.zgesture.gesture_close",
                "com.talletia.zgesture.gesture_shake", "com.talletia.zgesture.START_ZGESTURE"}) {
            assertTrue(action, actions.contains(action));
        }

        // After stopping, only the boot-completed receiver may remain, so every receiver the
        // service added is removed.
        Device.stopService();
        assertFalse(stored("setting_all"));
        assertEquals(Collections.singletonList(Intent.ACTION_BOOT_COMPLETED), receiverActions());
    }

    @Test
    public void serviceCreatesOnlyTheControlsWhoseSensorsExist() {
        // Only the gravity sensor exists, so the turn control is registered while the call and
        // shake controls are not.
        start(Sensor.TYPE_GRAVITY);
        List<String> actions = receiverActions();
        assertTrue(actions.contains("com.talletia.zgesture.gesture_turn"));
        assertFalse(actions.contains("com.talletia.zgesture.gesture_call"));
        assertFalse(actions.contains("com.talletia.zgesture.gesture_shake"));
    }

    @Test
    public void threeFingerPinchOpensTheCropScreen() {
        // No sensors are added, since the three-finger gestures arrive as view-root motion events
        // rather than sensor readings.
        start();
        Device.viewRootMotion(Device.pinch());
        Intent crop = nextStarted();
        assertEquals("com.android.mipop.cropimage", crop.getAction());
        assertEquals("com.talletia.zgesture.ui.CropEditActivity",
                app().getPackageManager().resolveActivity(crop, 0).activityInfo.name);

        set("setting_screen_shot", false);
        // With setting_screen_shot off, the same pinch must start nothing.
        Device.viewRootMotion(Device.pinch());
        assertNull(nextStarted());
    }

    @Test
    public void threeFingerSwipeSwitchesToTheNeighbourTask() {
        ComponentName[] apps = recentApps();
        start();
        // A 120 px swipe from A must start B, the next recent task, marked as launched from
        // history. It must show one overlay, which is gone after 1600 ms.
        Device.viewRootMotion(Device.swipe(120, 0));
        Intent started = nextStarted();
        assertEquals(apps[1], started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        assertEquals(1, Device.overlays().size());
        Device.idle(1600);
        assertTrue(Device.overlays().isEmpty());
    }

    @Test
    public void swipeTowardsTheEndOfTheTaskListOnlyShowsTheStrip() {
        recentApps();
        start();
        // The swipe goes the other way from A, which is at the front of the list. There is no task
        // to start, so only the strip appears.
        Device.viewRootMotion(Device.swipe(-120, 0));
        assertNull(nextStarted());
        assertEquals(1, Device.overlays().size());

        set("setting_switch_app", false);
        // Waits out the earlier strip; with switch_app off, a swipe that worked before starts
        // nothing and shows no overlay.
        Device.idle(1600);
        Device.viewRootMotion(Device.swipe(120, 0));
        assertNull(nextStarted());
        assertTrue(Device.overlays().isEmpty());
    }

    @Test
    public void shortSwipesDoNotSwitchOrCloseApps() {
        recentApps();
        start();
        // 40 px sideways and 50 px up fall short of the 120 px and 150 px swipes that act in the
        // neighbouring tests.
        Device.viewRootMotion(Device.swipe(40, 0));
        Device.viewRootMotion(Device.swipe(0, -50));
        assertTrue(Device.overlays().isEmpty());
        assertNull(nextStarted());
    }

    @Test
    public void threeFingerSwipeUpClosesTheTaskAndBringsItsNeighbour() {
        ComponentName[] apps = recentApps();
        start();
        // Swiping up closes A, the front task, and brings its neighbour B forward with one
        // overlay.
        Device.viewRootMotion(Device.swipe(0, -150));
        assertEquals(apps[1], nextStarted().getComponent());
        assertEquals(1, Device.overlays().size());
    }

    @Test
    public void raiseToCallSendsMotionCallAfterTheDialerRegisters() {
        start(Device.ALL_SENSORS);
        // The dialer has not registered yet, so a raise sends no motion_call.
        Device.raiseToEar();
        assertTrue(Device.broadcasts("com.talletia.zgesture.motion_call").isEmpty());

        dialerRegisters();
        Device.raiseToEar();
        assertEquals(1, Device.broadcasts("com.talletia.zgesture.motion_call").size());
    }

    @Test
    public void raiseToCallAsksForTheSimOnADualSimPhoneWhileThePromptIsOn() {
        TelephonyManager telephony = app().getSystemService(TelephonyManager.class);
        // Two SIMs are ready and the voice prompt setting is 1, so a raise must show the
        // dual_sim_info dialog instead of broadcasting, and confirming must dismiss it.
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimState(1, TelephonyManager.SIM_STATE_READY);
        Settings.Global.putInt(app().getContentResolver(), "multi_sim_voice_prompt", 1);
        start(Device.ALL_SENSORS);
        dialerRegisters();
        Device.raiseToEar();
        assertTrue(Device.broadcasts("com.talletia.zgesture.motion_call").isEmpty());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.dual_sim_info), shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertFalse(prompt.isShowing());

        // With the prompt setting at 0, the next raise broadcasts directly; the count of 1 also
        // shows that the confirmed dialog sent nothing.
        Settings.Global.putInt(app().getContentResolver(), "multi_sim_voice_prompt", 0);
        raiseAgain();
        assertEquals(1, Device.broadcasts("com.talletia.zgesture.motion_call").size());
    }

    @Test
    public void raiseToCallDoesNothingWhileLockedScreenOffOrInACall() {
        start(Device.ALL_SENSORS);
        dialerRegisters();
        // The raise while locked is ignored, and the one after unlocking counts; the screen-off
        // raise and the off-hook raise are likewise ignored, each followed by a counted raise.
        locked(true);
        Device.raiseToEar();
        locked(false);
        raiseAgain();
        assertEquals(1, Device.broadcasts("com.talletia.zgesture.motion_call").size());

        Device.broadcast(Intent.ACTION_SCREEN_OFF);
        raiseAgain();
        Device.broadcast(Intent.ACTION_SCREEN_ON);
        raiseAgain();
        assertEquals(2, Device.broadcasts("com.talletia.zgesture.motion_call").size());

        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        raiseAgain();
        callState(TelephonyManager.CALL_STATE_IDLE);
        raiseAgain();
        assertEquals(3, Device.broadcasts("com.talletia.zgesture.motion_call").size());
    }

    @Test
    public void raiseToAnswerVibratesReleasesTheSensorsAndAnswers() {
        set("setting_change_to_receiver", false);
        set("setting_call_turn", false);
        set("setting_pocket", false);
        // Call-turn, receiver switching and pocket mode are off, so only raise-to-answer acts when
        // the phone rings. Device.listening must be true while it rings.
        start(Device.ALL_SENSORS);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(Device.listening());
        // Answering calls into the platform telephony interface, which the host lacks. The
        // expected NoSuchMethodError proves that the code reached it, and fail catches the case
        // where it did not.
        try {
            Device.raiseToEar();
            fail("the platform telephony was not reached");
        } catch (NoSuchMethodError hostLacksTheCall) {
            assertTrue(hostLacksTheCall.getMessage().contains("ITelephony.answerRingingCall()"));
        }
        // The 100 ms vibration and the released sensors are expected even though answering itself
        // threw.
        assertEquals(100, vibrated());
        assertFalse(Device.listening());
    }

    @Test
    public void pocketModeRaisesTheRingWhenCoveredAtTheStartOfACall() throws Exception {
        // Covered at the start of the ring and still covered 1100 ms later must send one alert
        // with RING_VOLUME 1 and VIBRATE 1.
        start(Device.ALL_SENSORS);
        callState(TelephonyManager.CALL_STATE_RINGING);
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 6f, 5f);
        Device.pass(1100);
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        List<Intent> alerts = Device.broadcasts("com.talletia.zgesture.incoming_call_alert_control");
        assertEquals(1, alerts.size());
        assertEquals(1, alerts.get(0).getIntExtra("RING_VOLUME", -1));
        assertEquals(1, alerts.get(0).getIntExtra("VIBRATE", -1));
    }

    @Test
    public void pocketModeStaysQuietWithAHeadsetOrWhenUncovered() throws Exception {
        // A plugged headset with the sensor covered, then no headset with the sensor uncovered:
        // neither ring may send an alert.
        start(Device.ALL_SENSORS);
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ringFor(1100, 0f);
        app().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        ringFor(1100, 5f);
        assertTrue(Device.broadcasts("com.talletia.zgesture.incoming_call_alert_control").isEmpty());
    }

    @Test
    public void flipToMuteSilencesTheRingingCall() {
        start(Device.ALL_SENSORS);
        // Turning over while no call rings does nothing; during a ring it sends RING_VOLUME 0 and
        // vibrates for 100 ms.
        Device.turnOver();
        assertTrue(Device.broadcasts("com.talletia.zgesture.incoming_call_alert_control").isEmpty());
        callState(TelephonyManager.CALL_STATE_RINGING);
        Device.turnOver();
        List<Intent> alerts = Device.broadcasts("com.talletia.zgesture.incoming_call_alert_control");
        assertEquals(1, alerts.size());
        assertEquals(0, alerts.get(0).getIntExtra("RING_VOLUME", -1));
        assertEquals(100, vibrated());
    }

    @Test
    public void alarmGesturesStopAndSnoozeOnlyWhileTheAlarmRings() {
        start(Device.ALL_SENSORS);
        // START_ZGESTURE marks the alarm as ringing: a turn sends stop and three events of a
        // zero-length swipe send snooze.
        Device.broadcast("com.talletia.zgesture.START_ZGESTURE");
        Device.turnOver();
        assertEquals(1, Device.broadcasts("talletia.com.cn.alarmclock.gesturestopalarm").size());
        Device.viewRootMotion(Device.swipe(0, 0).subList(0, 3));
        assertEquals(1, Device.broadcasts("talletia.com.cn.alarmclock.gesturecancelalarm").size());

        // After STOP_ZGESTURE and a 1.1 s wait, the same gestures send nothing, so both counts
        // stay at 1.
        Device.broadcast("com.talletia.zgesture.STOP_ZGESTURE");
        Device.idle(1100);
        Device.turnOver();
        Device.viewRootMotion(Device.swipe(0, 0).subList(0, 3));
        assertEquals(1, Device.broadcasts("talletia.com.cn.alarmclock.gesturestopalarm").size());
        assertEquals(1, Device.broadcasts("talletia.com.cn.alarmclock.gesturecancelalarm").size());
    }

    @Test
    public void changeToReceiverTurnsTheSpeakerOffInACall() {
        start(Device.ALL_SENSORS);
        AudioManager audio = app().getSystemService(AudioManager.class);
        // In a call with the speaker already off, a raise must not send refreshUI; with it on, a
        // raise turns it off, vibrates 30 ms and sends one refreshUI.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        Device.raiseToEar();
        assertTrue(Device.broadcasts("com.talletia.zgesture.refreshUI").isEmpty());

        audio.setSpeakerphoneOn(true);
        raiseAgain();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals(30, vibrated());
        assertEquals(1, Device.broadcasts("com.talletia.zgesture.refreshUI").size());
    }

    @Test
    public void shakeOnTheLockScreenLaunchesTheChosenApp() throws Exception {
        ComponentName torch = installApp("com.example.torch", "Torch");
        GestureSetting setting = new GestureSetting(app());
        // The shake app is stored before the service starts, and the phone is locked when the
        // screen turns on.
        setting.setString("setting_shake_app_package_default", "com.example.torch");
        setting.writeBack();
        locked(true);
        start(Device.ALL_SENSORS);
        Device.broadcast(Intent.ACTION_SCREEN_ON);
        // Waits until Device.listening is true before shaking, so that the readings reach a
        // registered listener.
        Device.waitFor(Device::listening);
        // Two strong x readings 150 ms apart satisfy the rule of more than a tenth of a second.
        // The launched intent must target the stored app and carry shake=true.
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 15f, 0f, 0f);
        Device.pass(150);
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 15f, 0f, 0f);
        Intent launched = nextStarted();
        assertEquals(torch, launched.getComponent());
        assertTrue(launched.getBooleanExtra("shake", false));
    }

    @Test
    public void multitouchAppWarningFollowsTheGesturesAndOffersToSwitchThemOff() {
        // The installed package is put on top before the service starts, so that starting sets the
        // screenshot system property to "1". 2100 ms later, a warning dialog must be showing.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.halfbrick.fruitninja";
        shadowOf(app().getPackageManager()).installPackage(game);
        Device.setTopActivity("com.halfbrick.fruitninja", "com.halfbrick.fruitninja.Game");
        start();
        assertEquals("1", SystemProperties.get("persist.sys.zte.screenshot"));
        Device.idle(2100);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());

        ((CheckBox) shadowOf(warning).getView().findViewById(R.id.no_remind)).performClick();
        assertFalse(new MultitouchApp(app()).shouldShowAlertDialog("com.halfbrick.fruitninja"));
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.idle(0);
        assertFalse(stored("setting_screen_shot"));
        assertFalse(stored("setting_switch_app"));
        assertFalse(stored("setting_close_app"));
        assertEquals("0", SystemProperties.get("persist.sys.zte.screenshot"));
    }
}

/*
 * Runs each settings demo screen under Robolectric and drives it the ways the phone would: touches
 * dispatched to the demo's window, framework motion or gesture broadcasts, and sensor readings
 * through Device. Outcomes are read from the shown views, toasts, system overlays, the shadow
 * vibrator, and the MediaPlayer the demo keeps in its private player field. Ringing demos are also
 * shown, paused and resumed repeatedly to check that each showing gets its own player and releases
 * it. The service is destroyed after every test, so tests that start it leave nothing behind.
 */
package com.talletia.zgesture;

import static com.talletia.zgesture.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talletia.zgesture.setting.AlarmFlipStopDemoActivity;
import com.talletia.zgesture.setting.AlarmPatMuteDemoActivity;
import com.talletia.zgesture.setting.AnswerDemoActivity;
import com.talletia.zgesture.setting.CallDemoActivity;
import com.talletia.zgesture.setting.ChangeReceiverDemoActivity;
import com.talletia.zgesture.setting.CloseAppDemoActivity;
import com.talletia.zgesture.setting.ScreenshotDemoActivity;
import com.talletia.zgesture.setting.SwitchAppDemoActivity;
import com.talletia.zgesture.setting.TurnDemoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DemosTest {

    @After
    public void stopService() {
        Device.stopService();
    }

    private static <T extends Activity> T open(Class<T> demo) {
        // The demo is made the top task first, so code that reads the running tasks during
        // creation finds it in front.
        Device.setTopActivity(app().getPackageName(), demo.getName());
        T activity = Robolectric.buildActivity(demo).setup().get();
        // Runs the work that creation posted, so the demo is ready before the first gesture.
        Device.idle(0);
        return activity;
    }

    private static ViewGroup screen(Activity demo) {
        // The content frame's first child is the demo's own root view.
        return (ViewGroup) ((ViewGroup) demo.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The tip text of a demo drawn with TipsView. */
    private static String tip(Activity demo) {
        return ((TextView) screen(demo).getChildAt(0)).getText().toString();
    }

    private static void touch(Activity demo, List<MotionEvent> events) {
        for (MotionEvent event : events) {
            demo.getWindow().getDecorView().dispatchTouchEvent(event);
            // Idling after every event lets work posted by one touch run before the next event
            // arrives.
            Device.idle(0);
        }
    }

    private static int shownPicture(ViewGroup screen) {
        // The loop keeps the last ImageView child, the one drawn on top. With no ImageView, top
        // stays null and the read below fails. The picture is named by the resource id its bitmap
        // was decoded from.
        ImageView top = null;
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof ImageView) {
                top = (ImageView) screen.getChildAt(i);
            }
        }
        return shadowOf(((BitmapDrawable) top.getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static long vibrated() {
        // Length in milliseconds of the last vibration.
        return shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds();
    }

    private static ShadowMediaPlayer.State tone(Activity demo) {
        // Read by reflection, so renaming the demos' player field breaks these checks.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(demo, "player")).getState();
    }

    private static void ringtoneAvailable(int type, int stream) {
        // A non-zero stream volume plus media info for that type's default ringtone (60000 ms
        // long, no preparation delay) lets the shadow player open and play it.
        app().getSystemService(AudioManager.class).setStreamVolume(stream, 5, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), RingtoneManager.getDefaultUri(type)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void switchAppDemoSlidesBetweenPicturesWithTheIconStrip() {
        Activity demo = open(SwitchAppDemoActivity.class);
        assertEquals(R.drawable.app2, shownPicture(screen(demo)));

        // A three-finger swipe 120 px left moves from app2 to app3 and shows the icon strip as one
        // overlay, which is gone 1600 ms later.
        touch(demo, Device.swipe(-120, 0));
        assertEquals(R.drawable.app3, shownPicture(screen(demo)));
        assertEquals(1, Device.overlays().size());
        Device.idle(1600);
        assertTrue(Device.overlays().isEmpty());

        touch(demo, Device.swipe(120, 0));
        // With 700 ms between them, two swipes to the right step back from app3 through app2 to
        // app1.
        Device.idle(700);
        touch(demo, Device.swipe(120, 0));
        assertEquals(R.drawable.app1, shownPicture(screen(demo)));
    }

    @Test
    public void closeAppDemoClosesPicturesOneByOneAndEndsWithTheLast() {
        Activity demo = open(CloseAppDemoActivity.class);
        assertEquals(R.drawable.app3, shownPicture(screen(demo)));

        // Swiping up 150 px closes the top picture, app3, leaves app2, and shows one overlay.
        touch(demo, Device.swipe(0, -150));
        assertEquals(R.drawable.app2, shownPicture(screen(demo)));
        assertEquals(1, Device.overlays().size());
        Device.idle(700);
        touch(demo, Device.swipe(0, 150));
        Device.idle(700);
        assertFalse(demo.isFinishing());
        touch(demo, Device.swipe(0, -150));
        assertTrue(demo.isFinishing());
    }

    @Test
    public void switchAppDemoIgnoresTwoFingerSwipes() {
        Activity demo = open(SwitchAppDemoActivity.class);
        // Only two fingers are down for the 100 px move, so neither the picture nor the overlays
        // change.
        touch(demo, java.util.Arrays.asList(
                Device.touch(MotionEvent.ACTION_DOWN, new float[] {100, 200}),
                Device.touch(MotionEvent.ACTION_POINTER_DOWN, new float[] {100, 200}, new float[] {160, 200}),
                Device.touch(MotionEvent.ACTION_MOVE, new float[] {0, 200}, new float[] {40, 200})));
        assertEquals(R.drawable.app2, shownPicture(screen(demo)));
        assertTrue(Device.overlays().isEmpty());
    }

    @Test
    public void screenshotDemoShowsSuccessAfterAPinch() {
        Activity demo = open(ScreenshotDemoActivity.class);
        // Without the service, a pinch on the demo's window alone shows the success toast and
        // hides the tip.
        touch(demo, Device.pinch());
        assertEquals(app().getString(R.string.screenshot_succeed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, screen(demo).getChildAt(0).getVisibility());
    }

    @Test
    public void screenshotDemoReactsToTheServicesRecognizerWhileTheServiceRuns() {
        Device.startService();
        Activity demo = open(ScreenshotDemoActivity.class);
        // While the service runs, a pinch on the demo's window leaves the tip as it was. Success
        // comes only when the framework's motion broadcast reaches the service. With the demo on
        // top, no crop screen is started, unlike in CropScreenTest.
        touch(demo, Device.pinch());
        assertEquals(app().getString(R.string.demo_screenshot), tip(demo));
        Device.viewRootMotion(Device.pinch());
        assertEquals(app().getString(R.string.screenshot_succeed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void callDemoDialsOnRaiseToEar() {
        Device.addSensors(Device.ALL_SENSORS);
        Activity demo = open(CallDemoActivity.class);
        Device.raiseToEar();
        // Dialling is shown by a 100 ms vibration and the success tip.
        assertEquals(100, vibrated());
        assertEquals(app().getString(R.string.demo_call_call_success), tip(demo));
    }

    @Test
    public void answerDemoAnswersAndStopsTheRingTone() {
        Device.addSensors(Device.ALL_SENSORS);
        ringtoneAvailable(RingtoneManager.TYPE_RINGTONE, AudioManager.STREAM_RING);
        Activity demo = open(AnswerDemoActivity.class);
        // The ring starts as soon as the demo opens, before any gesture.
        assertEquals(ShadowMediaPlayer.State.STARTED, tone(demo));
        Device.raiseToEar();
        assertEquals(ShadowMediaPlayer.State.STOPPED, tone(demo));
        assertEquals(app().getString(R.string.demo_answer_success), tip(demo));
    }

    @Test
    public void turnDemoMutesWhenTurnedFaceDown() {
        Device.addSensors(Device.ALL_SENSORS);
        ringtoneAvailable(RingtoneManager.TYPE_RINGTONE, AudioManager.STREAM_RING);
        Activity demo = open(TurnDemoActivity.class);
        Device.turnOver();
        assertEquals(ShadowMediaPlayer.State.STOPPED, tone(demo));
        assertEquals(app().getString(R.string.demo_turn_ok), tip(demo));
    }

    /** The demo's gesture, as its recognizer or the phone reports it. */
    private static void gesture(Activity demo) {
        // The pat is three fingers down with no move, which is the first three events of a zero
        // swipe sent as framework motion.
        if (demo instanceof AlarmPatMuteDemoActivity) {
            Device.viewRootMotion(Device.swipe(0, 0).subList(0, 3));
            return;
        }
        String action = demo instanceof AnswerDemoActivity ? "com.talletia.zgesture.gesture_call"
                : "com.talletia.zgesture.gesture_turn";
        // The other demos get the gesture intent with the demo's class name in ids and a direction
        // of 2.
        app().sendBroadcast(new Intent(action).putExtra("direction", 2)
                .putStringArrayListExtra("ids", new ArrayList<>(Arrays.asList(demo.getClass().getName()))));
        Device.idle(0);
    }

    /** Opens the demo of a row {demo class, tone type, stream}. */
    private static ActivityController<? extends Activity> show(Object[] demo) {
        // The row's first element is the demo class, and the cast is unchecked.
        return Robolectric.buildActivity((Class<? extends Activity>) demo[0]).setup();
    }

    /** Each call that a player can't take in its state puts it in the error state, as the phone's does. */
    @Test
    public void ringingDemosRunWithoutATonePlayAndReleaseOneEachTimeTheyAreShown() {
        Device.addSensors(Device.ALL_SENSORS);
        ShadowMediaPlayer.setCreateListener((player, shadow) ->
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        Object[][] demos = {
                {AnswerDemoActivity.class, RingtoneManager.TYPE_RINGTONE, AudioManager.STREAM_RING},
                {TurnDemoActivity.class, RingtoneManager.TYPE_RINGTONE, AudioManager.STREAM_RING},
                {AlarmPatMuteDemoActivity.class, RingtoneManager.TYPE_ALARM, AudioManager.STREAM_ALARM},
                {AlarmFlipStopDemoActivity.class, RingtoneManager.TYPE_ALARM, AudioManager.STREAM_ALARM}};
        AudioManager audio = app().getSystemService(AudioManager.class);
        for (Object[] demo : demos) {
            // First pass: the stream is audible but no media info is registered, so there is no
            // tone to play. Opening the demo must still not push its player into the error state.
            audio.setStreamVolume((int) demo[2], 5, 0);
            ActivityController<? extends Activity> shown = show(demo);
            assertNotEquals(ShadowMediaPlayer.State.ERROR, tone(shown.get()));
            shown.pause();
        }
        for (Object[] demo : demos) {
            // Second pass: a playable tone is registered but the stream is at volume 0. After the
            // demo's gesture the player is not in error, and pausing the demo releases it.
            ringtoneAvailable((int) demo[1], (int) demo[2]);
            audio.setStreamVolume((int) demo[2], 0, 0);
            ActivityController<? extends Activity> silent = show(demo);
            gesture(silent.get());
            assertNotEquals(ShadowMediaPlayer.State.ERROR, tone(silent.get()));
            silent.pause();
            assertEquals(ShadowMediaPlayer.State.END, tone(silent.get()));

            audio.setStreamVolume((int) demo[2], 5, 0);
            // At volume 5, a pause and resume releases the first player and starts a new one, read
            // again from the field.
            ActivityController<? extends Activity> shown = show(demo);
            MediaPlayer first = ReflectionHelpers.getField(shown.get(), "player");
            shown.pause().resume();
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
            assertEquals(ShadowMediaPlayer.State.STARTED, tone(shown.get()));
        }
    }

    @Test
    public void alarmPatMuteDemoSnoozesOnAThreeFingerTouch() {
        // Built without open, so no top task is set and nothing is idled after creation.
        ringtoneAvailable(RingtoneManager.TYPE_ALARM, AudioManager.STREAM_ALARM);
        ActivityController<AlarmPatMuteDemoActivity> shown =
                Robolectric.buildActivity(AlarmPatMuteDemoActivity.class).setup();
        Activity demo = shown.get();
        // The first two events of a zero swipe put only two fingers down and leave the tip
        // unchanged. The third finger in the next call stops the alarm.
        Device.viewRootMotion(Device.swipe(0, 0).subList(0, 2));
        assertEquals(app().getString(R.string.demo_alarm_pat_mute), tip(demo));
        Device.viewRootMotion(Device.swipe(0, 0).subList(0, 3));
        assertEquals(ShadowMediaPlayer.State.STOPPED, tone(demo));
        assertEquals(app().getString(R.string.demo_alarm_pat_mute_ok), tip(demo));
        // Resuming after the stop does not start the alarm again.
        shown.pause().resume();
        assertFalse(tone(demo) == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void alarmFlipStopDemoStopsWhenTurnedFaceDown() {
        Device.addSensors(Device.ALL_SENSORS);
        ringtoneAvailable(RingtoneManager.TYPE_ALARM, AudioManager.STREAM_ALARM);
        Activity demo = open(AlarmFlipStopDemoActivity.class);
        // Face down then face up is the reverse of a turn-over and leaves the tip unchanged. Only
        // face up then face down 100 ms later stops the alarm.
        Device.sense(android.hardware.Sensor.TYPE_GRAVITY, 0f, 0f, -9.5f);
        Device.idle(100);
        Device.sense(android.hardware.Sensor.TYPE_GRAVITY, 0f, 0f, 9.5f);
        assertEquals(app().getString(R.string.demo_alarm_flip_stop), tip(demo));
        Device.turnOver();
        assertEquals(ShadowMediaPlayer.State.STOPPED, tone(demo));
        assertEquals(app().getString(R.string.demo_alarm_flip_stop_ok), tip(demo));
    }

    @Test
    public void changeReceiverDemoSwitchesOnRaiseToEar() {
        Device.addSensors(Device.ALL_SENSORS);
        Activity demo = open(ChangeReceiverDemoActivity.class);
        Device.raiseToEar();
        // Switching is shown by a 50 ms vibration, half as long as the dialling one.
        assertEquals(50, vibrated());
        assertEquals(app().getString(R.string.demo_change_receriver_success), tip(demo));
    }
}

/*
 * Checks the timing, threshold and payload rules of each recognizer, and the layout of the icon
 * strip, without the service. Each recognizer gets a client id first, then synthetic readings or
 * touch events go through the Device helper, with Device.idle and Device.pass spacing them in
 * time. Results are read back as the broadcasts recorded under the recognizer's action constant.
 * The screenshot test reads the return value of handleMotion and whether any activity was started.
 */
package com.talletia.zgesture;

import static com.talletia.zgesture.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.talletia.zgesture.motionrec.ScreenShotRecognizer;
import com.talletia.zgesture.sensorrec.SensorCallRecognizer;
import com.talletia.zgesture.sensorrec.SensorCloseRecognizer;
import com.talletia.zgesture.sensorrec.SensorShakeRecognizer;
import com.talletia.zgesture.sensorrec.SensorTurnRecognizer;
import com.talletia.zgesture.ui.IconListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecognizerRulesTest {

    /**
     * Counts the broadcasts recorded so far for the action, so a test can compare the total before
     * and after a step.
     */
    private static int count(String action) {
        return Device.broadcasts(action).size();
    }

    @Test
    public void callGestureNeedsAMatchingTurnAnUprightPhoneAndTheEarWithinASecond() {
        Device.addSensors(Device.ALL_SENSORS);
        SensorCallRecognizer call = new SensorCallRecognizer(app());
        // The id is registered twice, but the final assertion expects the ids list to hold
        // "dialer" once, so a repeated registration must not be duplicated.
        call.registerClient("dialer");
        call.registerClient("dialer");

        // None of the three sequences before the first assertion may produce a call; they vary the
        // turn direction, the gravity sign and the order of readings.
        Device.sense(Sensor.TYPE_GYROSCOPE, 0f, 1.2f, -2f);
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 7f, -3f);
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        Device.idle(250);
        Device.sense(Sensor.TYPE_PROXIMITY, 5f);
        Device.sense(Sensor.TYPE_GYROSCOPE, 0f, -1.2f, -2f);
        Device.sense(Sensor.TYPE_GRAVITY, 0f, -7f, -3f);
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        Device.idle(250);
        Device.sense(Sensor.TYPE_PROXIMITY, 5f);
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 7f, -3f);
        Device.sense(Sensor.TYPE_GYROSCOPE, 0f, -1.2f, -2f);
        // 1100 ms passes the one-second window in the test name, so the covered reading that
        // follows comes too late to complete this sequence.
        Device.idle(1100);
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        Device.idle(250);
        assertEquals(0, count(SensorCallRecognizer.GESTURE_CALL));

        // Uncovers the sensor first so that raiseToEar starts from a far reading; the first
        // GESTURE_CALL broadcast must carry the registered ids.
        Device.sense(Sensor.TYPE_PROXIMITY, 5f);
        Device.raiseToEar();
        assertEquals(Arrays.asList("dialer"),
                Device.broadcasts(SensorCallRecognizer.GESTURE_CALL).get(0).getStringArrayListExtra("ids"));
    }

    @Test
    public void shakeNeedsMoreThanATenthOfASecondAboveTheThresholdAndReportsTheFirstStrongAxis()
            throws Exception {
        Device.addSensors(Sensor.TYPE_LINEAR_ACCELERATION);
        new SensorShakeRecognizer(app()).registerClient("launcher");
        // The 9 reading interrupts the run started by the first 12, so the 150 ms before it does
        // not count and nothing fires.
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 12f, 0f);
        Device.pass(150);
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 9f, 0f);
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 12f, 0f);
        assertEquals(0, count(SensorShakeRecognizer.GESTURE_SHAKE));

        Device.pass(150);
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 12f, -15f);
        Device.sense(Sensor.TYPE_LINEAR_ACCELERATION, 0f, 12f, -15f);
        assertEquals(1, count(SensorShakeRecognizer.GESTURE_SHAKE));
        // Direction 2 is expected for a reading strong on both y and z, which fixes which axis
        // wins when more than one is strong.
        assertEquals(2, Device.broadcasts(SensorShakeRecognizer.GESTURE_SHAKE).get(0).getIntExtra("direction", 0));
    }

    @Test
    public void turnCountsOnlyAFlipWithinOneSecondInEitherDirection() throws Exception {
        Device.addSensors(Sensor.TYPE_GRAVITY);
        new SensorTurnRecognizer(app()).registerClient("alarm");
        // Face up, then face down 1100 ms later, is outside the one-second window, so no turn is
        // reported.
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 0f, 9.5f);
        Device.pass(1100);
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 0f, -9.5f);
        assertEquals(0, count(SensorTurnRecognizer.GESTURE_TURN));

        // Face up right after the face-down reading is a flip within the window; the repeated
        // face-up reading must not add a second broadcast, and the flip reports direction 1.
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 0f, 9.5f);
        Device.sense(Sensor.TYPE_GRAVITY, 0f, 0f, 9.5f);
        assertEquals(1, count(SensorTurnRecognizer.GESTURE_TURN));
        assertEquals(1, Device.broadcasts(SensorTurnRecognizer.GESTURE_TURN).get(0).getIntExtra("direction", 0));
    }

    @Test
    public void closeReportsCoveredOnlyForAZeroReading() {
        Device.addSensors(Sensor.TYPE_PROXIMITY);
        new SensorCloseRecognizer(app()).registerClient("call");
        // Each reading gives its own broadcast: 0.5 must report close as false, and only the exact
        // 0 reports true.
        Device.sense(Sensor.TYPE_PROXIMITY, 0.5f);
        Device.sense(Sensor.TYPE_PROXIMITY, 0f);
        assertFalse(Device.broadcasts(SensorCloseRecognizer.GESTURE_CLOSE).get(0).getBooleanExtra("close", true));
        assertTrue(Device.broadcasts(SensorCloseRecognizer.GESTURE_CLOSE).get(1).getBooleanExtra("close", false));
    }

    @Test
    public void screenshotIgnoresFingersNotAllDrawnInByMoreThanTwentyPixels() {
        // Both gestures reuse the first three pinch events and then move differently from the
        // start points in start. In small, the third finger moves exactly 20 px and the second 10
        // px on each axis, so not every finger passes the limit. In spread, one finger first moves
        // outward before all three move in.
        ScreenShotRecognizer screenshot = new ScreenShotRecognizer(app());
        float[][] start = {{100, 180}, {220, 180}, {160, 320}};
        List<MotionEvent> small = new ArrayList<>(Device.pinch().subList(0, 3));
        small.add(Device.touch(MotionEvent.ACTION_MOVE, new float[] {125, 205}, new float[] {210, 190},
                new float[] {160, 300}));
        List<MotionEvent> spread = new ArrayList<>(Device.pinch().subList(0, 3));
        spread.add(Device.touch(MotionEvent.ACTION_MOVE, new float[] {70, 150}, start[1], start[2]));
        spread.add(Device.touch(MotionEvent.ACTION_MOVE, new float[] {130, 210}, new float[] {190, 210},
                new float[] {160, 280}));
        for (List<MotionEvent> gesture : Arrays.asList(small, spread)) {
            for (MotionEvent event : gesture) {
                // handleMotion must return 0 for every event of both gestures, and no activity may
                // be started afterwards.
                assertEquals(0, screenshot.handleMotion(event));
            }
        }
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void iconStripCentresTheFocusedIconEnlarged() {
        // The strip is 720 px wide with three icons and focus on index 0. 7 children are expected,
        // so the strip holds views beyond the icons. The focused icon is 75 px wide at x = (720 -
        // 75) / 2 = 322, and the others are 50 px wide.
        IconListView strip = new IconListView(app(), 0);
        strip.setLayoutParams(new AbsoluteLayout.LayoutParams(720, 120, 0, 0));
        ArrayList<ImageView> icons = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            icons.add(new ImageView(app()));
        }
        strip.setIconList(icons, 0);
        assertEquals(7, strip.getChildCount());
        AbsoluteLayout.LayoutParams focused = (AbsoluteLayout.LayoutParams) icons.get(0).getLayoutParams();
        assertEquals(75, focused.width);
        assertEquals((720 - 75) / 2, focused.x);
        assertEquals(50, icons.get(1).getLayoutParams().width);
    }
}

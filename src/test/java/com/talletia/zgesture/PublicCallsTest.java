/*
 * Calls the app's helper and recognizer classes directly, without the service. It covers pose
 * broadcasts from gravity readings, contact names, placing and ending calls, user-activity reports
 * to the power manager, splitting gesture codes, and the two ways MotionDispather offers touch
 * events. Test doubles replace platform parts: content providers with fixed names, a recognizer
 * with a chosen answer, a proxy for the power manager's binder, and the ITelephonyMSim double.
 */
package com.talletia.zgesture;

import static com.talletia.zgesture.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import com.android.internal.telephony.msim.ITelephonyMSim;
import com.talletia.zgesture.data.GestureSensor;
import com.talletia.zgesture.motionrec.MotionBaseRecognizer;
import com.talletia.zgesture.motionrec.MotionDispather;
import com.talletia.zgesture.sensorrec.SensorPoseRecognizer;
import com.talletia.zgesture.tools.PhoneUtils;
import com.talletia.zgesture.tools.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {

    /** The phone's contacts, or the SIM's: one column of names. */
    static class Names extends ContentProvider {
        private final String column;
        private final String[] names;

        Names(String column, String... names) {
            this.column = column;
            this.names = names;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns all the names in one column under the given name, whatever its
            // uri, projection or selection. The write methods change nothing.
            MatrixCursor cursor = new MatrixCursor(new String[] {column});
            for (String name : names) {
                cursor.addRow(new Object[] {name});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Counts what it is offered and answers with a fixed code. */
    static class Recognizer extends MotionBaseRecognizer {
        /**
         * seen counts handleMotion calls. answer is the code every call returns, and a test may
         * change it between dispatches.
         */
        int seen;
        int answer;

        Recognizer(String type, String owner, int answer) {
            // Type and owner are what the owner dispatch matches against.
            mType = type;
            mOwnerId = owner;
            this.answer = answer;
        }

        @Override
        public int handleMotion(MotionEvent event) {
            seen++;
            return answer;
        }

        @Override
        public String getDescription() {
            return mType;
        }

        @Override
        public void finish() {
        }
    }

    @Test
    public void poseReportsGoToRegisteredClientsWhileTheGravitySensorRuns() {
        Device.addSensors(Sensor.TYPE_GRAVITY);
        SensorPoseRecognizer poses = new SensorPoseRecognizer(app());
        // Registering the first client starts a gravity listener.
        poses.registerClient("launcher");
        assertTrue(Device.listening());
        // These two readings produce three reports, in this order: a horizontal face-up report,
        // then a portrait report with isVertical false and a landscape report with isVertical
        // true.
        Device.sense(Sensor.TYPE_GRAVITY, 0.5f, 1f, 9.6f);
        Device.sense(Sensor.TYPE_GRAVITY, 9.5f, 1f, 0.5f);

        List<Intent> reports = Device.broadcasts(SensorPoseRecognizer.GESTURE_POSE);
        assertEquals(3, reports.size());
        assertEquals(SensorPoseRecognizer.POSE_UP_HORIZONTAL, reports.get(0).getStringExtra("pose"));
        assertEquals(SensorPoseRecognizer.POSE_PORTRAIT, reports.get(1).getStringExtra("pose"));
        assertFalse(reports.get(1).getBooleanExtra("isVertical", true));
        assertEquals(SensorPoseRecognizer.POSE_LANDSCAPE, reports.get(2).getStringExtra("pose"));
        assertTrue(reports.get(2).getBooleanExtra("isVertical", false));
        // Each report lists the registered clients in ids.
        assertEquals(Arrays.asList("launcher"), reports.get(2).getStringArrayListExtra("ids"));

        poses.unRegisterClient("launcher");
        // Removing the last client unregisters the listener.
        assertFalse(Device.listening());
    }

    @Test
    public void contactNamesComeFromThePhoneThenFromAReadySim() {
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY,
                new Names(ContactsContract.Contacts.DISPLAY_NAME, "Ann", "Bob"));
        ShadowContentResolver.registerProviderInternal("icc", new Names("name", "Sim"));
        // With the SIM absent, only the phone's contacts are listed. Once the SIM is ready, its
        // names follow them.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(Arrays.asList("Ann", "Bob"), Utils.getAllContactNames(app()));

        shadowOf(app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        assertEquals(Arrays.asList("Ann", "Bob", "Sim"), Utils.getAllContactNames(app()));
    }

    @Test
    public void placeACallStartsTheCallInANewTask() {
        // An empty number starts nothing.
        Utils.call(app(), "");
        assertNull(shadowOf(app()).getNextStartedActivity());
        Utils.call(app(), "10086");
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
        // The call is started from the application context, not from an activity, which the
        // platform allows only with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((call.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hangUpEndsTheCallThroughThePlatformTelephony() {
        try {
            // With one SIM, the hang-up reaches ITelephony.endCall, which the host's platform
            // classes lack. The NoSuchMethodError naming it shows that the call was made.
            new PhoneUtils(app()).doHungupAction();
            fail("the platform telephony was not reached");
        } catch (NoSuchMethodError hostLacksTheCall) {
            assertTrue(hostLacksTheCall.getMessage().contains("ITelephony.endCall()"));
        }

        shadowOf(app().getSystemService(TelephonyManager.class)).setPhoneCount(2);
        // With two slots, PhoneUtils uses the multi-SIM double and ends the call only in the
        // off-hook slot, slot 0.
        ITelephonyMSim.Stub.states = new int[] {TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE};
        new PhoneUtils(app()).doHungupAction();
        assertEquals(Arrays.asList("endCall 0"), ITelephonyMSim.Stub.calls);
    }

    @Test
    public void touchScreenReportsUserActivityToThePowerManager() {
        List<String> calls = new ArrayList<>();
        PowerManager power = app().getSystemService(PowerManager.class);
        // The power manager's private binder field is replaced by a proxy that records each method
        // name and returns null.
        ReflectionHelpers.setField(power, "mService", Proxy.newProxyInstance(IPowerManager.class.getClassLoader(),
                new Class<?>[] {IPowerManager.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        Utils.touchScreen(app());
        assertEquals(Arrays.asList("userActivity"), calls);
    }

    @Test
    public void gestureCodesSplitIntoMotionAndSpeed() {
        // Motion and speed are read from the same code separately. getSpeed takes a byte, so 0xEE
        // becomes a negative byte.
        assertEquals(GestureSensor.up, GestureSensor.getMotion(0x43));
        assertEquals(GestureSensor.GES_SPEED_MID, GestureSensor.getSpeed((byte) 0x43));
        assertEquals(GestureSensor.down_tap, GestureSensor.getMotion(0xEE));
        assertEquals(GestureSensor.GES_SPEED_FAST, GestureSensor.getSpeed((byte) 0xEE));
    }

    @Test
    public void ownerDispatchReachesOnlyTheGivenTypeAndOwner() {
        Recognizer mine = new Recognizer("pinch", "gallery", MotionBaseRecognizer.RET_RECOG);
        Recognizer otherOwner = new Recognizer("pinch", "camera", MotionBaseRecognizer.RET_RECOG);
        Recognizer otherType = new Recognizer("swipe", "gallery", MotionBaseRecognizer.RET_RECOG);
        // The matching recognizer is last in the list, so the match is made by type and owner, not
        // by position.
        ArrayList<MotionBaseRecognizer> all = new ArrayList<>(Arrays.asList(otherOwner, otherType, mine));
        MotionEvent down = Device.touch(MotionEvent.ACTION_DOWN, new float[] {10, 10});

        assertTrue(new MotionDispather().appDispatchEvent(down, all, "pinch", "gallery"));
        assertEquals(1, mine.seen);
        assertEquals(0, otherOwner.seen + otherType.seen);
        mine.answer = MotionBaseRecognizer.RET_NOT_RECOG;
        // The result follows the matching recognizer's answer, here false for RET_NOT_RECOG. A
        // null type offers the event to no one, so seen stays 2.
        assertFalse(new MotionDispather().appDispatchEvent(down, all, "pinch", "gallery"));
        assertFalse(new MotionDispather().appDispatchEvent(down, all, null, "gallery"));
        assertEquals(2, mine.seen);
    }

    @Test
    public void coreDispatchOffersEventsOnlyToTheRecognizerHoldingTheStreamUntilItLetsGo() {
        Recognizer first = new Recognizer("a", "x", MotionBaseRecognizer.RET_NOT_RECOG);
        Recognizer second = new Recognizer("b", "x", MotionBaseRecognizer.RET_RECOG);
        ArrayList<MotionBaseRecognizer> all = new ArrayList<>(Arrays.asList(first, second));
        MotionDispather dispatcher = new MotionDispather();
        MotionEvent event = Device.touch(MotionEvent.ACTION_MOVE, new float[] {10, 10});

        // First always answers RET_NOT_RECOG. Round 1 offers both, and second's RET_RECOG gives it
        // the stream. Second takes rounds 2 and 3 (answers 7 and RET_FINISH) alone, so first's
        // count stays 1. RET_FINISH lets go, so round 4 offers both again and second retakes the
        // stream. Its RET_NOT_RECOG in round 5 lets go without first being offered, and round 6
        // offers both.
        int[] answers = {MotionBaseRecognizer.RET_RECOG, 7, MotionBaseRecognizer.RET_FINISH,
                MotionBaseRecognizer.RET_RECOG, MotionBaseRecognizer.RET_NOT_RECOG, MotionBaseRecognizer.RET_NOT_RECOG};
        int[] firstSeen = {1, 1, 1, 2, 2, 3};
        for (int i = 0; i < answers.length; i++) {
            second.answer = answers[i];
            dispatcher.coreDispatchEvent(event, all);
            assertEquals(firstSeen[i], first.seen);
        }
        // Second is offered every event, whether or not it holds the stream.
        assertEquals(answers.length, second.seen);
    }
}

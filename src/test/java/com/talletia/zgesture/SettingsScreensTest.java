/*
 * Opens each settings screen under Robolectric and checks its rows, switches and the screens or
 * service they start. Rows are reached through the fragment's ListView after a forced measure and
 * layout, matched to preferences by index. Clicks are sent with performItemClick or on each row's
 * switch widget. Stored values are read back through a fresh GestureSetting, and Device helpers
 * control which sensors exist and whether the service counts as running.
 */
package com.talletia.zgesture;

import static com.talletia.zgesture.Device.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talletia.zgesture.setting.AlarmSettingActivity;
import com.talletia.zgesture.setting.CallDemoActivity;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.setting.LearnMoreActivity;
import com.talletia.zgesture.setting.PocketModeIntroActivity;
import com.talletia.zgesture.setting.ShakeSettingActivity;
import com.talletia.zgesture.setting.TryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives the activity to resumed with its views attached; the idle then runs work
        // posted during that, such as the setting listeners.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Device.idle(0);
        return activity;
    }

    /**
     * Fragments are read in the order the fragment manager lists them; tests move the pager to tab
     * 1 before reading page 1.
     */
    private static PreferenceFragment page(Activity activity, int index) {
        List<Fragment> pages = activity.getFragmentManager().getFragments();
        return (PreferenceFragment) pages.get(index);
    }

    /** The row's view as the screen's list shows it. */
    private static View row(PreferenceFragment fragment, String key) {
        // Without a measure and a layout, the list has no child views; 320 by up to 2000 px lays
        // the rows out from the top. Child i then matches preference i as long as the list has not
        // scrolled. Returns null when no key matches.
        ListView list = fragment.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 320, 2000);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getKey().equals(key)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void clickRow(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        View row = row(fragment, key);
        // Uses the child's index as its adapter position, which holds only because layout starts
        // at position 0, as row arranges.
        int position = list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Device.idle(0);
    }

    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static boolean stored(String key) {
        return new GestureSetting(app()).getValue(key);
    }

    @Test
    public void mainSettingsShowsBothTabsTheirSwitchesAndOpensTheirScreens() {
        // All sensors and a running service are set up, so every row starts enabled.
        Device.addSensors(Device.ALL_SENSORS);
        Device.setServiceRunning(true);
        Activity main = open(MainSettingActivity.class, null);

        PreferenceFragment gesture = page(main, 0);
        for (String key : new String[] {"screen_shot", "close_app", "switch_app", "learn_more"}) {
            assertTrue(key, gesture.findPreference(key).isEnabled());
        }
        ((Switch) row(gesture, "close_app").findViewById(R.id.switchWidget)).performClick();
        assertFalse(stored("setting_close_app"));
        clickRow(gesture, "screen_shot");
        Intent intro = nextStarted();
        assertEquals(TryActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals(3, intro.getIntExtra("type", 0));

        main.<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        Device.idle(0);
        PreferenceFragment motion = page(main, 1);
        // With all sensors, the motion tab has 7 rows; turnover's switch stores under
        // setting_call_turn, not a key named after the row.
        assertEquals(7, motion.getPreferenceScreen().getPreferenceCount());
        clickRow(motion, "shakeit");
        assertEquals(ShakeSettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        ((Switch) row(motion, "turnover").findViewById(R.id.switchWidget)).performClick();
        assertFalse(stored("setting_call_turn"));
    }

    @Test
    public void mainSettingsRemovesMotionRowsWithoutTheirSensorsAndDisablesRowsWhileTheServiceIsOff() {
        // Only gravity exists, so the motion tab keeps turnover and alarmclock only. The service
        // is not marked running, so rows on both tabs are disabled.
        Device.addSensors(android.hardware.Sensor.TYPE_GRAVITY);
        Activity main = open(MainSettingActivity.class, null);
        main.<android.support.v4.view.ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        Device.idle(0);

        PreferenceScreen motion = page(main, 1).getPreferenceScreen();
        assertEquals(2, motion.getPreferenceCount());
        assertNotNull(motion.findPreference("turnover"));
        assertNotNull(motion.findPreference("alarmclock"));
        assertFalse(motion.findPreference("turnover").isEnabled());
        assertFalse(page(main, 0).findPreference("screen_shot").isEnabled());
    }

    @Test
    public void masterSwitchStartsAndStopsTheService() {
        Activity main = open(MainSettingActivity.class, null);
        // The switch sits in the options menu as the action view of main_menu. With the service
        // not running, it starts unchecked, and opening the screen starts nothing.
        Switch master = (Switch) shadowOf(main).getOptionsMenu().findItem(R.id.main_menu).getActionView();
        assertFalse(master.isChecked());
        assertNull(shadowOf(app()).getNextStartedService());

        // One click must start GestureService and a second must stop it.
        master.performClick();
        assertEquals(GestureService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        master.performClick();
        assertEquals(GestureService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void masterSwitchStartsCheckedWhileTheServiceRuns() {
        Device.setServiceRunning(true);
        Activity main = open(MainSettingActivity.class, null);
        Switch master = (Switch) shadowOf(main).getOptionsMenu().findItem(R.id.main_menu).getActionView();
        assertTrue(master.isChecked());
    }

    @Test
    public void tryActivityShowsTheGestureMirrorsItsSwitchAndOpensItsDemo() {
        // Type 4 must show the call title and intro text with a running animation. Its switch
        // mirrors setting_call, which is on by default, and the try button opens CallDemoActivity.
        Activity intro = open(TryActivity.class, new Intent(app(), TryActivity.class).putExtra("type", 4));

        assertEquals(app().getString(R.string.call), intro.getActionBar().getTitle());
        assertEquals(app().getString(R.string.intro_call),
                ((TextView) intro.findViewById(R.id.intro)).getText().toString());
        assertTrue(((AnimationDrawable) ((ImageView) intro.findViewById(R.id.intro_pic)).getDrawable()).isRunning());
        Switch gestureSwitch = (Switch) intro.getActionBar().getCustomView();
        assertTrue(gestureSwitch.isChecked());
        gestureSwitch.performClick();
        assertFalse(stored("setting_call"));

        intro.findViewById(R.id.tryButton).performClick();
        assertEquals(CallDemoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void tryActivityWithoutSwitchShowsNone() {
        // enableSwitch false leaves the action bar without a custom view, while type 12 still sets
        // the alarm_cancel title.
        Activity intro = open(TryActivity.class, new Intent(app(), TryActivity.class)
                .putExtra("type", 12).putExtra("enableSwitch", false));
        assertNull(intro.getActionBar().getCustomView());
        assertEquals(app().getString(R.string.alarm_cancel), intro.getActionBar().getTitle());
    }

    @Test
    public void alarmSettingEntriesOpenTheirIntrosOnlyWhileTheSettingIsOn() {
        Activity alarm = open(AlarmSettingActivity.class, null);
        PreferenceFragment entries =
                (PreferenceFragment) alarm.getFragmentManager().findFragmentById(android.R.id.content);
        // The snooze row must open type 11 with its switch hidden, and the cancel row must open
        // type 12.
        clickRow(entries, "alarm_snooze");
        Intent snooze = nextStarted();
        assertEquals(11, snooze.getIntExtra("type", 0));
        assertFalse(snooze.getBooleanExtra("enableSwitch", true));
        clickRow(entries, "alarm_cancel");
        assertEquals(12, nextStarted().getIntExtra("type", 0));

        ((Switch) alarm.getActionBar().getCustomView()).performClick();
        assertFalse(stored("setting_alarm_turn"));
        assertFalse(entries.findPreference("alarm_cancel").isEnabled());
        assertFalse(entries.findPreference("alarm_snooze").isEnabled());
    }

    @Test
    public void alarmAndShakeScreensOpenedWithTheirSettingOffShowTheirRowsDisabled() {
        // Both settings are stored off before opening, so each screen must start with its rows
        // disabled.
        GestureSetting setting = new GestureSetting(app());
        setting.setValue("setting_alarm_turn", false);
        setting.setValue("setting_shake", false);
        setting.writeBack();
        Activity alarm = open(AlarmSettingActivity.class, null);
        assertFalse(((PreferenceFragment) alarm.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("alarm_cancel").isEnabled());
        Activity shake = open(ShakeSettingActivity.class, null);
        assertFalse(((PreferenceFragment) shake.getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("shake_caculator").isEnabled());
    }

    @Test
    public void alarmAndShakeScreensKeepTheirRowsWhenThePhoneTurnsOrTheyAreRestored() {
        ActivityController<AlarmSettingActivity> alarm = Robolectric.buildActivity(AlarmSettingActivity.class).setup();
        ActivityController<ShakeSettingActivity> shake = Robolectric.buildActivity(ShakeSettingActivity.class).setup();
        // Both screens go through a change to landscape and a full recreate; each must still have
        // 2 rows and a checked switch.
        RuntimeEnvironment.setQualifiers("+land");
        alarm.configurationChange();
        shake.configurationChange();
        alarm.recreate();
        shake.recreate();
        Device.idle(0);
        for (Activity turned : new Activity[] {alarm.get(), shake.get()}) {
            PreferenceFragment rows =
                    (PreferenceFragment) turned.getFragmentManager().findFragmentById(android.R.id.content);
            assertEquals(2, rows.getPreferenceScreen().getPreferenceCount());
            assertTrue(((Switch) turned.getActionBar().getCustomView()).isChecked());
        }
    }

    @Test
    public void shakeSettingStoresTheChosenAppAndRestoresIt() {
        Activity shake = open(ShakeSettingActivity.class, null);
        PreferenceFragment apps =
                (PreferenceFragment) shake.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(2, apps.getPreferenceScreen().getPreferenceCount());
        // Picking the calculator row must store its package as the shake app and check only that
        // row's radio button.
        clickRow(apps, "shake_caculator");
        assertEquals("com.android.calculator2",
                new GestureSetting(app()).getString("setting_shake_app_package_default"));
        assertTrue(((RadioButton) row(apps, "shake_caculator").findViewById(R.id.radiobutton)).isChecked());
        assertFalse(((RadioButton) row(apps, "shake_flashlight").findViewById(R.id.radiobutton)).isChecked());

        // A new instance of the screen must read the stored package back and check the same row.
        ActivityController<ShakeSettingActivity> again = Robolectric.buildActivity(ShakeSettingActivity.class).setup();
        Device.idle(0);
        PreferenceFragment restored =
                (PreferenceFragment) again.get().getFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(((RadioButton) row(restored, "shake_caculator").findViewById(R.id.radiobutton)).isChecked());

        ((Switch) again.get().getActionBar().getCustomView()).performClick();
        assertFalse(stored("setting_shake"));
        assertFalse(restored.findPreference("shake_flashlight").isEnabled());
    }

    @Test
    public void pocketModeIntroShowsItsSwitch() {
        // The pocket intro has no try button; its switch sits in the options menu, is on by
        // default, and clears setting_pocket when clicked.
        Activity pocket = open(PocketModeIntroActivity.class, null);
        assertEquals(app().getString(R.string.intro_pocket),
                ((TextView) pocket.findViewById(R.id.intro)).getText().toString());
        assertNotNull(((ImageView) pocket.findViewById(R.id.intro_pic)).getDrawable());
        assertEquals(View.GONE, pocket.findViewById(R.id.tryButton).getVisibility());
        Switch pocketSwitch = (Switch) shadowOf(pocket).getOptionsMenu().findItem(R.id.main_menu).getActionView();
        assertTrue(pocketSwitch.isChecked());
        pocketSwitch.performClick();
        assertFalse(stored("setting_pocket"));
    }

    @Test
    public void learnMoreShowsItsText() {
        Activity learnMore = open(LearnMoreActivity.class, null);
        assertEquals(app().getString(R.string.learn_more_content),
                ((TextView) learnMore.findViewById(R.id.intro)).getText().toString());
    }

    @Test
    public void settingsDefaultWriteBackAndRefreshEveryScreen() {
        // Checks the defaults: screen_shot on, the lock gesture key off, and no shake app.
        // setValue on an unknown key must be ignored, so it still reads false.
        GestureSetting setting = new GestureSetting(app());
        assertTrue(setting.getValue("setting_screen_shot"));
        assertFalse(setting.getValue("settting_screen_lock_gesture"));
        assertNull(setting.getString("setting_shake_app_package_default"));
        setting.setValue("no_such_key", true);
        assertFalse(setting.getValue("no_such_key"));

        Device.setServiceRunning(true);
        Activity main = open(MainSettingActivity.class, null);
        PreferenceFragment gesture = page(main, 0);
        Switch screenShot = (Switch) row(gesture, "screen_shot").findViewById(R.id.switchWidget);
        Switch switchApp = (Switch) row(gesture, "switch_app").findViewById(R.id.switchWidget);
        assertTrue(screenShot.isChecked());

        // Written while the main screen is open. The values must reach the gesture_setting
        // preferences file, and the shown switches must update without reopening. With setting_all
        // off, the screen_shot row must be disabled even though the service counts as running.
        setting.setValue("setting_screen_shot", false);
        setting.setValue("setting_switch_app", false);
        setting.setValue("setting_all", false);
        setting.writeBack();
        Device.idle(0);
        assertFalse(app().getSharedPreferences("gesture_setting", 0).getBoolean("setting_screen_shot", true));
        assertFalse(screenShot.isChecked());
        assertFalse(switchApp.isChecked());
        assertFalse(gesture.findPreference("screen_shot").isEnabled());
    }
}

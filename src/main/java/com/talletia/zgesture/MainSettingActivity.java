/*
 * Builds a settings screen with two swipeable tabs of switch preferences and a master switch in
 * the action bar that starts or stops GestureService. TabsAdapter ties the action bar tabs to a
 * ViewPager and creates the GestureFragment and MotionFragment pages on demand. Each fragment
 * loads its preference XML and gives each switch row listeners that read and write one
 * GestureSetting key. A click on a row opens a demo or detail screen. The switches are enabled
 * only while the service runs. Both fragments listen for the refreshSetting broadcast so they can
 * reload their settings and redraw the switches.
 */
package com.talletia.zgesture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.talletia.zgesture.setting.AlarmSettingActivity;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.setting.LearnMoreActivity;
import com.talletia.zgesture.setting.PocketModeIntroActivity;
import com.talletia.zgesture.setting.SettingSwitchPreference;
import com.talletia.zgesture.setting.ShakeSettingActivity;
import com.talletia.zgesture.setting.TryActivity;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.Utils;

import java.util.ArrayList;

/**
 * Hosts the tabbed settings UI and the master switch. The switch can only be reached through
 * mOptionsMenu once the options menu exists.
 */
public class MainSettingActivity extends Activity {
    private ViewPager mViewPager;
    /**
     * Used for the whole life of the activity. It acts as the pager adapter, the tab listener and
     * the page-change listener at once.
     */
    private TabsAdapter mTabsAdapter;
    /**
     * Set in onCreateOptionsMenu so that initSwitch can find the master switch later. It is null
     * until the menu is built, and initSwitch checks for that.
     */
    private Menu mOptionsMenu;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_setting);
        mViewPager = (ViewPager) findViewById(R.id.pager);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setStackedBackgroundDrawable(
                getResources().getDrawable(R.drawable.ab_transparent_dark_holo));
        // The adapter is built before any tab is added, because addTab needs it as each tab's
        // listener and uses the action bar the adapter captured in its constructor.
        mTabsAdapter = new TabsAdapter(this, mViewPager);

        // Each tab gets a TextView taken from its own inflation of tab_layout. The gesture tab
        // uses the R.id.gesture view and the motion tab uses the R.id.motion view.
        ActionBar.Tab tab = actionBar.newTab();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent, so the root layout params from the XML are not applied.
        // Only the child TextView picked out below is given to the tab.
        View view = inflater.inflate(R.layout.tab_layout, null);
        TextView gestureTab = (TextView) view.findViewById(R.id.gesture);
        tab.setCustomView(gestureTab);

        ActionBar.Tab tabOnHand = actionBar.newTab();
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.tab_layout, null);
        TextView motionTab = (TextView) view.findViewById(R.id.motion);
        tabOnHand.setCustomView(motionTab);

        // In landscape both labels are set to opaque white. In portrait they keep the color
        // defined in tab_layout.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gestureTab.setTextColor(Color.WHITE);
            motionTab.setTextColor(Color.WHITE);
        }

        // The order of the addTab calls fixes the page indices: the gesture tab is page 0 and the
        // motion tab is page 1. onTabSelected maps a tab back to its page by this position.
        mTabsAdapter.addTab(tab, GestureFragment.class, null);
        mTabsAdapter.addTab(tabOnHand, MotionFragment.class, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The main_menu resource must contain an item with id main_menu. Its action view is
        // replaced by the Switch built below, so findItem must not return null here.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem mainMenu = menu.findItem(R.id.main_menu);
        Switch allSwitch = new Switch(this);
        // The padding is given in raw pixels, so its visual width changes with screen density.
        allSwitch.setPadding(0, 0, 35, 0);
        // The listener is attached before initSwitch runs, so the setChecked call there can fire
        // it. A new Switch starts unchecked. If the service is already running, the switch flips
        // to checked and startService is sent again. If the service is stopped, the state does not
        // change and no call is made.
        allSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The master switch starts or stops the gesture service
                Intent intent = new Intent(MainSettingActivity.this, GestureService.class);
                if (isChecked) {
                    startService(intent);
                } else {
                    stopService(intent);
                }
            }
        });
        mainMenu.setActionView(allSwitch);
        // Must be set before initSwitch, because initSwitch reads the menu from this field.
        mOptionsMenu = menu;
        // The starting state of the switch comes from whether the service is running right now,
        // not from a saved setting.
        boolean isRuning = Utils.isServiceRunning(MainSettingActivity.this);
        initSwitch(isRuning);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate just finishes this activity. ret stays true so the
            // event counts as handled.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Sets the master switch from outside the menu callback. It does nothing when the menu has not
     * been created yet or when the item has no action view. setChecked fires the change listener
     * only when the state actually flips.
     */
    private void initSwitch(boolean isChecked) {
        if (mOptionsMenu != null) {
            MenuItem mainMenu = mOptionsMenu.findItem(R.id.main_menu);
            Switch allSwitch = (Switch) mainMenu.getActionView();
            if (allSwitch != null) {
                allSwitch.setChecked(isChecked);
            }
        }
    }

    /**
     * Connects the action bar tabs with the pages of a ViewPager, keeping the
     * selected tab and the current page in step.
     */
    public class TabsAdapter extends FragmentPagerAdapter implements ActionBar.TabListener,
            ViewPager.OnPageChangeListener {
        private final Context mContext;

        private final ActionBar mActionBar;

        private final ViewPager mViewPager;

        /**
         * Pages in the order their tabs were added. Index i is page i and also the tab whose tag
         * is mTabs.get(i).
         */
        private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

        /**
         * Index of the last tab reported to onTabSelected. It starts at 0, and
         * onPageScrollStateChanged moves the pager back to it.
         */
        private int selectedTab = 0;

        /**
         * Holds what getItem needs to build a page: the fragment class and its argument bundle,
         * which is null for both tabs here. The same object is the tab's tag and is matched by
         * reference.
         */
        final class TabInfo {
            private final Class<?> clss;

            private final Bundle args;

            TabInfo(Class<?> _class, Bundle _args) {
                clss = _class;
                args = _args;
            }
        }

        /**
         * Uses the activity's fragment manager, so the pages are ordinary fragments of this
         * activity. The pager is bound while mTabs is still empty, so getCount returns 0 until the
         * first addTab.
         */
        public TabsAdapter(Activity activity, ViewPager pager) {
            super(activity.getFragmentManager());
            mContext = activity;
            mActionBar = activity.getActionBar();
            mViewPager = pager;
            mViewPager.setAdapter(this);
            // setOnPageChangeListener replaces any earlier listener, so this adapter is the
            // pager's only page listener.
            mViewPager.setOnPageChangeListener(this);
        }

        public void addTab(ActionBar.Tab tab, Class<?> clss, Bundle args) {
            TabInfo info = new TabInfo(clss, args);
            // The tag lets onTabSelected find the page later, and the listener must be set before
            // the tab is added to the action bar. The TabInfo also goes into mTabs before the bar
            // sees the tab, so any selection event raised by adding it can already find its entry.
            tab.setTag(info);
            tab.setTabListener(this);
            mTabs.add(info);
            mActionBar.addTab(tab);
            // Tells the pager that the page count has grown; otherwise it keeps the count it read
            // earlier.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // One page per added tab, so this is 2 after onCreate.
            return mTabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Logged through GLog's error call, so it appears every time a page is first built or
            // rebuilt.
            GLog.error("TabsAdapter-->getItem() position=" + position);
            TabInfo info = mTabs.get(position);
            return Fragment.instantiate(mContext, info.clss.getName(), info.args);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // A swipe selects the matching tab in the action bar, which calls onTabSelected. That
            // updates selectedTab to the page just swiped to.
            mActionBar.setSelectedNavigationItem(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // On every scroll-state change, the pager is set to selectedTab, the page of the tab
            // last reported as selected.
            mViewPager.setCurrentItem(selectedTab);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            // Finds the page by comparing the tag by reference with each TabInfo set in addTab.
            // Every TabInfo is a distinct object, so at most one index matches, even though the
            // loop does not stop early. An unknown tag leaves both the page and selectedTab
            // unchanged.
            Object tag = tab.getTag();
            for (int i = 0; i < mTabs.size(); i++) {
                if (mTabs.get(i) == tag) {
                    mViewPager.setCurrentItem(i);
                    selectedTab = i;
                }
            }
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }

    /**
     * Page 0 holds three gesture switches and a learn-more link. Its rows are enabled at creation
     * only if the service is running. After a refresh broadcast they are enabled only if
     * setting_all is true.
     */
    public static class GestureFragment extends android.preference.PreferenceFragment {
        private SettingSwitchPreference screenShotPref;
        private SettingSwitchPreference closeAppPref;
        private SettingSwitchPreference switchAppPref;
        private Preference learnMorePref;
        /**
         * This fragment holds its own GestureSetting instance on the application context, separate
         * from the one in MotionFragment. Each instance reloads in its own receiver.
         */
        private GestureSetting mGestureSetting;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Created before the receiver is registered, because onReceive uses it straight away.
            mGestureSetting = new GestureSetting(getActivity().getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.talletia.zgesture.refreshSetting");
            // Registered on the application context rather than the activity, so it outlives the
            // fragment's view. The matching unregister in onDestroy uses the same context object.
            getActivity().getApplicationContext()
                    .registerReceiver(mBroadcastReceiver, intentFilter);
            // Preferences are loaded before the init methods run, because those methods look rows
            // up by key. A key missing from the XML leaves its field null, and null fields are
            // skipped everywhere below.
            addPreferencesFromResource(R.layout.gesture_setting);
            initScreenShotPref();
            initCloseAppPref();
            initSwitchAppPref();
            initLearnMorePref();
            // The initial enabled state follows whether the service is running at this moment.
            updateChildSwitch(Utils.isServiceRunning(getActivity().getApplicationContext()));
        }

        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The order matters: settings are reloaded before the switches read them. Then the
                // enabled state follows setting_all from the reloaded data, instead of the service
                // check used in onCreate.
                mGestureSetting.reloadSetting();
                updateChildChecked();
                updateChildSwitch(mGestureSetting.getValue("setting_all"));
            }
        };

        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        }

        /**
         * Every gesture switch follows one pattern. Clicking the row opens TryActivity with a type
         * code. Toggling sets one key and writes it back at once. initSwitch returns the stored
         * value for that same key. All three callbacks must use the same key.
         */
        private void initScreenShotPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            screenShotPref = (SettingSwitchPreference) prefSet.findPreference("screen_shot");
            if (screenShotPref != null)
                screenShotPref.setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {

                    @Override
                    public void onClick() {
                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                TryActivity.class);
                        intent.putExtra("type", TryActivity.TYPE_SCREENSHOT);
                        startActivity(intent);
                    }

                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        // setValue is followed directly by writeBack, so each toggle is saved on
                        // its own rather than batched.
                        mGestureSetting.setValue("setting_screen_shot", isChecked);
                        mGestureSetting.writeBack();
                    }

                    @Override
                    public boolean initSwitch() {
                        return mGestureSetting.getValue("setting_screen_shot");
                    }
                });
        }

        private void initCloseAppPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            closeAppPref = (SettingSwitchPreference) prefSet.findPreference("close_app");
            if (closeAppPref != null)
                closeAppPref.setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {

                    @Override
                    public void onClick() {
                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                TryActivity.class);
                        intent.putExtra("type", TryActivity.TYPE_CLOSE_APP);
                        startActivity(intent);
                    }

                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        mGestureSetting.setValue("setting_close_app", isChecked);
                        mGestureSetting.writeBack();
                    }

                    @Override
                    public boolean initSwitch() {
                        return mGestureSetting.getValue("setting_close_app");
                    }
                });
        }

        private void initSwitchAppPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            switchAppPref = (SettingSwitchPreference) prefSet.findPreference("switch_app");
            if (switchAppPref != null)
                switchAppPref.setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {

                    @Override
                    public void onClick() {
                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                TryActivity.class);
                        intent.putExtra("type", TryActivity.TYPE_SWITCH_APP);
                        startActivity(intent);
                    }

                    @Override
                    public void onCheckedChanged(boolean isChecked) {
                        mGestureSetting.setValue("setting_switch_app", isChecked);
                        mGestureSetting.writeBack();
                    }

                    @Override
                    public boolean initSwitch() {

                        return mGestureSetting.getValue("setting_switch_app");
                    }
                });
        }

        /**
         * A plain preference, not a switch. A click opens LearnMoreActivity and returns true to
         * mark it handled.
         */
        private void initLearnMorePref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            learnMorePref = prefSet.findPreference("learn_more");
            if (learnMorePref != null)
                learnMorePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent(getActivity().getApplicationContext(),
                                LearnMoreActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
        }

        /**
         * Enables all four rows when isRun is true and disables them otherwise, learn_more
         * included. Null fields, meaning keys absent from the XML, are skipped.
         */
        private void updateChildSwitch(boolean isRun) {
            if (screenShotPref != null) {
                if (!isRun) {
                    screenShotPref.setEnabled(false);
                } else {
                    screenShotPref.setEnabled(true);
                }
            }
            if (closeAppPref != null) {
                if (!isRun) {
                    closeAppPref.setEnabled(false);
                } else {
                    closeAppPref.setEnabled(true);
                }
            }
            if (switchAppPref != null) {
                if (!isRun) {
                    switchAppPref.setEnabled(false);
                } else {
                    switchAppPref.setEnabled(true);
                }
            }
            if (learnMorePref != null) {
                if (!isRun) {
                    learnMorePref.setEnabled(false);
                } else {
                    learnMorePref.setEnabled(true);
                }
            }
        }

        /**
         * Sets the checked state of the screen-shot, close-app and switch-app switches from the
         * freshly reloaded settings, skipping any null field.
         */
        private void updateChildChecked() {
            if (screenShotPref != null) {
                screenShotPref.setSwitchChecked(mGestureSetting
                        .getValue("setting_screen_shot"));
            }
            if (closeAppPref != null)
                closeAppPref.setSwitchChecked(mGestureSetting
                        .getValue("setting_close_app"));
            if (switchAppPref != null)
                switchAppPref.setSwitchChecked(mGestureSetting
                        .getValue("setting_switch_app"));
        }
    }

    /**
     * Page 1 holds seven motion switches. Each row stays on screen only if the sensor checks it
     * needs pass; otherwise it is removed during onCreate. The receiver, GestureSetting and
     * enabled-state handling follow the same pattern as GestureFragment.
     */
    public static class MotionFragment extends PreferenceFragment {
        private SettingSwitchPreference callPref;
        private SettingSwitchPreference answerPref;
        private SettingSwitchPreference pocketPref;
        private SettingSwitchPreference turnPref;
        private SettingSwitchPreference alarmPref;
        private SettingSwitchPreference changeToReceiverPref;
        private SettingSwitchPreference shakePref;
        private GestureSetting mGestureSetting;
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Built before the receiver is registered, because onReceive uses it straight away.
            mGestureSetting = new GestureSetting(getActivity().getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.talletia.zgesture.refreshSetting");
            // Registered on the application context, so it stays active after the fragment's views
            // go away. It is removed only in onDestroy.
            getActivity().getApplicationContext()
                    .registerReceiver(mBroadcastReceiver, intentFilter);
            addPreferencesFromResource(R.layout.motion_setting);
            initCallPref();
            initAnswerPref();
            initPocketPref();
            initTurnPref();
            initAlarmPref();
            initChangeToReceiverPref();
            initShakePref();
            // Runs after all removals. A removed row still has a non-null field, so it is enabled
            // or disabled as well, even though it is no longer on screen.
            updateChildSwitch(Utils.isServiceRunning(getActivity().getApplicationContext()));
        }

        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Same refresh order as GestureFragment: reload first, then the checked states,
                // then the enabled state from setting_all.
                mGestureSetting.reloadSetting();
                updateChildChecked();
                updateChildSwitch(mGestureSetting.getValue("setting_all"));
            }
        };

        @Override
        public void onDestroy() {
            super.onDestroy();
            getActivity().getApplicationContext().unregisterReceiver(mBroadcastReceiver);
        }

        private void initCallPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            callPref = (SettingSwitchPreference) prefSet.findPreference("call");
            Context context = getActivity().getApplicationContext();
            // call needs both the gyroscope and the proximity sensor. answer and changetoreceiver
            // use the same pair, pocket uses gravity and proximity, turnover and alarmclock use
            // gravity alone, and shakeit uses linear acceleration alone.
            boolean available = GestureSetting.checkSensorAvailable(context, Sensor.TYPE_GYROSCOPE)
                    && GestureSetting.checkSensorAvailable(context, Sensor.TYPE_PROXIMITY);
            if (!available) {
                // When the sensors are missing, the row is removed and no listener is attached.
                // callPref still points at the detached preference.
                prefSet.removePreference(callPref);
            } else {
                if (callPref != null)
                    callPref.setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(getActivity().getApplicationContext(),
                                    TryActivity.class);
                            // Each motion row that opens TryActivity passes its own type; pocket,
                            // alarmclock and shakeit open their own activities instead.
                            intent.putExtra("type", TryActivity.TYPE_DIAL);
                            startActivity(intent);
                        }

                        @Override
                        public void onCheckedChanged(boolean isChecked) {
                            // Toggling writes the single setting_call key and saves it at once.
                            // initSwitch and updateChildChecked read the same key.
                            mGestureSetting.setValue("setting_call", isChecked);
                            mGestureSetting.writeBack();
                        }

                        @Override
                        public boolean initSwitch() {
                            return mGestureSetting.getValue("setting_call");
                        }
                    });
            }
        }

        private void initAnswerPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            answerPref = (SettingSwitchPreference) prefSet.findPreference("answer");
            Context context = getActivity().getApplicationContext();
            boolean available = GestureSetting.checkSensorAvailable(context, Sensor.TYPE_GYROSCOPE)
                    && GestureSetting.checkSensorAvailable(context, Sensor.TYPE_PROXIMITY);
            if (!available) {
                prefSet.removePreference(answerPref);
            } else {
                if (answerPref != null)
                    answerPref
                            .setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent(getActivity()
                                            .getApplicationContext(), TryActivity.class);
                                    intent.putExtra("type", TryActivity.TYPE_ANSWER);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCheckedChanged(boolean isChecked) {
                                    mGestureSetting.setValue("setting_answer", isChecked);
                                    mGestureSetting.writeBack();
                                }

                                @Override
                                public boolean initSwitch() {
                                    return mGestureSetting.getValue("setting_answer");
                                }
                            });
            }
        }

        private void initPocketPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            pocketPref = (SettingSwitchPreference) prefSet.findPreference("pocket");
            Context context = getActivity().getApplicationContext();
            boolean available = GestureSetting.checkSensorAvailable(context, Sensor.TYPE_GRAVITY)
                    && GestureSetting.checkSensorAvailable(context, Sensor.TYPE_PROXIMITY);
            if (!available) {
                prefSet.removePreference(pocketPref);
            } else {
                if (pocketPref != null)
                    pocketPref
                            .setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                                @Override
                                public void onClick() {
                                    // A click on the pocket row opens PocketModeIntroActivity with
                                    // no extras, instead of TryActivity.
                                    Intent intent = new Intent(getActivity()
                                            .getApplicationContext(), PocketModeIntroActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCheckedChanged(boolean isChecked) {
                                    mGestureSetting.setValue("setting_pocket",
                                            isChecked);
                                    mGestureSetting.writeBack();
                                }

                                @Override
                                public boolean initSwitch() {
                                    return mGestureSetting.getValue("setting_pocket");
                                }
                            });
            }
        }

        private void initTurnPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            turnPref = (SettingSwitchPreference) prefSet.findPreference("turnover");
            boolean available = GestureSetting.checkSensorAvailable(getActivity()
                    .getApplicationContext(), Sensor.TYPE_GRAVITY);
            if (!available) {
                prefSet.removePreference(turnPref);
            } else {
                if (turnPref != null)
                    turnPref.setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                        @Override
                        public void onClick() {
                            Intent intent = new Intent(getActivity().getApplicationContext(),
                                    TryActivity.class);
                            intent.putExtra("type", TryActivity.TYPE_TURN);
                            startActivity(intent);
                        }

                        @Override
                        public void onCheckedChanged(boolean isChecked) {
                            // The turnover row stores its state under setting_call_turn, a key
                            // different from its preference key. updateChildChecked reads the same
                            // key, so renaming it means changing both places.
                            mGestureSetting.setValue("setting_call_turn", isChecked);
                            mGestureSetting.writeBack();
                        }

                        @Override
                        public boolean initSwitch() {
                            return mGestureSetting.getValue("setting_call_turn");
                        }
                    });
            }
        }

        private void initAlarmPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            alarmPref = (SettingSwitchPreference) prefSet.findPreference("alarmclock");
            boolean available = GestureSetting.checkSensorAvailable(getActivity()
                    .getApplicationContext(), Sensor.TYPE_GRAVITY);
            if (!available) {
                prefSet.removePreference(alarmPref);
            } else {
                if (alarmPref != null)
                    alarmPref
                            .setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent(getActivity()
                                            .getApplicationContext(), AlarmSettingActivity.class);
                                    // A click on the alarm row opens AlarmSettingActivity with the
                                    // boolean extra enableSwitch set to true.
                                    intent.putExtra("enableSwitch", true);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCheckedChanged(boolean isChecked) {
                                    // Stored under setting_alarm_turn, the same key that
                                    // initSwitch and updateChildChecked read.
                                    mGestureSetting.setValue("setting_alarm_turn",
                                            isChecked);
                                    mGestureSetting.writeBack();
                                }

                                @Override
                                public boolean initSwitch() {
                                    return mGestureSetting.getValue("setting_alarm_turn");
                                }
                            });
            }
        }

        private void initChangeToReceiverPref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            changeToReceiverPref = (SettingSwitchPreference) prefSet
                    .findPreference("changetoreceiver");
            Context context = getActivity().getApplicationContext();
            boolean available = GestureSetting.checkSensorAvailable(context, Sensor.TYPE_GYROSCOPE)
                    && GestureSetting.checkSensorAvailable(context, Sensor.TYPE_PROXIMITY);
            if (!available) {
                prefSet.removePreference(changeToReceiverPref);
            } else {
                if (changeToReceiverPref != null)
                    changeToReceiverPref
                            .setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                                @Override
                                public void onClick() {
                                    Intent intent = new Intent(getActivity()
                                            .getApplicationContext(), TryActivity.class);
                                    intent.putExtra("type", TryActivity.TYPE_CHANGE_TO_RECEIVER);
                                    startActivity(intent);
                                }

                                @Override
                                public void onCheckedChanged(boolean isChecked) {
                                    // Stored under setting_change_to_receiver. Its sensor check
                                    // and row removal follow the same rules as call and answer.
                                    mGestureSetting.setValue(
                                            "setting_change_to_receiver", isChecked);
                                    mGestureSetting.writeBack();
                                }

                                @Override
                                public boolean initSwitch() {
                                    return mGestureSetting
                                            .getValue("setting_change_to_receiver");
                                }
                            });
            }
        }

        private void initShakePref() {
            PreferenceScreen prefSet = getPreferenceScreen();
            shakePref = (SettingSwitchPreference) prefSet.findPreference("shakeit");
            boolean available = GestureSetting.checkSensorAvailable(getActivity()
                    .getApplicationContext(), Sensor.TYPE_LINEAR_ACCELERATION);
            if (!available) {
                prefSet.removePreference(shakePref);
            } else {
                if (shakePref != null)
                    shakePref.setListener(new SettingSwitchPreference.SettingSwitchPreferenceListener() {
                        @Override
                        public void onClick() {
                            // A click on the shake row opens ShakeSettingActivity with no extras.
                            Intent intent = new Intent(getActivity().getApplicationContext(),
                                    ShakeSettingActivity.class);
                            startActivity(intent);
                        }

                        @Override
                        public void onCheckedChanged(boolean isChecked) {
                            mGestureSetting.setValue("setting_shake", isChecked);
                            mGestureSetting.writeBack();
                        }

                        @Override
                        public boolean initSwitch() {
                            return mGestureSetting.getValue("setting_shake");
                        }
                    });
            }
        }

        /**
         * Applies the same enable rule as GestureFragment.updateChildSwitch to the seven motion
         * rows, including rows already removed from the screen.
         */
        private void updateChildSwitch(boolean isRun) {
            if (callPref != null) {
                if (!isRun) {
                    callPref.setEnabled(false);
                } else {
                    callPref.setEnabled(true);
                }
            }
            if (answerPref != null) {
                if (!isRun) {
                    answerPref.setEnabled(false);
                } else {
                    answerPref.setEnabled(true);
                }
            }
            if (turnPref != null) {
                if (!isRun) {
                    turnPref.setEnabled(false);
                } else {
                    turnPref.setEnabled(true);
                }
            }
            if (pocketPref != null) {
                if (!isRun) {
                    pocketPref.setEnabled(false);
                } else {
                    pocketPref.setEnabled(true);
                }
            }
            if (alarmPref != null) {
                if (!isRun) {
                    alarmPref.setEnabled(false);
                } else {
                    alarmPref.setEnabled(true);
                }
            }
            if (changeToReceiverPref != null) {
                if (!isRun) {
                    changeToReceiverPref.setEnabled(false);
                } else {
                    changeToReceiverPref.setEnabled(true);
                }
            }
            if (shakePref != null) {
                if (!isRun) {
                    shakePref.setEnabled(false);
                } else {
                    shakePref.setEnabled(true);
                }
            }
        }

        /**
         * Copies each reloaded setting key to its switch. The key for each row must match the one
         * used in that row's init listener; for example, turnPref reads setting_call_turn.
         */
        private void updateChildChecked() {
            if (callPref != null)
                callPref.setSwitchChecked(mGestureSetting.getValue("setting_call"));
            if (answerPref != null)
                answerPref.setSwitchChecked(mGestureSetting.getValue("setting_answer"));
            if (turnPref != null)
                turnPref.setSwitchChecked(mGestureSetting
                        .getValue("setting_call_turn"));
            if (pocketPref != null)
                pocketPref.setSwitchChecked(mGestureSetting.getValue("setting_pocket"));
            if (alarmPref != null)
                alarmPref.setSwitchChecked(mGestureSetting
                        .getValue("setting_alarm_turn"));
            if (changeToReceiverPref != null)
                changeToReceiverPref.setSwitchChecked(mGestureSetting
                        .getValue("setting_change_to_receiver"));
            if (shakePref != null)
                shakePref.setSwitchChecked(mGestureSetting.getValue("setting_shake"));
        }
    }
}

/*
 * Settings screen for the alarm gesture. An optional action-bar Switch edits the
 * "setting_alarm_turn" value held by GestureSetting. The inner fragment lists two entries that
 * open TryActivity, and they are enabled only while that value is true. onCreate creates
 * GestureSetting, installs the fragment, adds the switch if allowed and then syncs the entries.
 * Each switch change writes the value back at once and re-syncs the entries.
 */
package com.talletia.zgesture.setting;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.talletia.zgesture.R;

public class AlarmSettingActivity extends PreferenceActivity {
	private AlarmSettingFragment mFragment;
	private Switch alarmSwitch;
	private GestureSetting mGestureSetting;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mGestureSetting = new GestureSetting(this);
		mFragment = new AlarmSettingFragment();
		getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
		getFragmentManager().executePendingTransactions();
		
		// When the extra is missing, the switch is shown; when it is false, there is no toggle,
		// but the entries still follow the stored value.
		boolean bEnableSwitch = getIntent().getBooleanExtra("enableSwitch", true);
		if(bEnableSwitch)
		{
			alarmSwitch = new Switch(this);
	
			// The switch starts from the stored value, not from any saved view state.
			alarmSwitch.setChecked(mGestureSetting.getValue("setting_alarm_turn"));
			alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mGestureSetting.setValue("setting_alarm_turn", isChecked);
					// Persists the change, then re-reads the stored value instead of using
					// isChecked, so the entries follow what GestureSetting now holds.
					mGestureSetting.writeBack();
					mFragment.updateChildSwitch(mGestureSetting.getValue("setting_alarm_turn"));
				}
			});
	
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.RIGHT;
			// Margin in pixels, so the gap to the right edge varies with screen density.
			layoutParams.rightMargin = 35;
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(alarmSwitch, layoutParams);
		} 
		mFragment.updateChildSwitch(mGestureSetting.getValue("setting_alarm_turn"));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Turns on the up affordance; onOptionsItemSelected handles it by finishing.
		getActionBar().setDisplayOptions(
				ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// Up simply closes this screen instead of navigating to a parent activity.
		case android.R.id.home:
			finish();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Loads R.layout.alarm_setting and wires the "alarm_cancel" and "alarm_snooze" entries to open
	 * TryActivity with TYPE_ALARM_FLIP and TYPE_ALARM_PAT respectively. Both pass enableSwitch
	 * false, so the opened screen gets no switch of its own.
	 */
	public static class AlarmSettingFragment extends PreferenceFragment {
		private Preference cancelPref;
		private Preference snoozePref;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.layout.alarm_setting);

			PreferenceScreen prefSet = getPreferenceScreen();
			cancelPref = prefSet.findPreference("alarm_cancel");
			cancelPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity().getApplicationContext(), TryActivity.class);
					intent.putExtra("type", TryActivity.TYPE_ALARM_FLIP);
					intent.putExtra("enableSwitch", false);
					startActivity(intent);
					return true;
				}
			});
			snoozePref = prefSet.findPreference("alarm_snooze");
			snoozePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity().getApplicationContext(), TryActivity.class);
					intent.putExtra("type", TryActivity.TYPE_ALARM_PAT);
					intent.putExtra("enableSwitch", false);
					startActivity(intent);
					return true;
				}
			});

		}

		/**
		 * Sets each entry's enabled state to isChecked. The null checks make a call that comes
		 * before onCreate has looked up the entries do nothing.
		 */
		private void updateChildSwitch(boolean isChecked) {
			if (cancelPref != null) {
				if (!isChecked) {
					cancelPref.setEnabled(false);
				} else {
					cancelPref.setEnabled(true);
				}
			}
			if (snoozePref != null) {
				if (!isChecked) {
					snoozePref.setEnabled(false);
				} else {
					snoozePref.setEnabled(true);
				}
			}

		}

	}
}

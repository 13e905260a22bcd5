/*
 * Shows the shake-gesture settings. An optional action-bar switch turns the "setting_shake" value
 * on or off. A fragment offers radio choices for which app a shake opens, stored as a package name
 * under "setting_shake_app_package_default". Both write through the same GestureSetting and call
 * writeBack after each change. The stored shake flag drives updateChildSwitch, which enables or
 * greys out the radio choices; it runs once at the end of onCreate whether or not the switch is
 * shown.
 */
package com.talletia.zgesture.setting;

import android.app.ActionBar;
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
import com.talletia.zgesture.tools.GLog;

import java.util.HashMap;
import java.util.Map;

public class ShakeSettingActivity extends PreferenceActivity {

	private GestureSetting mGestureSetting;
	private ShakeSettingFragment mFragment;
	private Switch shakeSwitch;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Made before super.onCreate, which re-creates a restored fragment that reads it.
		mGestureSetting = new GestureSetting(this);
		super.onCreate(savedInstanceState);
		
		mFragment = new ShakeSettingFragment();
		// commit() is asynchronous, so the transaction is run at once: the fragment's preferences
		// then exist when updateChildSwitch runs at the end of onCreate.
		getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
		getFragmentManager().executePendingTransactions();
		
		// Callers pass enableSwitch=false to leave the action-bar switch out; without the extra
		// the switch is shown.
		boolean bEnableSwitch=getIntent().getBooleanExtra("enableSwitch", true);				
		
		if(bEnableSwitch){
			shakeSwitch = new Switch(this);
			shakeSwitch.setChecked(mGestureSetting.getValue("setting_shake"));
			shakeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Stored and written back first; the fragment is then updated from the value
					// read back, not from isChecked directly.
					mGestureSetting.setValue("setting_shake", isChecked);	
					mGestureSetting.writeBack();			
					mFragment.updateChildSwitch(mGestureSetting.getValue("setting_shake"));
				}
			});
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,ActionBar.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.RIGHT;
			layoutParams.rightMargin = 35;
			getActionBar().setDisplayShowCustomEnabled(true);
			getActionBar().setCustomView(shakeSwitch, layoutParams); 
		}
		mFragment.updateChildSwitch(mGestureSetting.getValue("setting_shake"));
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar mActionBar = getActionBar();         
        // Shows the up arrow, whose press arrives as android.R.id.home in onOptionsItemSelected
        // and finishes the activity.
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bRet = false;
        switch (item.getItemId()) {         
            case android.R.id.home:
                finish();
                bRet = true;
                break;
            default:
            	bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }
	
    /**
     * Radio list of apps a shake can open; the rows are looked up by key from the shake_setting
     * resource.
     */
    public static class ShakeSettingFragment extends PreferenceFragment {
    	private GestureSetting mGestureSetting;
    	private RadioPreference flashlightPref;
    	private RadioPreference caculatorPref;
    	/**
    	 * Maps each radio row to its package name. It is the one set refreshPref walks to keep a
    	 * single row checked, and the one getPreferenceFromPackageName searches to restore the
    	 * saved choice.
    	 */
    	private HashMap<RadioPreference,String> prefMap = new HashMap<RadioPreference,String>();
        @Override
        public void onCreate( Bundle savedInstanceState )
        {
            super.onCreate( savedInstanceState );
            mGestureSetting = ((ShakeSettingActivity) getActivity()).mGestureSetting;
            addPreferencesFromResource(R.layout.shake_setting);
            PreferenceScreen prefSet = getPreferenceScreen();
            
            flashlightPref = (RadioPreference) prefSet
                    .findPreference("shake_flashlight");
            flashlightPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                        	refreshPref(flashlightPref);
                            return true;
                        }
                    });
            
            caculatorPref = (RadioPreference) prefSet
                    .findPreference("shake_caculator");
            caculatorPref
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                        	refreshPref(caculatorPref);
                            return true;
                        }
                    });
            
            prefMap.put(flashlightPref, "zte.android.flashlight");
            prefMap.put(caculatorPref, "com.android.calculator2");
                        
            
            // Restores the saved choice. If nothing is stored, or the stored package matches no
            // row, no row is checked here; a null name matches nothing because equals(null) is
            // false.
            String defaultName = mGestureSetting.getString("setting_shake_app_package_default");
            GLog.error("defaultName="+defaultName);
            RadioPreference defaultPref = getPreferenceFromPackageName(defaultName);
            GLog.error("defaultPref="+defaultPref);
            
            if(defaultName != null && defaultPref != null){
            	// This also writes the same package name back to storage.
            	refreshPref(defaultPref);
            }
        }
        
        private RadioPreference getPreferenceFromPackageName(String packageName){
        	RadioPreference defaultPref = null;
        	// Linear search over the entries; with duplicate package names the first in hash order
        	// wins, and no match returns null.
        	Object[] entryArray = prefMap.entrySet().toArray();  
            for (int i = 0; i < entryArray.length; i++) {  
                if(((Map.Entry<RadioPreference, String>)entryArray[i]).getValue().equals(packageName)){
                	defaultPref = ((Map.Entry<RadioPreference, String>)entryArray[i]).getKey();
                	break;
                }
            }
            return defaultPref;        	
        }
        
        private void refreshPref(RadioPreference currentPref){        	
        	// Null is ignored, so an unmatched lookup result can be passed straight in.
        	if(currentPref != null){
        		currentPref.setChecked(true);
        		Object[] allPrefs = prefMap.keySet().toArray();
                for (int i = 0; i < allPrefs.length; i++) {
                    // Reference comparison is enough because the keys are the same row objects
                    // held in prefMap.
                    if (allPrefs[i] != currentPref) {
                    	((RadioPreference) allPrefs[i]).setChecked(false);
                    }
                }
                String packageName = prefMap.get(currentPref); 
                // A row not in prefMap is still checked but stores nothing.
                if(packageName != null){
                	mGestureSetting.setString("setting_shake_app_package_default", packageName);
                	mGestureSetting.writeBack();
                }
        	}
        }

        /**
         * Receives the stored shake flag: false greys out both rows, true enables them, and rows
         * not yet created are skipped.
         */
        private void updateChildSwitch(boolean bEnable){
    		if(flashlightPref != null){
    			if(!bEnable){
    				flashlightPref.setEnabled(false);
    			}else{
    				flashlightPref.setEnabled(true);
    			}
    		}
    		
    		if(caculatorPref != null){
    			if(!bEnable){
    				caculatorPref.setEnabled(false);
    			}else{
    				caculatorPref.setEnabled(true);
    			}
    		}
    	} 

    }
}

/*
 * Preference row with a Switch whose state belongs to an outside SettingSwitchPreferenceListener.
 * On each bind the switch is set from initSwitch() and later toggles are forwarded to
 * onCheckedChanged. A tap on the row itself calls the listener's onClick. setListener must be
 * called before the row is bound, or the switch gets no initial value and no change listener.
 */
package com.talletia.zgesture.setting;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.talletia.zgesture.R;

public class SettingSwitchPreference extends Preference 
{
	/**
	 * Found again on every onBindView and null until the first bind, which is why setSwitchChecked
	 * checks it.
	 */
	private Switch mSwitch;
	private SettingSwitchPreferenceListener mListener;
	
	public SettingSwitchPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SettingSwitchPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.switch_preference_item_layout);
	}

	public interface SettingSwitchPreferenceListener{		
		public void onCheckedChanged(boolean bChecked);
		public boolean initSwitch();
		public void onClick();
	}
	
	public void setListener(SettingSwitchPreferenceListener l){
		mListener = l;
	}
	
	public void setSwitchChecked(boolean bChecked){
		if(mSwitch != null){
			mSwitch.setChecked(bChecked);
		}
	}
	
	@Override
	public void onBindView(View view) {		
		super.onBindView(view);
		
		mSwitch = (Switch)view.findViewById(R.id.switchWidget);
        
		if(mSwitch != null && mListener != null){
	        // Set before this bind attaches its change listener, so the initial value is not
	        // forwarded by the new listener.
	        mSwitch.setChecked(mListener.initSwitch());
	        
	        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {					
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mListener.onCheckedChanged(isChecked);
				}
			});
		}
	}

	@Override
	protected void onClick() {
		if(mListener != null){
			mListener.onClick();
		}
	}	
}

/*
 * Preference row shown with R.layout.radioview: the title and a RadioButton that shows the
 * checked state set through setChecked, on the row already bound and on every later bind.
 */
package com.talletia.zgesture.setting;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.talletia.zgesture.R;

public class RadioPreference extends Preference {
	private RadioButton mRadioButton;
	private boolean mChecked;

	public RadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.radioview);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		if (mRadioButton != null) {
			mRadioButton.setChecked(checked);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		mRadioButton = (RadioButton) view.findViewById(R.id.radiobutton);
		mRadioButton.setChecked(mChecked);
	}
}

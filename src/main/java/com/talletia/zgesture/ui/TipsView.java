/*
 * Caption bubble: a semi-transparent dark TextView, centred at the bottom of the layout and raised
 * by a tenth of the display height. setText changes its text and visibility.
 */
package com.talletia.zgesture.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TipsView extends RelativeLayout {
	private TextView tipText;
	public TipsView(Context context) {
		super(context);
		tipText = new TextView(context);
		tipText.setBackgroundColor(Color.argb(191, 24, 24, 24));
		tipText.setTextColor(Color.WHITE);
		tipText.setPadding(10, 10, 10, 10);
		tipText.setTextSize(18);
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
	    int screenHeight = wm.getDefaultDisplay().getHeight();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.setMargins(0, 0, 0, screenHeight/10);
		addView(tipText, params);
	}
	public void setText(String text){
		// A null text hides the bubble with INVISIBLE, so it keeps its place in the layout; any
		// other text shows it.
		if (text == null){
			tipText.setVisibility(View.INVISIBLE);
		}else{
			tipText.setVisibility(View.VISIBLE);
		}
		tipText.setText(text);
	}

}

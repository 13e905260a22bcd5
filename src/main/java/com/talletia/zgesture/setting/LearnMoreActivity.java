/*
 * Shows a fixed learn-more text over a background decoded from a drawable, with an action-bar Up
 * arrow that simply finishes the activity.
 */
package com.talletia.zgesture.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talletia.zgesture.R;

public class LearnMoreActivity extends Activity {
	private LinearLayout background;
	private Bitmap backgroundBmp;
	private TextView introText;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro_notry);
        
        background = (LinearLayout)findViewById(R.id.intro_bg);
        // Kept in a field so onDestroy can recycle it.
        backgroundBmp = BitmapFactory.decodeResource(getResources(), R.drawable.try_bg);
        background.setBackground(new BitmapDrawable(getResources(), backgroundBmp));
        
        introText = (TextView) findViewById(R.id.intro);
        introText.setText(R.string.learn_more_content);
        ActionBar bar = getActionBar();
 		// The mask argument limits the change to the home-as-up flag and leaves the other display
 		// options as they are.
 		bar.setDisplayOptions(
 				ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
 		
    }
    
    @Override
    protected void onDestroy() {
        // Recycled before super.onDestroy, once the background no longer needs to draw it.
        backgroundBmp.recycle();
        super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		// Up returns by finishing this activity rather than by starting a parent.
		case android.R.id.home:
			this.finish();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;	
		}
		return ret;
	}
}

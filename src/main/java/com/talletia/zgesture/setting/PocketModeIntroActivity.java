/*
 * Shows the pocket-mode help screen: an image over a decoded background and, unless the launching
 * intent passes "enableSwitch" false, an action-bar Switch bound to SETTING_POCKET. The switch is
 * created in onCreate and attached to the menu item in onCreateOptionsMenu. It is refreshed from
 * the stored setting in onStart and when the menu is built. Toggling it saves the value through
 * GestureSetting.writeBack, which also broadcasts the change.
 */
package com.talletia.zgesture.setting;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.talletia.zgesture.R;

public class PocketModeIntroActivity extends Activity {
	private LinearLayout background;
	private Bitmap backgroundBmp;
	private TextView introText;
	private ImageView imgIntro;
	private Bitmap introBmp;
	private Switch allSwitch;
	private GestureSetting mGestureSetting;
	
  
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro);
        
        introText = (TextView) findViewById(R.id.intro);
        introText.setText(R.string.intro_pocket);
        imgIntro = (ImageView) findViewById(R.id.intro_pic);
        introBmp = BitmapFactory.decodeResource(getResources(), 
        		R.drawable.help_pocket_mode);
        imgIntro.setImageBitmap(introBmp);
        // Pocket mode has no demo, so the layout's try button is hidden.
        findViewById(R.id.tryButton).setVisibility(View.GONE);
        
        background = (LinearLayout)findViewById(R.id.intro_bg);
        backgroundBmp = BitmapFactory.decodeResource(getResources(), R.drawable.try_bg);
        background.setBackground(new BitmapDrawable(getResources(), backgroundBmp));
        
        ActionBar actionBar = getActionBar();
 		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
  		actionBar.setTitle(R.string.pocket);
        mGestureSetting = new GestureSetting(this);
   
        // A missing extra counts as true, so the switch is shown by default.
        boolean enableSwitch = getIntent().getBooleanExtra(  
				"enableSwitch", true);
        if (enableSwitch) {
			allSwitch = new Switch(this);
		} 		
    }
    
    /**
     * Re-reads the setting each time the screen becomes visible, so changes made elsewhere appear
     * on the switch.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (allSwitch != null) {
			initSwitch();
		} 
    }
    
    @Override
    protected void onDestroy() {
        // Both bitmaps were decoded in onCreate and are recycled before super.onDestroy.
        backgroundBmp.recycle();
        introBmp.recycle();
        super.onDestroy();
	}
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {  
    	getMenuInflater().inflate(R.menu.main_menu, menu);
    	MenuItem menuitem = menu.findItem(R.id.main_menu);
    	if (allSwitch != null) {  
			// initSwitch runs before switchCheck, so the initial setChecked does not trigger a
			// write; the switch then replaces the menu item's view.
			allSwitch.setPadding(0, 0, 35, 0);
			initSwitch();
			switchCheck();
			menuitem.setActionView(allSwitch);
		}
    	return super.onCreateOptionsMenu(menu); 
    } 
    
	private void switchCheck() {
		if (allSwitch != null) {
			allSwitch.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// A toggle updates only the cached pocket value and then commits every switch,
					// so the other values written are the ones loaded at the last reload.
					mGestureSetting.setValue(GestureSetting.SETTING_POCKET, isChecked);
					mGestureSetting.writeBack();											
				} 
			  });
		}
	}
    
	private void initSwitch() {
		if (allSwitch != null) {
			// Reloads first, so a value changed by another process is shown instead of the cached
			// one.
			mGestureSetting.reloadSetting();
			allSwitch.setChecked(mGestureSetting.getValue(GestureSetting.SETTING_POCKET));
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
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

/*
 * Starts the gesture service whenever this receiver gets a broadcast, but only if the stored
 * "setting_all" flag is true; the service sets that flag on creation and clears it on destruction.
 */
package com.talletia.zgesture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;

public class BootBroadcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean needStart = (new GestureSetting(context)).getValue("setting_all");
		if(needStart){
			Intent service = new Intent(context, GestureService.class);
			context.startService(service);
		    GLog.debug("boot completed! start GestureService");
		}
	}

}

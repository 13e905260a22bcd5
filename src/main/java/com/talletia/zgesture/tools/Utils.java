/*
 * Static helpers around the gesture features. They collect contact names from the device and the
 * SIM, place a call, and check device state: lock screen, home screen in front, and whether the
 * gesture service runs. Others write a system property or read a product name through reflection,
 * or report user activity to the power manager. Nothing is kept between calls; the contact helpers
 * only share the list passed to them.
 */
package com.talletia.zgesture.tools;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Returns a new list with device contact names first and SIM names after; duplicates are kept,
     * and SIM entries may be null.
     */
    public static List<String> getAllContactNames(Context context){
        List<String> contactStr = new ArrayList<>();
        Log.d(TAG, "FlowManager getAllContactNames.......................");
        getLocalContactNames(context,contactStr);
        getSimContactNames(context,contactStr);
        return contactStr;
    }

    /**
     * Appends DISPLAY_NAME, column 0 of the projection, for every contact row; the other two
     * projected columns are never read.
     */
    private static void getLocalContactNames(Context context,List<String> contactStr ) {    
        Log.d(TAG, "getLocalContactNames access.......................");
        Uri contactsUri = ContactsContract.Contacts.CONTENT_URI;
        String projection[] = { ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.HAS_PHONE_NUMBER,
                ContactsContract.Contacts.LOOKUP_KEY };
        Cursor curContacts = context.getContentResolver().query(
                contactsUri, projection, null, null, null);
        if (curContacts.getCount() > 0) {
            // i is the index of the name just added, which holds only because getAllContactNames
            // passes an empty list.
            int i = 0 ;
            while (curContacts.moveToNext()) {
                Log.d(TAG,curContacts.getString(0));
                contactStr.add(curContacts.getString(0));
                Log.d(TAG, "contactStr[i]=" + contactStr.get(i).toString());
                i++;
            }
            curContacts.close();
        } else {
            curContacts.close();
        }
        Log.d(TAG,"getLocalContactNames end, contactStr.size()="+contactStr.size());
    }
    private static void getSimContactNames(Context context,List<String> contactStr) {
        Log.d(TAG, "getSimContactNames access.......................");
        TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any SIM state other than ready, such as absent or locked, skips the SIM lookup and
        // leaves the list unchanged.
        if (mTelephonyManager.getSimState() != TelephonyManager.SIM_STATE_READY) {
            Log.e(TAG, "FlowManager getSimContactNames....non SIM_STATE_READY");
            return;
        }
        try{
            Uri uri = Uri.parse("content://icc/adn");
            Cursor curContacts = context.getContentResolver().query(
                    uri, null, null, null, null);
            if (curContacts != null){
                while (curContacts.moveToNext()) {
                    // Any exception from the query or a row read is caught below and logged at
                    // info level; names appended before it stay in the list.
                    String name = curContacts.getString(curContacts.getColumnIndex("name"));
                    Log.d(TAG, "getSimContactNames, name="+name);
                    contactStr.add(name);
                }
            	curContacts.close();
            }
        }catch (Exception e) {
            Log.i(TAG,e.toString());
        } 
        
        Log.d(TAG,"getSimContactNames end, contactStr.size()="+contactStr.size());
    }
    
    public static void call(Context context,String phoneNum){
        // Null or empty numbers are ignored, so no bare tel: URI is started.
        if(phoneNum == null || phoneNum.isEmpty()){
            return;
        }
        
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNum));
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context such as a service start the call;
        // ACTION_CALL dials directly instead of opening the dialer.
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(callIntent);

    }
    
	public static boolean isLockScreenState(Context context) {
		KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// True while the keyguard restricts input, as when the lock screen is showing.
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}
	
    public static boolean isInLauncher(Context context){
        // 获得桌面组件  
        PackageManager pm = context.getPackageManager();  
        // Resolves which activity handles the home intent, then compares its package and class
        // with the top activity of the most recent task. A null home result or no tasks gives
        // false.
        ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).resolveActivityInfo(pm, 0);
      	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);  
        if(homeInfo != null && tasks != null && tasks.size() > 0 
        	&& homeInfo.packageName.equals(tasks.get(0).topActivity.getPackageName())  
        	&& homeInfo.name.equals(tasks.get(0).topActivity.getClassName()))  
        {  
            return true;
        }
        return false;
    }
    
    public static boolean isServiceRunning(Context context){
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);  
        // Scans up to 999 running services for the gesture service by class name only; the package
        // is not compared.
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(999); 
        
        for(int i = 0; i < serviceList.size(); i++){
            if(serviceList.get(i).service.getClassName().equals("com.talletia.zgesture.GestureService")){
            	
                return true;
            }
        }
        return false;
    }
    
    
    /**
     * Calls the first public method named set on the hidden SystemProperties class with the fixed
     * key and the given value; failures are only printed.
     */
    public static void setEnableScreenTouchIntercept(String enable) {
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            Method methods[] = SystemProperties.getMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals("set")) {
                    methods[i]
                            .invoke(null,
                                    new Object[] { "persist.sys.zte.screenshot",
                                            enable });
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static void touchScreen(Context context){
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Reporting user activity at the current uptime resets the screen-off timer as a touch
        // would; false lets the lights change as usual.
        pm.userActivity(SystemClock.uptimeMillis(), false);
    }
    
	/**
	 * Creates the config class through its public no-argument constructor and returns the result
	 * of the first declared method named getProductName. Returns null when the class, constructor
	 * or method is missing, or when any call throws.
	 */
	public static String getProductName()
	{
		try {
			Class<?> cls = Class.forName("com.talletia.config.zteConfig");
			Method m[] = cls.getDeclaredMethods();
			cls.getDeclaredFields();
			Constructor<?> ct = cls.getConstructor();
			Object config = ct.newInstance();
			for (int i = 0; i < m.length; i++) {
				if (m[i].getName().equals("getProductName")) {
					return (String) m[i].invoke(config);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

/*
 * Keeps a system screen-touch intercept flag in step with three gesture settings. While any of
 * those settings is on and some installed package is an alert app per MultitouchApp, it polls the
 * foreground task every TIMER milliseconds. When the top package changes to an alert app that
 * should still be warned about, it shows a system dialog that can switch the three settings off or
 * stop reminders for that app. Settings-refresh and package-change broadcasts both rerun the same
 * check, so polling starts or stops as settings or installed apps change, and destory undoes all
 * of it.
 */
package com.talletia.zgesture;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.talletia.zgesture.data.MultitouchApp;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.Utils;

import java.util.List;

public class MultitouchInterceptManager {
    /**
     * Single shared instance, created lazily by getInstance and cleared by destory, so the next
     * getInstance builds a fresh one.
     */
    private static MultitouchInterceptManager mInstance;
    private Context context;
    /**
     * Top package seen at the latest poll; the "no remind" checkbox applies its choice to this
     * package.
     */
    private String curPackageName;
    /**
     * Stays null until the first poll, so the first alert app seen at the top triggers the check.
     */
    private String lastPackageName;
    
    /**
     * Milliseconds between polls, and also the delay before the first poll after polling starts.
     */
    private static int TIMER = 2000;
    /**
     * Bound to the looper of the thread that builds the manager, so the polling Runnable runs on
     * that thread.
     */
    private Handler handler = new Handler();
    // Polls the foreground task and warns when an app that conflicts with the gestures comes to front.
    private Runnable disableMultitouchGestureTester = new Runnable() {
        
        @Override
        public void run() {
            ActivityManager activityManager =
                    (ActivityManager) GestureService.getContext().getSystemService(
                            Context.ACTIVITY_SERVICE);
            // Asks only for the topmost task, whose top activity gives the foreground package.
            List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
            if (runningTaskInfo != null && runningTaskInfo.size() > 0) {
                curPackageName = runningTaskInfo.get(0).topActivity.getPackageName();
                // The alert check runs only when the top package differs from the previous poll;
                // staying in one alert app across many polls shows the dialog once, while leaving
                // and returning checks it again.
                if (lastPackageName == null || !lastPackageName.equals(curPackageName)) {
                    // task changed.
                    if (multitouchApp.isAlertApp(curPackageName)
                            && multitouchApp.shouldShowAlertDialog(runningTaskInfo.get(0).topActivity.getPackageName())) {

                        showAlertDialog();
                    }
                }
                lastPackageName = runningTaskInfo.get(0).topActivity.getPackageName();
            }

            // Reschedules itself, so polling continues until removeCallbacks is called.
            handler.postDelayed(disableMultitouchGestureTester,
                    TIMER);
        }
    };
    
    /**
     * Kept so that a dialog already showing is not stacked with a second one.
     */
    private AlertDialog alertDialog;

    private MultitouchApp multitouchApp;
    private GestureSetting mGestureSetting;

    private MultitouchInterceptManager(Context context) {
        GLog.debug("MultitouchInterceptManager");
        this.context = context;
        this.multitouchApp = new MultitouchApp(context);
        mGestureSetting = new GestureSetting(context);

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.talletia.zgesture.refreshSetting");
        // Both receivers are registered on the constructor's context, and destory unregisters them
        // from that same context.
        context.registerReceiver(switchBroadcast, intentfilter);
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        appFilter.addDataScheme("package");
        context.registerReceiver(appInstalledBroadcast, appFilter);

        // The flag is "1" when any of the three gestures is on and "0" when all are off;
        // switchBroadcast repeats this rule.
        if(mGestureSetting.getValue("setting_screen_shot") 
                || mGestureSetting.getValue("setting_switch_app") 
                || mGestureSetting.getValue("setting_close_app")) {
            Utils.setEnableScreenTouchIntercept("1");
        } else {
            Utils.setEnableScreenTouchIntercept("0");
        }
        ifNeedCheckMultitouchApp();

    }

    /**
     * Returns null for a null context. Once the instance exists, later calls ignore their context
     * argument.
     */
    public static MultitouchInterceptManager getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (mInstance == null) {
            mInstance = new MultitouchInterceptManager(context);
        }
        return mInstance;
    }

    public void destory() {
        GLog.debug("MultitouchInterceptManager destory");
        context.unregisterReceiver(switchBroadcast);
        context.unregisterReceiver(appInstalledBroadcast);
        Utils.setEnableScreenTouchIntercept("0");
        stopCheckMultitouchApp();
        mInstance = null;
    }

    private void startCheckMultitouchApp() {
        // Removing pending callbacks first keeps repeated calls from starting parallel polling
        // chains.
        handler.removeCallbacks(disableMultitouchGestureTester);
        handler.postDelayed(disableMultitouchGestureTester,
                TIMER);
    }
    
    private void stopCheckMultitouchApp() {
        handler.removeCallbacks(disableMultitouchGestureTester);
    }


    /**
     * The first installed alert app is enough to start polling. If there is none, or all three
     * gestures are off, polling stops. If the package list is null, polling is left as it was.
     */
    private void ifNeedCheckMultitouchApp() {
        if(mGestureSetting.getValue("setting_screen_shot") 
                || mGestureSetting.getValue("setting_switch_app") 
                || mGestureSetting.getValue("setting_close_app")) {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            if (packages != null) {
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    if (packageInfo == null) {
                        continue;
                    }
                    if (multitouchApp.isAlertApp(packageInfo.packageName)) {
                        startCheckMultitouchApp();
                        return;
                    }
                }
                stopCheckMultitouchApp();
            }
        } else {
            stopCheckMultitouchApp();
        }
    }

    private void showAlertDialog() {
        // Returns early while the previous dialog is still visible.
        if(alertDialog != null && alertDialog.isShowing()) {
            return;
        }
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.multitouchapp_dialog, null);
        CheckBox no_remindBox = (CheckBox) view.findViewById(R.id.no_remind);
        no_remindBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads curPackageName when the box is toggled, so the choice applies to the
                // package seen at the latest poll.
                multitouchApp.setNoRemind(curPackageName,isChecked);
            }
        });

        alertDialog = new AlertDialog.Builder(context)
                .create();
        // A system dialog window type lets the dialog appear over other apps, since the context
        // here need not be an activity.
        alertDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_DIALOG);
        alertDialog.setView(view);
        alertDialog.setTitle(context.getResources().getString(R.string.better_exp_title));
        alertDialog.setButton(android.content.DialogInterface.BUTTON_POSITIVE, 
                context.getResources().getString(R.string.better_exp_closegesture),
                new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Turns off all three gestures and saves them. This handler does not itself change
                // the intercept flag or polling.
                mGestureSetting.setValue("setting_screen_shot",false);
                mGestureSetting.setValue("setting_switch_app",false);
                mGestureSetting.setValue("setting_close_app", false);
                mGestureSetting.writeBack();
                alertDialog.dismiss();
            }
        });
        alertDialog.setButton(android.content.DialogInterface.BUTTON_NEGATIVE, 
                context.getResources().getString(R.string.better_exp_cancel),
                new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }
    

    private BroadcastReceiver switchBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads first so the values read below reflect settings saved elsewhere before the
            // refresh broadcast.
            mGestureSetting.reloadSetting();
            
            if(mGestureSetting.getValue("setting_screen_shot") 
                    || mGestureSetting.getValue("setting_switch_app") 
                    || mGestureSetting.getValue("setting_close_app")) {
                Utils.setEnableScreenTouchIntercept("1");
            } else {
                Utils.setEnableScreenTouchIntercept("0");
            }
            ifNeedCheckMultitouchApp();
        }
    };

    private BroadcastReceiver appInstalledBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the intent action rather than the package name. Any add, change, replace or
            // remove rescans the installed packages.
            GLog.error("app installed!name="+intent.getAction());
            ifNeedCheckMultitouchApp();
        }
    };

}

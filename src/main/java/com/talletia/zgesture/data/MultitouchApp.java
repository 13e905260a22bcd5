/*
 * Decides whether a foreground component belongs to a fixed list of multitouch-heavy apps and
 * whether the user still wants an alert for it. isAlertApp matches package names, while
 * shouldShowAlertDialog and setNoRemind read and write a per-component boolean in the shared
 * preferences file no_remind_app_list, opened in multi-process mode so other processes see the
 * same values.
 */
package com.talletia.zgesture.data;

import android.content.Context;
import android.content.SharedPreferences;

public class MultitouchApp {
    private static String[] multitouchAppPackages = {
            "com.halfbrick.fruitninja",
            "com.gamestar.pianoperfect",
            "com.cat.pianocnperfect",
            "ly.pp.justpiano",
            "com.tencent.game.RM",
            "com.jiezouwang.game.mg",
            "com.tapulous.taptaprevenge4",
            "com.rexsee.kkc.s76844",
            "com.redatoms.games.beatmasterpad",
            "com.ledong.musicbox",
            "com.bti.myPiano"
    };
    private Context context;

    public MultitouchApp(Context c) {
        context = c;
    }

    /**
     * Uses a substring match, so any component string that contains a listed package name counts,
     * such as a flattened package/class name; null returns false.
     */
    public boolean isAlertApp(String component) {
        if (component != null) {
            for (int i = 0; i < multitouchAppPackages.length; i++) {
                if (component.contains(multitouchAppPackages[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Shows the alert unless the component's stored flag is true; a missing key defaults to false,
     * so unknown components still get the alert.
     */
    public boolean shouldShowAlertDialog(String componentInfo) {
        if (componentInfo != null) {
            SharedPreferences spf = context.getSharedPreferences("no_remind_app_list", Context.MODE_MULTI_PROCESS);
            if (spf != null) {
                return !spf.getBoolean(componentInfo, false);
            } else {
                return true;
            }
        }else{
            return false;
        }
    }

    public void setNoRemind(String componentInfo, boolean noRemind) {
        if (componentInfo != null) {
            SharedPreferences spf = context.getSharedPreferences("no_remind_app_list", Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = spf.edit();
            editor.putBoolean(componentInfo, spf.getBoolean("no_remind", noRemind));
            // commit writes synchronously before returning.
            editor.commit();
        }
    }
}

/*
 * Describes an app task for a task list: its resolved activity, launch intent, ids, label and
 * icon. createTaskDescription builds one by copying and reflagging the task's intent and resolving
 * it through the package manager of GestureService's context. It returns null when nothing
 * resolves or the label is empty. isHomeTask compares an intent's component with the activity that
 * currently answers the home intent. The no-argument constructor yields a placeholder whose null
 * resolveInfo makes isNull true.
 */
package com.talletia.zgesture.data;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.talletia.zgesture.GestureService;

public final class TaskDescription {
    public boolean mLoaded;
    public ResolveInfo resolveInfo;
    public CharSequence description;
    public Intent launchIntent;
    public int persistentId;
    public int taskId;
    public Drawable mIcon;
    public String mLabel;
    public Bitmap mThumbnail;
    public String packageName;
    public String className;


    public static boolean isHomeTask(Intent baseIntent) {
        Intent intent = new Intent(baseIntent);
        PackageManager packageManager = GestureService
                .getContext().getPackageManager();
        // Resolves whichever activity handles MAIN/HOME right now; a task counts as home only when
        // both its package and class name equal that activity's.
        ActivityInfo homeInfo = new Intent(Intent.ACTION_MAIN).addCategory(
                Intent.CATEGORY_HOME).resolveActivityInfo(packageManager, 0);
        return ((homeInfo != null)
                && (homeInfo.packageName.equals(intent.getComponent().getPackageName())) && (
                homeInfo.name.equals(intent.getComponent().getClassName())));
    }

    public static TaskDescription createTaskDescription(boolean needIconAndTitle,
                                                        int taskId, int pid, Intent intent,
                                                        ComponentName componentName, CharSequence charsequence) {
        // Works on a copy so the caller's intent keeps its own component and flags.
        Intent launchIntent = new Intent(intent);
        if (componentName != null)
            launchIntent.setComponent(componentName);
        PackageManager packageManager = GestureService.getContext().getPackageManager();
        // clear FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, set FLAG_ACTIVITY_NEW_TASK
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED & launchIntent.getFlags());
        TaskDescription taskdescription;
        ResolveInfo resolveinfo = packageManager.resolveActivity(launchIntent, 0);
        Drawable drawable;
        String title;
        ActivityInfo activityinfo;
        if (resolveinfo == null) {
            taskdescription = null;
        } else {
            activityinfo = resolveinfo.activityInfo;
            // The label is loaded even when no icon is requested, because an empty label is what
            // rejects the task.
            title = activityinfo.loadLabel(packageManager).toString();
            drawable = null;
            if (needIconAndTitle) {
                drawable = activityinfo.loadIcon(packageManager);
            }
            if (title == null || title.length() <= 0) {
                taskdescription = null;
            } else {
                taskdescription = new TaskDescription(taskId, pid, resolveinfo, launchIntent,
                        activityinfo.packageName, activityinfo.name, charsequence, drawable, title);
            }
        }
        return taskdescription;
    }

    public TaskDescription(int taskid, int pid, ResolveInfo resolveinfo,
                    Intent intent, String pkgName, String clsName,
                    CharSequence desc, Drawable icon, String label) {
        resolveInfo = resolveinfo;
        launchIntent = intent;
        taskId = taskid;
        persistentId = pid;
        mIcon = icon;
        description = desc;
        packageName = pkgName;
        className = clsName;
        mLabel = label;
    }

    /**
     * Compares by label only, so two tasks with the same label are equal even when their task ids
     * differ.
     */
    public boolean compare(TaskDescription other) {
        return (other != null)
                && (other.mLabel.equals(this.mLabel));
    }

    public boolean isNull() {
        if (this.resolveInfo == null) {
            return true;
        }
        return false;
    }

    public TaskDescription() {
        resolveInfo = null;
        launchIntent = null;
        // The -1 ids mark a placeholder with no real system task behind it.
        taskId = -1;
        persistentId = -1;
        description = null;
        packageName = null;
    }
}

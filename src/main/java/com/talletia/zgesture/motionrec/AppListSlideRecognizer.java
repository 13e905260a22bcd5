/*
 * Turns a three-finger swipe into switching between recent tasks or closing the foreground task,
 * and shows the result in a system overlay icon strip. handleMotion records the start points on
 * down and pointer-down, arms bHandle once three pointers are down, and on each move compares the
 * current points with the start points in judgeAppListSlideRecognizer. A detected swipe either
 * goes out as a broadcast, while a demo activity is on top, or, if enabled in GestureSetting, goes
 * to switchApp. switchApp refreshes taskList and launches or removes a neighbouring task. The
 * overlay is created, refreshed and removed only through mHandler messages, and the receivers
 * registered in the constructor stay registered until finish() is called.
 */
package com.talletia.zgesture.motionrec;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.talletia.zgesture.R;
import com.talletia.zgesture.data.TaskDescription;
import com.talletia.zgesture.setting.GestureSetting;
import com.talletia.zgesture.tools.GLog;
import com.talletia.zgesture.tools.Utils;
import com.talletia.zgesture.ui.IconListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AppListSlideRecognizer extends MotionBaseRecognizer {
	/**
	 * Pointer count the gesture needs: pointerCount is clamped to it, and arming requires exactly
	 * this many, so a fourth finger neither blocks nor alters recognition.
	 */
	private static final int MAX_TOUCHPOINTS = 3;
	/**
	 * Set when the third pointer lands and cleared on ACTION_UP and after any detected swipe. A
	 * gesture therefore fires at most one action until three pointers go down again.
	 */
	private boolean bHandle;
	/**
	 * Ordered recent non-home tasks used for left and right navigation. It persists across
	 * gestures and is reconciled with the system list in refreshTaskList rather than rebuilt, so
	 * neighbour order stays stable; its positions match the icon positions in the overlay.
	 */
	private ArrayList<TaskDescription> taskList = new ArrayList<TaskDescription>();
	/**
	 * Display size, re-read on the configuration broadcast; the swipe thresholds and the overlay
	 * size are fractions of these values.
	 */
	private int screenWidth;
	private int screenHeight;
	private IconListView iconListView;
	private AbsoluteLayout mBackGround;
	public static final int DIR_RIGHT=1;
	public static final int DIR_LEFT=2;
	public static final int DIR_UP=3;
	public static final int DIR_DOWN=4;
	/**
	 * Start points of pointers 0, 1 and 2, captured on down and pointer-down; the New points below
	 * hold the latest positions seen during a move.
	 */
	private Point firOldPoint = new Point();
	private Point secOldPoint = new Point();
	private Point thiOldPoint = new Point();
	private Point firNewPoint = new Point();
	private Point secNewPoint = new Point();
	private Point thiNewPoint = new Point();
	/**
	 * Message codes for mHandler: arg1 carries the icon index to focus, and for MSG_REMOVE_FOCUS
	 * arg2 carries the taskList index to drop.
	 */
	private static final int MSG_ADD_TIP = 1;
	private static final int MSG_CHANGE_FOCUS = 2;
	private static final int MSG_REMOVE_FOCUS = 3;
	private static final int MSG_REMOVE_TIP = 4;
	/** Flags used when relaunching a recent task from its base intent. */
	private static final int START_TASK_INTENT_FLAGS = Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
			| Intent.FLAG_ACTIVITY_TASK_ON_HOME;
	/**
	 * Reloaded on the refreshSetting broadcast; its "setting_close_app" value gates the vertical
	 * swipes and "setting_switch_app" gates the horizontal ones.
	 */
	private GestureSetting mGestureSetting;

	/**
	 * Reads the display size once and registers both receivers on mContext, so every instance
	 * needs exactly one finish() call to unregister them.
	 */
	public AppListSlideRecognizer(Context context) {
		mContext = context;
		WindowManager winManager = ((WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE));
		screenHeight = winManager.getDefaultDisplay().getHeight();
		screenWidth = winManager.getDefaultDisplay().getWidth();
		mGestureSetting=new  GestureSetting(mContext);
		IntentFilter orientationFilter = new IntentFilter();
		orientationFilter.addAction("com.talletia.zgesture.onConfigurationChanged");
		mContext.registerReceiver(orientationChangeReceiver,
				orientationFilter);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.talletia.zgesture.refreshSetting");
		mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private BroadcastReceiver	mBroadcastReceiver=new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			mGestureSetting.reloadSetting();
	}};
	
	
	/**
	 * The overlay was laid out for the old screen size, so it is queued for removal and the size
	 * is re-read; the next swipe then builds the overlay and computes thresholds with the new
	 * dimensions.
	 */
	private BroadcastReceiver orientationChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msgReove = new Message();
			msgReove.what = MSG_REMOVE_TIP;
			mHandler.sendMessage(msgReove);
			WindowManager winManager = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE));
			screenHeight = winManager.getDefaultDisplay().getHeight();
			screenWidth = winManager.getDefaultDisplay().getWidth();

		}
	};

	/**
	 * The only place the overlay is built or changed. MSG_ADD_TIP creates the overlay if needed
	 * and renders the icons. MSG_CHANGE_FOCUS only re-renders with a new focus. MSG_REMOVE_FOCUS
	 * drops one task first. Every render rebuilds all icons from taskList.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int index = msg.arg1;
			switch (msg.what) {
			case MSG_ADD_TIP:
				addTipView();
				if (iconListView != null) {
					iconListView.setIconList(generateIconList(),index);
				}
				break;
			case MSG_CHANGE_FOCUS:
				if (iconListView != null) {
			        iconListView.setIconList(generateIconList(),index);
				}
				break;
			case MSG_REMOVE_FOCUS:
				int remove = msg.arg2;
				// The message is posted 300 ms earlier, so the index is checked against the
				// current list size before removing.
				if (remove < taskList.size()) {
					taskList.remove(remove);
					if (iconListView != null) {
		             iconListView.setIconList(generateIconList(), index);
					}
				}
				break;
			case MSG_REMOVE_TIP:
				removeTipView();
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Each part is created only when absent, so repeated MSG_ADD_TIP messages reuse the same
	 * window. The window covers the whole screen, and the icon strip takes the top eighth; for
	 * example, with screenHeight 1920 the strip is 240 px tall.
	 */
	private void addTipView() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		if (mBackGround == null) {
			mBackGround = new AbsoluteLayout(mContext);
			WindowManager.LayoutParams p = new WindowManager.LayoutParams();
			p.gravity = Gravity.LEFT | Gravity.TOP;
			p.width = screenWidth;
			p.height = screenHeight;
			p.format = PixelFormat.TRANSLUCENT;
			p.flags =  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
			p.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
			wm.addView(mBackGround, p);
		}
		if (iconListView == null) {
			iconListView = new IconListView(mContext,0);
			AbsoluteLayout.LayoutParams tipParams = new AbsoluteLayout.LayoutParams(
					screenWidth, screenHeight / 8, 0, 0);
			mBackGround.addView(iconListView, tipParams);
		}
	}

	/**
	 * Clears the children and nulls iconListView before removing the window, so the next
	 * addTipView rebuilds both. Does nothing when no overlay is shown.
	 */
	private void removeTipView() {
		if (mBackGround != null) {
			mBackGround.removeAllViews();
			iconListView = null;
		}
		if (mBackGround != null) {
			WindowManager wm = (WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(mBackGround);
			mBackGround = null;
		}
	}

	@Override
	public int handleMotion(MotionEvent event) {
		int pointerCount = event.getPointerCount();
		if (pointerCount > MAX_TOUCHPOINTS)
			pointerCount = MAX_TOUCHPOINTS;
		if (Utils.isLockScreenState(mContext) || Utils.isInLauncher(mContext))
			return RET_NOT_RECOG;
		if(isInScreenShot())
			return RET_NOT_RECOG;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Only pointer 0 is recorded here; the other start points are taken when their
			// pointers go down.
			firOldPoint = new Point((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			bHandle = false;
			break;
		// Every extra pointer-down re-reads pointer 1, and pointer 2 when three are down, so the
		// start points reset to the current positions whenever a finger joins. Reading an index
		// the event lacks throws IllegalArgumentException, which is caught.
		case MotionEvent.ACTION_POINTER_DOWN:
			try {
				secOldPoint = new Point((int) event.getX(1),
						(int) event.getY(1));
				if (pointerCount == MAX_TOUCHPOINTS) {
					thiOldPoint = new Point((int) event.getX(2),
							(int) event.getY(2));
					bHandle = true;
				}
			} catch (IllegalArgumentException e) {
				// pointer index not available in this event; ignore
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// If a pointer index is missing, the earlier new point is kept and the check still
			// runs. thiNewPoint is only updated while three pointers are present.
			if (bHandle) {
				try {
					firNewPoint = new Point((int) event.getX(0), (int) event
							.getY(0));
					secNewPoint = new Point((int) event.getX(1), (int) event
							.getY(1));
					if (pointerCount == MAX_TOUCHPOINTS) {
						thiNewPoint = new Point((int) event.getX(2),
								(int) event.getY(2));
					}
				} catch (IllegalArgumentException e) {
					// pointer index not available in this event; ignore
				}
				judgeAppListSlideRecognizer();
			}
			break;
		}
		return RET_NOT_RECOG;
	}

	private boolean isInDemo(){
		boolean ret=false;
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(tasks!=null&&tasks.size()!=0){
			ret=tasks.get(0).topActivity.getClassName().equals("com.talletia.zgesture.setting.CloseAppDemoActivity")||tasks.get(0).topActivity.getClassName().equals("com.talletia.zgesture.setting.SwitchAppDemoActivity");
		}
		return ret;
	}
	private boolean isInScreenShot(){
		boolean ret=false;
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if(tasks!=null&&tasks.size()!=0){
			ret=tasks.get(0).topActivity.getClassName().equals("com.talletia.zgesture.ui.CropEditActivity");
		}
		return ret;
	}
	/**
	 * All three pointers must pass the threshold in the same direction, and vertical is tested
	 * before horizontal, so a diagonal swipe counts as down or up. With a 1080x1920 screen,
	 * vertical needs more than 240 px per finger and horizontal more than 180 px. bHandle is
	 * cleared even when the setting disables the action.
	 */
	private void judgeAppListSlideRecognizer() {
		if (firNewPoint.y - firOldPoint.y > screenHeight / 8
				&& secNewPoint.y - secOldPoint.y > screenHeight / 8
				&& thiNewPoint.y - thiOldPoint.y > screenHeight / 8) {
			if(isInDemo()){
				notifyApp(DIR_DOWN);
			}else if(mGestureSetting.getValue("setting_close_app")){
				switchApp(DIR_DOWN);
			}
			bHandle = false;
		} else if (firOldPoint.y - firNewPoint.y > screenHeight / 8
				&& secOldPoint.y - secNewPoint.y > screenHeight / 8
				&& thiOldPoint.y - thiNewPoint.y > screenHeight / 8) {
			if(isInDemo()){
				notifyApp(DIR_UP);
			}else if(mGestureSetting.getValue("setting_close_app"))
			switchApp(DIR_UP);
			bHandle = false;
		} else if (firNewPoint.x - firOldPoint.x > screenWidth / 6
				&& secNewPoint.x - secOldPoint.x > screenWidth / 6
				&& thiNewPoint.x - thiOldPoint.x > screenWidth / 6) {
			if(isInDemo()){
				notifyApp(DIR_RIGHT);
			}else if(mGestureSetting.getValue("setting_switch_app"))
			switchApp(DIR_RIGHT);
			bHandle = false;
		} else if (firOldPoint.x - firNewPoint.x > screenWidth / 6
				&& secOldPoint.x - secNewPoint.x > screenWidth / 6
				&& thiOldPoint.x - thiNewPoint.x > screenWidth / 6) {
			if(isInDemo()){
				notifyApp(DIR_LEFT);
			}else if(mGestureSetting.getValue("setting_switch_app"))
			switchApp(DIR_LEFT);
			bHandle = false;
		}
	}
	
	/**
	 * Sends action "AppListSlideRecognizer" with a DIR_* value in the "dir" extra, so demo
	 * activities can react without any real task being switched or closed.
	 */
	private void notifyApp(int direction){
		Intent intent = new Intent();
		intent.setAction("AppListSlideRecognizer");
		intent.putExtra("dir", direction);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Looks at up to three recent tasks, skips index 0 (the newest), and returns the taskList
	 * position of the first non-home task found there, or -1. Example: recent [A, home, B] and
	 * taskList [X, B, Y] gives 1, so a new task is inserted at 2.
	 */
	private int getLastTaskIndex() {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(
				3, ActivityManager.RECENT_IGNORE_UNAVAILABLE);

		for (int i = 1; i < recentTasks.size(); i++) {
			if (!TaskDescription.isHomeTask(recentTasks.get(i).baseIntent)) {
				for (int j = 0; j < taskList.size(); j++) {
					if (taskList.get(j).persistentId == recentTasks.get(i).persistentId) {
						return j;
					}
				}
			}

		}

		return -1;

	}

	/**
	 * Builds newList from up to 999 recent tasks, dropping null descriptions, and removes taskList
	 * entries whose className no longer appears. It then walks newList from oldest to newest,
	 * updating matches in place and inserting unmatched non-home tasks. Matching is by className,
	 * so two tasks of one class share a single slot.
	 */
	private void refreshTaskList() {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(
				999,
				ActivityManager.RECENT_IGNORE_UNAVAILABLE);
		ArrayList<TaskDescription> newList = new ArrayList<TaskDescription>();
		for (int i = 0; i < recentTasks.size(); i++) {
			TaskDescription tds = TaskDescription.createTaskDescription(true,
					recentTasks.get(i).id,
					recentTasks.get(i).persistentId,
					recentTasks.get(i).baseIntent,
					recentTasks.get(i).origActivity,
					recentTasks.get(i).description);
			if (tds != null){
				newList.add(tds);
			}
		}
		// Walks backwards so that removing by index does not skip the next element.
		for (int i = taskList.size() - 1; i >= 0; i--) {
			boolean validTask = false;
			for (int j = 0; j < newList.size(); j++) {
				if (newList.get(j).className.equals(taskList.get(i).className)) {
					validTask = true;
					break;
				}
			}
			if (!validTask) {
				taskList.remove(i);
			}
		}
		for (int newIndex = newList.size() - 1; newIndex >= 0; newIndex--) {
			TaskDescription tds = newList.get(newIndex);
			if (!TaskDescription.isHomeTask(tds.launchIntent)) {
				int foundIndex = -1;
				for (int i = 0; i < taskList.size(); i++) {
					if (tds.className.equals(taskList.get(i).className)) {
						// Keeps the icon already held for this slot; ids, intent and label come
						// from the fresh entry, so taskId and persistentId track the live task.
						taskList.set(i, new TaskDescription(tds.taskId,
								tds.persistentId,
								tds.resolveInfo, tds.launchIntent,
								tds.packageName, tds.className,
								tds.description, taskList.get(i).mIcon,tds.mLabel));
						foundIndex = i;
						break;
					}
				}
				// new activity ,add to task list
				if (foundIndex == -1) {

					// A new task goes just after the task used before the current one, or at the
					// end if none is found.
					int oldIndex = getLastTaskIndex();
					if (oldIndex >=0) {
						taskList.add(oldIndex + 1, tds);
					} else {
						taskList.add(tds);
					}

				}
			}
		}
	}

	/**
	 * Finds the foreground task by matching the first running task's id against persistentId; if
	 * there is no match, nothing happens at all. Pending overlay messages are cleared so an
	 * earlier gesture's delayed removal or focus change cannot act on the new state. The overlay
	 * is then shown focused on j and removal is scheduled at 1500 ms.
	 */
	private void switchApp(int direction) {
		refreshTaskList();
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = am
				.getRunningTasks(2);
		for (int j = 0; j < taskList.size(); j++) {
			if (runningTaskInfos.get(0).id == taskList.get(j).persistentId) {
				Log.e("zgesture","direction="+direction+" tasksize="+taskList.size()+" find task "+j+" "+taskList.get(j).packageName);
				mHandler.removeMessages(MSG_ADD_TIP);
				mHandler.removeMessages(MSG_REMOVE_TIP);
				mHandler.removeMessages(MSG_CHANGE_FOCUS);
				mHandler.removeMessages(MSG_REMOVE_FOCUS);
				Message msgAdd = new Message();
				msgAdd.what = MSG_ADD_TIP;
				msgAdd.arg1=j;
				mHandler.sendMessage(msgAdd);

				Message msgReove = new Message();
				msgReove.what = MSG_REMOVE_TIP;
				mHandler.sendMessageDelayed(msgReove, 1500);
				
				// Right starts the previous task (j-1) and left starts the next (j+1); at either
				// end only the overlay appears. Up and down close the current task and bring
				// forward the next one when j is 0, otherwise the previous one.
				switch (direction) {
				case DIR_RIGHT:
					if (j != 0) {
						startPreviousActivity(taskList.get(j-1));
						Message msgChange = new Message();
						msgChange.what = MSG_CHANGE_FOCUS;
						msgChange.arg1=j-1;
						mHandler.sendMessageDelayed(msgChange, 300);
					}
					break;
				case DIR_LEFT:
					if (j != taskList.size()-1) {
						startNextActivity(taskList.get(j+1));
						Message msgChange = new Message();
						msgChange.what = MSG_CHANGE_FOCUS;
						msgChange.arg1=j+1;
						mHandler.sendMessageDelayed(msgChange, 300);
					}
					break;
				case DIR_UP:
					if (taskList.size() == 1) {
						closeActivity(taskList.get(j), null,null);
						Message msgChange = new Message();
						msgChange.what = MSG_REMOVE_FOCUS;
						// With a single task nothing remains to focus, so arg1 is -1 while index j
						// is still dropped.
						msgChange.arg1=-1;
						msgChange.arg2 = j;
						mHandler.sendMessageDelayed(msgChange, 300);
					} else {
						if(j==0){
							ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.activity_right_in,
									R.anim.activity_top_out);
							closeActivity(taskList.get(j), taskList.get(j + 1),opts);
							Message msgChange = new Message();
							msgChange.what = MSG_REMOVE_FOCUS;
							// After index 0 is removed, the neighbour that was at 1 moves to 0.
							// Example: [A, B, C] with A current closes A, starts B, and the list
							// becomes [B, C] with focus 0 on B.
							msgChange.arg1=j;
							msgChange.arg2 = j;
							mHandler.sendMessageDelayed(msgChange, 300);
						
							
						}else{
							ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.activity_left_in,
									R.anim.activity_top_out);
							closeActivity(taskList.get(j), taskList.get(j - 1),opts);
							Message msgChange = new Message();
							msgChange.what = MSG_REMOVE_FOCUS;
							msgChange.arg1=j-1;
							msgChange.arg2 = j;
							mHandler.sendMessageDelayed(msgChange, 300);
						}
					}
					break;
				case DIR_DOWN:
					if (taskList.size() == 1) {
						closeActivity(taskList.get(j), null,null);
						Message msgChange = new Message();
						msgChange.what = MSG_REMOVE_FOCUS;
						msgChange.arg1=-1;
						msgChange.arg2 = j;
						mHandler.sendMessageDelayed(msgChange, 300);
					} else {
						if(j==0){
							ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.activity_right_in,
									R.anim.activity_bottom_out);
							closeActivity(taskList.get(j), taskList.get(j + 1),opts);
							Message msgChange = new Message();
							msgChange.what = MSG_REMOVE_FOCUS;
							msgChange.arg1=j;
							msgChange.arg2 = j;
							mHandler.sendMessageDelayed(msgChange, 300);
						}else{
							ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.activity_left_in,
									R.anim.activity_bottom_out);
							closeActivity(taskList.get(j), taskList.get(j - 1),opts);
							Message msgChange = new Message();
							msgChange.what = MSG_REMOVE_FOCUS;
							msgChange.arg1=j-1;
							msgChange.arg2 = j;
							mHandler.sendMessageDelayed(msgChange, 300);
						}
						
					}
					break;
				default:
					break;
				}
				break;
			}
		}


	}

	/**
	 * A taskId of zero or more is treated as a live task and moved to the front with a
	 * right-in/left-out slide; otherwise the base intent is relaunched with
	 * START_TASK_INTENT_FLAGS. A missing activity is only logged.
	 */
	private void startNextActivity(final TaskDescription startTask) {
		GLog.error("start task packagename="
				+ startTask.packageName+" classname="+startTask.className);
		ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.activity_right_in,
				R.anim.activity_left_out);
		if (startTask.taskId >= 0) {
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.moveTaskToFront(startTask.taskId, ActivityManager.MOVE_TASK_WITH_HOME,
					opts.toBundle());
		} else {

			startTask.launchIntent.addFlags(START_TASK_INTENT_FLAGS);
			try {
				mContext.startActivity(startTask.launchIntent,opts.toBundle());
			} catch (ActivityNotFoundException e) {
				Log.e("zgesture", "Unable to launch recent task", e);
			}
		}
	}

	/**
	 * Mirror of startNextActivity for right swipes, using the left-in/right-out animation pair.
	 */
	private void startPreviousActivity(final TaskDescription startTask) {
		GLog.error("start task packagename="
				+ startTask.packageName+" classname="+startTask.className);
		ActivityOptions opts = ActivityOptions.makeCustomAnimation(mContext, R.anim.activity_left_in,
				R.anim.activity_right_out);
		if (startTask.taskId >= 0) {
			ActivityManager am = (ActivityManager) mContext
					.getSystemService(Context.ACTIVITY_SERVICE);
			am.moveTaskToFront(startTask.taskId, ActivityManager.MOVE_TASK_WITH_HOME,
					opts.toBundle());
		} else {

			startTask.launchIntent.addFlags(START_TASK_INTENT_FLAGS);
			try {
				mContext.startActivity(startTask.launchIntent,opts.toBundle());
			} catch (ActivityNotFoundException e) {
				GLog.error("Unable to launch recent task");
			}
		}
	}

	/**
	 * Uses the first public ActivityManager method whose name ends in "removeTask", called with
	 * (taskId, 0), and shows a toast with the task label when it succeeds. Any exception,
	 * including finding no such method, skips the toast but still brings startTask forward.
	 */
	private void closeActivity(TaskDescription closeTask,TaskDescription startTask,ActivityOptions opts) {
		ActivityManager am = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		try {
			// removeTask is hidden API, so look it up by reflection
			Method[] meths = ActivityManager.class.getMethods();
			Method removeTask=null;
			for (int i = 0; i < meths.length; i++) {
				if(meths[i].getName().endsWith("removeTask")){
					removeTask=meths[i];
					break;
				}
			}
			removeTask.invoke(am,closeTask.taskId,0);
			Toast toast = Toast.makeText(mContext, closeTask.mLabel+" "+mContext.getResources().getString(R.string.app_closed),
					Toast.LENGTH_SHORT);
			toast.show();

		} catch (Exception e) {
		}
		// A null startTask means there is nothing to bring forward; switchApp passes opts as null
		// only together with a null startTask.
		if (startTask!=null) {
			Log.e("zgesture", "start task packagename="
					+ startTask.packageName+" classname="+startTask.className);
			startTask.launchIntent.addFlags(START_TASK_INTENT_FLAGS);
			if (startTask.taskId >= 0) {
				am.moveTaskToFront(startTask.taskId, ActivityManager.MOVE_TASK_WITH_HOME,
						opts.toBundle());
			} else {
				try {
					mContext.startActivity(startTask.launchIntent,opts.toBundle());
				} catch (ActivityNotFoundException e) {
					Log.e("zgesture", "Unable to launch recent task", e);
				}
			}
		} 

	}

	/**
	 * Creates a new ImageView per task in taskList order, so icon i matches task i and the focus
	 * indices in mHandler messages refer to these positions.
	 */
	private ArrayList<ImageView> generateIconList() {
		ArrayList<ImageView> iconList = new ArrayList<ImageView>();
		for (int i = 0; i < taskList.size(); i++) {
			ImageView icon = new ImageView(mContext);
			icon.setImageDrawable(taskList.get(i).mIcon);
			iconList.add(icon);
		}
		return iconList;
	}

	@Override
	public String getDescription() {
		return "三指滑动";
	}

	@Override
	public void finish() {
		mContext.unregisterReceiver(orientationChangeReceiver);
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

}

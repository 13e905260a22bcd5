/*
 * Contract for gesture recognizers: handleMotion returns a RET_ code that MotionDispather uses to
 * decide capture, while mType and mOwnerId select recognizers in appDispatchEvent.
 */
package com.talletia.zgesture.motionrec;

import android.content.Context;
import android.view.MotionEvent;

public abstract class MotionBaseRecognizer {
	public static final int RET_NOT_RECOG = 0;
	public static final int RET_RECOG = 1;
	/**
	 * Returned when recognition is complete; the dispatcher then stops
	 * routing events to this recognizer.
	 */
	public static final int RET_FINISH = 2;
	public String mType = null;
	public String mOwnerId = null;
	public int mScene = -1;
	public int mOpt = -1;
	protected boolean mEnable;
	protected Context mContext;
	public String getType() {
		return mType;
	}
	public abstract int handleMotion(MotionEvent event);
	public abstract String getDescription();
	public abstract void finish();
}

/*
 * Routes each motion event to a list of recognizers and reports whether the event should be
 * canceled for everyone else. mRecognizedIndex remembers which recognizer captured the stream, so
 * callers must pass the same list in the same order.
 */
package com.talletia.zgesture.motionrec;

import android.view.MotionEvent;

import java.util.ArrayList;

public class MotionDispather {
	private int mRecognizedIndex = -1;

	/**
	 * Uncaptured: offers the event to each recognizer in turn until one returns RET_RECOG and
	 * captures the stream, or RET_FINISH, which cancels the event without capturing. Captured: only
	 * that recognizer sees events; RET_FINISH releases and cancels, RET_NOT_RECOG releases without
	 * canceling, and any other value keeps the capture.
	 */
	public boolean coreDispatchEvent(MotionEvent event,
			ArrayList<MotionBaseRecognizer> recList) {
		boolean cancel = false;
		if (mRecognizedIndex < 0) {
			for (int i = 0; i < recList.size(); i++) {
				MotionBaseRecognizer recog = recList.get(i);
				int ret = recog.handleMotion(event);
				if (ret == MotionBaseRecognizer.RET_RECOG) {
					mRecognizedIndex = i;
					cancel = true;
					break;
				} else if (ret == MotionBaseRecognizer.RET_FINISH) {
					cancel = true;
					break;
				}
			}
		} else {
			MotionBaseRecognizer recog = recList.get(mRecognizedIndex);
			int ret = recog.handleMotion(event);
			if (ret == MotionBaseRecognizer.RET_FINISH) {
				mRecognizedIndex = -1;
				cancel = true;
			} else if (ret == MotionBaseRecognizer.RET_NOT_RECOG) {
				mRecognizedIndex = -1;
			} else {
				cancel = true;
			}
		}
		return cancel;
	}

	/**
	 * Only recognizers whose mType and mOwnerId equal type and id see the event; the first
	 * non-zero result cancels it and stops the loop.
	 */
	public boolean appDispatchEvent(MotionEvent event,
			ArrayList<MotionBaseRecognizer> recList, String type, String id) {
		boolean cancel = false;
		if (type == null || id == null) {
			return cancel;
		}
		for (int i = 0; i < recList.size(); i++) {
			MotionBaseRecognizer recog = recList.get(i);
			if (recog.mType.equals(type) && recog.mOwnerId.equals(id)) {
				int ret = recog.handleMotion(event);
				if (ret != MotionBaseRecognizer.RET_NOT_RECOG) {
					cancel = true;
					break;
				}
			}
		}
		return cancel;
	}

	public boolean isEventRecognized() {
		return (mRecognizedIndex >= 0);
	}
}

/*
 * Interactive crop overlay: the constructor scales the source bitmap to the usable screen area,
 * onDraw paints a box with dimmed surroundings and edge handles, and touch events drag or resize
 * that box. The fields left, top, right and bottom are the shared crop state. onDraw rebuilds the
 * hit zones from them, ACTION_DOWN uses those zones to choose which edges or the whole box follow
 * the finger, and ACTION_MOVE recomputes the bounds from the snapshot taken at the down event.
 * Because view coordinates match fullBitmap pixels one to one, getBitmap can cut the crop straight
 * out of fullBitmap. A short tap calls the registered ClickResponder.
 */
package com.talletia.zgesture.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.talletia.zgesture.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Photo Editor
 */

public class CropEditView extends View {
	private Bitmap cropBitmap;
	/**
	 * Smallest width or height, in pixels, that dragging an edge inward can leave; getTruthXOffset
	 * and getTruthYOffset enforce it.
	 */
	public static final int CORP_MIN = 60; // the minimun range of crop
	private Rect corpRect = new Rect(); // the range of crop
	/**
	 * onDraw insets this by ARROW_OFFSET from the crop box so it does not overlap the edge zones;
	 * the constructor sets it to the whole initial box so the box can be dragged before the first
	 * draw rebuilds it.
	 */
	private Rect moveRect = new Rect(); // the range of rect for move operation
	private Rect leftRect = new Rect(); // the range of rect for left corp operation
	private Rect rightRect = new Rect(); // the range of rect for right curp operation
	private Rect topRect = new Rect(); // the range of rect for top corp operation
	private Rect bottomRect = new Rect(); // the range of rect for bottom corp operation
	/**
	 * Crop bounds captured at ACTION_DOWN; every move computes new bounds from this snapshot plus
	 * the total finger offset, not from the previous move.
	 */
	private Rect hisRect = new Rect();
	private Point hisPoint = new Point(); // the point when the finger was point down
	private Point curPoint = new Point();
	/**
	 * Half-thickness of each edge hit zone and the inset of moveRect.
	 */
	public static final int ARROW_OFFSET = 40;
	/**
	 * Set on ACTION_DOWN by judgeDownPointPosition and cleared on ACTION_UP or ACTION_CANCEL; two
	 * edge flags can be set together near a corner.
	 */
	private boolean bMove;
	private boolean bLeft;
	private boolean bRight;
	private boolean bTop;
	private boolean bBottom;
	/**
	 * When false, onDraw draws nothing, taps are not reported and getBitmap returns the whole
	 * scaled image.
	 */
	private boolean bNeedCrop = true;
	private int left;
	private int top;
	private int right;
	private int bottom;
	/**
	 * The drawable area is the display width, and the display height minus the titleHight passed
	 * in; both bound the crop box and set the size of fullBitmap.
	 */
	private int screenWidth;
	private int screenHeight;
	private Bitmap fullBitmap;
	private ClickResponder mClickResponder;
	public CropEditView(Context context, int titleHight, int left, int right, int top, int bottom, Bitmap bitmap) {
		super(context);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		screenHeight = wm.getDefaultDisplay().getHeight() - titleHight;
		screenWidth = wm.getDefaultDisplay().getWidth();
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		corpRect = new Rect(this.left, this.top, this.right, this.bottom);
		moveRect = new Rect(this.left, this.top, this.right, this.bottom);
		// Scaled to exactly screenWidth by screenHeight, ignoring the source aspect ratio, so crop
		// coordinates in view pixels are also pixel coordinates in this bitmap.
		fullBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);
	}

	/*
	 * Compile finger's operation to change the crop edit zoon
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				hisPoint.x = (int) event.getX();
				hisPoint.y = (int) event.getY();
				// A new Rect, so later moves cannot alter the snapshot.
				hisRect = new Rect(left, top, right, bottom);
				judgeDownPointPosition();
				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				bMove = false;
				bLeft = false;
				bRight = false;
				bTop = false;
				bBottom = false;
				break;
			}
			case MotionEvent.ACTION_UP: {
				bMove = false;
				bLeft = false;
				bRight = false;
				bTop = false;
				bBottom = false;
				int upX = (int) event.getX();
				int upY = (int) event.getY();
				// Counts as a tap when the finger ends within 10 pixels of where it went down on
				// both axes, e.g. down at (100,200) and up at (105,195).
				if (Math.abs(upX - hisPoint.x) < 10
						&& Math.abs(upY - hisPoint.y) < 10
						&& mClickResponder != null && bNeedCrop) {
					mClickResponder.onClick();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				curPoint.x = (int) event.getX();
				curPoint.y = (int) event.getY();
				int xOffset = Math.abs(curPoint.x - hisPoint.x);
				int yOffset = Math.abs(curPoint.y - hisPoint.y);
				// Dragging the left edge rightward is capped so the box keeps CORP_MIN width;
				// dragging outward has no cap here, and dealWithBorder stops it at the screen
				// edge.
				if (bLeft) {
					if ((curPoint.x - hisPoint.x) > 0) {
						xOffset = getTruthXOffset();
						left = hisRect.left + xOffset;
					} else {
						left = hisRect.left - xOffset;
					}
				}
				if (bRight) {
					if ((curPoint.x - hisPoint.x) > 0) {
						right = hisRect.right + xOffset;
					} else {
						xOffset = getTruthXOffset();
						right = hisRect.right - xOffset;
					}
				}
				// Vertical edges follow the same rule: only inward drags (top downward, bottom
				// upward) go through getTruthYOffset.
				if (bTop) {
					if ((curPoint.y - hisPoint.y) > 0) {
						yOffset = getTruthYOffset();
						top = hisRect.top + yOffset;
					} else {
						top = hisRect.top - yOffset;
					}
				}
				if (bBottom) {
					if ((curPoint.y - hisPoint.y) > 0) {
						bottom = hisRect.bottom + yOffset;
					} else {
						yOffset = getTruthYOffset();
						bottom = hisRect.bottom - yOffset;
					}
				}
				// A whole-box drag keeps the size of corpRect, which onDraw set to the last drawn
				// box, and clamps the position so the box stays on screen; e.g. a box 200 wide on
				// a 720-wide screen keeps left between 0 and 520.
				if (bMove) {
					left = hisRect.left + (curPoint.x - hisPoint.x);
					if (left < 0)
						left = 0;
					right = left + corpRect.width();
					if (right >= screenWidth) {
						right = screenWidth;
						left = right - corpRect.width();
					}
					top = hisRect.top + (curPoint.y - hisPoint.y);
					if (top < 0)
						top = 0;
					bottom = top + corpRect.height();
					if (bottom > screenHeight) {
						bottom = screenHeight;
						top = bottom - corpRect.height();
					}
				}
				// Clamps resized edges to the screen; invalidate then redraws, which also rebuilds
				// the hit zones.
				dealWithBorder();
				invalidate();
				break;
			}
		}
		return true;
	}
	
	/**
	 * Clamps each bound to the view area, 0 to screenWidth horizontally and 0 to screenHeight
	 * vertically.
	 */
	private void dealWithBorder() {
		if (left < 0)
			left = 0;
		if (right >= screenWidth)
			right = screenWidth;
		if (top < 0)
			top = 0;
		if (bottom >= screenHeight)
			bottom = screenHeight;
	}
	
	/*
	 * Get the crop bitmap
	 */
	public Bitmap getBitmap() {
		// Crops only a box with positive width and height, and only while cropping is enabled;
		// otherwise the whole scaled image is returned.
		if((right -left > 0) && (bottom - top > 0) && bNeedCrop){
			cropBitmap = Bitmap.createBitmap(fullBitmap, left, top, right
					- left, bottom - top, null, true);
			return cropBitmap;
		}else //edit not needed
			return fullBitmap;
	}

	/**
	 * Switches crop mode on or off and redraws, so the overlay appears or disappears.
	 */
	public void setEditState(boolean bCrop){
		bNeedCrop = bCrop;
		invalidate();
	}
	
	/*
	 * Get the range of editing need to know which modified the finger point
	 */

	private void judgeDownPointPosition() {
		// Tests the down point against each zone separately, so a point near a corner selects both
		// adjoining edges; the edge zones stay empty until the first onDraw.
		if (moveRect.contains(hisPoint.x, hisPoint.y))
			bMove = true;
		if (leftRect.contains(hisPoint.x, hisPoint.y))
			bLeft = true;
		if (rightRect.contains(hisPoint.x, hisPoint.y))
			bRight = true;
		if (topRect.contains(hisPoint.x, hisPoint.y))
			bTop = true;
		if (bottomRect.contains(hisPoint.x, hisPoint.y))
			bBottom = true;
	}

	/*
	 * Limit the drag offset so the crop area keeps at least CORP_MIN in size
	 */

	private int getTruthXOffset() {
		// Clamps curPoint.x so the dragged edge stops CORP_MIN short of the opposite edge: with a
		// down at x 100 and a box 200 wide, dragging the left edge right caps x at 240, an offset
		// of 140 that leaves width 60; the right-edge branch mirrors this and caps x at -40.
		if (bLeft) {
			if (curPoint.x > hisRect.width() - CORP_MIN + hisPoint.x) {
				curPoint.x = hisRect.width() - CORP_MIN + hisPoint.x;
			}
		} else {
			if (curPoint.x < (hisPoint.x - (hisRect.width() - CORP_MIN))) {
				curPoint.x = hisPoint.x - (hisRect.width() - CORP_MIN);
			}
		}
		return Math.abs(curPoint.x - hisPoint.x);
	}

	/**
	 * Same limit as getTruthXOffset, applied to the top and bottom edges using the box height.
	 */
	private int getTruthYOffset() {
		if (bTop) {
			if (curPoint.y > hisRect.height() - CORP_MIN + hisPoint.y) {
				curPoint.y = hisRect.height() - CORP_MIN + hisPoint.y;
			}
		} else {
			if (curPoint.y < (hisPoint.y - (hisRect.height() - CORP_MIN))) {
				curPoint.y = hisPoint.y- (hisRect.height() - CORP_MIN);
			}
		}
		return Math.abs(curPoint.y- hisPoint.y);
	}

	/*
	 * Set the color light to darker for the part of non-crop area & draw the environment of crop
	 */



	private void alphaRectDraw(Canvas canvas) {
		// Black at alpha 100 of 255 dims everything outside the crop box.
		Paint alphaPaint = new Paint();
		alphaPaint.setColor(Color.BLACK);
		alphaPaint.setAlpha(100);

		// Full-width strips above and below the box plus side strips spanning only its height, so
		// no area is painted twice.
		canvas.drawRect(0, 0, screenWidth, top, alphaPaint);
		canvas.drawRect(0, bottom, screenWidth, screenHeight, alphaPaint);
		canvas.drawRect(0, top, left, bottom, alphaPaint);
		canvas.drawRect(right, top, screenWidth, bottom, alphaPaint);
	}

	protected void onDraw(Canvas canvas) {
		if(bNeedCrop){
		Paint mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeMiter(5f);
		mPaint.setStrokeWidth(5f);
		mPaint.setColor(Color.rgb(138, 219, 7));
		InputStream pointStream = getResources().openRawResource(R.drawable.gallery_crop_point);
		Bitmap mBitmap = BitmapFactory.decodeStream(pointStream);
		try {
			pointStream.close();
		} catch (IOException e) {
		}
		int mWidth = mBitmap.getWidth();
		int mHeigth = mBitmap.getHeight();
		canvas.drawRect(left, top, right, bottom, mPaint);
		alphaRectDraw(canvas);
		// Hit zones are rebuilt from the current bounds on every draw, so judgeDownPointPosition
		// always tests the box as last shown; each edge zone reaches ARROW_OFFSET on both sides of
		// its edge.
		corpRect.set(left, top, right, bottom);
		moveRect.set(left + ARROW_OFFSET, top + ARROW_OFFSET,
				right - ARROW_OFFSET, bottom - ARROW_OFFSET);
		leftRect = new Rect(left - ARROW_OFFSET, top - ARROW_OFFSET, left
				+ ARROW_OFFSET, bottom + ARROW_OFFSET);
		rightRect = new Rect(right - ARROW_OFFSET, top - ARROW_OFFSET, right
				+ ARROW_OFFSET, bottom + ARROW_OFFSET);
		topRect = new Rect(left - ARROW_OFFSET, top - ARROW_OFFSET, right
				+ ARROW_OFFSET, top + ARROW_OFFSET);
		bottomRect = new Rect(left - ARROW_OFFSET, bottom - ARROW_OFFSET, right
				+ ARROW_OFFSET, bottom + ARROW_OFFSET);
		
		// Handles sit at the midpoint of each edge, centred across that edge.
		canvas.drawBitmap(mBitmap, left - (mWidth/2), top + ((bottom-top)/2), mPaint);
		canvas.drawBitmap(mBitmap, right - (mWidth/2), top + ((bottom-top)/2), mPaint);
		canvas.drawBitmap(mBitmap, left + ((right-left)/2) - (mWidth/2), top - (mHeigth/2), mPaint);
		canvas.drawBitmap(mBitmap, left + ((right-left)/2) - (mWidth/2), bottom - (mHeigth/2), mPaint);
		super.onDraw(canvas);
		}
	}
	
	/**
	 * Receives tap notifications from onTouchEvent while cropping is enabled.
	 */
	interface ClickResponder{
		void onClick();
	}
	
	public void setClickResponder(ClickResponder clickResponder){
		mClickResponder = clickResponder;
	}
}

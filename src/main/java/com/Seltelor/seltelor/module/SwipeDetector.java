/*
 * Classifies touch sequences into swipe, click, pinch zoom and pan, keeping touch points and pinch
 * distances between events. Callers read the result through getAction or swipeDetected. When
 * mActivity is set, it also drives that activity directly: a down within 300 ms of the last one
 * resets the zoom, pinches call zoomImage, and moves while the activity is zooming call moveImage.
 */
package com.Seltelor.seltelor.module;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

import com.Seltelor.seltelor.contents.ArtworkViewActivity;

import java.util.Date;

public class SwipeDetector implements OnTouchListener {
	private float downX, downY, upX, upY, prevX, prevY;
    private static final int HORIZONTAL_MIN_DISTANCE = 100;
	public ArtworkViewActivity mActivity;
	/**
	 * Both distances start equal, so no pinch change shows before the first pinch.
	 */
	public float oldDist=1f;
	public float newDist=1f;
	private boolean isDoubleTap;
	private long lastTouchedTime = 0;

	public static enum Action {
		LR, // Left to Right
		RL, // Right to Left
		CLICK, // Click
		ZOOM, // zoom
		MOVING, // moving
		None // when no action was detected
	}

	private Action mSwipeDetected = Action.None;

	public boolean swipeDetected() {
		return mSwipeDetected != Action.None;
	}

	public Action getAction() {
		return mSwipeDetected;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Masking drops the pointer index bits, so a second finger's down is seen as
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				downX = event.getX();
				downY = event.getY();
				prevX = downX;
				prevY = downY;
				// A tap without moves, or after a pinch, is judged on this touch alone.
				upX = downX;
				upY = downY;
				// Making the distances equal lets the pinch test on ACTION_UP pass unless a new
				// pinch changes them.
				oldDist = newDist;
				mSwipeDetected = Action.None;

				if (mActivity != null) {
					Date ct = new Date();
					long t = ct.getTime();
					if (t - lastTouchedTime < 300) {
						mActivity.resetZoom(true);
						isDoubleTap = true;
					}

					lastTouchedTime = t;
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (isDoubleTap) {
					isDoubleTap = false;
					mSwipeDetected = Action.None;
				} else {
					// A click needs a pinch change under 3 px and horizontal travel under 100 px.
					if (Math.abs(newDist - oldDist) < 3 && Math.abs(downX - upX) < HORIZONTAL_MIN_DISTANCE) {
						mSwipeDetected = Action.CLICK;
					}
				}
				break;
			}

			case MotionEvent.ACTION_MOVE: {
				upX = event.getX();
				upY = event.getY();

				if (mSwipeDetected == Action.ZOOM && mActivity != null) {
					// zoom
					newDist = spacing(event);

					// The zoom steps only after the spacing has changed by more than 10 px since
					// the last step.
					if (Math.abs(newDist - oldDist) > 10) {
						mActivity.zoomImage();
						oldDist = newDist;
					}
				} else if (mActivity != null && mActivity.isZooming) {
					// Pans by the offset from the previous move: a previous x of 200 and a current
					// x of 180 give moveImage(20, ...).
					mActivity.moveImage((int) (prevX - upX), (int) (prevY - upY));
				} else {
					// horizontal swipe detection
					float deltaX = downX - upX;
					if (Math.abs(deltaX) > HORIZONTAL_MIN_DISTANCE) {
						// left or right
						if (deltaX < 0) {
							this.mSwipeDetected = Action.LR;
							// Returning true on a detected swipe is the only case in which onTouch
							// consumes the event.
							return true;
						}
						if (deltaX > 0) {
							this.mSwipeDetected = Action.RL;
							return true;
						}
					} else {
						this.mSwipeDetected = Action.None;
					}
				}

				prevX = upX;
				prevY = upY;
				break;
			}

			case MotionEvent.ACTION_POINTER_DOWN:
				if (mActivity != null) {
					mSwipeDetected = Action.ZOOM;
					newDist = spacing(event);
					oldDist = spacing(event);
				}
				break;
		}

		return false;
	}

	/**
		* Calculate space between two points
		*
		* @param event Motion event
		* @return float
		*/
	private float spacing(MotionEvent event) {
		// If the second pointer is missing, the last newDist is returned.
		float d = newDist;

		try {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);

			d = (float) Math.sqrt( ( x * x ) + ( y * y ) );
		} catch (IllegalArgumentException ie) {
			// second pointer not available: keep the last distance
		}

		return d;
	}

}

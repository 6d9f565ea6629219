/*
 * Turns a horizontal scroll view into a paged carousel over viewList, where one page step is width
 * minus both margins, 0.74 of the screen width. On release, a touch listener snaps to a page.
 * onScrollChanged posts each scroll offset to a handler. Once scrolling settles, the handler picks
 * lastIndex from the offset and restyles the selected view and its neighbours. When isSociety is
 * set, each change of selection clicks the selected view's discoverButton. noNeedToLoadList is set
 * false before a click from the touch listener and true before one from the handler.
 */
package com.Seltelor.seltelor.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;

import com.Seltelor.seltelor.R;

public class SwipeView extends HorizontalScrollView {
	private static final int WHAT = 1;
	private Handler mHandler =  new myHandler();
	/**
	 * Scroll offset and index from the start of the current drag; the release is measured against
	 * them.
	 */
	private int startedPosition;
	private boolean touchStarted;
	private int veryLastIndex;
	public int lastIndex,width,margin;
	public View[] viewList;
	public boolean isSociety;
	
	public 	boolean noNeedToLoadList;
	
	OnTouchListener touchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_MOVE) {
				// Only the first move of a drag records the start, so the reference stays fixed
				// for the whole gesture.
				if(touchStarted == false) {
					touchStarted = true;
					startedPosition = getScrollX();
					veryLastIndex = lastIndex;
				}
			} else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_HOVER_EXIT ) {
				touchStarted = false;
				int moveLength = startedPosition - getScrollX();
				float screenWidth = getResources().getDisplayMetrics().widthPixels;
				// A drag between 10% and 50% of the screen moves one page from the starting index.
				// On a 1000px screen, a 200px drag that raises scrollX gives moveLength -200 and
				// selects the next page. Shorter and longer drags keep the index the handler last
				// derived.
				if(Math.abs(moveLength)/screenWidth > 0.1 && Math.abs(moveLength)/screenWidth < 0.5) {
					if(moveLength < 0) {
						lastIndex = veryLastIndex + 1;
					} else {
						lastIndex = veryLastIndex - 1;
					}
				}
				if(lastIndex < 0) {
					lastIndex = 0;
				} else if(viewList != null && lastIndex >= viewList.length) {
					lastIndex = viewList.length - 1;
				}
				
				veryLastIndex =  lastIndex;
				
				if(isSociety) {
					Button btn =(Button) viewList[lastIndex].findViewById(R.id.discoverButton);
					noNeedToLoadList = false;
					
					btn.performClick();					
				}

				setPosition();
				return true;
			}
			return false;
		}
	};
	public SwipeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float screenWidth = getResources().getDisplayMetrics().widthPixels;
		width = (int)(screenWidth * 0.86);
		margin = (int)(screenWidth * 0.06);
		lastIndex = 0;
		setOnTouchListener(touchListener);
	}
	/**
	 * Left empty so a release carries no momentum; pages move only by the snap in setPosition.
	 */
	@Override
	public void fling(int velocityX) {

	}
	public void setPosition() {
		smoothScrollTo((width-margin*2)*lastIndex,0);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {	
		super.onScrollChanged(l, t, oldl, oldt);
		Message msg = Message.obtain();
		msg.arg1 = oldl;
		msg.arg2 = l;
		msg.what = WHAT;
		// The 1 ms delay lets the handler see newer messages still queued during a burst of scroll
		// changes.
		mHandler.sendMessageDelayed(msg, 1);
	}

	@SuppressLint("HandlerLeak")
	class myHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// only the last queued scroll event updates the selected index
			if(hasMessages(WHAT) == false) {
				// Rounds the offset to the nearest page: with a 740px step, offset 1100 gives
				// round(1.49) = 1 and offset 1110 gives round(1.5) = 2.
				int index = Math.round((float)msg.arg2/(width-margin*2));
				if(index != lastIndex && index >= 0 && index < viewList.length) {
					lastIndex = index;

					if(isSociety) {
						noNeedToLoadList = true;
						viewList[lastIndex].findViewById(R.id.discoverButton).performClick();					
					}
				}
			}
			// Offset from the selected page's start, scaled so one page step maps to twice the
			// margin. With step 740, margin 60, offset 925 and lastIndex 1, the offset is 185 and
			// ratio is 30.
			float currentPosition = msg.arg2-(lastIndex)*(width-margin*2);
			float ratio = currentPosition*margin*2/(width-margin*2);
			float maxRate = 10;

			try {	
				View topChild = viewList[lastIndex];
				topChild.bringToFront();
				LayoutParams params = (LayoutParams) topChild.getLayoutParams();
				// For ratio 30, the selected view gets leftMargin 740 + 60 - 30 = 770 and
				// topMargin (int)(10 - 2.41 - 12) = -4.
				params.leftMargin = (int) ((width-margin*2)*lastIndex + margin - ratio);
				params.topMargin = (int) (maxRate-Math.cbrt(ratio*ratio)/4-margin*0.2);
				topChild.setLayoutParams(params);

			} catch(Exception e) {
				Log.i("Scroll Exeption",  e.toString());
			}
			// Neighbours shift vertically in opposite senses: for ratio 30, the next view gets -10
			// and the previous gets -25. At either end of viewList, the missing neighbour's index
			// throws into the empty catch.
			try {
				View nextChild = viewList[lastIndex+1];

				LayoutParams params = (LayoutParams) nextChild.getLayoutParams();
				params.topMargin = (int) (ratio/4-margin*0.3);
				nextChild.setLayoutParams(params);
			} catch(Exception e) {

			}
			try {
				View prevChild = viewList[lastIndex-1];

				LayoutParams params = (LayoutParams) prevChild.getLayoutParams();
				params.topMargin = (int) (-ratio/4-margin*0.3);
				prevChild.setLayoutParams(params);
			} catch(Exception e) {

			}
		}
	}	
}

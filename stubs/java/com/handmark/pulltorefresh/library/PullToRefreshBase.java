/*
 * Stand-in for the PullToRefresh library's com.handmark.pulltorefresh.library.PullToRefreshBase
 * (not served by any registry). A small working replacement written from this app's callers:
 * a vertical layout around a refreshable view; a downward drag that starts while the view is at
 * its top and goes past a threshold calls the OnRefreshListener. Only the members the app calls.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private static final int PULL_THRESHOLD_DP = 60;

	T mRefreshableView;
	// Holds the label that says "pull", "release" or "refreshing"; collapsed while idle.
	FrameLayout mHeaderView;
	TextView mHeaderLabel;
	private LoadingLayoutProxy mLoadingLayoutProxy;
	private OnRefreshListener<T> mOnRefreshListener;

	private boolean mRefreshing;
	private boolean mTracking;
	private boolean mBeingDragged;
	private float mDownX, mDownY;
	private final int mTouchSlop;
	private final int mThreshold;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Fixed at 60 dp of raw finger travel in this stub, while the library measures the pull
		// against the size of its header.
		mThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);

		mHeaderView = new FrameLayout(context);
		mHeaderLabel = new TextView(context);
		mHeaderLabel.setGravity(Gravity.CENTER);
		int pad = mThreshold / 4;
		mHeaderLabel.setPadding(pad, pad, pad, pad);
		mHeaderLabel.setVisibility(View.GONE);
		mHeaderView.addView(mHeaderLabel, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mLoadingLayoutProxy = new LoadingLayoutProxy(this);

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	// True when the refreshable view shows its first row at the very top.
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final LoadingLayoutProxy getLoadingLayoutProxy() {
		return mLoadingLayoutProxy;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/**
	 * Hides the header at once, unlike the library, which scrolls the header back out of sight
	 * with an animation.
	 */
	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeaderLabel.setVisibility(View.GONE);
		mHeaderLabel.setText(mLoadingLayoutProxy.pullLabel);
	}

	void updateHeaderLabel() {
		if (mRefreshing) {
			mHeaderLabel.setText(mLoadingLayoutProxy.refreshingLabel);
		}
	}

	private void startRefresh() {
		mRefreshing = true;
		mHeaderLabel.setVisibility(View.VISIBLE);
		mHeaderLabel.setText(mLoadingLayoutProxy.refreshingLabel);
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		}
	}

	/**
	 * Only swaps the label text, while in the library the header also slides down with the finger.
	 */
	private void showPull(float distance) {
		mHeaderLabel.setVisibility(View.VISIBLE);
		mHeaderLabel.setText(distance >= mThreshold ? mLoadingLayoutProxy.releaseLabel : mLoadingLayoutProxy.pullLabel);
	}

	private void endDrag(float distance) {
		mBeingDragged = false;
		mTracking = false;
		if (distance >= mThreshold) {
			startRefresh();
		} else {
			mHeaderLabel.setVisibility(View.GONE);
		}
	}

	/** A finger down: a pull may start from here when the list shows its top. */
	private boolean startTracking(MotionEvent ev) {
		mTracking = isReadyForPull();
		mBeingDragged = false;
		mDownX = ev.getX();
		mDownY = ev.getY();
		return mTracking;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mBeingDragged) {
				float dy = ev.getY() - mDownY;
				if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX) && isReadyForPull()) {
					mBeingDragged = true;
					showPull(dy);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTracking = false;
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || mRefreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reached only when no child took the touch (e.g. an empty list area).
			return startTracking(ev);
		case MotionEvent.ACTION_MOVE:
			if (mTracking) {
				float dy = ev.getY() - mDownY;
				if (!mBeingDragged && dy > mTouchSlop) {
					mBeingDragged = true;
				}
				if (mBeingDragged) {
					showPull(dy);
				}
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mBeingDragged) {
				endDrag(ev.getY() - mDownY);
				return true;
			}
			mTracking = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(0);
			break;
		}
		return false;
	}
}

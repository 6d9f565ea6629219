/*
 * Stand-in for the PullToRefresh library's com.handmark.pulltorefresh.library.PullToRefreshListView
 * (not served by any registry). Written from this app's callers: inflated from layouts with
 * (Context, AttributeSet); holds a ListView it creates itself, whose first header row is the
 * refresh header (the app's list positions count it); reports when the list's last row becomes
 * visible; shows the empty view handed to the list in the list's place.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private boolean mLastItemWasVisible;
	private int mLastTotalCount = -1;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context) {
			// An empty view handed to the list joins this layout in the list's place, so that it shows
			// while the list is empty; the one it replaces leaves the layout.
			@Override
			public void setEmptyView(View emptyView) {
				View old = getEmptyView();
				if (old != null && old.getParent() == PullToRefreshListView.this) {
					PullToRefreshListView.this.removeView(old);
				}
				if (emptyView != null) {
					if (emptyView.getParent() != null) {
						((ViewGroup) emptyView.getParent()).removeView(emptyView);
					}
					PullToRefreshListView.this.addView(emptyView, new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				}
				super.setEmptyView(emptyView);
			}
		};
		listView.setId(android.R.id.list);
		listView.addHeaderView(mHeaderView, null, false);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Empty in this stub, unlike the library, which reports the last visible item from
			// here once scrolling comes to rest.
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				ListView list = (ListView) view;
				// Only rows of the app's data count; header and footer rows alone are no last item.
				boolean hasRows = totalItemCount > list.getHeaderViewsCount() + list.getFooterViewsCount();
				boolean visible = hasRows && visibleItemCount > 0
						&& firstVisibleItem + visibleItemCount >= totalItemCount;
				boolean changed = !mLastItemWasVisible || totalItemCount != mLastTotalCount;
				mLastItemWasVisible = visible;
				mLastTotalCount = totalItemCount;
				// Fires while scrolling, once for each time the last row comes into view or the
				// row count changes.
				if (visible && changed && mOnLastItemVisibleListener != null) {
					mOnLastItemVisibleListener.onLastItemVisible();
				}
			}
		});
		return listView;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		// The refresh header (position 0) has no height while idle, so a list at its top may show position 1 first.
		int first = listView.getFirstVisiblePosition();
		return (first == 0 || (first == 1 && mHeaderView.getHeight() == 0))
				&& listView.getChildAt(0).getTop() >= listView.getPaddingTop();
	}

	public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}
}

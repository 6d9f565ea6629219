/*
 * Stand-in for the PullToRefresh library's loading-layout proxy (what
 * PullToRefreshBase.getLoadingLayoutProxy() returns in com.handmark.pulltorefresh.library).
 * Written from this app's callers: it keeps the pull, release and refreshing labels that the
 * refresh header shows.
 */
package com.handmark.pulltorefresh.library;

public class LoadingLayoutProxy {

	CharSequence pullLabel = "Pull down to refresh...";
	CharSequence releaseLabel = "Release to refresh...";
	CharSequence refreshingLabel = "Loading...";
	private final PullToRefreshBase<?> mOwner;

	LoadingLayoutProxy(PullToRefreshBase<?> owner) {
		mOwner = owner;
	}

	public void setPullLabel(CharSequence label) {
		pullLabel = label;
	}

	public void setReleaseLabel(CharSequence label) {
		releaseLabel = label;
	}

	public void setRefreshingLabel(CharSequence label) {
		refreshingLabel = label;
		mOwner.updateHeaderLabel();
	}
}

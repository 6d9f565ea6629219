/*
 * Stand-in for the Facebook SDK 3.x class com.facebook.RequestBatch: add(Request) and
 * executeAsync(), as this app calls them. The stand-in answers the requests in the order they
 * were added, calling each one's callback on the main thread.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {

	private final List<Request> requests = new ArrayList<Request>();

	public RequestBatch() {
	}

	public final boolean add(Request request) {
		return requests.add(request);
	}

	/**
	 * Returns nothing here; the real one returns a RequestAsyncTask.
	 */
	public final void executeAsync() {
		final List<Request> batch = new ArrayList<Request>(requests);
		FacebookStandIn.postToMain(new Runnable() {
			public void run() {
				for (Request request : batch) {
					request.executeAndCallBack();
				}
			}
		});
	}
}

package com.facebook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import android.os.AsyncTask;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.RequestBatch: graph requests sent
 * one after the other in the background; each request's callback, then each batch callback, runs
 * on the main thread.
 */
public class RequestBatch {

	public interface Callback {
		void onBatchCompleted(RequestBatch batch);
	}

	private final List<Request> requests;
	private final List<Callback> callbacks = new ArrayList<Callback>();

	public RequestBatch(Collection<Request> requests) {
		this.requests = new ArrayList<Request>(requests);
	}

	public void addCallback(Callback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public RequestAsyncTask executeAsync() {
		RequestAsyncTask task = new RequestAsyncTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return task;
	}

	List<Request> getRequests() {
		return requests;
	}

	List<Callback> getCallbacks() {
		return callbacks;
	}
}

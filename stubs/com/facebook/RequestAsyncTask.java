package com.facebook;

import java.util.ArrayList;
import java.util.List;

import android.os.AsyncTask;

/**
 * Stand-in for the Facebook Android SDK 3.x class com.facebook.RequestAsyncTask: the task that
 * sends a RequestBatch in the background and hands the responses to the callbacks on the main
 * thread.
 */
public class RequestAsyncTask extends AsyncTask<Void, Void, List<Response>> {

	private final RequestBatch batch;

	RequestAsyncTask(RequestBatch batch) {
		this.batch = batch;
	}

	@Override
	protected List<Response> doInBackground(Void... params) {
		List<Response> responses = new ArrayList<Response>();
		for (Request request : batch.getRequests()) {
			responses.add(request.send());
		}
		return responses;
	}

	@Override
	protected void onPostExecute(List<Response> responses) {
		List<Request> requests = batch.getRequests();
		for (int i = 0; i < requests.size(); i++) {
			requests.get(i).complete(responses.get(i));
		}
		for (RequestBatch.Callback callback : new ArrayList<RequestBatch.Callback>(batch.getCallbacks())) {
			callback.onBatchCompleted(batch);
		}
	}
}

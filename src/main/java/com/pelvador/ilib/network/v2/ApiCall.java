package com.pelvador.ilib.network.v2;

import android.os.AsyncTask;

import java.util.List;

/**
 * A batch running in the background; its listeners run on the main thread unless it was
 * cancelled first.
 */
public class ApiCall extends AsyncTask<Void, Void, List<ApiResponse>> {
    private final RequestBatch batch;

    ApiCall(RequestBatch batch) {
        this.batch = batch;
        // The batch gets its call before the task can run.
        batch.call = this;
    }

    @Override
    protected List<ApiResponse> doInBackground(Void... params) {
        return ApiRequest.executeAndWait(batch);
    }

    @Override
    protected void onPostExecute(List<ApiResponse> responses) {
        // AsyncTask skips this after a cancel, so no listener runs then.
        ApiRequest.deliver(responses);
    }
}

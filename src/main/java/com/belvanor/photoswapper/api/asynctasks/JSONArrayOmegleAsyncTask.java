/*
 * Fetches a JSON array and hands it to a Listener on the UI thread. processResponse parses the
 * body in the background, and onPostExecute calls onSuccess for OK or onError for any other
 * status.
 */
package com.belvanor.photoswapper.api.asynctasks;

import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import org.json.JSONArray;

public class JSONArrayOmegleAsyncTask extends BaseOmegleAsyncTask<JSONArray> {

    private Listener listener;

    public JSONArrayOmegleAsyncTask(OkHttpClient okHttpClient, Listener listener) {
        super(okHttpClient);
        this.listener = listener;
    }

    @Override
    protected HttpResponseResult<JSONArray> processResponse(Response httpResponse) throws Exception {
        String responseBody = httpResponse.body().string();
        Log.d("Response", "" + responseBody);
        // An empty body or the literal text null becomes an empty array, so it reports success;
        // malformed JSON throws and ends in onError.
        if (TextUtils.isEmpty(responseBody) || "null".equals(responseBody)) {
            responseBody = "[]";
        }
        JSONArray jsonArray = new JSONArray(responseBody);
        return new HttpResponseResult<>(jsonArray);
    }

    @Override
    protected void onPostExecute(HttpResponseResult<JSONArray> result) {
        if (result.resultStatus == ResultStatus.OK) {
            listener.onSuccess(result.result);
        } else {
            listener.onError();
        }
    }

    public interface Listener {
        void onSuccess(JSONArray response);

        void onError();
    }
}

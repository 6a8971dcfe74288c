/*
 * Works like the array task but for a JSON object. The background step parses the body, and the
 * UI-thread step sends OK results to onSuccess and every other status to onError, logging the
 * status.
 */
package com.belvanor.photoswapper.api.asynctasks;

import android.text.TextUtils;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

public class JSONObjectOmegleAsyncTask extends BaseOmegleAsyncTask<JSONObject> {

    private Listener listener;

    public JSONObjectOmegleAsyncTask(OkHttpClient okHttpClient, Listener listener) {
        super(okHttpClient);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(HttpResponseResult<JSONObject> result) {
        Log.d("PostBau", "bauuuuu");
        if (result.resultStatus == ResultStatus.OK) {
            Log.d("PostBau", "OK");
            listener.onSuccess(result.result);
        } else {
            Log.d("PostBau", "NAMMERDA" + result.resultStatus);
            listener.onError();
        }
    }

    @Override
    protected HttpResponseResult<JSONObject> processResponse(Response httpResponse) throws Exception {
        // Reads the whole body into one string, which is logged before parsing.
        String responseBody = httpResponse.body().string();
        Log.d("BAU", responseBody);
        // An empty body or the text null parses as an empty object, so the listener gets onSuccess
        // with no keys rather than onError.
        if (TextUtils.isEmpty(responseBody) || "null".equals(responseBody)) {
            responseBody = "{}";
        }
        JSONObject jsonResponse = new JSONObject(responseBody);
        return new HttpResponseResult<>(jsonResponse);
    }

    public interface Listener {
        void onSuccess(JSONObject response);

        void onError();
    }

}

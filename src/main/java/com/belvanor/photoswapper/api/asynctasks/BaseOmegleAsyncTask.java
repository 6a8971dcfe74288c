/*
 * Runs one HTTP request with OkHttp on the AsyncTask background thread and folds the outcome into
 * an HttpResponseResult. That result holds a ResultStatus and, on success, a typed payload.
 * Subclasses supply processResponse to build the payload, and the result then reaches
 * onPostExecute on the UI thread.
 */
package com.belvanor.photoswapper.api.asynctasks;

import android.os.AsyncTask;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

public abstract class BaseOmegleAsyncTask<T> extends AsyncTask<Request, Void, BaseOmegleAsyncTask.HttpResponseResult<T>> {

    private final OkHttpClient okHttpClient;

    protected BaseOmegleAsyncTask(OkHttpClient okHttpClient) {
        this.okHttpClient = okHttpClient;
    }

    @Override
    protected HttpResponseResult<T> doInBackground(Request... params) {
        HttpResponseResult<T> result;
        try {
            // Only the first request is executed; execute() blocks this background thread until
            // the response arrives or throws IOException.
            Response httpResponse = okHttpClient.newCall(params[0]).execute();
            if (httpResponse == null) {
                result = new HttpResponseResult<>(ResultStatus.NETWORK_ERROR);
            } else {
                // Failures here, including an IOException while reading the body, become
                // PROCESS_RESPONSE_ERROR rather than NETWORK_ERROR.
                try {
                    result = processResponse(httpResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                    result = new HttpResponseResult<>(ResultStatus.PROCESS_RESPONSE_ERROR);
                }
            }
        } catch (IOException e) {
            result = new HttpResponseResult<>(ResultStatus.NETWORK_ERROR);
        }
        return result;
    }

    protected abstract HttpResponseResult<T> processResponse(Response httpResponse) throws Exception;

    public static class HttpResponseResult<B> {

        /**
         * Leaves result null; every failure status in this class is built this way.
         */
        public HttpResponseResult(ResultStatus resultStatus) {
            this.resultStatus = resultStatus;
        }

        public HttpResponseResult(B result) {
            this.resultStatus = ResultStatus.OK;
            this.result = result;
        }

        public ResultStatus resultStatus;
        public B result;

    }

    public enum ResultStatus {
        OK, EMPTY_RESPONSE, NETWORK_ERROR, PROCESS_RESPONSE_ERROR
    }

}

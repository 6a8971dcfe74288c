package com.belvanor.photoswapper.api.asynctasks;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

/**
 * Fires a request whose reply is not used; there is no listener.
 */
public class UncaredResponseAsyncTask extends BaseOmegleAsyncTask<Void> {

    public UncaredResponseAsyncTask(OkHttpClient okHttpClient) {
        super(okHttpClient);
    }

    @Override
    protected HttpResponseResult<Void> processResponse(Response httpResponse) throws Exception {
        // The body is closed unread, so any completed call counts as OK.
        httpResponse.body().close();
        return new HttpResponseResult<>((Void) null);
    }
}

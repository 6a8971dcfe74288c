/*
 * Builds the GET request that opens a chat session. The constructor sets fixed query parameters
 * and useLanguageFeature optionally adds the language. One mode method then adds its own parameter
 * and finishes the request.
 */
package com.belvanor.photoswapper.api;

import android.net.Uri;

import com.squareup.okhttp.Request;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class StartRequestParamsBuilder {

	private Uri.Builder uriBuilder;

	public StartRequestParamsBuilder() {
		uriBuilder = new Uri.Builder();
		uriBuilder.scheme("http").authority("front4.omegle.com").appendEncodedPath("start");
		uriBuilder.appendQueryParameter("rcs", "1");
		uriBuilder.appendQueryParameter("spid", "");
        uriBuilder.appendQueryParameter("firstevents","1");
	}

	public StartRequestParamsBuilder useLanguageFeature(){
		try{
			// Adds the default locale's language in lower case, e.g. en. Any exception is
			// swallowed, so the request is still built without it.
			uriBuilder.appendQueryParameter("lang",(Locale.getDefault().getLanguage().toLowerCase()));
		}catch (Exception e) {

        }
		return this;
	}

    /**
     * Nulls the builder, so each instance yields one request; a further mode or language call
     * throws NullPointerException.
     */
    private Request build() {
        Uri.Builder toRet = uriBuilder;
        uriBuilder=null;
		return new Request.Builder().url(toRet.build().toString()).get().build();
    }

    public Request simpleMode() {
        return build();
    }

    public Request answerMode() {
        uriBuilder.appendQueryParameter("wantsspy", "1");
        return build();
    }

    /**
     * Topics are sent as one JSON array string, e.g. music and art give ["music","art"], encoded
     * into the query.
     */
    public Request topicsMode(List<String> topicList) {
        JSONArray jA = new JSONArray();
        for (String topic : topicList) {
            jA.put(topic);
        }
        uriBuilder.appendQueryParameter("topics", jA.toString());
        return build();
    }

    public Request questionMode(String question) {
        uriBuilder.appendQueryParameter("ask", question);
        return build();
    }
}

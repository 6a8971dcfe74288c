/*
 * Sends the chat-session and upload requests over a shared OkHttp client, each through a task
 * object that reports back to a listener. The chat calls depend on call order: omegleStart must
 * succeed first, since it stores the server's client ID that every later call posts as "id".
 * omegleDisconnect and a strangerDisconnected event clear that ID and so end event polling. Server
 * events from the start reply and from omegleFetchEvents all go through processEvents, which calls
 * the shared eventListener and routes mode-specific events by its runtime type. The two upload
 * methods post content and hand back the string in the reply's "data" field.
 */
package com.belvanor.photoswapper.api;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.belvanor.photoswapper.api.asynctasks.BaseOmegleAsyncTask;
import com.belvanor.photoswapper.api.asynctasks.JSONArrayOmegleAsyncTask;
import com.belvanor.photoswapper.api.asynctasks.JSONObjectOmegleAsyncTask;
import com.belvanor.photoswapper.api.asynctasks.UncaredResponseAsyncTask;
import com.crittercism.app.Crittercism;
import com.ellera.omegle.OmegleListAdapter;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiHelper {

    /**
     * Receives the link string from a picture upload. onError is called instead when the stream is
     * null, the request fails or the reply has no "data" string.
     */
    public interface OnUploadedPictureListener {
        void onURL(String url);

        void onError();
    }

    public interface OnConversationUploadedListener {
        void onURL(String url);

        void onError();
    }

    /**
     * Session ID from the last successful start reply; null before that and after a disconnect or
     * a strangerDisconnected event.
     */
    private String omegleChatID;
    private OkHttpClient mHttpClient;
    /**
     * Called without null checks by the start and event handling, so with the one-argument
     * constructor it must be set through the setter before omegleStart.
     */
    private OmegleEventListener eventListener;

    public ApiHelper(OkHttpClient httpClient) {
        this(httpClient, null);
    }

    public ApiHelper(OkHttpClient httpClient, OmegleEventListener eventListener) {
        mHttpClient = httpClient;
        this.eventListener = eventListener;
    }
    /**
     * Each request built here carries a fixed desktop browser User-Agent. The events request in
     * omegleFetchEvents and the start requests from StartRequestParamsBuilder use a plain builder
     * and lack it.
     */
    public static Request.Builder getRequestBuilder(){
       return new Request.Builder().addHeader("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_7_3) AppleWebKit/534.55.3 (KHTML, like Gecko) Version/5.1.3 Safari/534.53.10");
    }

    public void setOmegleEventlistener(OmegleEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Only the chat ID is reset, which makes omegleFetchEvents stop polling and omegleDisconnect
     * skip its request.
     */
    private void doCleanSessionStuff() {
        omegleChatID = null;
    }

    /**
     * A null stream fails at once without a network call. Otherwise the bytes go as a single
     * multipart part named "file", typed image/jpeg. The "data" string of the JSON reply is passed
     * to onURL, and a reply without it goes to onError.
     */
    public void uploadPicture(ByteArrayOutputStream baos, final OnUploadedPictureListener listener) {
        if (baos == null) {
            listener.onError();
            return;
        }
        byte[] content=baos.toByteArray();
        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addPart(
                        Headers.of("Content-Disposition", "form-data; name=\"file\"; filename=\"file1.jpeg\""),
                        RequestBody.create(MediaType.parse("image/jpeg"), content)
                        )
                .build();
        Request request = getRequestBuilder()
                .url("http://uploads.example/")
                .post(requestBody)
                .build();
        new JSONObjectOmegleAsyncTask(mHttpClient, new JSONObjectOmegleAsyncTask.Listener() {
            @Override
            public void onSuccess(JSONObject jO) {
                try {
                    listener.onURL(jO.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError();
                }
            }
            @Override
            public void onError() {
                listener.onError();
            }
        }).execute(request);
    }
    /**
     * Sends the transcript as two parallel repeated form fields, one "sources" and one "messages"
     * value per non-welcome item, in list order. Example: items welcome, userLeft "hi", userRight
     * "yo" with treatRightUserAsYou true give sources stranger, you and messages hi, yo. The reply
     * is handled as in uploadPicture.
     */
    public void uploadConversation(List<OmegleListAdapter.OmegleListItem> items,boolean treatRightUserAsYou,final OnConversationUploadedListener listener) {

        FormEncodingBuilder formEncodingBuilder=new FormEncodingBuilder();

        for(int i=0;i<items.size();i++){
            OmegleListAdapter.OmegleListItem tmp=items.get(i);
            if(OmegleListAdapter.OmegleListItem.Source.welcome.equals(tmp.getMessageSource())){
                continue;
            }
            String uname="";
            switch(tmp.getMessageSource()){
                case system:
                    uname="system";
                    break;
                case userLeft:
                    uname="stranger";
                    break;
                case userRight:
                    if(treatRightUserAsYou){
                        uname="you";
                    }else{
                        uname="stranger2";
                    }
                    break;
                // Any other source still sends its message, paired with an empty source name.
                default:
                    break;
            }

            formEncodingBuilder.add("sources",uname);
            formEncodingBuilder.add("messages",tmp.getEventMessage().toString());

        }

        Request request = getRequestBuilder()
                .url("http://uploads.example/conversation")
                .post(formEncodingBuilder.build())
                .build();
        new JSONObjectOmegleAsyncTask(mHttpClient, new JSONObjectOmegleAsyncTask.Listener() {
            @Override
            public void onSuccess(JSONObject jO) {
                try {
                    listener.onURL(jO.getString("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onError();
                }
            }
            @Override
            public void onError() {
                listener.onError();
            }
        }).execute(request);
    }

    public String getOmegleChatID() {
        return omegleChatID;
    }

    /**
     * On success the client ID is stored first, then any events bundled with the start reply are
     * dispatched. The listener gets onConnectionEstablishedToServer only when those events held no
     * "connected" event, so a start that connects at once reports onConnected alone. A reply
     * without "clientID", or whose "events" is not an array, reports a generic error; a failed
     * request reports a network error.
     */
    public void omegleStart(Request params) {
        new JSONObjectOmegleAsyncTask(mHttpClient, new JSONObjectOmegleAsyncTask.Listener() {

            @Override
            public void onSuccess(JSONObject jO) {
                try {
                    omegleChatID = jO.getString("clientID");
                    if (jO.has("events")) {
                        JSONArray events = jO.getJSONArray("events");
                        boolean hasConnected = processEvents(events);
                        if (!hasConnected) {
                            //if i have not been overriden by the connected event to the provider
                            eventListener.onConnectionEstablishedToServer();
                        }
                    } else {
                        eventListener.onConnectionEstablishedToServer();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crittercism.logHandledException(e);
                    eventListener.onError("Something bad happened!");
                }
            }

            @Override
            public void onError() {
                eventListener.onError("Network Error. Please Retry!");
            }
        }).execute(params);
    }

    /**
     * Polls once for server events with the stored ID. With no ID it only logs and the runnable is
     * not run, so a caller that schedules the next poll from it stops. When a request is made, the
     * runnable runs after the parent task's result handling, whether the request succeeded or
     * failed.
     */
    public void omegleFetchEvents(final Runnable fetchEventsEndedRunnable) {
        if (TextUtils.isEmpty(omegleChatID)) {
            Log.w("ApiHelper", "No chatid but fetchevents called");
        } else {
            RequestBody requestParams = new FormEncodingBuilder()
                    .add("id", omegleChatID)
                    .build();

            Request request = new Request.Builder()
                    .url("http://omegle.com/events")
                    .post(requestParams)
                    .build();

            JSONArrayOmegleAsyncTask fetchEventsAsyncTask = new JSONArrayOmegleAsyncTask(mHttpClient, new JSONArrayOmegleAsyncTask.Listener() {
                @Override
                public void onSuccess(JSONArray jsonArray) {
                    // The connected flag is only used by omegleStart; here each event simply
                    // reaches the listener.
                    processEvents(jsonArray);
                }

                @Override
                public void onError() {
                    eventListener.onError("Something bad happened!");
                }
            }) {
                @Override
                protected void onPostExecute(BaseOmegleAsyncTask.HttpResponseResult<JSONArray> jsonArrayHttpResponseResult) {
                    super.onPostExecute(jsonArrayHttpResponseResult);
                    fetchEventsEndedRunnable.run();
                }
            };
            // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor.
            // The events request therefore goes to the thread pool so it neither waits behind nor
            // holds up the typing, send and captcha tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                fetchEventsAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
            } else {
                fetchEventsAsyncTask.execute(request);
            }
        }
    }

    /**
     * The response is ignored and the stored chat ID is posted as is; the stop-typing, send and
     * captcha calls follow the same pattern.
     */
    public void omegleStartTyping() {
        Request request = getRequestBuilder()
                .url("http://omegle.com/typing")
                .post(new FormEncodingBuilder()
                        .add("id", omegleChatID)
                        .build())
                .build();
        new UncaredResponseAsyncTask(mHttpClient).execute(request);
    }

    public void omegleStopTyping() {
        Request request = getRequestBuilder()
                .url("http://omegle.com/stoptyping")
                .post(new FormEncodingBuilder()
                        .add("id", omegleChatID)
                        .build())
                .build();
        new UncaredResponseAsyncTask(mHttpClient).execute(request);
    }

    /**
     * The request is built with the ID before the ID is cleared, so clearing right after queuing
     * does not affect it. Later event polls then find no ID and stop.
     */
    public void omegleDisconnect() {
        if (!TextUtils.isEmpty(omegleChatID)) {
            Request request = getRequestBuilder()
                    .url("http://omegle.com/disconnect")
                    .post(new FormEncodingBuilder()
                            .add("id", omegleChatID)
                            .build())
                    .build();
            new UncaredResponseAsyncTask(mHttpClient).execute(request);
            doCleanSessionStuff();
        } else {
            Log.d("OmegleApi", "disconnect called but no chat id");
        }
    }

    /**
     * Pairs the challenge token from RecaptchaHandler with the user's answer, trimmed of
     * surrounding whitespace.
     */
    public void omegleSubmitCaptcha(String challenge, String captchaKey) {
        Log.d("omegleSubmitCaptcha", "C" + challenge + " - " + captchaKey);
        Request request = getRequestBuilder()
                .url("http://omegle.com/recaptcha")
                .post(new FormEncodingBuilder()
                        .add("id", omegleChatID)
                        .add("challenge", challenge)
                        .add("response", captchaKey.trim())
                        .build())
                .build();
        new UncaredResponseAsyncTask(mHttpClient).execute(request);
    }

    public void omegleSendMessage(String message) {
        Request request = getRequestBuilder()
                .url("http://omegle.com/send")
                .post(new FormEncodingBuilder()
                        .add("id", omegleChatID)
                        .add("msg", message)
                        .build())
                .build();
        new UncaredResponseAsyncTask(mHttpClient).execute(request);
    }

    /**
     * @param events
     * @return true if 'connected' message has been seen
     */
    private boolean processEvents(JSONArray events) {
        // Each element is an array of the event name followed by its arguments, e.g.
        // ["gotMessage","hi"] calls onGotMessage("hi"). A JSONException on one element, such as a
        // missing argument, is printed and skipped, so the remaining events are still dispatched.
        int nEvents = events.length();
        boolean hasConnected = false;
        for (int i = 0; i < nEvents; i++) {
            try {
                JSONArray jA = events.getJSONArray(i);
                int nParams = jA.length();
                String eventName = jA.getString(0);
                // The connected, error and captcha events go to the base listener whatever its
                // type; all others depend on which subtype it implements. An error event with only
                // its name skips the error branch and falls through to the subtype handling below.
                if ("connected".equals(eventName)) {
                    hasConnected = true;
                    eventListener.onConnected();
                } else if ("error".equals(eventName) && nParams > 1) {
                    eventListener.onError(jA.getString(1));
                } else if ("recaptchaRequired".equals(eventName) || "recaptchaRejected".equals(eventName)) {
                    // A rejection first reports onCaptchaRejected, then passes the new key from
                    // the same event to onCaptchaRequired.
                    if ("recaptchaRejected".equals(eventName)) {
                        eventListener.onCaptchaRejected();
                    }
                    eventListener.onCaptchaRequired(jA.getString(1));
                } else {
                    // A listener implementing both subtypes is treated as simple, since that check
                    // comes first.
                    if (eventListener instanceof OmegleSimpleEventListener) {
                        OmegleSimpleEventListener mOmegleSimpleEventListener = (OmegleSimpleEventListener) eventListener;
                        if ("gotMessage".equals(eventName)) {
                            mOmegleSimpleEventListener.onGotMessage(jA.getString(1));
                        } else if ("commonLikes".equals(eventName)) {
                            mOmegleSimpleEventListener.onStrangerCommonLikes(jA.getString(1));
                        } else if ("strangerDisconnected".equals(eventName)) {
                            mOmegleSimpleEventListener.onStrangerDisconnected();
                            // The stranger leaving ends the session: the ID is cleared so polling
                            // stops.
                            doCleanSessionStuff();
                        } else if ("typing".equals(eventName)) {
                            mOmegleSimpleEventListener.onStrangerTyping();
                        } else if ("stoppedTyping".equals(eventName)) {
                            mOmegleSimpleEventListener.onStrangerStoppedTyping();
                        } else if ("question".equals(eventName)) {
                            mOmegleSimpleEventListener.onQuestion(jA.getString(1));
                        } else if ("antinudeBanned".equals(eventName)) {
                            // Reported through the generic error callback with the server's text.
                            eventListener.onError(jA.getString(1));
                        } else if ("serverMessage".equals(eventName)) {
                            // Server messages containing "mobile" are dropped; the others are
                            // passed on.
                            if (jA.getString(1) != null && !jA.getString(1).contains("mobile")) {
                                mOmegleSimpleEventListener.onServerMessage(jA.getString(1));
                            }
                        } else {
                            Log.e("UnhandledEvent", jA.toString());
                        }
                    } else if (eventListener instanceof OmegleSpyEventListener) {
                        OmegleSpyEventListener mOSpyEventListener = (OmegleSpyEventListener) eventListener;
                        if ("spyDisconnected".equals(eventName) ||
                                "spyTyping".equals(eventName) ||
                                "spyMessage".equals(eventName) ||
                                "spyStoppedTyping".equals(eventName)) {

                            //Stranger 2 -> 2
                            int which = Integer.parseInt(jA.getString(1).replace("Stranger ", ""));

                            if ("spyDisconnected".equals(eventName)) {
                                mOSpyEventListener.onSpyeeDisconnected(which);
                            } else if ("spyTyping".equals(eventName)) {
                                mOSpyEventListener.onSpyeeTyping(which);
                            } else if ("spyStoppedTyping".equals(eventName)) {
                                mOSpyEventListener.onSpyeeStoppedTyping(which);
                            } else if ("spyMessage".equals(eventName)) {
                                // For spyMessage the text follows the party label as the third
                                // element.
                                mOSpyEventListener.onSpyeeMessage(which, jA.getString(2));
                            }
                        } else if ("question".equals(eventName)) {
                            mOSpyEventListener.onQuestion(jA.getString(1));
                        } else {
                            Log.e("UnhandledEvent", jA.toString());
                        }
                    } else {
                        Log.w("Listener", "Listener is neither a simple or spy");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return hasConnected;
    }

}

/*
 * Callbacks shared by every chat mode, which ApiHelper calls for start results, base events and
 * errors given as text.
 */
package com.belvanor.photoswapper.api;

public interface OmegleEventListener {

    public void onConnected();

    public void onConnectionEstablishedToServer();

    public void onCaptchaRequired(String key);

    public void onCaptchaRejected();

    public void onError(String respText);
}

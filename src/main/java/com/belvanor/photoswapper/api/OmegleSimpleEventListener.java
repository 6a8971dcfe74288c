/*
 * Adds one-on-one chat callbacks that ApiHelper's processEvents calls only when its listener
 * implements this type, one per server event name.
 */
package com.belvanor.photoswapper.api;

/**
 * Omegle listener
 */
public interface OmegleSimpleEventListener extends OmegleEventListener{


    public void onGotMessage(String message);

    void onStrangerCommonLikes(String commonLikesAsString);

    void onServerMessage(String message);

    void onQuestion(String question);

    public void onStrangerDisconnected();
    public void onStrangerTyping();

    public void onStrangerStoppedTyping();

}

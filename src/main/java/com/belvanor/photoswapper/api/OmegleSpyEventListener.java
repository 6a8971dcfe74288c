/*
 * Adds callbacks for watching two parties, each given as the number parsed from the event's
 * "Stranger N" label.
 */
package com.belvanor.photoswapper.api;

public interface OmegleSpyEventListener extends OmegleEventListener{

    void onQuestion(String question);

    void onSpyeeDisconnected(int partyNumber);

    void onSpyeeStoppedTyping(int partyNumber);

    void onSpyeeTyping(int partyNumber);

    void onSpyeeMessage(int partyNumber,String message);
}

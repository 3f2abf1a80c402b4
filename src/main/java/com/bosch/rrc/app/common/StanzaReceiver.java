/*
 * Base for classes that deliver incoming XMPP stanzas and status to a single StanzaCallback;
 * subclasses read the protected field, which stays null until setCallback is called.
 */
package com.bosch.rrc.app.common;

import org.jivesoftware.smack.packet.Stanza;

public abstract class StanzaReceiver {
    /**
     * Callback interface for stanza received
     */
    public interface StanzaCallback {
        void onStanza(Stanza stanza);

        void onStatus(String status, boolean internet);
    }

    protected StanzaCallback callback;

    public void setCallback(final StanzaCallback callback) {
        this.callback = callback;
    }
}

/*
 * Describes one request to the gateway by path, body, recipient and type. It renders either as an
 * XMPP chat message whose body carries an HTTP-style request text, or as an Apache HttpClient GET
 * or PUT. The type passed to the constructor picks the XMPP body in toXmppMessage. Listeners
 * gathered through addItem and addItems are only stored and handed out here, and equality depends
 * on path and type alone.
 */
package com.bosch.rrc.app.schedule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import com.bosch.rrc.app.common.GatewayClient;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * An XMPP message
 */
public class MessageRequest {

    private String path = "";
    /**
     * Any type without its own case in toXmppMessage, this default 3 included, is sent as GET
     * request text.
     */
    private int type = 3;
    private String recipient = "";
    private String body = "";
    /**
     * Kept free of nulls and duplicates by the contains check in addItem and addItems, which uses
     * the listeners' equals.
     */
    private ArrayList<GatewayClient.MessageListener> items = new ArrayList<GatewayClient
            .MessageListener>();

    /**
     * An XMPP message
     *
     * @param t the type of the message
     */
    public MessageRequest(int t) {
        type = t;
    }

    private String buildGetRequest() {
        return "GET " + path + " HTTP /1.0\nUser-Agent: NefitEasy";
    }

    /**
     * Produces the type-2 XMPP body: a request line and three headers, then blank lines and the
     * JSON body. Content-Length is the body's char count.
     */
    private String buildPutRequest() {
        String req = "PUT ";
        req += getPath() + " HTTP:/1.0";
        req += "\nContent-Type: application/json";
        req += "\nContent-Length: " + getBody().length();
        req += "\nUser-Agent: NefitEasy";
        req += "\n";
        req += "\n";
        req += "\n";
        req += "\n";
        req += getBody();
        return req;
    }

    public void addItem(GatewayClient.MessageListener msgListener) {
        if (!items.contains(msgListener) && msgListener != null) {
            items.add(msgListener);
        }
    }

    public void addItems(ArrayList<GatewayClient.MessageListener> msgListeners) {
        int size = msgListeners.size();
        if (size > 0) {
            for (GatewayClient.MessageListener m : msgListeners) {
                if (!items.contains(m) && m != null) {
                    items.add(m);
                }
            }
        }
    }

    /**
     * The server string and path are joined directly, so one of them must supply the slash between
     * them.
     */
    public HttpGet createGet(String httpServer) {
        HttpGet g = new HttpGet(httpServer + getPath());
        g.setHeader("User-Agent", "NefitEasy");
        return g;
    }

    public HttpPut createPut(String httpServer) throws UnsupportedEncodingException {
        HttpPut p = new HttpPut(httpServer + getPath());
        p.setHeader("User-Agent", "NefitEasy");
        p.setHeader("Content-Type", "application/json");
        StringEntity se = new StringEntity(getBody());
        p.setEntity(se);
        return p;
    }

    /**
     * The JID is recipient + "@" + prefix; JidCreate.from throws XmppStringprepException when that
     * text is not a valid JID.
     */
    public org.jivesoftware.smack.packet.Message toXmppMessage(String prefix) throws
            XmppStringprepException {
        org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
        message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        message.setTo(org.jxmpp.jid.impl.JidCreate.from(recipient + "@" + prefix));
        switch (type) {
            default:
                message.setBody(buildGetRequest());
                break;
            // Type 2 puts the path in the subject and sends the full PUT request text.
            case 2: {
                message.setSubject(path);
                message.setBody(buildPutRequest());
                break;
            }
            // Types 5 and 6 send the stored body unchanged, and only type 5 also sets the path as
            // subject.
            case 5: {
                message.setSubject(path);
                message.setBody(body);
                break;
            }
            case 6: {
                message.setBody(body);
                break;
            }
        }
        return message;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof MessageRequest) {
            MessageRequest other = (MessageRequest) obj;
            // Body, recipient and listeners are ignored, so two requests for the same path and
            // type are equal even with different bodies; a null path matches only another null
            // path.
            boolean samePath = getPath() == null ? other.getPath() == null
                    : getPath().equals(other.getPath());
            return samePath && other.getType() == getType();
        }
        return false;
    }

    public String getBody() {
        return body;
    }

    public ArrayList<GatewayClient.MessageListener> getItems() {
        return items;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return this.path;
    }

    public void setBody(String b) {
        body = b;
    }

    public void setRecipient(String r) {
        recipient = r;
    }

    public void setPath(String p) {
        path = p;
    }

    @Override
    public String toString() {
        return "Sending " + path + " (" + getType() + ")";
    }

}

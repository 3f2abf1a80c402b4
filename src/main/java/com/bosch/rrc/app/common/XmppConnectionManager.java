/*
 * Manages a single XMPP-over-TCP client connection: it builds a configuration with mandatory TLS
 * pinned to a bundled certificate's public key, connects, logs in with prefixed credentials,
 * announces presence, sends requests and forwards incoming stanzas to the StanzaReceiver callback.
 * login, sendRequest and addStanzaListener dereference mConnection, so connect (through
 * connectWithRetries) must run first, and addStanzaListener must follow each new connection.
 * mConnectionLock guards every use of mConnection. mReadyStateLock guards writes to mReady and the
 * retry loop's read of it.
 */
package com.bosch.rrc.app.common;

import com.bosch.rrc.app.App;
import com.bosch.rrc.app.schedule.MessageRequest;
import com.bosch.rrc.app.util.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.stringprep.XmppStringprepException;

public class XmppConnectionManager extends StanzaReceiver {
    /**
     * Reconnection manager/listener has been loaded
     */
    static {
        // Loading the class by name runs its static initializer before any connection is built; if
        // the class is absent, the exception is swallowed and connections are created without it.
        try {
            Class.forName("org.jivesoftware.smack.ReconnectionManager");
        } catch (ClassNotFoundException ex) {
            // problem loading reconnection manager
        }

    }

    private static final String LOG_TAG = XmppConnectionManager.class.getSimpleName();

    /**
     * Holds the login name exactly as passed to the configuration and to login, already prefixed
     * by setSerialNumber from the constructor.
     */
    private String mSerialNumber = null;

    private String mAccessKey = null;

    /**
     * Replaced by every connect call and null until the first one, so any method that dereferences
     * it requires an earlier connect.
     */
    private AbstractXMPPConnection mConnection = null;

    private ConnectionListener mConnectionListener;

    /**
     * Written only through setReady; connectWithRetries clears it at the start and stops early
     * once markReady from another thread sets it.
     */
    public boolean mReady = false;

    private boolean mReconnecting = false;

    private final Object mConnectionLock = new Object();

    private final Object mReadyStateLock = new Object();

    /**
     * Only stores the prefixed credentials and the listener; no network activity happens until
     * connectWithRetries.
     */
    public XmppConnectionManager(String serialNumber, String accessKey, ConnectionListener connectionListener) {
        setSerialNumber(serialNumber);
        setAccessKey(accessKey);
        mConnectionListener = connectionListener;
    }

    /**
     * Builds a fresh configuration and connection on each call and attaches the constructor's
     * listener before connecting. A SmackException from connect is logged, not thrown, so a
     * failure shows only as a false return.
     */
    private boolean connect()
        throws IOException, InterruptedException, SmackException.AlreadyConnectedException,
        SmackException.SecurityRequiredByClientException, XMPPException {
        Logger.info(LOG_TAG, "createXmppConnection");

        // Built outside the lock: it reads a certificate asset and creates an SSLContext, and a
        // failure there surfaces as a RuntimeException from createSslContext.
        XMPPTCPConnectionConfiguration config = buildConfiguration(mSerialNumber, mAccessKey);
        synchronized (mConnectionLock) {
            mConnection = new XMPPTCPConnection(config);
            mConnection.addConnectionListener(mConnectionListener);
            try {
                mConnection.connect();
            } catch (SmackException e) {
                Logger.wtf(LOG_TAG, "connect failed: " + e.getMessage());
            }

            Logger.info(LOG_TAG, "getConnection() isConnected: " + mConnection.isConnected());

            return mConnection.isConnected();
        }
    }

    /**
     * The parameters carry the same prefixed values as the fields. SmackConfiguration.DEBUG is a
     * global static, so setting it affects every Smack connection in the process.
     */
    private XMPPTCPConnectionConfiguration buildConfiguration(final String mSerialNumber, final String mAccessKey) throws XmppStringprepException {
        /**
         * Debug disabled
         */
        SmackConfiguration.DEBUG = false;

        // TLS is mandatory; the custom SSLContext accepts only a server whose key matches the
        // pinned one, and StrictHostnameVerifier checks the certificate name against the host. The
        // host falls back to the XMPP domain and the port to 5222 when the xmpp.host and xmpp.port
        // system properties are unset.
        return XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(mSerialNumber, mAccessKey)
                .setXmppDomain("xmpp.heating-cloud.example")
                // Setting: runs and tests point xmpp.host/xmpp.port at the stand-in on this machine.
                .setHostAddressByNameOrIp(System.getProperty("xmpp.host", "xmpp.heating-cloud.example"))
                .setPort(Integer.getInteger("xmpp.port", 5222))
                .setCustomSSLContext(createSslContext())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setKeystoreType("AndroidCAStore")
                .setKeystorePath(null)
                .setHostnameVerifier(new StrictHostnameVerifier()).build();
    }

    /**
     * Reads the certificate from the app's assets through the application context;
     * try-with-resources closes the stream even when parsing throws.
     */
    private X509Certificate loadCertificate() throws IOException, CertificateException {
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        try (InputStream caInputStream = new BufferedInputStream(App
            .getAppContext().getAssets().open("certificates/wa2-mz36_2021.crt"))) {
            return (X509Certificate) cf.generateCertificate(caInputStream);
        }
    }

    /**
     * Announces the client as available; login calls it right after authentication.
     */
    private void sendPresence() throws SmackException.NotConnectedException, InterruptedException {
        Presence presence = new Presence(Presence.Type.available);
        synchronized (mConnectionLock) {
            mConnection.sendStanza(presence);
        }
    }

    /**
     * Set if this connection should be marked as ready to use.
     */
    private void setReady(boolean ready) {
        synchronized (mReadyStateLock) {
            this.mReady = ready;
        }
    }

    /**
     * The stored value, the prefix followed by the given key, is the password sent by login.
     */
    private void setAccessKey(String sAccessKey) {
        this.mAccessKey = "ACCESS_KEY_PREFIX_" + sAccessKey;
    }

    /**
     * Example: serial "12345" becomes "rrccontact_12345", which is used as the XMPP username.
     */
    private void setSerialNumber(String sSerialNumber) {
        this.mSerialNumber = "rrccontact_" + sSerialNumber;
        Logger.info(LOG_TAG, "setSerialNumber mSerialNumber:" + mSerialNumber);
    }

    /**
     * Connects to the XMPP server and logs in, trying up to three times.
     */
    public void connectWithRetries()
        throws AuthenticationException, IOException, InterruptedException,
        SmackException.AlreadyConnectedException, SmackException.AlreadyLoggedInException,
        SmackException.SecurityRequiredByClientException, XMPPException {
        // Reset the ready state before connecting
        setReady(false);

        // At most three attempts. Trace: attempt 1 fails to connect and continues; attempt 2
        // connects, but login throws a non-authentication XMPPException; attempt 3 finds the
        // connection still up, skips connect and logs in again, then breaks. If all three fail,
        // the method returns normally, so the caller must check isConnected.
        int attempts = 0;
        while (attempts < 3) {
            attempts++;
            Logger.info(LOG_TAG, "Attempting to connect " + attempts + "/3");

            // Another thread may already have set the ready state
            synchronized (mReadyStateLock) {
                if (this.mReady) {
                    return;
                }
            }

            // Create new connection, unless one is already established: a login that failed on it
            // is tried again there
            if (!isConnected()) {
                connect();
            }

            if (!isConnected() || mReconnecting) {
                continue;
            }

            // A SASL error, or a message containing "authentication failed", ends the retries with
            // AuthenticationException, because repeating the same credentials cannot succeed;
            // other XMPP errors keep the connection for another login attempt.
            try {
                login();
            } catch (XMPPException xe) {
                Logger.wtf(LOG_TAG, "Login exception: " + xe.getMessage());

                // Authentication failed (invalid password)
                if (xe instanceof org.jivesoftware.smack.sasl.SASLErrorException || xe.getMessage().contains("authentication failed")) {
                    throw new AuthenticationException(xe);
                }
                // Try connecting again
                continue;
            } catch (IllegalStateException | SmackException e) {
                Logger.wtf(LOG_TAG, "Not connected to the server when logging in, reconnecting...");

                // Broken connection -> disconnect and try again
                disconnectAsync();
                continue;
            }

            break;
        }
    }

    /**
     * The disconnect runs on a new thread that waits for mConnectionLock there, so the caller is
     * not blocked by the lock or by the disconnect itself. mConnection is not cleared, so
     * isConnected later reports that object's state.
     */
    public void disconnectAsync() {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (mConnectionLock) {
                    mConnection.disconnect();
                }
            }
        })).start();
    }

    /**
     * Pins the certificate's public key through JavaPinning, so the resulting context trusts only
     * servers presenting that key. Any failure, such as a missing asset, is rethrown as
     * RuntimeException.
     */
    public SSLContext createSslContext() {
        try {
            X509Certificate certificate = loadCertificate();
            SSLContext ctx = eu.geekplace.javapinning.JavaPinning.forPins(Arrays.asList(
                new eu.geekplace.javapinning.pin.Pin[]{eu.geekplace.javapinning.pin.PlainPin
                    .fromPublicKey(certificate.getPublicKey())})
            );
            return ctx;
        } catch (Exception e) {
            throw new RuntimeException("error while creating SSLContext", e);
        }
    }

    /**
     * Returns false before the first connect; afterwards it reflects only the most recent
     * connection object.
     */
    public boolean isConnected() {
        synchronized (mConnectionLock) {
            return mConnection != null && mConnection.isConnected();
        }
    }

    /**
     * Requires an earlier connect. Presence is sent after the lock is released, and sendPresence
     * takes it again, so another thread can use the connection in between.
     */
    public void login() throws XMPPException, SmackException, IOException, InterruptedException {
        Logger.info(LOG_TAG, "login");

        synchronized (mConnectionLock) {
            mConnection.login(mSerialNumber, mAccessKey);
        }

        sendPresence();
    }

    /**
     * The request turns itself into a message addressed to the service domain; this requires an
     * existing connection.
     */
    public void sendRequest(MessageRequest request) throws XmppStringprepException, SmackException.NotConnectedException, InterruptedException {
        synchronized (mConnectionLock) {
            mConnection.sendStanza(request.toXmppMessage("xmpp.heating-cloud.example"));
        }
    }

    /**
     * Registers on the current connection only, and connect replaces mConnection, so call this
     * again after every new connection; each call adds one more forwarder.
     */
    public void addStanzaListener() {
        synchronized (mConnectionLock) {
            mConnection.addAsyncStanzaListener(new StanzaForwarder(), null);
        }
    }

    /**
     * Lets connectWithRetries running on another thread return at its next attempt check.
     */
    public void markReady() {
        setReady(true);
    }

    /**
     * Thrown by connectWithRetries only for rejected credentials, so callers can tell them apart
     * from network failures, which are retried.
     */
    public static class AuthenticationException extends Exception {
        private static final long serialVersionUID = 1L;

        public AuthenticationException(Throwable cause) {
            super(cause);
        }
    }

    class RrcXmppException extends Exception {
        public RrcXmppException(Exception e) {
            super(e);
        }
    }

    /**
     * Calls the callback set through setCallback for every received stanza, so setCallback must
     * run before addStanzaListener.
     */
    private class StanzaForwarder implements StanzaListener {
        @Override
        public void processStanza(Stanza stanza) {
            XmppConnectionManager.this.callback.onStanza(stanza);
        }
    }
}

package com.bosch.rrc.app.common;

import java.util.jar.JarException;

/**
 * Encodes and decodes gateway message bodies with the keys of AesCipher: device key for gateway
 * messages, alarm (default) key for the alarm service, smtp (session) key for mail. A body that
 * cannot be decoded is refused with a JarException.
 */
public class PayloadCodec {
    private final AesCipher cipher;

    public PayloadCodec(String serial, String accessCode, String password) {
        cipher = new AesCipher(serial, accessCode, password);
    }

    public void setPassword(String password) {
        cipher.updateDeviceKey(password);
    }

    public String encodeMessage(String text) throws JarException {
        return check(cipher.encryptWithDevice(text));
    }

    public String decodeResponse(String body) throws JarException {
        try {
            return check(cipher.decryptWithDevice(body));
        } catch (IllegalArgumentException e) {
            throw new JarException(e.getMessage());
        }
    }

    public String encodeAlarm(String text) throws JarException {
        return check(cipher.encryptWithDefault(text));
    }

    public String decodeAlarmResponse(String body) throws JarException {
        try {
            return check(cipher.decryptWithDefault(body));
        } catch (IllegalArgumentException e) {
            throw new JarException(e.getMessage());
        }
    }

    public String encodeEmail(String text) throws JarException {
        return check(cipher.encryptWithSession(text));
    }

    public String decodeEmailResponse(String body) throws JarException {
        try {
            return check(cipher.decryptWithSession(body));
        } catch (IllegalArgumentException e) {
            throw new JarException(e.getMessage());
        }
    }

    private static String check(String result) throws JarException {
        if (result == null) {
            throw new JarException("payload could not be encoded or decoded");
        }
        return result;
    }
}

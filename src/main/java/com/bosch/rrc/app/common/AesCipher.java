package com.bosch.rrc.app.common;

import android.util.Base64;

import com.bosch.rrc.app.util.UiHelper;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private byte[] deviceKey = null;
    private byte[] sessionKey = null;
    private byte[] defaultKey = null;
    private String deviceId;

    public AesCipher(String serial, String deviceId, String uuid) {
        this.deviceId = deviceId;
        deriveDeviceKey(deviceId, uuid);
        deriveSessionKey(serial);
        deriveDefaultKey(serial);
    }

    /**
     * Encodes the input using the given key and returns a string (Base64 form). The input will
     * be null padded at the end to achieve a full block.
     *
     * @param key The AES 256 key to use
     * @param input The value which shall be encoded
     *
     * @return Base64 encoded string
     */
    private String encryptAes(byte[] key, String input) {
        try {
            // Use null padding
            int padding = 16 - input.getBytes("UTF8").length % 16;
            StringBuffer data = new StringBuffer(input);
            final String zeroes = "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0";
            data.append(zeroes, 0, padding);
            final byte[] dataBytes = data.toString().getBytes("UTF8");

            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            byte[] encrypted = cipher.doFinal(dataBytes);
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Decodes the provided Base64 string with the given AES 256 key.
     *
     * @param key The AES 256 key to use
     * @param input The value which shall be decoded
     *
     * @return clear string decoded (clear text)
     */
    private static String decryptAes(byte[] key, String input) {
        try {
            byte[] data = Base64.decode(input, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
            Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
            c.init(Cipher.DECRYPT_MODE, skeySpec);

            // Pad the length to a multiple of 8
            if ((data.length % 8) != 0) {
                byte[] resized = new byte[data.length + (8 - (data.length % 8))];
                System.arraycopy(data, 0, resized, 0, data.length);
                data = resized;
            }

            byte[] decodedValue = c.doFinal(data);
            return new String(decodedValue, "UTF8").trim();
        } catch (GeneralSecurityException ex) {
            ex.printStackTrace();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Derives the device key from the device id, key string three and the given uuid.
     *
     * @param encryptKey The device id
     * @param uuid The uuid
     */
    private void deriveDeviceKey(String encryptKey, String uuid) {
        deviceKey = deriveKey(encryptKey, KeyStrings.buildKeyThree(), uuid);
    }

    private byte[] deriveKey(String encryptKey, String key, String servicename) {
        // some string processing to get real raw bytes from the hex coded string
        final byte[] initial = UiHelper.hexToBytes(key);
        return digestKeys(initial, encryptKey, servicename);
    }

    /**
     * Calculates the 32 key bytes as MD5(key1 + first) followed by MD5(first + key2).
     */
    private byte[] digestKeys(byte[] first, String key1, String key2) {
        byte[] result1 = null;
        byte[] result2 = null;
        try {
            //AES 256 needs 256 Bits Key - MD5 has 128 Bits
            MessageDigest md = MessageDigest.getInstance("MD5");
            result1 = md.digest(UiHelper.concatArrays(key1.getBytes("UTF8"), first));
            result2 = md.digest(UiHelper.concatArrays(first, key2.getBytes("UTF8")));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return UiHelper.concatArrays(result1, result2);
    }

    /**
     * Derives the device key again using the given uuid.
     */
    public void updateDeviceKey(String uuid) {
        deriveDeviceKey(deviceId, uuid);
    }

    public String decryptWithDefault(String input) {
        return decryptAes(defaultKey, input);
    }

    public String decryptWithSession(String input) {
        return decryptAes(sessionKey, input);
    }

    public String decryptWithDevice(String input) {
        return decryptAes(deviceKey, input);
    }

    public String encryptWithDefault(String input) {
        return encryptAes(defaultKey, input);
    }

    public String encryptWithSession(String input) {
        return encryptAes(sessionKey, input);
    }

    public String encryptWithDevice(String input) {
        return encryptAes(deviceKey, input);
    }

    public void deriveDefaultKey(String encryptKey) {
        defaultKey = deriveKey(encryptKey, KeyStrings.buildKeyOne(), KeyStrings.alarmServiceName());
    }

    public void deriveSessionKey(String encryptKey) {
        sessionKey = deriveKey(encryptKey, KeyStrings.buildKeyTwo(), KeyStrings.smtpServiceName());
    }
}

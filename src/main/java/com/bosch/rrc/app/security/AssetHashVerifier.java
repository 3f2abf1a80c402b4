package com.bosch.rrc.app.security;

import android.content.res.AssetManager;

import com.bosch.rrc.app.util.Logger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks bundled asset files against SHA-512 hex digests taken from the native Hash object.
 */
public class AssetHashVerifier {

    private static final String TAG = "a";

    private static final Hash hashes;

    static {
        // The library must be loaded before new Hash(), since the constructor calls a native
        // method.
        System.loadLibrary("hashProvider");
        hashes = new Hash();
    }

    /**
     * Computes and return the hash of an InputStream
     *
     * @param in, InputStream to compute a hash from
     */
    public static String computeSha512Hex(InputStream in) {
        try {

            // "SHA512" names the same 64-byte digest as "SHA-512".
            MessageDigest md = MessageDigest.getInstance("SHA512");
            int l = 0;
            byte[] b = new byte[1024];
            // Reads in 1 KB chunks. Only the l bytes actually read are fed to the digest.
            while ((l = in.read(b)) != -1) {
                md.update(b, 0, l);
            }
            //Get hash result
            byte[] bytes = md.digest();
            //return to hexadecimal representation
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < bytes.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the first. For
                // example, 0x0a gives 266, which is "10a", which becomes "0a". The 64 digest bytes
                // become 128 lowercase hex characters.
                sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            Logger.info(TAG, "Digest(in hex format):: " + sb.toString());

            return sb.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }


    /**
     * Only the listed asset paths have an expected hash. Any other path gets "".
     */
    private static String lookupExpectedHash(String path) {

        if (path.equals("nefit_registration_mail.xml")) {
            return hashes.getNefitRegistrationMailHash();
        }
        if (path.equals("boiler_storing_email_templates/template_locking.txt")) {
            return hashes.getTemplateLockingHash();
        }
        if (path.equals("boiler_storing_email_templates/template_maintenance.txt")) {
            return hashes.getTemplateMaintenanceHash();
        }
        if (path.equals("boiler_storing_email_templates/template_manual.txt")) {
            return hashes.getTemplateManualHash();
        }
        if (path.equals("boiler_storing_email_templates/template_preventive_maintenance.txt")) {
            return hashes.getTemplatePreventiveMaintenanceHash();
        }
        if (path.equals("boiler_storing_email_templates/template_sid.txt")) {
            return hashes.getTemplateSidHash();
        }
        if (path.equals("boiler_storing_email_templates/template_sid_unknown_company.txt")) {
            return hashes.getTemplateSidUnknownCompanyHash();
        }
        return "";
    }

    /**
     * Verifies if an asset file matches it's SHA hash.
     *
     * @param assetManager, the asset manager to use to load the asset file
     * @param path,         the file path
     * @return if the file matches the SHA key;
     */
    public static boolean verifyAsset(AssetManager assetManager, String path) {
        // Stays false if the asset cannot be opened.
        boolean matchesHash = false;

        try (InputStream in = assetManager.open(path)) {
            // Calculate the hash key
            matchesHash = matchesHash(in, lookupExpectedHash(path));

            if (matchesHash) {
                Logger.info(TAG, "Hash key for '" + path + "' is correct");
            } else {
                Logger.wtf(TAG, "INCORRECT HASH for '" + path + "'");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Logger.error(TAG, "Error trying to load asset '" + path + "'", e);
        }

        return matchesHash;
    }


    /**
     * Verifies if a stream matches a certain SHA key.
     *
     * @param inputStream, with the data from any stream
     * @param correctHash, the expected hash for the expected file
     * @return boolean if the file matches the SHA key
     */
    private static boolean matchesHash(InputStream inputStream, String correctHash) {
        // Calculate the hash key
        String hash = computeSha512Hex(inputStream);

        // Exact, case-sensitive comparison, so the expected hash must also be lowercase hex.
        return hash.equals(correctHash);
    }

}

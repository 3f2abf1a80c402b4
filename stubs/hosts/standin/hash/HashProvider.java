// Stand-in for the native library "hashProvider" behind security.AssetHashVerifier (the integrity check on the
// mail templates), for runs under Robolectric. The real library is not available; this stand-in knows no
// expected hash, so every getter answers null and every template check fails: the check stays in force and the
// app goes on as it does when a template does not match. Registered in src/test/resources/robolectric.properties
// (shadows=, and instrumentedPackages=com.bosch.rrc.app.security so that System.loadLibrary("hashProvider") in
// AssetHashVerifier is Robolectric's no-op instead of an UnsatisfiedLinkError).
package standin.hash;

import com.bosch.rrc.app.security.Hash;
import com.bosch.rrc.app.security.hashProviderJNI;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(hashProviderJNI.class)
public class HashProvider {
    @Implementation
    protected static long new_Hash() {
        return 1L;
    }

    @Implementation
    protected static void delete_Hash(long handle) {
    }

    @Implementation
    protected static String Hash_get_nefit_registration_mail_hashs(long handle, Hash hash) {
        return null;
    }

    @Implementation
    protected static String Hash_get_template_locking_hashs(long handle, Hash hash) {
        return null;
    }

    @Implementation
    protected static String Hash_get_template_maintenance_hashs(long handle, Hash hash) {
        return null;
    }

    @Implementation
    protected static String Hash_get_template_manual_hashs(long handle, Hash hash) {
        return null;
    }

    @Implementation
    protected static String Hash_get_template_preventive_maintenance_hashs(long handle, Hash hash) {
        return null;
    }

    @Implementation
    protected static String Hash_get_template_sid_hashs(long handle, Hash hash) {
        return null;
    }

    @Implementation
    protected static String Hash_get_template_sid_unknown_company_hashs(long handle, Hash hash) {
        return null;
    }
}

/*
 * Declares the native functions behind Hash, which need the hashProvider library loaded before any
 * call; AssetHashVerifier loads it in its static initializer. Each function except new_Hash takes
 * the native object's handle, and the getters also take the Java wrapper.
 */
package com.bosch.rrc.app.security;

public class hashProviderJNI {

    public final static native String Hash_get_nefit_registration_mail_hashs(long jarg1, Hash jarg1_);

    public final static native String Hash_get_template_locking_hashs(long jarg1, Hash jarg1_);

    public final static native String Hash_get_template_maintenance_hashs(long jarg1, Hash jarg1_);

    public final static native String Hash_get_template_manual_hashs(long jarg1, Hash jarg1_);

    public final static native String Hash_get_template_preventive_maintenance_hashs(long jarg1, Hash jarg1_);

    public final static native String Hash_get_template_sid_hashs(long jarg1, Hash jarg1_);

    public final static native String Hash_get_template_sid_unknown_company_hashs(long jarg1, Hash jarg1_);

    public final static native long new_Hash();

    public final static native void delete_Hash(long jarg1);
}

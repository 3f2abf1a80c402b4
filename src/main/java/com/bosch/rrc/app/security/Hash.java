/*
 * Java wrapper around a native Hash object: the public constructor creates the object through
 * hashProviderJNI, each getter passes the stored handle to a native call that returns one string,
 * and close frees the native object.
 */
package com.bosch.rrc.app.security;

public class Hash {

    /**
     * Each getter hands the native side the stored handle and this wrapper; after close the handle
     * passed is 0.
     */
    public String getNefitRegistrationMailHash() {
        return hashProviderJNI.Hash_get_nefit_registration_mail_hashs(nativeHandle, this);
    }

    public String getTemplateLockingHash() {
        return hashProviderJNI.Hash_get_template_locking_hashs(nativeHandle, this);
    }

    public String getTemplateMaintenanceHash() {
        return hashProviderJNI.Hash_get_template_maintenance_hashs(nativeHandle, this);
    }

    public String getTemplateManualHash() {
        return hashProviderJNI.Hash_get_template_manual_hashs(nativeHandle, this);
    }

    public String getTemplatePreventiveMaintenanceHash() {
        return hashProviderJNI.Hash_get_template_preventive_maintenance_hashs(nativeHandle, this);
    }

    public String getTemplateSidHash() {
        return hashProviderJNI.Hash_get_template_sid_hashs(nativeHandle, this);
    }

    public String getTemplateSidUnknownCompanyHash() {
        return hashProviderJNI.Hash_get_template_sid_unknown_company_hashs(nativeHandle, this);
    }

    /**
     * Address of the native object, set to 0 by close.
     */
    private transient long nativeHandle;
    /**
     * Only an owning wrapper deletes the native object in close; the protected constructor can
     * wrap a handle without owning it.
     */
    protected transient boolean owned;

    protected Hash(long nativeHandle, boolean owned) {
        this.owned = owned;
        this.nativeHandle = nativeHandle;
    }

    /**
     * Synchronized and guarded by the handle and ownership checks, so the native delete runs at
     * most once even when close and finalize both run.
     */
    public synchronized void close() {
        if (nativeHandle != 0) {
            if (owned) {
                owned = false;
                hashProviderJNI.delete_Hash(nativeHandle);
            }
            nativeHandle = 0;
        }
    }


    @Override
    protected void finalize() {
        // Frees the native object when the garbage collector finalizes a wrapper that was never
        // closed.
        close();
    }

    public Hash() {
        this(hashProviderJNI.new_Hash(), true);
    }

}

// Stand-in for play-services-iid's InstanceID (the library is not served here); only the members
// the app calls. There is no GCM service to register with, so getToken fails as it does on a
// device without it.
package com.google.android.gms.iid;

import android.content.Context;

import java.io.IOException;

public class InstanceID {
    private InstanceID() {
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}

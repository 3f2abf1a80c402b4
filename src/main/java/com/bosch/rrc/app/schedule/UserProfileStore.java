/*
 * Collects profiles in a SparseArray keyed by each profile's id. A null profile throws, and a
 * profile whose id is already present replaces the earlier one.
 */
package com.bosch.rrc.app.schedule;

import android.util.SparseArray;

public class UserProfileStore {
    private SparseArray<UserProfile> profiles;

    public UserProfileStore() {
        this.profiles = new SparseArray<>();
    }

    public void addProfile(UserProfile userProfile) {
        if (userProfile != null) {
            this.profiles.append(userProfile.getId(), userProfile);
        } else {
            throw new IllegalArgumentException("userProfile == null");
        }
    }
}

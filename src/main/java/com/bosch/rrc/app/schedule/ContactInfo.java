/*
 * Holds an optional name, email, phone and address, with plain setters that store whatever they
 * get, including null. toFieldString writes the four in that order, separated by semicolons, with
 * null written as empty: only a name of "A" gives "A;;;". Checking is separate, so callers test
 * values with isValidInput and isValidPhone before setting them.
 */
package com.bosch.rrc.app.schedule;

import android.util.Patterns;

import com.bosch.rrc.app.util.UiHelper;

public class ContactInfo {
    private String name = null;
    private String email = null;
    private String phone = null;
    private String address = null;

    public String getEmail() {
        return this.email;
    }

    public String toFieldString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(this.name == null ? "" : this.name).append(";");
        stringBuilder.append(this.email == null ? "" : this.email).append(";");
        stringBuilder.append(this.phone == null ? "" : this.phone).append(";");
        stringBuilder.append(this.address == null ? "" : this.address);
        return stringBuilder.toString();
    }

    public String getAddress() {
        return this.address;
    }

    public String getName() {
        return this.name;
    }

    public String getPhone() {
        return this.phone;
    }

    public boolean isValidInput(String str) {
        return UiHelper.isValidEmail(str);
    }

    public boolean isValidPhone(String str) {
        // The string goes straight to the matcher, so callers must not pass null.
        return Patterns.PHONE.matcher(str).matches();
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public void setAddress(String str) {
        this.address = str;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setPhone(String str) {
        this.phone = str;
    }
}

/*
 * Holds three connection values (a first field, a phone number and a code), each checked by its
 * setter and kept as an empty string until set. toStorageString joins them as "first;phone;code".
 * parseJsonValue reads the same semicolon layout back from the "value" member of a JSON object and
 * routes each part through the setters. isComplete reports whether all three are filled.
 */
package com.bosch.rrc.app.schedule;

import android.util.Patterns;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionInfo {
    private static final String TAG;
    private String firstField = "";
    private String phone = "";
    private String code = "";

    static {
        TAG = "k";
    }

    private boolean isValidCode(String str) {
        // A code is accepted only when UiHelper's email check accepts it.
        return UiHelper.isValidEmail(str);
    }

    private boolean isValidPhone(String str) {
        // The null test comes first because the Patterns.PHONE matcher cannot take null.
        return str != null && Patterns.PHONE.matcher(str).matches();
    }

    public boolean isComplete() {
        return (this.firstField == null || this.firstField.isEmpty() || this.code == null || this.code.isEmpty() || this.phone == null || this.phone.isEmpty()) ? false : true;
    }

    public String toStorageString() {
        StringBuilder storageStringBuilder = new StringBuilder();
        storageStringBuilder.append(this.firstField).append(";");
        storageStringBuilder.append(this.phone).append(";");
        storageStringBuilder.append(this.code);
        Logger.info(TAG, "getDataForJSONParser: " + storageStringBuilder.toString());
        return storageStringBuilder.toString();
    }

    public String getCode() {
        return this.code;
    }

    public String getFirstField() {
        return this.firstField;
    }

    public String getPhone() {
        return this.phone;
    }

    public boolean parseJsonValue(String jsonData) {
        String jsonValue = null;
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            jsonValue = jsonObj.getString("value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] fields = null;
        // A JSON parse failure or a missing "value" member leaves jsonValue null, which leads to
        // the false return below.
        if (jsonValue != null) {
            fields = jsonValue.split(";");
        }

        // At least three parts are needed. split drops trailing empty strings, so "a;b;" yields
        // two parts and fails, while parts beyond the third are ignored.
        if (fields == null || fields.length <= 2) {
            return false;
        }
        // A true result means only that three parts were found; a setter that rejects its part
        // keeps the previous value.
        setFirstField(fields[0]);
        setPhone(fields[1]);
        setCode(fields[2]);
        return true;
    }

    public boolean setCode(String str) {
        if (!isValidCode(str)) {
            return false;
        }
        this.code = str;
        return true;
    }

    public boolean setFirstField(String fieldValue) {
        if (fieldValue == null) {
            return false;
        }
        this.firstField = fieldValue;
        return true;
    }

    public boolean setPhone(String str) {
        if (!isValidPhone(str)) {
            return false;
        }
        this.phone = str;
        return true;
    }
}

/*
 * Captures one event reported for a device: five strings stored as given and a timestamp parsed
 * from text. The constructor calls parseTime last, so the string fields are set even when the time
 * cannot be read.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.app.main.BoilerError;
import com.bosch.rrc.app.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeviceEvent {
    private static final String TAG;
    private Calendar parsedTime;
    private String deviceId;
    private String value;
    private String unit;
    private String source;
    private String owner;

    static {
        TAG = BoilerError.class.getSimpleName();
    }

    public DeviceEvent(String str, String str2, String str3, String str4, String str5, String str6) {
        this.deviceId = str;
        this.value = str2;
        this.unit = str3;
        this.source = str4;
        this.owner = str5;
        parseTime(str6);
    }

    /**
     * Expects the pattern yyyy-MM-dd'T'HH:mm:ss, read in the default time zone. A parse error is
     * only logged and leaves parsedTime as it was, which is null for a new object.
     */
    public void parseTime(String str) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date parse = simpleDateFormat.parse(str);
            this.parsedTime = Calendar.getInstance();
            this.parsedTime.setTime(parse);
        } catch (ParseException e) {
            Logger.debug(TAG, "Parse error: " + e.getMessage());
        }
    }
}

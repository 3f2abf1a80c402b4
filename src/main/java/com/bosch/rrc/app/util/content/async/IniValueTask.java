/*
 * Looks up one key in one section of an INI file in the background. It returns the value as a
 * string, or null when the section or key is absent or the file cannot be read, so the callback
 * gets onReady.
 */
package com.bosch.rrc.app.util.content.async;

import com.bosch.rrc.app.util.content.FailableCallback;

import java.io.IOException;

import org.ini4j.Wini;

public class IniValueTask extends AsyncFileTask<String> {

    private final String section;
    private final String key;

    public IniValueTask(String section, String key, FailableCallback<String> callback) {
        super(callback);
        this.section = section;
        this.key = key;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            Wini wini = new Wini(getFile());
            String value = wini.get(section, key);
            if (value != null) {
                return value;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

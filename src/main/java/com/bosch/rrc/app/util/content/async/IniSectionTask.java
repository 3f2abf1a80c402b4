/*
 * Reads one named section of an INI file in the background and delivers its options as a map. A
 * missing section or a read error yields null, which AsyncFileTask routes to onReady.
 */
package com.bosch.rrc.app.util.content.async;

import com.bosch.rrc.app.util.content.FailableCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.ini4j.Profile;
import org.ini4j.Wini;

public class IniSectionTask extends AsyncFileTask<HashMap<String, String>> {

    private final String section;

    public IniSectionTask(String section, FailableCallback<HashMap<String, String>> callback) {
        super(callback);
        this.section = section;
    }

    @Override
    protected HashMap<String, String> doInBackground(Void... params) {
        try {
            Wini wini = new Wini(getFile());
            Profile.Section iSection = wini.get(section);
            if (iSection != null) {
                // A LinkedHashMap keeps the section's option order, so callers that iterate the
                // returned HashMap still see options in file order.
                LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                for (String option : iSection.keySet()) {
                    map.put(option, wini.get(section, option));
                }
                return map;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

/*
 * Describes appliancenames.ini in the same way as the app data spec, with a single section,
 * appliances, that lists no keys; CmsContentProvider.loadAppliances looks up appliance numbers as
 * keys in that section.
 */
package com.bosch.rrc.app.util.content;

import com.bosch.rrc.app.util.content.validation.IniStructureValidator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ApplianceNamesSpec extends IniStructureValidator {

    private static final String pattern = String.format("^%s$", "appliancenames.ini");

    private static final Map<String, String[]> sections;

    static {
        Map<String, String[]> tmp = new HashMap<>();
        tmp.put("appliances", new String[]{});

        sections = Collections.unmodifiableMap(tmp);
    }

    @Override
    public boolean accepts(File file) {
        return file.getName().matches(pattern);
    }

    @Override
    protected Map<String, String[]> getSections() {
        return sections;
    }
}

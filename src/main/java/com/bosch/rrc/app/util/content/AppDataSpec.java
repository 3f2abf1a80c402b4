/*
 * Describes the expected layout of appdata.ini for the inherited INI structure check. accepts
 * matches a file only when its whole name fits the pattern. getSections returns a fixed, read-only
 * table of section names and their keys, built once in the static block.
 */
package com.bosch.rrc.app.util.content;

import com.bosch.rrc.app.util.content.validation.IniStructureValidator;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppDataSpec extends IniStructureValidator {

    private static final String pattern = String.format("^%s$", "appdata.ini");

    private static final Map<String, String[]> sections;

    static {
        // LinkedHashMap keeps the sections in the order they are put here.
        Map<String, String[]> tmp = new LinkedHashMap<>();
        tmp.put("general", new String[]{
                "company name",
                "long company name",
                "about url",
                "helpdesk phonenumber",
                "warranty email"
        });
        // An empty key array names the section without listing any keys for it.
        tmp.put("legal_url", new String[]{});
        tmp.put("video_url", new String[]{});
        tmp.put("help_url", new String[]{});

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

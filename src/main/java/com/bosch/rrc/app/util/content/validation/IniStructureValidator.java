/*
 * Checks that an INI file parses and contains every section and option a subclass lists, answering
 * false at the first gap or on a parse or read error.
 */
package com.bosch.rrc.app.util.content.validation;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.ini4j.BasicMultiMap;
import org.ini4j.Profile;
import org.ini4j.Wini;

public abstract class IniStructureValidator implements FileValidator {
    @Override
    public boolean isValid(File file) {
        try {
            BasicMultiMap<String, Profile.Section> ini = new Wini(file);
            Map<String, String[]> sections = getSections();
            // A null map means no required structure, so any file that parses passes.
            if (sections == null) {
                return true;
            }
            for (Map.Entry<String, String[]> entry : sections.entrySet()) {
                Profile.Section section = ini.get(entry.getKey());
                if (section != null) {
                    for (String option : entry.getValue()) {
                        if (section.get(option) == null) {
                            // Missing pieces are thrown as IOException only to reach the shared
                            // catch, which turns them into false and drops the message.
                            throw new IOException(String.format("OptionName '%s' is missing in '%s'",
                                    option, file.getAbsolutePath()));
                        }
                    }
                } else {
                    throw new IOException(String.format("Section '%s' is missing in '%s'",
                            entry.getKey(), file.getAbsolutePath()));
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps section names to required option names; for example, {"net": ["host"]} fails a file
     * whose [net] section lacks host.
     */
    protected abstract Map<String, String[]> getSections();

}

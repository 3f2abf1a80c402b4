/*
 * Checks a terms-of-service text file. accepts applies only to a file named exactly tos.txt.
 * isValid rejects the file when reading it throws an IOException or gives empty text, and
 * otherwise defers to the inherited encoding check, which uses the UTF-8 charset that charsetName
 * supplies.
 */
package com.bosch.rrc.app.util.content;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.content.validation.EncodingValidator;

import java.io.File;
import java.io.IOException;

public class TosFileValidator extends EncodingValidator {

    private static final String pattern = String.format("^%s$", "tos.txt");
    private static final String tag = TosFileValidator.class.getSimpleName();

    @Override
    public boolean accepts(final File file) {
        return file.getName().matches(pattern);
    }

    @Override
    public boolean isValid(final File file) {
        try {
            if (readFile(file).isEmpty()) {
                Logger.debug(tag, String.format("'%s' is empty", file.getAbsolutePath()));
                return false;
            }
        } catch (IOException exception) {
            Logger.debug(tag, String.format("Error reading file '%s'", file.getAbsolutePath()));
            return false;
        }

        // Reached only for content that was read without error and is not empty; the base class
        // decides the rest.
        return super.isValid(file);
    }

    @Override
    protected String charsetName() {
        return "UTF-8";
    }

}

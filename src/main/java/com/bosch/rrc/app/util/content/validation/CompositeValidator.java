/*
 * Combines validators in the order they were added. A file passes unless some validator that
 * accepts it judges it invalid, so an empty composite, or one where no validator accepts, passes
 * every file.
 */
package com.bosch.rrc.app.util.content.validation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CompositeValidator implements FileValidator {
    private final List<FileValidator> validators = new ArrayList<FileValidator>();

    @Override
    public boolean accepts(File file) {
        return true;
    }

    @Override
    public boolean isValid(File file) {
        for (FileValidator validator : validators) {
            if (validator.accepts(file) && !validator.isValid(file)) {
                return false;
            }
        }
        return true;
    }

    public boolean add(FileValidator validator) {
        return validators.add(validator);
    }
}

/*
 * accepts tells whether a validator applies to a file; isValid judges it.
 */
package com.bosch.rrc.app.util.content.validation;

import java.io.File;

public interface FileValidator {

    boolean accepts(File file);

    boolean isValid(final File file);

}

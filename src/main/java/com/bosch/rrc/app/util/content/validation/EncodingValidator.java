/*
 * Checks that a file's bytes decode in the charset a subclass names. It returns false, with a
 * logged error, on malformed or unmappable input or on a read failure.
 */
package com.bosch.rrc.app.util.content.validation;

import com.bosch.rrc.app.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Scanner;

public abstract class EncodingValidator implements FileValidator {
    private static final String logTag = "a";

    @Override
    public boolean isValid(File file) {
        // A fresh decoder from newDecoder reports malformed and unmappable input as
        // CharacterCodingException instead of replacing it, which is what turns decode into a
        // test.
        CharsetDecoder decoder = Charset.forName(charsetName()).newDecoder();
        try {
            int len = (int) file.length();
            byte bytes[] = new byte[len];
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            in.read(bytes, 0, len);
            in.close();

            decoder.decode(ByteBuffer.wrap(bytes));
            return true;
        } catch (CharacterCodingException e) {
            Logger.error(logTag, String.format("File '%s' is not %s", file.getAbsoluteFile(), charsetName()), e);
        } catch (IOException e) {
            Logger.error(logTag, String.format("Error reading file: '%s'", file.getAbsoluteFile()), e);
        }
        return false;
    }

    /**
     * Returns the whole file through the \A delimiter; on an empty file next throws
     * NoSuchElementException, which this method does not catch.
     */
    protected final String readFile(File file) throws FileNotFoundException {
        Scanner scanner = new Scanner(file);
        try {
            return scanner.useDelimiter("\\A").next();
        } finally {
            scanner.close();
        }
    }

    protected abstract String charsetName();
}

/*
 * Reads a whole text file into one string in the background and hands it to the callback.
 */
package com.bosch.rrc.app.util.content.async;

import com.bosch.rrc.app.util.content.FailableCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

public class TextFileTask extends AsyncFileTask<String> {

    public TextFileTask(FailableCallback<String> callback) {
        super(callback);
    }

    private String readFile(File file) throws FileNotFoundException {
        // The \A delimiter matches only at the start of input, so next returns the entire file as
        // one token. An empty file has no token and yields null, which reaches onReady.
        Scanner scanner = new Scanner(file).useDelimiter("\\A");
        try {
            return scanner.hasNext() ? scanner.next() : null;
        } finally {
            scanner.close();
        }
    }

    @Override
    protected String doInBackground(Void... args) {
        try {
            return readFile(getFile());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

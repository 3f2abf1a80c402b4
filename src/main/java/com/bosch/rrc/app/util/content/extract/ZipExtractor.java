/*
 * Unpacks a zip stream into a destination directory, with a per-file hook, onFileExtracted, that
 * can stop the whole run by throwing. Entries are handled in stream order: directory entries only
 * create folders, and file entries are written with their parent folders created on demand. Any
 * IOException, whether from the path check, a write or the hook, leaves the loop and goes through
 * the cleanup in extract.
 */
package com.bosch.rrc.app.util.content.extract;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class ZipExtractor {

    private static final String logTag = "a";

    private final File destination;

    public ZipExtractor(File destination) {
        this.destination = destination;
    }

    /**
     * Writes every entry under destination and returns destination. On any failure, destination is
     * passed to UiHelper.deleteRecursive and the error is rethrown wrapped.
     */
    public File extract(InputStream input) throws IOException {
        if (!destination.isDirectory()) {
            destination.mkdirs();
        }

        ZipInputStream in = new ZipInputStream(input);
        try {
            while (true) {
                ZipEntry entry = in.getNextEntry();
                if (entry == null) {
                    break;
                }
                final File file = new File(destination, entry.getName());
                // Reject entries that would be written outside the destination
                String destinationPath = destination.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve .. segments and symlinks, and the added separator stops
                // a sibling such as /a/dest2 from passing as a child of /a/dest. For example,
                // entry ../x under /a/dest resolves to /a/x and is refused.
                if (!filePath.equals(destinationPath) && !filePath.startsWith(destinationPath + File.separator)) {
                    throw new IOException("Entry outside destination: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!file.isDirectory()) {
                        file.mkdirs();
                    }
                    continue;
                }

                File parent = file.getParentFile();
                if (parent != null && !parent.isDirectory()) {
                    parent.mkdirs();
                }
                // false truncates any existing file of the same name, so extracting over old
                // output replaces each file instead of appending to it.
                FileOutputStream out = new FileOutputStream(file, false);
                try {
                    final byte[] buf = new byte[4096];
                    while (true) {
                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so this loop copies exactly one file.
                        final int read = in.read(buf);
                        if (read == -1) {
                            break;
                        }
                        out.write(buf, 0, read);
                    }
                    in.closeEntry();
                    Logger.info(logTag, "extracted to: " + file.getAbsolutePath());
                    onFileExtracted(file);
                } catch (IOException e) {
                    // Because of this wrap and the outer one, a hook failure surfaces as Error
                    // unzipping, with Extraction aborted as its cause and the hook's exception
                    // beneath that.
                    throw new IOException("Extraction aborted", e);
                } finally {
                    out.close();
                }
            }
            Logger.info(logTag, "extraction complete");
            return destination;
        } catch (IOException e) {
            boolean deleted = UiHelper.deleteRecursive(destination);
            String message = String.format("%s to delete the destination location: %s",
                    (deleted ? "successfully" : "failed"), destination.getAbsolutePath());
            if (deleted) {
                Logger.info(logTag, message);
            } else {
                Logger.debug(logTag, message);
            }
            throw new IOException("Error unzipping", e);
        } finally {
            // Closing the ZipInputStream also closes the caller's input stream.
            in.close();
        }
    }

    /**
     * Callback method invoked after every single file was inflated.
     * <p/>
     * If the file is malformed, throw an {@link IOException} to abort the current extraction.
     */
    protected abstract void onFileExtracted(File file) throws IOException;

}

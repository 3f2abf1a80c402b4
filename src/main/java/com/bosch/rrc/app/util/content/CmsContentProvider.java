/*
 * Serves content lookups from the four files that ContentManager installs, using one RequestQueue
 * per file: app data, appliance names, metadata and the terms text. Each load method builds a task
 * that names an INI section and key, a whole section, or the text file, and hands the task with
 * its callback to the queue for that file. When the file is set the task starts at once; otherwise
 * the callback gets onUnavailable and the task waits until a setter supplies the file. The queues
 * are static, so all instances share the same files and pending tasks.
 */
package com.bosch.rrc.app.util.content;

import com.bosch.rrc.app.util.content.async.IniSectionTask;
import com.bosch.rrc.app.util.content.async.IniValueTask;
import com.bosch.rrc.app.util.content.async.TextFileTask;

import java.io.File;
import java.util.HashMap;

public class CmsContentProvider implements ContentApi {

    /**
     * Queue for the terms file; only setTosFile fills it.
     */
    private static final RequestQueue tosCache = new RequestQueue();

    /**
     * Queue for appdata.ini, shared by the general-section value lookups and the URL-section map
     * lookups.
     */
    private static final RequestQueue generalCache = new RequestQueue();

    private static final RequestQueue applianceCache = new RequestQueue();

    private static final RequestQueue metadataCache = new RequestQueue();

    @Override
    public void loadHelpdeskPhone(final FailableCallback<String> callback) {
        final IniValueTask valueTask = new IniValueTask("general", "helpdesk phonenumber", callback);
        generalCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadVideoUrls(final FailableCallback<HashMap<String, String>> callback) {
        final IniSectionTask valueTask = new IniSectionTask("video_url", callback);
        generalCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadVersion(final FailableCallback<String> callback) {
        final IniValueTask valueTask = new IniValueTask("metadata", "version", callback);
        metadataCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadLongCompanyName(final FailableCallback<String> callback) {
        final IniValueTask valueTask = new IniValueTask("general", "long company name", callback);
        generalCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadHelpUrls(final FailableCallback<HashMap<String, String>> callback) {
        final IniSectionTask valueTask = new IniSectionTask("help_url", callback);
        generalCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadAppliances(final int applianceNumber, final FailableCallback<String> callback) {
        // The appliance number is used as the key in decimal form, so 12 looks up key "12" in
        // section appliances.
        final IniValueTask valueTask = new IniValueTask("appliances", String.valueOf(applianceNumber), callback);
        applianceCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadWarrantyEmail(FailableCallback<String> callback) {
        final IniValueTask startPageTask = new IniValueTask("general", "warranty email", callback);
        generalCache.requestOrQueue(callback, startPageTask);
    }

    @Override
    public void loadCompanyName(final FailableCallback<String> callback) {
        final IniValueTask startPageTask = new IniValueTask("general", "company name", callback);
        generalCache.requestOrQueue(callback, startPageTask);
    }

    @Override
    public void loadLegalUrls(final FailableCallback<HashMap<String, String>> callback) {
        final IniSectionTask valueTask = new IniSectionTask("legal_url", callback);
        generalCache.requestOrQueue(callback, valueTask);
    }

    @Override
    public void loadAboutUrl(FailableCallback<String> callback) {
        final IniValueTask startPageTask = new IniValueTask("general", "about url", callback);
        generalCache.requestOrQueue(callback, startPageTask);
    }

    @Override
    public void loadTerms(final FailableCallback<String> callback) {
        final TextFileTask valueTask = new TextFileTask(callback);
        tosCache.requestOrQueue(callback, valueTask);
    }

    /**
     * ContentManager passes the appdata.ini file itself here. Setting a non-null file starts every
     * task that was queued while it was unset.
     */
    public void setAppDataFile(File contentDir) {
        generalCache.setContentDir(contentDir);
    }

    public void setApplianceFile(File contentDir) {
        applianceCache.setContentDir(contentDir);
    }

    public void setMetadataFile(File contentDir) {
        metadataCache.setContentDir(contentDir);
    }

    public void setTosFile(File contentDir) {
        tosCache.setContentDir(contentDir);
    }

    /**
     * With null set, queued tasks keep waiting, and later requests report onUnavailable and queue
     * until a setter supplies a file again.
     */
    public void clearFiles() {
        setAppDataFile(null);
        setApplianceFile(null);
        setTosFile(null);
        setMetadataFile(null);
    }
}

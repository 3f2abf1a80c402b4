/*
 * Declares the asynchronous content lookups the app reads: single strings and name-to-string maps.
 * Each result comes through a FailableCallback rather than a return value.
 * ContentManager.getProvider exposes CmsContentProvider as the implementation.
 */
package com.bosch.rrc.app.util.content;

import java.util.HashMap;

public interface ContentApi {

    void loadHelpdeskPhone(FailableCallback<String> callback);

    void loadVideoUrls(FailableCallback<HashMap<String, String>> callback);

    void loadVersion(FailableCallback<String> callback);

    void loadLongCompanyName(FailableCallback<String> callback);

    void loadHelpUrls(FailableCallback<HashMap<String, String>> callback);

    void loadAppliances(int applianceNumber, FailableCallback<String> callback);

    void loadWarrantyEmail(FailableCallback<String> callback);

    void loadCompanyName(FailableCallback<String> callback);

    void loadLegalUrls(FailableCallback<HashMap<String, String>> callback);

    void loadAboutUrl(FailableCallback<String> callback);

    void loadTerms(final FailableCallback<String> callback);
}

/*
 * Reads the document list from the REST sync endpoint's JSON and selects the newest matching
 * document.
 */
package com.bosch.rrc.app.util.content.sync.rest;

import com.bosch.rrc.app.util.content.sync.SyncDocument;
import com.bosch.rrc.app.util.content.sync.SyncSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync source that reads the documents list from the REST sync endpoint
 */
public class RestSyncSource extends SyncSource {

	public RestSyncSource(final String serverUrl, final String brand, final String land, final String language, final String product,
			final String apiKey, final String source, final String title) {
		super(serverUrl, brand, land, language, product, apiKey, source, title);
	}

	@Override
	protected String buildUrl(final String serverUrl, final String brand, final String land, final String language, final String product,
			final String apiKey, final String title) {
		// Only server, brand, land and apiKey go into the URL; language and title are applied
		// later in selectLatest.
		return String.format("%s/rest/sync?&documents=1&products=9999999999&brand=%s&land=%s&apiKey=%s", serverUrl, brand, land, apiKey);
	}

	@Override
	public SyncDocument selectDocument(final String brand, final String land, final String language) {
		try {
			// Expects the shape {"data": {"documents": [...]}}; a missing key throws
			// JSONException, which is printed and returns null, the same result as no match.
			final JSONObject data = super.getMetadata().getJSONObject("data");
			final JSONArray documents = data.getJSONArray("documents");
			return super.selectLatest(documents, brand, land, language);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}

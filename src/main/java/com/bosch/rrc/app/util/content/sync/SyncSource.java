/*
 * Holds the sync metadata JSON and the URL it is fetched from, and picks the newest matching
 * document out of a document array. Subclasses build the URL and locate the array; metadata stays
 * null until setMetadata, and isLoaded reports whether it has been set.
 */
package com.bosch.rrc.app.util.content.sync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract source of the cms synchronization metadata
 */
public abstract class SyncSource {

	private JSONObject metadata = null;
	private final String syncUrl;

	private String source;
	private final String title;

	public SyncSource(final String serverUrl, final String brand, final String land, final String language, final String product,
			final String apiKey, final String source, final String title) {
		// buildUrl runs during this constructor, before any subclass fields are initialised, so an
		// override must work only from its parameters.
		this.syncUrl = this.buildUrl(serverUrl, brand, land, language, product, apiKey, title);
		this.source = source;
		this.title = title;
	}

	protected abstract String buildUrl(String serverUrl, String brand, String land, String language, String product, String apiKey,
			String title);

	public abstract SyncDocument selectDocument(String brand, String land, String language);

	protected SyncDocument selectLatest(final JSONArray probableDocuments, final String brand, final String country, final String language)
			throws JSONException {

		SyncDocument latest = null;
		// Entries that fail to parse or do not match are skipped; on equal imported stamps the
		// first one met is kept, and since the loop runs backwards that is the later entry, for
		// example two matches with stamp 3 at indexes 0 and 2 yield index 2.
		for (int i = probableDocuments.length() - 1; i >= 0; i--) {

			final JSONObject doc = probableDocuments.getJSONObject(i);

			final SyncDocument remoteDocument;
			try {
				remoteDocument = new SyncDocument(doc, brand, country, language);
			} catch (final JSONException e) {
				e.printStackTrace();
				continue;
			}

			if (!(remoteDocument.matches(brand, country, language, this.title))) {
				continue;
			}

			if (latest == null) {
				latest = remoteDocument;
				continue;
			}

			if (Long.valueOf(remoteDocument.getImported()).compareTo(Long.valueOf(latest.getImported())) > 0) {
				latest = remoteDocument;
			}

		}

		return latest;

	}

	protected JSONObject getMetadata() {
		return this.metadata;
	}

	public final String getSyncUrl() {
		return this.syncUrl;
	}

	public final boolean isLoaded() {
		return this.metadata != null;
	}

	public final void setMetadata(final JSONObject metadata) {
		this.metadata = metadata;
	}

}

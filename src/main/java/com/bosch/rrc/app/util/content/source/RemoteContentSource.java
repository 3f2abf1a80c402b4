/*
 * Fetches content from the cms server and installs it through DownloadingContentSource. Document
 * lookups go through getSyncDocument, which downloads the sync JSON once into the RestSyncSource
 * and then picks the newest matching document from that cached copy. The imported stamp of an
 * installed document is kept in SharedPreferences under a COUNTRY_language key, and needsUpdate
 * compares it with the remote stamp. The archive itself is fetched by document id from the
 * server's download endpoint using the api key.
 */
package com.bosch.rrc.app.util.content.source;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.content.download.FileDownloader;
import com.bosch.rrc.app.util.content.sync.ContentItem;
import com.bosch.rrc.app.util.content.sync.SyncDocument;
import com.bosch.rrc.app.util.content.sync.SyncSource;
import com.bosch.rrc.app.util.content.sync.rest.RestSyncSource;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * Content source that downloads the content from the cms server.
 */
public class RemoteContentSource extends DownloadingContentSource {

	private static final String TAG6 = "e";
	private final String apiKey;

	private final String serverUrl;
	private final SyncSource syncSource;
	private final SharedPreferences prefs;

	public RemoteContentSource(final SharedPreferences prefs, final File directory, final File dataDirectory, final String serverUrl,
			final String brand, final String land, final String language, final String product, final String apiKey, final String source,
			final String title) {
		super(directory, dataDirectory);
		this.prefs = prefs;
		this.serverUrl = serverUrl;
		this.apiKey = apiKey;
		this.syncSource = new RestSyncSource(serverUrl, brand, land, language, product, apiKey, source, title);
	}

	private JSONObject fetchMetadata(final SyncSource syncProvider) throws IOException {

		File tempFile = null;
		try {
			// the api key is hidden in the log
			Logger.debug(TAG6, String.format("Download metadata from '%s'",
					syncProvider.getSyncUrl().replaceAll("apiKey=[^&]*", "apiKey=***")));
			final FileDownloader downloader = new FileDownloader(this.getDataDirectory(), syncProvider.getSyncUrl());

			tempFile = downloader.download();
			final Scanner scan = new Scanner(tempFile);
			final String json;
			try {
				// The \A delimiter matches only at the start of input, so next() returns the whole
				// file as one token; an empty file makes next() throw, which the outer catch turns
				// into an IOException.
				json = scan.useDelimiter("\\A").next();
			} finally {
				scan.close();
			}

			final JSONObject metadata = new JSONObject(json);
			return metadata;
		} catch (final Exception e) {
			throw new IOException(e);
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	private long getStoredVersion(final String country, final String language) {
		// -1 means nothing has been stored, so any remote stamp of 0 or more counts as newer.
		return this.prefs.getLong(this.prefKey(country, language), -1);
	}

	private ContentItem getSyncDocument(final String brand, final String country, final String language) throws IOException {

		// The sync JSON is loaded only once per instance; later calls reuse it, so remote changes
		// are not seen until a new instance is created.
		if (!this.syncSource.isLoaded()) {
			final JSONObject metadata = this.fetchMetadata(this.syncSource);
			this.syncSource.setMetadata(metadata);
		}

		final SyncDocument item = this.syncSource.selectDocument(brand, country, language);

		return item;

	}

	private String prefKey(final String country, final String language) {
		// Example: country de and language DE give the key DE_de.
		return String.format("%s_%s", country.toUpperCase(), language.toLowerCase());
	}

	private void storeVersion(final String country, final String language, final long version) {
		this.prefs.edit().putLong(this.prefKey(country, language), version).apply();
	}

	@Override
	public boolean needsUpdate(final String brand, final String country, final String language) {
		try {
			final File directory = this.resolveDirectory(country, language);

			// The update is skipped when the folder exists and either no remote document matches or
			// the stored stamp is at least the remote one. For example, stored 5 against remote 7 triggers an update.
			if (directory.exists()) {
				final ContentItem item = this.getSyncDocument(brand, country, language);
				if (item == null || getStoredVersion(country, language) >= item.getImported()) {
					return false;
				}
			}
			// A missing folder needs an install, decided without contacting the server.
			return true;
		} catch (final IOException e) {
			e.printStackTrace();
		}
		// in case of an exception no sync is triggered.
		return false;
	}

	@Override
	public boolean isAvailable(final String brand, final String country, final String language) throws IOException {
		return this.getSyncDocument(brand, country, language)!=null;
	}

	@Override
	protected ContentItem createMetadata(final String brand, final String country, final String language) {
		// A failed metadata fetch yields null here; the error is only printed.
		try {
			return this.getSyncDocument(brand, country, language);
		} catch (final IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected InputStream openStream(final String brand, final String country, final String language) throws IOException {
		final ContentItem item = this.getSyncDocument(brand, country, language);
		// Example: document id 42 gives
		// serverUrl/download/file?filesize=1&download=1&apiKey=...&file=42.
		final String url = String.format("%s/download/file?filesize=1&download=1&apiKey=%s&file=%s", this.serverUrl,
				this.apiKey, String.valueOf(item.getId()));
		final FileDownloader downloader = new FileDownloader(this.getDataDirectory(), url);

		File tempFile = null;
		try {
			tempFile = downloader.download();
			return new FileInputStream(tempFile);
		} catch (final IOException e) {
			throw e;
		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	@Override
	protected void markInstalled(final String brand, final String country, final String language) {
		try {
			// This is the stamp needsUpdate later compares: after storing 7, a remote stamp of 7
			// skips the update and 8 triggers it.
			final long imported = this.getSyncDocument(brand, country, language).getImported();
			this.storeVersion(country, language, imported);
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

}

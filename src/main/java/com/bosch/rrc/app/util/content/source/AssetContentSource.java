/*
 * Installs content from a zip bundled in the app's cms asset folder, using the extract-and-install
 * flow of DownloadingContentSource. It acts only as a first install: needsUpdate is true just
 * while the country/language folder is missing, and markInstalled records nothing, so no stored
 * version is compared later.
 */
package com.bosch.rrc.app.util.content.source;

import com.bosch.rrc.app.util.content.sync.ContentItem;

import android.content.res.AssetManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content source that installs a zip archive shipped in the assets.
 */
public class AssetContentSource extends DownloadingContentSource {

	private final AssetManager assets;

	public AssetContentSource(final AssetManager assets, final File directory, final File dataDirectory) {
		super(directory, dataDirectory);
		this.assets = assets;
	}

	private String findAssetZip(final String brand, final String country, final String language) throws IOException {

		for (final String asset : this.assets.list("cms")) {

			// Example: brand x, country DE and language de give the prefix rrc_x_de_de, so an
			// asset named RRC_X_DE_de_v2.zip matches; the first matching name in list order wins.
			final String expected = String.format("RRC_%s_%s_%s", brand, country, language).toLowerCase();
			// name must start with the expected prefix and end in .zip
			if ((asset.toLowerCase().matches(String.format("^%s(.*)\\.zip$", expected)))) {
				return "cms/" + asset;
			}
		}

		// nothing found in assets for RRC_{brand}_{country}_{language}
		return null;
	}

	@Override
	public boolean needsUpdate(final String brand, final String country, final String language) {
		// the assets are only installed when nothing is installed yet
		final File directory = this.resolveDirectory(country, language);
		return !directory.exists();
	}

	@Override
	public boolean isAvailable(final String brand, final String country, final String language) throws IOException {
		return this.findAssetZip(brand, country, language) != null;
	}

	@Override
	protected ContentItem createMetadata(final String brand, final String country, final String language) {
		// The fixed id and imported stamp of 0 mark shipped content; describe() gives for example
		// Shipped; DE_de, which becomes the version written to metadata.ini.
		return new ContentItem() {

			@Override
			public long getId() {
				return 0;
			}

			@Override
			public long getImported() {
				return 0;
			}

			@Override
			public String describe() {
				return String.format("Shipped; %s_%s", country.toUpperCase(), language.toLowerCase());
			}

		};
	}

	@Override
	protected InputStream openStream(final String brand, final String country, final String language) throws IOException {
		final String asset = this.findAssetZip(brand, country, language);
		return this.assets.open(asset);
	}

	@Override
	protected void markInstalled(final String brand, final String country, final String language) {
		// do nothing
	}

}

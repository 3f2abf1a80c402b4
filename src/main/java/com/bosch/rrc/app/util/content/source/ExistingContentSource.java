/*
 * Treats an already installed country/language folder as the content: it is available when the
 * folder exists, never needs an update, and download reports success without doing anything.
 */
package com.bosch.rrc.app.util.content.source;

import java.io.File;

/**
 * Content source that uses an already installed country/language folder.
 */
public class ExistingContentSource extends AbstractContentSource {

	public ExistingContentSource(final File directory) {
		super(directory);
	}

	@Override
	public boolean isAvailable(final String brand, final String country, final String language) {
		final File directory = this.resolveDirectory(country, language);
		return directory.exists();
	}

	@Override
	public File getFile(final String brand, final String country, final String language) {
		return this.resolveDirectory(country, language);
	}

	@Override
	public boolean needsUpdate(final String brand, final String country, final String language) {
		return false;
	}

	@Override
	public String getVersion() {
		// No version is tracked for existing content, so every call to getVersion throws.
		throw new RuntimeException("It is not possible use identifier from existingProvider");
	}

	@Override
	public boolean download(final String brand, final String country, final String language) {
		return true;
	}

}

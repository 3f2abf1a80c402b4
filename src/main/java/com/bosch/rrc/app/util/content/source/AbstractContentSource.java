/*
 * Shared base for content sources that maps a country and language onto a folder below one root
 * directory.
 */
package com.bosch.rrc.app.util.content.source;

import java.io.File;

public abstract class AbstractContentSource implements ContentSource {

	private final File directory;

	public AbstractContentSource(final File directory) {
		this.directory = directory;
	}

	/**
	 * For example, country DE and language de give root/DE/de.
	 */
	protected final File resolveDirectory(final String country, final String language) {
		return new File(directory, String.format("%s/%s/", country, language));
	}

}

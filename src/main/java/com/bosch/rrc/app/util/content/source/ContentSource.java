package com.bosch.rrc.app.util.content.source;

import java.io.File;
import java.io.IOException;

/**
 * Source of the content for a country/language folder
 */
public interface ContentSource {

	/**
	 * whether the content of the folder ("{country}/{language}") has to be
	 * (re)installed from this source
	 */
	boolean needsUpdate(String brand, String country, String language);

	/**
	 * whether this source can provide content for the given brand, country and
	 * language
	 */
	boolean isAvailable(String brand, String country, String language) throws IOException;

	/**
	 * Identifier of the content this source installs.
	 */
	String getVersion();

	/**
	 * installs the content of this source into the corresponding
	 * country/language folder
	 */
	boolean download(String brand, String country, String language) throws IOException;

	/**
	 * Location of the installed content for the given country and language.
	 */
	File getFile(String brand, String country, String language) throws IOException;

}

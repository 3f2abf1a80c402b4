package com.bosch.rrc.app.util.content.sync;

/**
 * cms document to be synchronized
 */
public interface ContentItem {

	long getId();

	/**
	 * A larger stamp means a newer revision of the same document.
	 */
	long getImported();

	String describe();

}

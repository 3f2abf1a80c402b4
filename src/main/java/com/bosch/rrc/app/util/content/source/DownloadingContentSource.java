/*
 * Installs a zip archive into the country/language folder, while subclasses supply the stream, the
 * metadata item and the after-install step. download() first opens the stream, then writes
 * metadata.ini into dataDirectory/cms, which is also where the archive is extracted, so that file
 * is already present when the required files are checked. extractAndInstall validates each
 * extracted file, checks the four required names, then replaces the target folder with the
 * extraction directory. markInstalled runs only after the install has succeeded.
 */
package com.bosch.rrc.app.util.content.source;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.app.util.content.AppDataSpec;
import com.bosch.rrc.app.util.content.ApplianceNamesSpec;
import com.bosch.rrc.app.util.content.TosFileValidator;
import com.bosch.rrc.app.util.content.extract.ZipExtractor;
import com.bosch.rrc.app.util.content.sync.ContentItem;
import com.bosch.rrc.app.util.content.validation.CompositeValidator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ini4j.Wini;

/**
 * Content source that extracts a zip archive into the country/language folder.
 */
public abstract class DownloadingContentSource extends AbstractContentSource {

	private static final String TAG = "f";

	private final static String[] requiredFiles = { "tos.txt", "appliancenames.ini", "appdata.ini", "metadata.ini" };

	private final File dataDirectory;

	private String version;

	public DownloadingContentSource(final File directory, final File dataDirectory) {
		super(directory);
		this.dataDirectory = dataDirectory;
	}

	private File extractAndInstall(final InputStream input, final File source, final File target) throws IOException {

		try {
			// The validator is built inside extract, so each extraction gets a fresh
			// CompositeValidator before any onFileExtracted call; one rejected file aborts the
			// whole install with an IOException.
			final ZipExtractor extractor = new ZipExtractor(source) {

				CompositeValidator validator;

				@Override
				public File extract(final InputStream input) throws IOException {
					this.validator = new CompositeValidator();
					this.validator.add(new AppDataSpec());
					this.validator.add(new ApplianceNamesSpec());
					this.validator.add(new TosFileValidator());
					return super.extract(input);
				}

				@Override
				protected void onFileExtracted(final File file) throws IOException {
					if (!this.validator.isValid(file)) {
						throw new IOException(String.format("File '%s' is invalid", file.getAbsoluteFile()));
					}
				}

			};

			extractor.extract(input);

			// metadata.ini is among these names but comes from writeMetadata rather than from the
			// archive, so download must write it before extracting.
			for (final String currentFile : requiredFiles) {
				final File file = new File(source, currentFile);

				if (!file.exists()) {
					throw new IOException(String.format("Required file '%s' was not found", file.getAbsoluteFile()));
				}
			}

			// The old content is removed only after the new files have passed validation, so a bad
			// archive leaves the installed folder untouched.
			if (target.exists()) {
				if (!UiHelper.deleteRecursive(target)) {
					throw new IOException(String.format("Failed to delete current files in: '%s'", target.getAbsolutePath()));
				}
				Logger.debug(TAG, String.format("Successfully deleted the current files in: '%s'", target.getAbsolutePath()));
			}

			// The target was just deleted, so mkdirs returning false means the folder could not be
			// created.
			if (!target.mkdirs()) {
				throw new IOException(String.format("Failed to create directories: '%s'", target.getAbsolutePath()));
			}
			Logger.debug(TAG, String.format("Successfully created directories: '%s'", target.getAbsolutePath()));

			if (!source.renameTo(target)) {
				throw new IOException(String.format("Failed to move the files from '%s' to '%s'", source.getAbsolutePath(),
						target.getAbsolutePath()));
			}
			Logger.debug(TAG, String.format("Successfully moved files to: '%s'", target.getAbsolutePath()));
			return target;

		} catch (final IOException e) {
			Logger.error(TAG, "Error extracting zip", e);
			throw e;
		} finally {
			// the extraction directory is removed in any case
			if (source != null) {
				UiHelper.deleteRecursive(source);
			}
		}
	}

	protected abstract ContentItem createMetadata(String brand, String country, String language);

	protected abstract InputStream openStream(String brand, String country, String language) throws IOException;

	protected abstract void markInstalled(String brand, String country, String language);

	protected File getDataDirectory() {
		return this.dataDirectory;
	}

	protected File getCmsDirectory() {
		return new File(this.getDataDirectory(), "cms/");
	}

	private void writeMetadata(final String brand, final String country, final String language) throws IOException {

		final File metaInfo = new File(this.getCmsDirectory(), "metadata.ini");

		// create directory on first install
		metaInfo.getParentFile().mkdirs();
		// create metadata.ini
		metaInfo.createNewFile();

		final ContentItem item = this.createMetadata(brand, country, language);
		// version keeps describe() of the last written metadata; it stays null until the first
		// download on this instance.
		this.version = item.describe();
		final Wini iniFile = new Wini();
		iniFile.put("metadata", "version", item.describe());
		iniFile.store(metaInfo);

	}

	@Override
	public String getVersion() {
		return this.version;
	}

	@Override
	public boolean download(final String brand, final String country, final String language) throws IOException {
		// The stream is opened before anything is written, so a failing openStream leaves
		// metadata.ini and the version as they were.
		final InputStream input = this.openStream(brand, country, language);
		this.writeMetadata(brand, country, language);
		final File agreement = this.extractAndInstall(input, this.getCmsDirectory(), this.resolveDirectory(country, language));

		if (agreement == null) {
			return false;
		}

		this.markInstalled(brand, country, language);

		return true;
	}

	@Override
	public File getFile(final String brand, final String country, final String language) {
		return this.resolveDirectory(country, language);
	}

}

/*
 * Downloads the body of an HTTP GET at one URL into a new temporary file inside the given
 * directory and returns that file to the caller. download() opens the connection, requires status
 * 200 and copies the body in 4096-byte chunks. It logs the URL only after redactApiKey has masked
 * the apiKey parameter. Any failure deletes the partial file and surfaces as one IOException,
 * while the finally block closes both streams and disconnects in every case.
 */
package com.bosch.rrc.app.util.content.download;

import com.bosch.rrc.app.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to download a file from a given URL
 */
public class FileDownloader {

	private static final String TAG = "a";

	private final File directory;
	private final String url;

	public FileDownloader(final File directory, final String url) {
		this.directory = directory;
		this.url = url;
	}

	private File createTempFile() {
		// The name comes from the current time in milliseconds, for example 1234.tmp inside the
		// given directory.
		final String fileName = String.format("%d.tmp", System.currentTimeMillis());
		return new File(directory, fileName);
	}

	public File download() throws IOException {
		Logger.debug(TAG, "download started: " + redactApiKey(url));

		HttpURLConnection httpConn = null;
		InputStream inputStream = null;
		OutputStream outputStream = null;
		File tempFile = null;

		try {
			final URL u = new URL(url);
			httpConn = (HttpURLConnection) u.openConnection();
			httpConn.setUseCaches(false);
			httpConn.setDoOutput(false);
			httpConn.setConnectTimeout(5000);

			httpConn.connect();
			final int responseCode = httpConn.getResponseCode();

			// Any status other than 200, such as 404 or 204, becomes an exception here, and the
			// catch below rewraps it as an IOException that carries the redacted URL.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new Exception("Server returned HTTP " + httpConn.getResponseCode() + " " + httpConn.getResponseMessage());
			}

			tempFile = createTempFile();
			inputStream = new BufferedInputStream(httpConn.getInputStream());
			outputStream = new FileOutputStream(tempFile);

			final int bufferSize = 4096;
			final byte[] buffer = new byte[bufferSize];
			int cnt = -1;

			while ((cnt = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, cnt);
			}

			Logger.debug(TAG, "file downloaded to: " + tempFile.getAbsolutePath());
			return tempFile;

		} catch (final Exception e) {
			// The file is removed only on failure; on the success path it is returned and left for
			// the caller to delete.
			if (tempFile != null) {
				tempFile.delete();
			}
			throw new IOException("An error has occurred while downloading: " + redactApiKey(url), e);
		} finally {
			try {
				if (outputStream != null) {
					outputStream.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			} catch (final IOException e1) {
				e1.printStackTrace();
			}
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}
	}

	// hides the api key so that it does not end up in logs
	private static String redactApiKey(final String url) {
		// Example: a?x=1&apiKey=abc&y=2 becomes a?x=1&apiKey=***&y=2, and a null URL stays null.
		return url == null ? null : url.replaceAll("apiKey=[^&]*", "apiKey=***");
	}

}

/*
 * Finds, fetches and installs the content files, then hands them to the shared CmsContentProvider.
 * loadContent clears the provider and, on a background AsyncTask, tries three sources in turn: the
 * remote server, the existing content in the cms directory under the app's files dir, and the
 * bundled assets. It stops at the first source that succeeds. For each source, tryLoad picks the
 * first available country and language pair, downloads when an update is needed, gets the content
 * directory, and has loadFromDirectory install its four files. The listener gets the outcome on
 * the UI thread; when all three sources fail, it gets the last source's failure type.
 */
package com.bosch.rrc.app.util.content;

import android.content.Context;
import android.os.AsyncTask;

import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.app.util.content.source.AssetContentSource;
import com.bosch.rrc.app.util.content.source.ContentSource;
import com.bosch.rrc.app.util.content.source.ExistingContentSource;
import com.bosch.rrc.app.util.content.source.RemoteContentSource;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class ContentManager {

private static final String TAG = "f";
    private static final CmsContentProvider PROVIDER = new CmsContentProvider();

    /**
     * Initial value, returned by getVersion until loadContent records a version from the remote
     * source.
     */
    private static String version = "?_?";

    public static ContentApi getProvider() {
        return PROVIDER;
    }

    public static String getVersion() {
        return version;
    }

    public static void loadContent(final Context context,
                                   final String url,
                                   final String brand,
                                   final String stage,
                                   final String key,
                                   final String secret,
                                   final Locale defaultLocale,
                                   final Locale fallbackLocale,
                                   final ActionListener listener) {

        // Clearing first means lookups made during the load report onUnavailable and wait until
        // loadFromDirectory installs the new files.
        PROVIDER.clearFiles();

        new AsyncTask<Void, Void, ActionListener.FailureType>() {
            @Override
            protected ActionListener.FailureType doInBackground(Void... voids) {
                // Candidates in search order: with default de_DE and fallback en_GB, countries are
                // DE, ZZ, GB and languages are de, zz, en.
                final String[] countries = {defaultLocale.getCountry(), "zz".toUpperCase(), fallbackLocale.getCountry()};
                final String[] languages = {defaultLocale.getLanguage(), "zz".toLowerCase(), fallbackLocale.getLanguage()};
                final File nCmsTargetPath = new File(context.getFilesDir(), "cms/");

            final ContentSource provider = new RemoteContentSource(context.getSharedPreferences("cms", Context.MODE_PRIVATE), nCmsTargetPath, context.getCacheDir(), url, brand, defaultLocale.getCountry(), defaultLocale.getLanguage(), fallbackLocale.getLanguage(), stage, key, secret);

                Logger.info(TAG, "Try to load content");

                final ActionListener.FailureType currentFailure = tryLoad(provider, brand, countries, languages);

                if (currentFailure == ActionListener.FailureType.NO_FAILURE) {
                    return currentFailure;
                }

                // Reached only after the remote attempt failed, so a remote success leaves version
                // unchanged.
                version = provider.getVersion();

                Logger.info(TAG, "Use existing provider");
                final ContentSource cache = new ExistingContentSource(nCmsTargetPath);

                ActionListener.FailureType failure = tryLoad(cache, brand, countries, languages);

                if (failure == ActionListener.FailureType.NO_FAILURE) {
                    return failure;
                }

                Logger.info(TAG, "Use LOCAL zip provider");
                final ContentSource fallback = new AssetContentSource(context.getAssets(), nCmsTargetPath, context.getCacheDir());

                // The assets result is returned as it is, so when every source fails the listener
                // sees this source's failure type.
                return tryLoad(fallback, brand, countries, languages);
            }

            @Override
            protected void onPostExecute(ActionListener.FailureType failureType) {
                super.onPostExecute(failureType);
                if (failureType == ActionListener.FailureType.NO_FAILURE) {
                    Logger.info(TAG, "Content is loaded");
                    listener.onSuccess();
                } else {
                    Logger.debug(TAG, "An error has occurred while loading the content");
                    listener.onFailure(failureType);
                }
            }
        }.execute();
    }

    /**
     * Installs content only when all four files exist. Each setter starts the lookups already
     * queued for its file, in the order below. If any file is missing, the directory goes to
     * UiHelper.deleteRecursive and false is returned.
     */
    private static boolean loadFromDirectory(File content) {
        Logger.info(TAG, String.format("Loading the content from: '%s'", content.getAbsolutePath()));

        final File tos = new File(content, "tos.txt");
        final File appliances = new File(content, "appliancenames.ini");
        final File appData = new File(content, "appdata.ini");
        final File metadata = new File(content, "metadata.ini");

        if (tos.exists() && appliances.exists() && appData.exists() && metadata.exists()) {
            CmsContentProvider target = PROVIDER;

            target.setTosFile(tos);
            target.setApplianceFile(appliances);
            target.setAppDataFile(appData);
            target.setMetadataFile(metadata);

            return true;
        }

        UiHelper.deleteRecursive(content);

        Logger.debug(TAG, "A file is missing");

        return false;
    }

    /**
     * Runs one source end to end and maps each failing step to a failure type. An IOException
     * while probing gives SERVER_NOT_AVAILABLE, and no matching pair gives
     * COUNTRY_AND_LANGUAGE_NOT_AVAILABLE. A download that returns false gives
     * SERVER_NOT_AVAILABLE, and an IOException while downloading gives CONTENT_INVALID. An
     * IOException from getFile or an incomplete directory gives CONTENT_NOT_AVAILABLE.
     */
    private static ActionListener.FailureType tryLoad(final ContentSource source,
                                                      final String brand,
                                                      final String[] countries,
                                                      final String[] languages) {
        final String country;
        final String language;

        try {
            String currentLanguage = null;
            String currentCountry = null;

            // Countries form the outer loop, so every language is tried for one country before the
            // next, giving DE/de, DE/zz, DE/en, ZZ/de and so on. The labeled break leaves both
            // loops at the first hit.
            find:
            for (String c : countries) {
                for (String l : languages) {
                    if (source.isAvailable(brand, c, l)) {
                        currentCountry = c;
                        currentLanguage = l;
                        break find;
                    }
                }
            }

            country = currentCountry;
            language = currentLanguage;

            if (country == null || language == null)
                return ActionListener.FailureType.COUNTRY_AND_LANGUAGE_NOT_AVAILABLE;

        } catch (IOException e) {
            return ActionListener.FailureType.SERVER_NOT_AVAILABLE;
        }

        Logger.info(TAG, String.format("Content: [Brand=%s] [Country=%s] [Language=%s]", brand, country, language));

        // download if a new archive is available
        if (source.needsUpdate(brand, country, language)) {
            try {
                Logger.info(TAG, String.format("New content available for %s_%s", country, language));

                if (!source.download(brand, country, language))
                    return ActionListener.FailureType.SERVER_NOT_AVAILABLE;

            } catch (IOException e) {
                e.printStackTrace();
                return ActionListener.FailureType.CONTENT_INVALID;
            }
        } else {
            Logger.wtf(TAG, String.format("No new content available for %s_%s", country, language));
        }

        final File contentDir;
        try {
            Logger.info(TAG, "Trying to load the content");
            // Reached both after a successful download and when no update was needed.
            contentDir = source.getFile(brand, country, language);
        } catch (IOException e) {
            e.printStackTrace();
            return ActionListener.FailureType.CONTENT_NOT_AVAILABLE;
        }

        return loadFromDirectory(contentDir) ? ActionListener.FailureType.NO_FAILURE : ActionListener.FailureType.CONTENT_NOT_AVAILABLE;
    }

    /**
     * resets all CMS information, so,
     * that there is no information available
     *
     * @return true, if the app was reset
     */
    public static boolean reset() {
        // Always returns true; afterwards new lookups queue until content is loaded again.
        PROVIDER.clearFiles();
        return true;
    }
}

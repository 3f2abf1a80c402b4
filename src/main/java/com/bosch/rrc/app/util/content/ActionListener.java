package com.bosch.rrc.app.util.content;

/**
 * Listening for downloading result
 */
public interface ActionListener {

    /**
     * Called when the content was successfully updated
     */
    void onSuccess();

    /**
     * Called when updating the content was unsuccessful
     *
     * @param type the reason for failing
     */
    void onFailure(FailureType type);

    /**
     * Outcome of one loadContent run. loadContent sends NO_FAILURE to onSuccess and every other
     * value to onFailure, so onFailure never receives NO_FAILURE.
     */
    enum FailureType {
        /**
         * No Failure happened
         */
        NO_FAILURE,

        /**
         * Server is not available while downloading
         */
        SERVER_NOT_AVAILABLE,

        /**
         * Content cannot be loaded into the contentManager
         */
        CONTENT_NOT_AVAILABLE,

        /**
         * The country and language is not available on the server
         */
        COUNTRY_AND_LANGUAGE_NOT_AVAILABLE,

        /**
         * The content is invalid
         */
        CONTENT_INVALID
    }

}

package com.ixreto.msa.v3.application.presentation.extras;

/**
 * Class holding keys which can be associated with Bundled data or Application Intents.
 */

public class ResultKeys {
    /**
     * Result (Bundle) key for Smart Tags.
     */
    public static String smartTagsKey = "RESULTS_SMART_TAGS";
    /**
     * Result (Bundle) key for Archive Folders.
     */
    public static String archiveFoldersKey = "RESULTS_ARCHIVE_FOLDERS";
    /**
     * Result (Bundle) key for reloading the application with a new default user.
     */
    public static String reloadAppKey = "RESULTS_RELOAD_APP_NEW_DEF_USER";
    /**
     * Bundle key designating index of the selected Message.
     */
    public static String selectedMessageIndexKey = "BUNDLE_KEY_SELECTED_MESSAGE_INDEX";
    /**
     * Bundle key designating array list of ids of Messages.
     */
    public static String messageIdListKey = "BUNDLE_KEY_MESSAGE_ID_ARRAYLIST";
}

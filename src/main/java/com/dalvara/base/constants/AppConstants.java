/*
 * Shared constants: preference node prefixes, a date pattern and a server address.
 */
package com.dalvara.base.constants;

/**
 * Constant values for the application
 */
public class AppConstants {

    /**
     * getPreferences appends the application name with its whitespace removed.
     */
    public static final String APPLICATION_PREFERENCES_NAME_PREFIX = "com/dalvara/";
    public static final String STORAGE_DATE_FORMAT = "MM/dd/yyyy HH:mm:ss";

    public static final String APPLICATION_PREFERENCES_WINDOW_PREFIX = "window.";

    public static final String SERVER_URL = "http://server.example";
    

}

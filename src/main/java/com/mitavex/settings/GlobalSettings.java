package com.mitavex.settings;

/**
 * This class is intended to define all global settings for module.
 */
public class GlobalSettings {
    /**
     * Generated BuildConfig of the application, assigned by the application itself.
     */
    public static MyBuildConfig BUILD_CONFIG;
}

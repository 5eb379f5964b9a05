package com.mitavex.settings;

/**
 * Build configuration of the application, created by the application itself (see
 * MitavexApplication) and kept in GlobalSettings.BUILD_CONFIG.
 */
public class MyBuildConfig {
    public final boolean DEBUG;
    public final String APPLICATION_ID;
    public final String BUILD_TYPE;
    public final String FLAVOR;
    public final int VERSION_CODE;
    public final String VERSION_NAME;

    public MyBuildConfig(boolean debug, String applicationId, String buildType, String flavor, int versionCode, String versionName) {
        DEBUG = debug;
        APPLICATION_ID = applicationId;
        BUILD_TYPE = buildType;
        FLAVOR = flavor;
        VERSION_CODE = versionCode;
        VERSION_NAME = versionName;
    }
}

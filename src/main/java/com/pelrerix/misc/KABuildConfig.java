/*
 * Fixes the build type in a static field, set once to BUILD_TYPE_LIVE in the static initializer,
 * and derives the isEnableGA flag from it.
 */
package com.pelrerix.misc;

public final class KABuildConfig {
    public static final KABuildConfig INSTANCE = new KABuildConfig();
    private static final KABuildConfig.BuildType buildType;

    private KABuildConfig() {
    }

    public final KABuildConfig.BuildType getBuildType() {
        return buildType;
    }

    /**
     * True only for BUILD_TYPE_PREPROD_BETA; with BUILD_TYPE_LIVE assigned below, this returns
     * false.
     */
    public final boolean isEnableGA() {
        return buildType == com.pelrerix.misc.KABuildConfig.BuildType.BUILD_TYPE_PREPROD_BETA;
    }

    static {
        buildType = com.pelrerix.misc.KABuildConfig.BuildType.BUILD_TYPE_LIVE;
    }

    public static enum BuildType {
        BUILD_TYPE_DEBUG,
        BUILD_TYPE_UAT,
        BUILD_TYPE_LIVE,
        BUILD_TYPE_PREPROD_BETA;

    }
}

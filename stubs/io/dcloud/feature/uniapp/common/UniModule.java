package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app host's module base class (no registry serves it).
 */
public class UniModule {
    public PageInstance mUniSDKInstance;
}

package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

/**
 * Stand-in for the uni-app host's module base class (the host runtime is not served by any
 * registry). The host sets mUniSDKInstance before it calls a module's methods.
 */
public abstract class UniModule {
    protected UniSDKInstance mUniSDKInstance;
}

package com.ba.keeplive.config;

/**
 * Told when the keep-alive service runs and when it ends.
 */
public interface KeepLiveService {
    /**
     * Called on every start of the service other than a tap.
     */
    void onWorking();

    /**
     * Called from the service's onDestroy.
     */
    void onStop();
}

package com.mellatia.khoirumam;

/**
 * A service that reports the status of the cache's items.
 */
public interface PendingServiceConnection {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}

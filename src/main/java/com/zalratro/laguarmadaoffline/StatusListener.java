package com.zalratro.laguarmadaoffline;

/**
 * Told when a track's cache state changes.
 */
public interface StatusListener
{
    /**
     * Called with the track's key and the state it has just entered.
     */
    void onStatusChanged(String key, CacheItem.CacheState status);
}

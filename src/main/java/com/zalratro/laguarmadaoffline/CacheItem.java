package com.zalratro.laguarmadaoffline;

/**
 * One track's entry in the download cache: its state, whether its file is kept for offline
 * playback, where that file lies and the track's saved playback position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean keepOffline;
    /**
     * The path is empty, not null, while the entry has no file.
     */
    public String path = "";
    /**
     * The saved playback position in milliseconds (AudioCacheService.setProgress).
     */
    public int position;

    /**
     * The entry of a track the cache does not know.
     */
    public static CacheItem empty()
    {
        // Each call makes a new entry, so a caller may change it without touching any other.
        return new CacheItem();
    }
}

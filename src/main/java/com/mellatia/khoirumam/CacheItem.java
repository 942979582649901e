package com.mellatia.khoirumam;

/**
 * The audio cache's record of one uri: whether its file was downloaded, the file's local name, its
 * state and the stored playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filename;
    public CacheState state = CacheState.NONE;
    public int progress;

    /** The shared record of an uri the cache does not hold. */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.mellatia.khoirumam;

import android.content.Context;

import java.io.IOException;

/**
 * SKELETON (to be written): the cache list, uri to CacheItem.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String filePath, String message, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public PendingServiceConnection.StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public void setSaved(String uri, boolean saved) { }
    public void setState(String uri, CacheItem.CacheState state) { }
    public void setProgress(String uri, int progress) { }
    public CacheItem.CacheState getState(String uri) { return CacheItem.CacheState.NONE; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public boolean hasItem(String uri) { return false; }
    public boolean isCached(String uri) { return false; }
    public String getFilePath(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public String makeLocalName(String uri) { return ""; }
    public void setLocalName(String uri, String name) { }
    public void merge(AudioCacheMap other) { }
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException { }
}

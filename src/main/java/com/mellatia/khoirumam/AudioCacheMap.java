package com.mellatia.khoirumam;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache list, uri to CacheItem. The downloaded files live in the app's external files
 * directory audio_cache; the list itself is saved as a file in the app's private files. All
 * members may be called from any thread.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String filePath, String message, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String DIRECTORY = "audio_cache";
    /**
     * The list file starts with this number, then the item count, then per item its uri, local
     * name ("" for none), downloaded flag, state name and progress.
     */
    private static final int FILE_VERSION = 1;

    /** Told of every change of an item's state. */
    public PendingServiceConnection.StatusListener statusListener;
    /** Told of the deletion of a file that an item's new local name replaced. */
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /** Whether the uri's file was downloaded. The item is created if missing. */
    public synchronized void setSaved(String uri, boolean saved) {
        item(uri).downloaded = saved;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = item(uri);
            changed = item.state != state;
            item.state = state;
        }
        PendingServiceConnection.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    /** The uri's item, or CacheItem.empty() when the map holds none. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    /** True when the uri's file was downloaded. */
    public synchronized boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    /** The full path of the uri's file in the cache directory, or "" when it has no local name. */
    public synchronized String getFilePath(String uri) {
        String name = getItem(uri).filename;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** The app's external files directory audio_cache, or "" when no storage is available. */
    public String getDirectory() {
        Application application = android.app.ActivityThread.currentApplication();
        File directory = application != null ? application.getExternalFilesDir(DIRECTORY) : null;
        return directory != null ? directory.getAbsolutePath() : "";
    }

    /**
     * A local name for the uri's file that no other item uses and no file in the cache directory
     * has, taken from the uri's last path segment: for example track3.mp3, then track3-1.mp3.
     */
    public synchronized String makeLocalName(String uri) {
        String name = uri != null ? Uri.parse(uri).getLastPathSegment() : null;
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String directory = getDirectory();
        String candidate = name;
        for (int n = 1; isTaken(candidate, uri, directory); ++n) {
            candidate = stem + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(String name, String uri, String directory) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (name.equals(entry.getValue().filename) && !entry.getKey().equals(uri)) {
                return true;
            }
        }
        return new File(directory, name).exists();
    }

    /**
     * A new name leaves the item not downloaded, and the file of its former name, if there is
     * one, is deleted and reported to deleteListener.
     */
    public void setLocalName(final String uri, String name) {
        final String oldPath;
        synchronized (this) {
            CacheItem item = item(uri);
            if (name == null ? item.filename == null : name.equals(item.filename)) {
                return;
            }
            oldPath = getFilePath(uri);
            item.filename = name;
            item.downloaded = false;
        }
        if (oldPath.length() > 0 && new File(oldPath).exists()) {
            new FileDeleter(new FileDeleter.OnTaskCompleted() {
                @Override
                public void onTaskCompleted(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(uri, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    private synchronized Map<String, CacheItem> copyItems() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            CacheItem itemCopy = new CacheItem();
            itemCopy.downloaded = item.downloaded;
            itemCopy.filename = item.filename;
            itemCopy.state = item.state;
            itemCopy.progress = item.progress;
            copy.put(entry.getKey(), itemCopy);
        }
        return copy;
    }

    /** Adds the other map's items; where both hold a uri, the other map's item replaces this one's. */
    public void merge(AudioCacheMap other) {
        if (other != null && other != this) {
            Map<String, CacheItem> otherItems = other.copyItems();
            synchronized (this) {
                items.putAll(otherItems);
            }
        }
    }

    /**
     * Replaces the items with those of the named file in the app's private files. Throws
     * FileNotFoundException when there is no such file; stops early when cancelled.
     */
    public void load(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        Map<String, CacheItem> loaded = new LinkedHashMap<String, CacheItem>();
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache list version in " + filename);
            }
            for (int n = in.readInt(); n > 0 && !cancelSignal.isCancelled(); --n) {
                String uri = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                loaded.put(uri, item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            items.clear();
            items.putAll(loaded);
        }
    }

    /**
     * Writes the items to the named file in the app's private files. The items are written to a
     * temporary file that replaces the named one only when the whole list was written, so a
     * cancelled or failed save leaves the former list in place.
     */
    public void save(Context context, String filename, CancelSignal cancelSignal) throws IOException {
        Map<String, CacheItem> saved = copyItems();
        String tempName = filename + ".tmp";
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(tempName, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(saved.size());
            for (Map.Entry<String, CacheItem> entry : saved.entrySet()) {
                if (cancelSignal.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filename != null ? item.filename : "");
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (cancelSignal.isCancelled()) {
            context.deleteFile(tempName);
        } else if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }
}

/*
 * Keeps an in-memory AudioCacheMap of audio items for a named cache file and downloads those items
 * through the FileDownloader service. It saves and restores the maps through the AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services. Requests arrive as start-command actions or as
 * direct calls through the binder. Results come back as local broadcasts, which four inner
 * receivers turn into state changes on the current map and into this service's own AudioCache
 * broadcasts. A static registry maps cache file names to maps, so getCache can find them by name.
 * While downloads are outstanding the service runs in the foreground; when the last one ends it
 * saves unsaved changes and leaves the foreground.
 */
package com.mellatia.khoirumam;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingServiceConnection {
    /**
     * Name of the SharedPreferences file that holds the not-found flags; each key is
     * PREF_NOT_FOUND followed by a cache file name, e.g. "notfound_" + "old.cache".
     */
    private static final String PREF_NAMESPACE = "AudioCacheService";
    private static final String PREF_NOT_FOUND = "notfound_";
    /**
     * Actions accepted by onStartCommand; START and SET_ITEM do nothing there beyond getting the
     * service started.
     */
    private static final String ACTION_START = "com.mellatia.khoirumam.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE = "com.mellatia.khoirumam.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.mellatia.khoirumam.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.mellatia.khoirumam.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.mellatia.khoirumam.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.mellatia.khoirumam.AudioCache.action.DELETE";
    /**
     * One notification id serves both startForeground and the progress updates, so each progress
     * update replaces the foreground notification instead of adding a second one.
     */
    private static final int NOTIFICATION_DOWNLOADING = R.id.audio_download_notification;
    /**
     * Registry of maps keyed by cache file name; it is null until the first registerCache with a
     * non-empty name, and it is a ConcurrentHashMap so lookups can run while other code writes
     * entries.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs handed to the downloader, or reported as downloading, whose outcome has not yet
     * arrived; set back to null once the last one is removed, so every reader checks for null
     * first.
     */
    private Set<String> pendingDownloads;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is in flight, or "" when none is; a second request for the
     * same name is skipped, and saver broadcasts for any other name are ignored.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is in flight, or ""; it works the same way for the loader
     * as savingFile does for the saver.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Cache file that the current map belongs to; save and load commands fall back to it, and
     * every download is tagged with it so receivers can tell which map a result belongs to.
     */
    String currentFile = "";
    /**
     * Load waiting for a save to finish; each saver outcome (saved, cancelled or error) starts it
     * and clears it.
     */
    private String pendingFile = "";
    /**
     * Change and save timestamps in milliseconds; a change stamped at 1000 after a save stamped at
     * 900 counts as unsaved, and the next idle point writes it out.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional listener that receives each item state change after the STATUS_CHANGE broadcast has
     * gone out.
     */
    private PendingServiceConnection.StatusListener listener;
    /**
     * Handles deletions reported by the map: on success it broadcasts DELETED with the message in
     * the TO_PATH extra, and on failure it broadcasts an error with the formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filePath, String message, boolean success) {
            if (success) {
                broadcastDeleted(filePath, message);
                return;
            }
            broadcastErrorMessage(filePath, getString(R.string.unable_to_delete_file, message));
        }
    };
    /**
     * Built when the instance is constructed; onCreate replaces it if it is null or
     * AudioCacheMap.EMPTY, and onDestroy sets it to null, so every public accessor checks for
     * null.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Installed on each map the service adopts as current. Every state change stamps
     * lastChangeTime, broadcasts STATUS_CHANGE carrying the enum name of the state, and then
     * notifies the optional listener.
     */
    private PendingServiceConnection.StatusListener statusListener = new PendingServiceConnection.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState status) {

            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mellatia.khoirumam.extra.STATUS", status.name());
            intent.putExtra("com.mellatia.khoirumam.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };
    /**
     * Number of download requests that keep the service in the foreground; download() raises it
     * and onDownloadFinished lowers it, clamping at zero.
     */
    private int activeDownloads;

    /**
     * Update the saved status of an audio item
     *
     * @param file The audio file to update
     * @param saved The saved status
     */
    public final void markDownloaded(String file, boolean saved) {
        // cache is null after onDestroy, so calls made then do nothing.
        if (cache != null) {
            cache.setSaved(file, saved);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //allow clients to rebind
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel id "audio_cache" has to match the id used in getNotificationBuilder. Low
        // importance, secret on the lock screen, and no badge, lights or vibration keep the
        // download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel on v26+
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            String id = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);


            notificationManager.createNotificationChannel(channel);
        }

        // The guard also covers the EMPTY instance, so the service always starts with a map of its
        // own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }

        // statusListener is declared after cache, so it is still null when the field initializer
        // builds cache; without this line the first map would report no state changes.
        cache.statusListener = statusListener;

        // Listens for all five FileDownloader outcomes; FileDownloaderReceiver then sorts them by
        // action.
        if (downloaderReceiver == null) {
            // Register downloader to load file downloads
            IntentFilter downloadedIntentFilter = new IntentFilter("com.mellatia.khoirumam.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntentFilter.addAction("com.mellatia.khoirumam.FileDownloader.broadcast.DOWNLOADING");
            downloadedIntentFilter.addAction("com.mellatia.khoirumam.FileDownloader.broadcast.PROGRESS");
            downloadedIntentFilter.addAction("com.mellatia.khoirumam.FileDownloader.broadcast.CANCELLED");
            downloadedIntentFilter.addAction("com.mellatia.khoirumam.FileDownloader.broadcast.ERROR");
            downloadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedIntentFilter);
            }
        }

        // savingFile is reset to "" so that no save counts as in flight when the service starts.
        if (saverReceiver == null) {
            // Register saver to manage cache file saving
            IntentFilter intentFilter = new IntentFilter("com.mellatia.khoirumam.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mellatia.khoirumam.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mellatia.khoirumam.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = "";
            }
        }

        // loadingFile is reset the same way, so the first load request is not taken for a repeat.
        if (loaderReceiver == null) {
            // Register loader to manage file changes
            IntentFilter loadedIntentFilter = new IntentFilter("com.mellatia.khoirumam.AudioCacheLoader.broadcast.LOADED");
            loadedIntentFilter.addAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedIntentFilter.addAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.CANCELLED");
            loadedIntentFilter.addAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.ERROR");
            loadedIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedIntentFilter);
                loadingFile = "";
            }
        }

        // The updater reports on downloads that belong to cache files other than the current one.
        if (updaterReceiver == null) {
            // Register updater to load file downloads
            IntentFilter updaterIntentFilter = new IntentFilter("com.mellatia.khoirumam.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.mellatia.khoirumam.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.mellatia.khoirumam.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so the results of the save started below never reach this
     * instance. Clearing savingFile also keeps startSaving from skipping that save as a duplicate
     * of one still in flight.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cache is set to null, because startSaving ignores a null map.
        saveIfChanged();

        // The map may still be registered in the static cacheMaps after this service is gone, so
        // the listeners are detached to stop it from calling back into this service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; an action not listed here is ignored.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
            // An absent or empty FILENAME falls back to currentFile; if both are empty,
            // startSaving does nothing.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // Without ONLY_IF_CHANGED the save always starts; with it, the save starts only when
            // lastChangeTime is later than lastSaveTime.
            if (!intent.getBooleanExtra("com.mellatia.khoirumam.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoading ignores an empty name and a repeat of the file that is already loading.
            startLoading(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result is dropped here; callers learn the outcome from the broadcasts.
            download(intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mellatia.khoirumam.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mellatia.khoirumam.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mellatia.khoirumam.extra.AUTOPLAY_INTENT"));

        } else if (action.equals(ACTION_DELETE)) {
            // Like download, this reports its outcome only through broadcasts.
            deleteCachedFile(intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI"));

        }
        // START_NOT_STICKY means the system does not restart the service after killing it unless
        // start intents are still waiting.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves the current map under the given name regardless of changes and registers it under that
     * name as well.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped in the same millisecond as the save counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves under currentFile, so nothing happens while currentFile is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFile, cache);
        }
    }

    /**
     * Generic error: FILE is "" and no ERROR_MESSAGE extra is sent.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Same ERROR action as broadcastError, but it names the file and carries a readable message.
     */
    final void broadcastErrorMessage(String filePath, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FILE", filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FILENAME", file);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromFile, String toFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", fromFile);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The second argument goes into TO_PATH; deleteListener passes its message there, while
     * deleteCachedFile passes the deleted path.
     */
    final void broadcastDeleted(String fromFile, String toFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", fromFile);
        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.TO_PATH", toFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the map registered for filename the current one. If none is registered, a fresh map is
     * registered under that name at once and a load is requested. Otherwise the registered map
     * gets this service's listeners, and when merge is set and it is a different object, merge is
     * called on it with the old current map as argument. currentFile follows filename in both
     * cases.
     */
    final void selectCache(String filename, boolean merge) {
        AudioCacheMap cacheItems = getCache(filename);
        if (cacheItems == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            startLoading(filename);
        } else {
            cacheItems.deleteListener = deleteListener;
            cacheItems.statusListener = statusListener;
            if (merge && cache != null) {
                if (cacheItems != cache) {
                    cacheItems.merge(cache);
                }
            }
            cache = cacheItems;
        }
        currentFile = filename;
    }

    /**
     * Needs a non-empty name and a map. The saver gets only the file name, so the map is
     * registered under that name before the service starts. ContextCompat uses
     * startForegroundService on Android O and later and startService before that.
     */
    private void startSaving(String filename, AudioCacheMap cacheItems) {
        if (filename != null && filename.length() > 0 && cacheItems != null) {
            if (filename.equals(savingFile)) {
                return;
            }
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cacheItems);
            saveIntent.putExtra("com.mellatia.khoirumam.extra.FILENAME", filename);
            savingFile = filename;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * loadingFile is set before the loader starts, so a request that arrives during the load is
     * skipped. The loader is started with plain startService, unlike the saver.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                return;
            }
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mellatia.khoirumam.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loadIntent);
            // The load that pendingFile was waiting for is now running, so the wait is dropped.
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * A null map removes the entry for that name, and an empty or null name is ignored, e.g.
     * registerCache("a", null) deletes "a", while registerCache("", map) does nothing.
     */
    public static void registerCache(String filename, AudioCacheMap cacheItems) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheItems != null) {
                    cacheMaps.put(filename, cacheItems);
                } else {
                    cacheMaps.remove(filename);

                }
            }
        }
    }

    /**
     * Returns null for an empty or null name, before any registration, or for an unknown name.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap itemMap = null;
        if (file != null && file.length() > 0 && cacheMaps != null) {
            itemMap = cacheMaps.get(file);
        }
        return itemMap;
    }

    /**
     * Handles a LOADED result flagged MERGE_AND_DELETE for a file other than currentFile. The
     * loaded map becomes current after the old current map is merged into it, and it is registered
     * under currentFile. The file on disk is deleted, marked not found, and removed from the
     * registry. Example: currentFile "main", loaded "old" leaves "main" pointing at the loaded
     * map, no "old" entry, and notfound_old set to true. It returns false when no map is
     * registered for filename.
     */
    boolean mergeCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
            AudioCacheMap loadedMap = getCache(filename);
            if (loadedMap != null) {
                if (loadedMap != null) {
                    loadedMap.deleteListener = deleteListener;
                    loadedMap.statusListener = statusListener;
                    if (loadedMap != cache && cache != null) {
                        loadedMap.merge(cache);
                    }
                    cache = loadedMap;
                    registerCache(currentFile, cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(filename);
                String filePath = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs asynchronously and its result is not used; the steps below
                    // do not wait for it.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.OnTaskCompleted() {
                        @Override
                        public final void onTaskCompleted(boolean success) {
                        }
                    });
                    // Delete file
                    deleter.execute(filePath);
                }

                // The flag persists, so isNotFound answers true for this name later.
                markNotFound(this, filename);
                if (filename != null && filename.length() > 0) {
                    if (cacheMaps != null) {
                        cacheMaps.remove(filename);
                    }
                }
                return true;
            }
        }
        return false;
    }


    /**
     * filename must not be null, since length() is called on it; an empty name, or a name with no
     * flag stored, gives false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean(PREF_NOT_FOUND + filename, false);
            }
        }
        return result;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAMESPACE, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_NOT_FOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing after onDestroy, when cache is null.
     */
    final public void setItemStatus(String path, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setState(path, status);
        }
    }

    final public void setItemProgress(String path, int progress) {
        if (cache != null) {
            cache.setProgress(path, progress);
        }
    }

    /**
     * Queues a download with no overwrite, no autoplay and no autoplay intent.
     */
    final public boolean enqueueDownload(String path) {
        return download(path, false, false, null);
    }

    /**
     * Queues a download of the given uri unless it is already pending or cached
     **/
    final public boolean download(String path, boolean overwrite, boolean autoplay, PendingIntent action) {
        // An already pending URI returns at once without raising activeDownloads, so one pending
        // URI holds at most one count.
        if (isPendingDownload(path)) {
            return true;
        }

        // Foreground starts before any check and with empty text. Progress broadcasts fill in the
        // file name later; a request that queues nothing counts itself off at once.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Each exit below except the queued one calls onDownloadFinished to take this count back.
        // A queued request keeps its count until a downloader or updater result ends it.
        activeDownloads++;
        startForeground(
                NOTIFICATION_DOWNLOADING, notification
        );

        if (cache != null && path != null && path.length() > 0) {
            // A cached item whose file still exists is reported ALREADY_IN_CACHE and set READY. If
            // the file is gone, the code falls through and downloads it again.
            if (!overwrite && cache.isCached(path)) {
                final String toFile = cache.getFilePath(path);
                if (new File(toFile).exists()) {
                    cache.setState(path, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", path);
                    intent.putExtra("com.mellatia.khoirumam.extra.TO_PATH", toFile);
                    broadcastManager.sendBroadcast(intent);
                    onDownloadFinished();
                    return true;
                }
            }
            // Without a network the request counts itself off and returns false; no state changes.
            if (NetworkChecker.isAvailable()) {
                cache.setState(path, CacheItem.CacheState.QUEUED);
                (new File(cache.getDirectory())).mkdirs();
                // The local name is stored on the item before getFilePath is read for TO_PATH
                // below.
                final String local = cache.makeLocalName(path);
                cache.setLocalName(path, local);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", path);
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.TO_PATH", cache.getFilePath(path));
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file; receivers compare this tag with
                // currentFile to decide between the current map and the updater.
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.TIMESTAMP", System.currentTimeMillis());
                if (action != null) {
                    downloadIntent.putExtra("com.mellatia.khoirumam.extra.AUTOPLAY_INTENT", action);
                }
                downloadIntent.putExtra("com.mellatia.khoirumam.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mellatia.khoirumam.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);

                // The DOWNLOADING broadcast adds the path again later; a set keeps only one copy.
                addPendingDownload(path);

                return true;
            }
        }
        onDownloadFinished();
        return false;
    }

    /**
     * Returns false without a map, with an empty URI, or without a network, and also when the item
     * is not cached. A cached item returns true even when it has no file path. The file is deleted
     * asynchronously; the item is then marked unsaved and READY, and DELETED is broadcast with the
     * file path. If the file is already missing, the item is marked at once and nothing is
     * broadcast.
     */
    final public boolean deleteCachedFile(final String mediaFile) {
        if (cache != null && mediaFile != null && mediaFile.length() > 0) {
            if (NetworkChecker.isAvailable()) {
                if (cache.isCached(mediaFile)) {
                    final String path = cache.getFilePath(mediaFile);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.OnTaskCompleted() {
                                @Override
                                public final void onTaskCompleted(boolean success) {
                                    if (success) {
                                        cache.setSaved(mediaFile, false);
                                        cache.setState(mediaFile, CacheItem.CacheState.READY);
                                        broadcastDeleted(mediaFile, path);
                                    } else {
                                        broadcastErrorMessage(mediaFile, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // Delete file
                            deleter.execute(path);
                            return true;
                        } else {
                            cache.setSaved(mediaFile, false);
                            cache.setState(mediaFile, CacheItem.CacheState.READY);
                            return true;
                        }
                    }
                    return true;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Without a map it returns CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String filePath) {
        if (cache != null) {
            return cache.getItem(filePath);
        }
        return CacheItem.empty();
    }

    /**
     * Without a map these lookups report absent: false, or "" for the path.
     */
    public final boolean hasItem(String mediaPath) {
        boolean containsMedia = false;
        if (cache != null) {
            containsMedia = cache.hasItem(mediaPath);
        }
        return containsMedia;
    }

    public final boolean isCached(String path) {
        if (cache != null) {
            return cache.isCached(path);
        }
        return false;
    }

    public final String getFilePath(String path) {
        if (cache != null) {
            return cache.getFilePath(path);
        }
        return "";
    }

    /**
     * Built once and reused, so each progress update changes the same builder. The channel id
     * matches the one created in onCreate. Ongoing and only-alert-once keep updates silent and
     * stop the user from dismissing them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void addPendingDownload(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(path);
    }

    /**
     * The set is dropped when it becomes empty, which is why isPendingDownload checks for null.
     */
    private void removePendingDownload(String path) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(path);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String path) {
        return pendingDownloads != null && path != null && pendingDownloads.contains(path);
    }

    /**
     * Example: two queued downloads raise the count to 2; the first result lowers it to 1 and the
     * notification stays, while the second lowers it to 0, saves changes and calls
     * stopForeground(true), which also removes the notification. The clamp keeps extra results
     * from driving it negative, such as results for currentFile that were never counted.
     */
    private void onDownloadFinished() {
        activeDownloads--;

        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // Save the file list
            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * A BroadcastReceiver to handle AudioCacheSaver broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only results for the save in flight count; every outcome frees savingFile and then
            // starts any waiting load.
            String action = intent.getAction();
            if ("com.mellatia.khoirumam.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mellatia.khoirumam.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next state
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mellatia.khoirumam.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        startLoading(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * A BroadcastReceiver to handle AudioCacheLoader broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A LOADED result flagged MERGE_AND_DELETE goes through mergeCache. An unflagged
            // result counts only when it names currentFile; other names are ignored. loadingFile
            // is cleared only in that second branch.
            String action = intent.getAction();
            if ("com.mellatia.khoirumam.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mellatia.khoirumam.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCache(filename)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // With merge set, items already in the current map are folded into the
                        // loaded map rather than lost.
                        selectCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFile = "";
                    }
                }
            } else if ("com.mellatia.khoirumam.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.mellatia.khoirumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                // Flagged merge-and-delete files that are missing are only marked not found; a
                // null name is ignored by markNotFound.
                if (intent.getBooleanExtra("com.mellatia.khoirumam.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mellatia.khoirumam.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
                // Errors on merge-and-delete loads are ignored, and so are errors for files other
                // than the one loading.
                if (!intent.getBooleanExtra("com.mellatia.khoirumam.extra.MERGE_AND_DELETE", false) && (filename != null && filename.equals(loadingFile))) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * A BroadcastReceiver to handle FileDownloader broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A result counts when it is tagged with currentFile, or when the current map already
            // holds its URI.
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mellatia.khoirumam.extra.AUDIO_CACHE_FILENAME");
            boolean currentFileDownloaded = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.mellatia.khoirumam.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (currentFileDownloaded || cache.hasItem(path)) {
                        String toFile = intent.getStringExtra("com.mellatia.khoirumam.extra.TO_PATH");

                        // The path is added to pending here too, so the downloaded, cancelled and
                        // error branches count it off even when it was queued elsewhere.
                        cache.setState(path, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(path);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FROM_URI", path);
                        broadcastIntent.putExtra("com.mellatia.khoirumam.extra.TO_PATH", toFile);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // Starts a new if chain; because DOWNLOADING is handled by the if above, at most one
            // branch runs.
            if ("com.mellatia.khoirumam.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (currentFileDownloaded || cache.hasItem(path)) {
                        String toFile = intent.getStringExtra("com.mellatia.khoirumam.extra.TO_PATH");
                        // Set the saved cache flag
                        cache.setSaved(path, true);
                        cache.setState(path, CacheItem.CacheState.DOWNLOADED);

                        // A cancelled autoplay intent is ignored, and the item stays downloaded.
                        if (intent.getBooleanExtra("com.mellatia.khoirumam.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.mellatia.khoirumam.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }

                        // Read before removePendingDownload, which would make isPendingDownload
                        // false; only a current-file or pending download gives back a count.
                        boolean wasCurrent = currentFileDownloaded || isPendingDownload(path);
                        removePendingDownload(path);
                        broadcastDownloaded(path, toFile);
                        if (wasCurrent) {
                            onDownloadFinished();
                        }
                    }
                    // A result tagged with another cache file goes to AudioCacheUpdater as well,
                    // even after it has been applied to the current map.
                    if (!currentFileDownloaded) {
                        String toFile = intent.getStringExtra("com.mellatia.khoirumam.extra.TO_PATH");
                        sendUpdaterDownloaded(audioCacheFilename, path, toFile, intent);
                    }
                }
            } else if ("com.mellatia.khoirumam.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (currentFileDownloaded || cache.hasItem(path)) {
                        long downloaded = intent.getLongExtra("com.mellatia.khoirumam.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mellatia.khoirumam.extra.TOTAL_BYTES", 0);
                        String saveAs = intent.getStringExtra("com.mellatia.khoirumam.extra.TO_PATH");
                        // Shows only the file name, e.g. "/data/files/audio/x.mp3" becomes
                        // "x.mp3".
                        String notificationText = saveAs != null ? baseName(saveAs) : "";

                        // Update the notification
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress(
                                        (int) total,
                                        (int) downloaded,
                                        false
                                )
                                .build();

                        // Uses the foreground notification id, so the progress replaces that
                        // notification.
                        notificationManager.notify(
                                NOTIFICATION_DOWNLOADING, notification
                        );
                    }
                }
            } else if ("com.mellatia.khoirumam.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (currentFileDownloaded || cache.hasItem(path)) {
                        cache.setState(path, CacheItem.CacheState.CANCELLED);

                        // Counted off only when it was current or pending, so the same rule holds
                        // as for finished downloads.
                        if (currentFileDownloaded || isPendingDownload(path)) {
                            removePendingDownload(path);
                            onDownloadFinished();
                        }
                    }
                }
            } else if ("com.mellatia.khoirumam.FileDownloader.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.FROM_URI");
                if (path != null && path.length() > 0) {
                    if (currentFileDownloaded || cache.hasItem(path)) {
                        cache.setState(path, CacheItem.CacheState.ERROR);

                        // When the downloader gives a message it is passed on with the URI;
                        // otherwise a generic error is sent.
                        String message = intent.getStringExtra("com.mellatia.khoirumam.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mellatia.khoirumam.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.mellatia.khoirumam.extra.ERROR_MESSAGE", message);
                            broadcastIntent.putExtra("com.mellatia.khoirumam.extra.FILE", path);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if (currentFileDownloaded || isPendingDownload(path)) {
                            removePendingDownload(path);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * A BroadcastReceiver to handle AudioCacheUpdater broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // KEY carries the download URI and PATH the saved file. DOWNLOADED is broadcast in
            // both branches; a count is given back only for a URI still pending here.
            if ("com.mellatia.khoirumam.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.KEY");
                if (path != null && path.length() > 0) {
                    String toFile = intent.getStringExtra("com.mellatia.khoirumam.extra.PATH");
                    if (intent.getBooleanExtra("com.mellatia.khoirumam.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.mellatia.khoirumam.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPendingDownload(path)) {
                        removePendingDownload(path);

                        broadcastDownloaded(path, toFile);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(path, toFile);
                    }
                }
            } else if ("com.mellatia.khoirumam.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.KEY");
                if (path != null && path.length() > 0) {
                    if (isPendingDownload(path)) {
                        removePendingDownload(path);

                        onDownloadFinished();
                    }
                }
            } else if ("com.mellatia.khoirumam.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String path = intent.getStringExtra("com.mellatia.khoirumam.extra.KEY");
                if (path != null && path.length() > 0) {
                    if (isPendingDownload(path)) {
                        removePendingDownload(path);
                        onDownloadFinished();
                    }
                }
            }

        }
    }

    /**
     * Keeps what follows the last '/', or, when there is none, the last '\\'; e.g. "a/b\\c.mp3"
     * gives "b\\c.mp3", and a name with neither stays unchanged.
     */
    static String baseName(String path) {
        if (path == null) return "";
        int lastIndexOfSlash = path.lastIndexOf('/');
        if (lastIndexOfSlash < 0) {
            lastIndexOfSlash = path.lastIndexOf('\\');
        }
        if (lastIndexOfSlash >= 0) {
            path = path.substring(lastIndexOfSlash + 1);
        }
        return path;
    }

    /**
     * Needs a non-empty cache file name, key and path. All downloader extras are copied first,
     * including AUTOPLAY and AUTOPLAY_INTENT, and the three named extras are then written over
     * them. The updater is started as a foreground service.
     */
    private void sendUpdaterDownloaded(String audioCacheFilename, String key, String path, Intent intent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent i = new Intent("com.mellatia.khoirumam.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                i.putExtras(intent.getExtras());
            }
            i.putExtra("com.mellatia.khoirumam.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            i.putExtra("com.mellatia.khoirumam.extra.KEY", key);
            i.putExtra("com.mellatia.khoirumam.extra.PATH", path);
            ContextCompat.startForegroundService(this, i);
        }
    }
}

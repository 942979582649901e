package com.mellatia.khoirumam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the one loaded
 * from the file, else a new one) and saves it to that file, as a foreground service. Broadcasts
 * SAVED, CANCELLED or ERROR with the request's extras copied over.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile CancelSignal cancelSignal;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    /**
     * Started through startForegroundService, so it goes to the foreground at once; the
     * notification goes when the service ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mellatia.khoirumam.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mellatia.khoirumam.extra.KEY");
        String path = intent.getStringExtra("com.mellatia.khoirumam.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            CancelSignal signal = new DefaultCancelSignal();
            cancelSignal = signal;
            try {
                AudioCacheMap cache = AudioCacheService.getCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    try {
                        cache.load(this, filename, signal);
                    } catch (FileNotFoundException e) {
                        // A list never saved yet starts empty.
                    }
                }
                if (!signal.isCancelled()) {
                    cache.setLocalName(key, new File(path).getName());
                    cache.setSaved(key, true);
                    cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                    cache.save(this, filename, signal);
                }
                result = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent();
        i.setAction("com.mellatia.khoirumam.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }
}

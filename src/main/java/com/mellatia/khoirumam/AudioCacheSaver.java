package com.mellatia.khoirumam;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the AudioCacheMap that AudioCacheService registered under FILENAME to that file, as a
 * foreground service, broadcasting SAVED, CANCELLED or ERROR with the request's extras copied
 * over.
 */
public class AudioCacheSaver extends IntentService {

    private volatile CancelSignal cancelSignal;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /** The notification of a service saving a download list, on the audio_cache channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_download_list))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
        String result = "ERROR";
        // getCache gives null for a null or empty name.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache != null) {
            CancelSignal signal = new DefaultCancelSignal();
            cancelSignal = signal;
            try {
                cache.save(this, filename, signal);
                result = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent();
        i.setAction("com.mellatia.khoirumam.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtras(intent.getExtras());
        broadcastManager.sendBroadcast(i);
    }
}

/*
 * Loads an audio cache map from a named file on the IntentService worker thread, registers it with
 * AudioCacheService and reports the outcome as a local broadcast, LOADED, CANCELLED,
 * FILE_NOT_FOUND or ERROR, each carrying the request's extras. A fresh cancel signal per request
 * is kept in a field so onStartCommand, on a CANCEL action, and onDestroy can stop a running load
 * from the main thread.
 */
package com.mellatia.khoirumam;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {
	
	/**
	 * Volatile because it is set on the worker thread and cancelled from the main thread.
	 */
	private volatile CancelSignal cancelSignal;
	
    private LocalBroadcastManager broadcastManager;
	
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
        // Cancelling here stops a load still running when the service is destroyed; the field is
        // cleared afterwards.
        if (cancelSignal != null) {
        	cancelSignal.cancel();
        	cancelSignal = null;
        }
		
		super.onDestroy();

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
        
        String filename = intent.getStringExtra("com.mellatia.khoirumam.extra.FILENAME");
        
        Intent i;
        
		// A missing or empty filename skips loading and falls through to the ERROR broadcast.
		if (filename != null && filename.length() > 0) {
		
	        cancelSignal = new DefaultCancelSignal();
			
			try {
				
				AudioCacheMap cache = new AudioCacheMap(null);
				cache.load(this, filename, cancelSignal);
		        
		        // A load stopped by the signal is not registered, and its broadcast also repeats
		        // the filename.
		        if (!cancelSignal.isCancelled()) {
		        	
		        	AudioCacheService.registerCache(filename, cache);
		        	
		        	i = new Intent();
		            i.setAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.LOADED");
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            if (intent != null) {
		                i.putExtras(intent.getExtras());		
		            }
		            
		            broadcastManager.sendBroadcast(i);
		            
		        } else {
		        	
		        	i = new Intent();
		            i.setAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.CANCELLED");
		            i.addCategory(Intent.CATEGORY_DEFAULT);
		            if (intent != null) {
		                i.putExtras(intent.getExtras());		
		            }
		            
		            i.putExtra("com.mellatia.khoirumam.extra.FILENAME", filename);
		            
		            broadcastManager.sendBroadcast(i);
		        	
		        }
		        // Returning here keeps the ERROR broadcast below for an IOException or a missing
		        // filename only.
		        return;
				
			} catch (FileNotFoundException e) {
	        	i = new Intent();
	            i.setAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            if (intent != null) {
	                i.putExtras(intent.getExtras());
	                broadcastManager.sendBroadcast(i);
	            } else {
	                broadcastManager.sendBroadcast(i);
	            }
	            return;
			} catch (IOException e) {
				// Other I/O failures are only printed and end in the ERROR broadcast.
				e.printStackTrace();
			}
			
		}
		
        i = new Intent();
        i.setAction("com.mellatia.khoirumam.AudioCacheLoader.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent == null) {
            broadcastManager.sendBroadcast(i);
        } else {
            i.putExtras(intent.getExtras());		
            broadcastManager.sendBroadcast(i);
        }
        
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    
	    if (intent != null) {
		
	    final String action = intent.getAction();
	    
	    // Handled on the main thread so it can signal a load that is still running on the worker
	    // thread. It is not queued to onHandleIntent, which would take it for a load with no file.
	    if ("com.mellatia.khoirumam.AudioCacheLoader.action.CANCEL".equals(action)) {
	        if (cancelSignal != null) {
	        	cancelSignal.cancel();
	        }
			stopSelf();
			return START_NOT_STICKY;
	    }
	    
	    }

	    // Every other action is queued for onHandleIntent.
	    return super.onStartCommand(intent, flags, startId);
	    
    }

}

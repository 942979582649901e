/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a stored playlist from internal
 * storage, EXPAND builds a larger playlist from the current one plus string-array resources and
 * can save it, and SAVE writes the current playlist to a file. Each step records progress through
 * setStatus, which keeps the status in a volatile field and in shared preferences so the static
 * getStatus helpers can read it elsewhere. Results go out as local broadcasts, and a loaded or
 * expanded playlist becomes the static current playlist. CANCEL is handled on the main thread in
 * onStartCommand, through shared volatile fields.
 */
package com.mellatia.khoirumam;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio602238_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every instance of the service; replaced only after a successful load or expansion,
	 * and read by SAVE and EXPAND as their input.
	 */
	private static Playlist currentPlaylist;
	
    private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so once a CANCEL arrives every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * The stored playlist of the most recent load or save, kept in a field so onStartCommand and
	 * onDestroy can mark it CANCELLED while the worker is using it.
	 */
	private volatile Playlist.StoredPlaylist savedPlaylist;
	/**
	 * Builder of the most recent expansion, kept so a cancel from the main thread can stop it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	public Audio602238_PlaylistManager() {
		super("Audio602238_PlaylistManager");
	}
	
    /**
     * A max age of 0 turns off the age check in loadPlaylist; an intent without that extra would
     * get one day instead (see onHandleIntent).
     */
    static Intent createLoadIntent(Context context, String filename) {
   		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio602238_PlaylistManager.class);
   		i.putExtra(getExtraPrefix() + "FILENAME", filename);
   		i.putExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", 0L);
    	return i;
    }

    /**
     * Tries to load the playlist found in the specified file, if found, from disk on the local storage (internal memory).
     * 
     * @param filename
     * The filename to load.
     * @param maxAgeMillis
     * If the loaded file is older than this in milliseconds, nulls the loaded playlist (i.e. ignores the file); set to 0 to disable this check.
     * @return
     * The loaded playlist, or null if it could not be found or error loading.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist playlist = null;
        savedPlaylist = new Playlist.StoredPlaylist();
        if (savedPlaylist != null) {
        	
        	try {
        		
            	// The clock is read before loading, so the age is measured from the start of the
            	// load.
            	long currentTime = System.currentTimeMillis();
            	
            	savedPlaylist.load(this, filename);
        		
            	// A cancelled load sets no status here; handleActionLoad detects it through
            	// savedPlaylist.isCancelled().
            	if (!savedPlaylist.isCancelled() && savedPlaylist.state != Playlist.StoredPlaylist.State.FAILED) {
            	
            			// load successful, time to check against maxAgeMillis
            			
            			long fileAge = currentTime - savedPlaylist.timestamp;
            			// A timestamp in the future, giving a negative age, also counts as stale.
            			// Example: maxAgeMillis of one day and a file written two days ago give
            			// STALE and a null result, which handleActionLoad reports as
            			// PLAYLIST_NOT_LOADED.
            			if (maxAgeMillis > 0 && (fileAge < 0L || fileAge > maxAgeMillis)) {
            				setStatus(PlaylistManagerStatus.STALE);
            			} else {
            				
            				// load successful and loaded file is not too old, we have it!
	            			
            				playlist = new Playlist(savedPlaylist, this);
            				setStatus(PlaylistManagerStatus.FRESH);
            	            
            				// AudioService is told here, before handleActionLoad checks for
            				// cancellation.
            				AudioService.onPlaylistLoaded(playlist);
            	    	}
            			
            		} else if (savedPlaylist.state == Playlist.StoredPlaylist.State.FAILED) {
            			setStatus(PlaylistManagerStatus.ERROR_LOADING);
            		}
    			
        	} catch (FileNotFoundException e) {
        		// A missing file gets the NOT_FOUND status, which handleActionLoad sends along
        		// with PLAYLIST_NOT_LOADED.
        		setStatus(PlaylistManagerStatus.NOT_FOUND);
        	} catch (IOException e) {
				e.printStackTrace();
        		setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
            
        }

        return playlist;
        
    }
	
    /**
     * Reads the status last committed by setStatus, so it works from any component even when no
     * service instance is running; UNKNOWN if none was ever stored.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper ctx) {
    	
    	PlaylistManagerStatus result = PlaylistManagerStatus.UNKNOWN;

        SharedPreferences cpref = ctx.getSharedPreferences(getPrefName(), MODE_PRIVATE);
        if (cpref != null && cpref.contains("STATUS")) {
        	result = PlaylistManagerStatus.valueOf(cpref.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
        }
        
        return result;
        
    }
    
    /**
     * With Audio602238 in this package this yields
     * com.mellatia.khoirumam.Audio602238.PlaylistManager., so the load action is that prefix plus
     * action.LOAD and broadcasts use the prefix plus broadcast.
     */
    public static String getActionPrefix() {
    	return Audio602238.class.getName() + ".PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private static String getExtraPrefix() {
    	return "com.mellatia.khoirumam.PlaylistManager.extra.";
    }

    /**
     * Same base name as the action prefix; names the shared preferences file that holds STATUS.
     */
    private static String getPrefName() {
    	return Audio602238.class.getName() + ".PlaylistManager";
    }
    
    static boolean isExpanding(ContextWrapper ctx) {
    	return getStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    	PlaylistManagerStatus result = getStatus(ctx);
    	return result == PlaylistManagerStatus.LOADING || result == PlaylistManagerStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
    	PlaylistManagerStatus result = getStatus(ctx);
    	return result == PlaylistManagerStatus.SAVING || result == PlaylistManagerStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
                
        if (intent != null) {
            
            final String action = intent.getAction();
            
            if ((Audio602238_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
            	
                // Without the max age extra, files older than one day are treated as stale.
                handleActionLoad(
                		intent.getStringExtra(getExtraPrefix() + "FILENAME"),
                		intent.getLongExtra(getExtraPrefix() + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS)
                		);
                
            } else if ((Audio602238_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
            	
                // Missing resource id extras default to 0; each id must name a string-array
                // resource for getStringArray to return it.
                handleActionExpand(
                		intent.getIntExtra(getExtraPrefix() + "FILES_RES_ID", 0),
                		intent.getIntExtra(getExtraPrefix() + "TITLES_RES_ID", 0),
                		intent.getIntExtra(getExtraPrefix() + "DESCRIPTIONS_RES_ID", 0),
                		intent.getIntExtra(getExtraPrefix() + "TRACK_TYPES_RES_ID", 0),
                		intent.getStringExtra(getExtraPrefix() + "FILENAME"),
                		intent.getBooleanExtra(getExtraPrefix() + "SAVE_AFTER_EXPANDING", false)
                		);
                
            } else if ((Audio602238_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
            	
                // SAVE takes no playlist from the intent; it always saves the static current
                // playlist.
                handleActionSave(getCurrentPlaylist(), intent.getStringExtra(getExtraPrefix() + "FILENAME"));
                
            } else if ((Audio602238_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
            	
            	// cancelling is handled in onStartCommand
            	
            }
            
        }
        
    }

    /**
     * Writes the playlist to a private file in internal storage, replacing any earlier file of
     * that name, and broadcasts PLAYLIST_SAVED on success. On a null playlist, a null or empty
     * name, or an IOException, the status ends as ERROR_SAVING and an error broadcast is sent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistManagerStatus.SAVING);
			
			savedPlaylist = new Playlist.StoredPlaylist(playlist);
			if (savedPlaylist != null) {
				
				try {
				
					// mark it as being saved before we write it
					savedPlaylist.state = Playlist.StoredPlaylist.State.SAVING;
					
                    DataOutputStream outputStream = null;
                    try {
                    
                        outputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));

                        savedPlaylist.write(outputStream);
                        
                        savedPlaylist.state = Playlist.StoredPlaylist.State.DONE;
                        
                    } catch(IOException e) {
                    	// The state is marked FAILED before the exception is passed to the outer
                    	// catch, which only prints it; the status check at the end then reports
                    	// the failure.
                    	savedPlaylist.state = Playlist.StoredPlaylist.State.FAILED;
                        throw e;
                    } finally {
                    	if (outputStream != null) {
                    		try {
                    			// close sits in a nested finally so the stream is closed even when
                    			// flush throws; an IOException from either still reaches the outer
                    			// catch and skips SAVED.
                    			outputStream.flush();
                    		} finally {
                    			outputStream.close();
                    		}
                    	}
                    }

                    setStatus(PlaylistManagerStatus.SAVED);
                    
                    // broadcast saved
                    
                    Intent saved = new Intent();
                    saved.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);

                    saved.putExtra(getExtraPrefix() + "FILENAME", filename);

	                broadcastManager.sendBroadcast(saved);
                	
                } catch (IOException e) {
                	// we have not been able to save, report
                	e.printStackTrace();
                }
				
			}
			
		}
		
		// Status is SAVED only when the write above completed; every other path, including
		// rejected arguments, leaves another status here and turns into ERROR_SAVING.
		if (status != PlaylistManagerStatus.SAVED) {
 
			setStatus(PlaylistManagerStatus.ERROR_SAVING);

			// broadcast error
            
            broadcastError(filename, null);
            
        }
		
    }
	
	/**
	 * Tries to load the playlist file given from local storage. 
	 */
    private void handleActionLoad(String filename, long maxAgeMillis) {
    	
    	// LOADING is committed first so isLoadingOrExpanding reports true while the worker runs.
    	setStatus(PlaylistManagerStatus.LOADING);

        Playlist playlist = null;
        
        // error checking
        
		if (filename == null || "".equals(filename)) {
			
			// A null or empty filename fails at once without touching storage.
			setStatus(PlaylistManagerStatus.ERROR_LOADING);

			// broadcast error
            
            broadcastError(filename, null);
            return;

		} else {
			
			playlist = loadPlaylist(filename, maxAgeMillis);
            
		}
		
		// before we raise any action, we make sure no cancelling was requested
		
		if (cancelled || (savedPlaylist != null && savedPlaylist.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
	        
			// Any of the three cancel signals wins over the load result, even a successful one,
			// and the current playlist is left unchanged.
			setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
        	
            // broadcast error
            
            broadcastError(filename, null);
            
		} else {
            
			// A null result covers stale, missing and unreadable files; the status set by
			// loadPlaylist goes along so receivers can tell them apart.
			if (playlist == null) {
            	
	            // broadcast NOT_LOADED along with the current status code
	
	            Intent i = new Intent();
	            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            i.putExtra(getExtraPrefix() + "STATUS", status.name());
	            i.putExtra(getExtraPrefix() + "FILENAME", filename);
	            broadcastManager.sendBroadcast(i);
            	
            } else {
            	
            	// the playlist is handed over as the current playlist, only its ID is broadcast
                setCurrentPlaylist(playlist);
            
	            // broadcast loaded with the relevant info
	        	
	            Intent i = new Intent();
	            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            i.putExtra(getExtraPrefix() + "FILENAME", filename);
	            i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlist.id);
	            
	            broadcastManager.sendBroadcast(i);
            	
            }
            
		}

    }

	/**
	 * Expands the current playlist with the parameters given.
	 * 
	 * @param filesResId
	 * The files resource ID.
	 * @param titlesResId
	 * The titles resource ID.
	 * @param descriptionsResId
	 * The descriptions resource ID.
	 * @param trackTypesResId
	 * The track types resource ID.
	 */
    private void handleActionExpand(int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, String filenameToSave, boolean saveAfterExpanding) {
    	
    	// EXPANDING is committed before any check, so isExpanding and isSavingOrExpanding report
    	// true during the work.
    	setStatus(PlaylistManagerStatus.EXPANDING);
    	
    	Playlist expanded = null;
        
    	String expandedPlaylistId = null;
    	Playlist current = getCurrentPlaylist();

    	// Expansion needs a current playlist; without one it fails with an error broadcast
    	// carrying neither filename nor playlist id.
    	if (current != null) {
        	expandedPlaylistId = current.id;
    	} else {
    		
        	setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
        	
        	broadcastError(null, null);
        	return;
        	
    	}
		
		// check whether it has been cancelled so we stop before any further work
        
		if (cancelled) {
			
			setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);

        	broadcastError(null, expandedPlaylistId);
            
    	} else {
		
            Resources res;
            
        	if (current != null && (res = getResources()) != null) {
        		
        		// The builder starts from the current playlist's id and type.
        		playlistExpander = new Playlist.PlaylistBuilder(current.id, current.type);
        		if (playlistExpander != null) {
	
		            String[] files = res.getStringArray(filesResId);
		            String[] titles = res.getStringArray(titlesResId);
		            String[] descriptions = res.getStringArray(descriptionsResId);
		            String[] trackTypes = res.getStringArray(trackTypesResId);
		            
		            // Options, properties, headers and extras are taken over from the current
		            // playlist; the new tracks come from the four string arrays.
		            playlistExpander.options = current.options;
		            playlistExpander.properties = current.properties;
		            playlistExpander.headers = current.headers;
		            playlistExpander.extras = current.extras;
		            
		            // expand playlist from the current one
		            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build(); 
		            
        		}

        	}
            
    	}

		// A cancel that reaches the builder while it runs discards the result, even when build
		// returned a playlist.
		if (playlistExpander != null && playlistExpander.isCancelled() ) {
        	
    		setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);	
        	
        	broadcastError(null, expandedPlaylistId);
        	return;
        	
		}
	
		if (expanded != null) {
        	
        	// AudioService is notified before the current playlist is replaced and the broadcast
        	// is sent; the optional save comes last.
        	setStatus(PlaylistManagerStatus.EXPANDED);
        	
        	AudioService.onPlaylistExpanded(expanded);

            if (expanded != null) {

            	// broadcast expanded, even if we are not successful saving later on
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
            	
            	setCurrentPlaylist(expanded);
                
                i.putExtra(getExtraPrefix() + "PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(i);

            }
            
            // A null filename passes this test; savePlaylist then rejects it and reports
            // ERROR_SAVING.
            if (!"".equals(filenameToSave) && saveAfterExpanding) {
            	savePlaylist(expanded, filenameToSave);
            }
			
		} else {
            
        	// Reached when build returned null or no builder was created.
        	setStatus(PlaylistManagerStatus.ERROR_EXPANDING);

        	// broadcast error
        	broadcastError(null, expandedPlaylistId);
        	
		}

    }
    
    private void handleActionSave(Playlist playlist, String filename) {
    	
    	// SAVING is committed here as well as inside savePlaylist, so it is set even when
    	// savePlaylist rejects its arguments and then turns it into ERROR_SAVING.
    	setStatus(PlaylistManagerStatus.SAVING);
    	
		savePlaylist(playlist, filename);
    	
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it, so
        // they reach only receivers inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {

    	// if we are saving we do not interrupt, since we would break the playlist file
		if (status != PlaylistManagerStatus.SAVING) {

			// Only a load or save still in progress is marked CANCELLED; finished, failed or
			// already cancelled states are kept.
			if (savedPlaylist != null && (savedPlaylist.state == Playlist.StoredPlaylist.State.LOADING || savedPlaylist.state == Playlist.StoredPlaylist.State.SAVING)) {
	        	savedPlaylist.state = Playlist.StoredPlaylist.State.CANCELLED;
	        }
			
		}
		
		if (playlistExpander != null && (playlistExpander.sourceType == Playlist.PlaylistBuilder.PlaylistSourceType.PENDING || playlistExpander.sourceType == Playlist.PlaylistBuilder.PlaylistSourceType.EXPANDING)) {
        	playlistExpander.cancel();
        }
		
    	super.onDestroy();

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    
	    if (intent != null) {
		
		    final String action = intent.getAction();
		    
		    // Runs on the main thread, while the worker may be inside a LOAD or EXPAND; the flag
		    // and the signals below are what the handlers check.
		    if ((Audio602238_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
	
				cancelled  = true; // first flag it as cancelled
		    	
				// then cancel any running process
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				if (savedPlaylist != null)
					savedPlaylist.state = Playlist.StoredPlaylist.State.CANCELLED;
	    
	            stopSelf();
	            
			}
            
	    }
	    
	    // CANCEL is also passed on and queued, where onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	    
    }
    
    /**
     * The status is read when the broadcast is built, so callers set their failure status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        
        // broadcast error
        
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(getExtraPrefix() + "STATUS", status.name());
        if (filename != null) {
            i.putExtra(getExtraPrefix() + "FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra(getExtraPrefix() + "PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
        
    }
    
    /**
     * commit writes synchronously, so the stored status is current before the next broadcast goes
     * out and before getStatus reads it.
     */
    private void setStatus(PlaylistManagerStatus newStatus) {
    	
    	status = newStatus;
    	
        SharedPreferences cpref = getSharedPreferences(getPrefName(), MODE_PRIVATE);
        if (cpref != null) {
        	SharedPreferences.Editor editor = cpref.edit();
        	if (editor != null) {
        		editor.putString("STATUS", newStatus.name());
        		editor.commit();
        	}
        }
        
    }

}

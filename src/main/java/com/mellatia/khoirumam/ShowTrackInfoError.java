/*
 * Runnable that dismisses the track info loading dialog and shows a long toast saying the info
 * could not be fetched.
 */
package com.mellatia.khoirumam;

import android.widget.Toast;

final class ShowTrackInfoError implements Runnable {
	
    private final Audio602238 owner;

    ShowTrackInfoError(Audio602238 activity) {
        owner = activity;
    }
    
    public void run() {
		
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
    }
    
}

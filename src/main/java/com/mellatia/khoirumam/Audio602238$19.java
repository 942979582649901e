package com.mellatia.khoirumam;

import android.widget.Toast;

/**
 * Closes the loading dialog and shows a long toast instead of the track info dialog.
 */
final class Audio602238$19 implements Runnable {
	
    private final Audio602238 owner;

    Audio602238$19(Audio602238 thisMainActivity) {
        owner = thisMainActivity;
    }
    
    public void run() {
		
	    owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
    }
    
}

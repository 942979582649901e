/*
 * Runnable that dismisses the loading dialog and shows the track info dialog for one audio item,
 * filling only its title and description and blanking the artist, album, year and shoutcast
 * fields.
 */
package com.mellatia.khoirumam;

final class ShowBasicTrackInfo implements Runnable {
	
    private final AudioItem item;
    private final Audio602238 owner;

    ShowBasicTrackInfo(Audio602238 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }
    
    public void run() {
		
        // dismiss the 'loading info' screen
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();
        owner.prepareTrackInfoDialog();
        
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        // Runs after every field is assigned, before the dialog is shown.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
		
    }
    
}

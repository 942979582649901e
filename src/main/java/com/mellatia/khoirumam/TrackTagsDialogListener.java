/*
 * Callback that fills the owner's track info fields from the item and, when given, its tags, then
 * shows the track info dialog; a null tags result still shows the dialog, with artist, album and
 * year blank.
 */
package com.mellatia.khoirumam;

/**
 * Receives the tags of an audio item and shows its track info dialog.
 */
final class TrackTagsDialogListener implements TrackTagsListener {

    private final Audio602238 owner;
    private final AudioItem item;

    TrackTagsDialogListener(Audio602238 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onTrackTags(TrackTags metadata) {

        // dismiss the 'loading info' screen
        owner.removeDialog(3);
        owner.stopTrackInfoLoading();

        if (metadata != null) {

	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = metadata.artist;
	        owner.trackInfoAlbum = metadata.album;
	        owner.trackInfoYear = metadata.year;
	        
        } else {

	        owner.trackInfoTitle = item.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
        	
        }
        
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        // Runs only after every field is assigned, and the dialog is shown last, so it opens with
        // this item's values.
        owner.refreshTrackInfo();
        owner.showingTrackInfo = true;
        
        owner.prepareTrackInfoDialog();

        owner.showDialog(2); // show track info dialog
        
    }
    
}

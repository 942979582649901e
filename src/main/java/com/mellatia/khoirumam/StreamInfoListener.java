package com.mellatia.khoirumam;

/**
 * Receives the result of fetching the track info of an audio item.
 */
final class StreamInfoListener implements TrackInfoHttpTask.Listener {

    private final Audio602238 owner;
    private final AudioItem item;

    StreamInfoListener(Audio602238 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(MetadataInfo trackInfo) {
    	// Hands the parsed info and the item it belongs to back to the activity.
    	owner.onTrackInfoReceived(item, trackInfo);
    }
    
    @Override
    public void onHttpResult(String uri, int httpResponseCode) {
    	
    	// Only codes -3 and -1 store the stream's uri on the owner; any other code leaves
    	// lastBad7HtmlUri unchanged.
    	switch (httpResponseCode) {
    		case -3 :
    			
	            owner.lastBad7HtmlUri = uri;
    			
	    		break;
    			
    		case -1 :

	            owner.lastBad7HtmlUri = uri;
        		
        }
        
    }
    
}

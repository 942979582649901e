package com.mellatia.khoirumam;

/**
 * Receives the tags read from a track, or null when none could be read.
 */
public interface TrackTagsListener {
	void onTrackTags(TrackTags metadata);
}

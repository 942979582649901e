package com.mellatia.khoirumam;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year.
 */
public class TrackTags {

	public String artist;
	public String album;
	public String year;

	/** The tags the retriever read, or null when it read none. */
	static TrackTags read(MediaMetadataRetriever retriever) {
		TrackTags tags = new TrackTags();

		tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

		if (tags.artist == null && tags.album == null && tags.year == null) {
			return null;
		}

		return tags;
	}
}

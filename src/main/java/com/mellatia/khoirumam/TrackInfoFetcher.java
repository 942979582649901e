/*
 * Reads artist, album and year of a remote file on a background thread through
 * MediaMetadataRetriever, then passes the tags to the listener on the main thread. The listener
 * gets null when the read fails or when no tags are found.
 */
package com.mellatia.khoirumam;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its uri.
 */
public class TrackInfoFetcher extends TrackInfoTask<String, TrackTags> {

	private final TrackTagsListener listener;

	public TrackInfoFetcher(TrackTagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(String... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// The empty header map sends the request with no extra headers.
			retriever.setDataSource(params[0], new HashMap<String, String>());
			return TrackTags.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackTags tags) {
		listener.onTrackTags(tags);
	}
}

/*
 * Reads artist, album and year from an asset's byte range on a background thread and hands them to
 * a TrackTagsListener on the main thread. The descriptor is closed here whatever the outcome, so
 * the caller gives up ownership of it once it runs the task.
 */
package com.mellatia.khoirumam;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets, given by its open descriptor.
 */
public class TrackInfoAssetTask extends TrackInfoTask<AssetFileDescriptor, TrackTags> {

	private final TrackTagsListener listener;

	public TrackInfoAssetTask(TrackTagsListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackTags doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor descriptor = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();

		try {
			// The offset and length pick this asset's slice out of the file that holds it.
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			return TrackTags.read(retriever);
		} catch (RuntimeException e) {
			// A setDataSource failure yields null, the same result as a file without tags.
			return null;
		} finally {
			try {
				retriever.release();
				descriptor.close();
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

package com.mellatia.khoirumam;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The stored podcast settings.
 */
public final class PodcastPreferences {

	private static final String PREF_NAME = "com.mellatia.khoirumam.PodcastPreferences";
	private static final String PLAYBACK_MODE = "PLAYBACK_MODE";

	private PodcastPreferences() {
	}

	/** The stored playback mode; STREAM when none is stored. */
	public static PodcastPlaybackMode getPlaybackMode(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		return PodcastPlaybackMode.valueOf(prefs.getString(PLAYBACK_MODE, PodcastPlaybackMode.STREAM.name()));
	}
}

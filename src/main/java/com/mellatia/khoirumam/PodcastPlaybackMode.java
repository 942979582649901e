package com.mellatia.khoirumam;

/**
 * How podcast audio is played.
 */
public enum PodcastPlaybackMode {
	STREAM
}

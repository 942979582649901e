package com.mellatia.khoirumam;

import java.util.regex.Pattern;

/**
 * A live stream's statistics, as its server's 7.html gives them:
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * The song title is the rest of the line and may hold commas itself.
 */
public class MetadataInfo {

	private static final MetadataInfo EMPTY = new MetadataInfo();
	private static final Pattern TAG = Pattern.compile("<[^>]*>");

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private String songTitle = "";

	/** The one shared instance that stands for no statistics. */
	public static MetadataInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** The statistics in a 7.html page, or null when it holds none. */
	public static MetadataInfo parse(String html) {
		if (html == null) {
			return null;
		}

		String[] fields = TAG.matcher(html).replaceAll("").trim().split(",", 7);

		if (fields.length < 7) {
			return null;
		}

		MetadataInfo info = new MetadataInfo();

		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}

		info.songTitle = fields[6].trim();

		return info;
	}
}

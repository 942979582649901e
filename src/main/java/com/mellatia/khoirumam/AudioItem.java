package com.mellatia.khoirumam;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. Its type, from the Audio602238_track_types strings, says where its uri
 * points: an asset under the playlist's folder, a remote file, a live stream, or an expandable
 * playlist that lists streams.
 */
public class AudioItem implements Parcelable {

	public enum TrackType {
		ASSET("asset"),
		REMOTE("remote"),
		STREAM("stream"),
		PLAYLIST("playlist");

		public final String code;

		TrackType(String code) {
			this.code = code;
		}

		public boolean isStream() {
			return this == STREAM;
		}

		/** The type named by a track-types string; an unknown name is a remote file. */
		public static TrackType fromCode(String code) {
			for (TrackType type : values()) {
				if (type.code.equalsIgnoreCase(code != null ? code.trim() : "")) {
					return type;
				}
			}

			return REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

	public String title;
	public String description;
	public String uri;
	public TrackType trackType;
	public String singer;
	public String songwriter;
	public String poet;

	public AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** A remote file, not a stream, can be downloaded into the audio cache. */
	public boolean isCacheable() {
		return trackType == TrackType.REMOTE;
	}

	/** Only an http or https uri means something to whoever the track is shared with. */
	public boolean hasShareableUri() {
		if (uri == null) {
			return false;
		}

		String lower = uri.trim().toLowerCase();

		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** The uri trimmed and without a trailing slash; "" for null. */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}

		String result = uri.trim();

		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}

		return result;
	}

	/** Whether both are the same track: their normalized uris match, ignoring case. */
	public static boolean isSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}

		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (!(o instanceof AudioItem)) {
			return false;
		}

		AudioItem other = (AudioItem) o;

		return EqualsHelper.areEqual(title, other.title) && EqualsHelper.areEqual(description, other.description)
				&& EqualsHelper.areEqual(uri, other.uri) && trackType == other.trackType
				&& EqualsHelper.areEqual(singer, other.singer) && EqualsHelper.areEqual(songwriter, other.songwriter)
				&& EqualsHelper.areEqual(poet, other.poet);
	}

	@Override
	public int hashCode() {
		return uri != null ? uri.hashCode() : 0;
	}

	JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("title", title);
		json.put("description", description);
		json.put("uri", uri);
		json.put("trackType", trackType.code);
		json.putOpt("singer", singer);
		json.putOpt("songwriter", songwriter);
		json.putOpt("poet", poet);

		return json;
	}

	static AudioItem fromJson(JSONObject json) throws JSONException {
		AudioItem item = new AudioItem(json.optString("title"), json.optString("description"),
				json.getString("uri"), TrackType.fromCode(json.optString("trackType")));

		item.singer = json.optString("singer", null);
		item.songwriter = json.optString("songwriter", null);
		item.poet = json.optString("poet", null);

		return item;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(uri);
		dest.writeString(trackType.name());
		dest.writeString(singer);
		dest.writeString(songwriter);
		dest.writeString(poet);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					TrackType.valueOf(in.readString()));

			item.singer = in.readString();
			item.songwriter = in.readString();
			item.poet = in.readString();

			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}

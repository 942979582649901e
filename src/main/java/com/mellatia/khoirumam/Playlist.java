package com.mellatia.khoirumam;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A playlist: its tracks, the current track, and how the player moves through them (shuffle and
 * repeat modes).
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistExpandMode {
		AUTOMATIC
	}

	/** Why the player moves on: the user asked, or the track ended. */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	private static Random random;

	public String id;
	public String type;
	public String className;
	public PlaylistBuilder.PlaylistSourceType sourceType = PlaylistBuilder.PlaylistSourceType.PENDING;
	public String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int currentIndex = -1;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public List<Integer> shuffleOrder;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
	public Map<String, String> options;
	public Map<String, String> properties;
	public Map<String, String> headers;
	public Map<String, String> extras;

	Playlist() {
	}

	/** The playlist a stored file held. */
	public Playlist(StoredPlaylist storedPlaylist, Context context) {
		Playlist stored = storedPlaylist.playlist;

		id = stored.id;
		type = stored.type;
		className = stored.className;
		sourceType = stored.sourceType;
		folder = stored.folder;
		shuffleMode = stored.shuffleMode;
		expandMode = stored.expandMode;
		repeatMode = stored.repeatMode;
		currentIndex = stored.currentIndex;
		items = stored.items;
		shuffleOrder = stored.shuffleOrder;
		options = stored.options;
		properties = stored.properties;
		headers = stored.headers;
		extras = stored.extras;
	}

	/** Creates the static state the class keeps: the random source of shuffle. */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	/** Whether the activity's tracks hold an entry that expands into others. */
	public static boolean isExpandable(Context context) {
		for (String trackType : context.getResources().getStringArray(R.array.Audio602238_track_types)) {
			if (AudioItem.TrackType.fromCode(trackType) == AudioItem.TrackType.PLAYLIST) {
				return true;
			}
		}

		return false;
	}

	public int size() {
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The track at the index, or null outside the list. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);

		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The same playlist: the same id and class name. */
	public boolean isSameAs(Playlist other) {
		return other != null && EqualsHelper.areEqual(id, other.id) && EqualsHelper.areEqual(className, other.className);
	}

	/** A new random order of the tracks in shuffleOrder. */
	public void shuffle() {
		ensureInitialized();

		List<Integer> order = new ArrayList<Integer>();

		for (int i = 0; i < size(); ++i) {
			order.add(i);
		}

		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/**
	 * Moves to the next track in play order and returns its index, or -1 when there is none: with
	 * repeat off the list ends after its last track. A track that ended is repeated with ONE_TRACK;
	 * ALL_TRACKS wraps around.
	 */
	public int next(AdvanceReason reason) {
		if (size() == 0) {
			return -1;
		}

		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}

		List<Integer> order = getPlayOrder();
		int position = order.indexOf(currentIndex) + 1;

		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return -1;
			}

			position = 0;
		}

		currentIndex = order.get(position);

		return currentIndex;
	}

	/**
	 * Moves to the previous track in play order and returns its index. Before the first track
	 * ALL_TRACKS wraps to the last; otherwise the first track stays.
	 */
	public int previous() {
		if (size() == 0) {
			return -1;
		}

		List<Integer> order = getPlayOrder();
		int position = order.indexOf(currentIndex) - 1;

		if (position < 0) {
			position = repeatMode == RepeatMode.ALL_TRACKS && currentIndex != -1 ? order.size() - 1 : 0;
		}

		currentIndex = order.get(position);

		return currentIndex;
	}

	private List<Integer> getPlayOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}

			return shuffleOrder;
		}

		List<Integer> order = new ArrayList<Integer>();

		for (int i = 0; i < size(); ++i) {
			order.add(i);
		}

		return order;
	}

	/**
	 * Builds a playlist, either straight from the four track arrays (setTracks) or expanding its
	 * expandable entries (addTracks).
	 */
	public static class PlaylistBuilder {

		public enum PlaylistSourceType {
			PENDING,
			EXPANDING,
			RESOURCES
		}

		public String id;
		public String type;
		public String className;
		public volatile PlaylistSourceType sourceType = PlaylistSourceType.PENDING;
		public String folder;
		public PlaylistExpandMode expandMode = PlaylistExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public Map<String, String> options;
		public Map<String, String> properties;
		public Map<String, String> headers;
		public Map<String, String> extras;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean cancelled;

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder(String id, String type) {
			this.id = id;
			this.type = type;
		}

		/** Adds the tracks as the arrays give them. */
		public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; ++i) {
				items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromCode(types[i])));
			}

			return this;
		}

		/**
		 * Adds the tracks, replacing each expandable entry, the URL of an M3U playlist, by the
		 * streams it lists. An M3U that can't be fetched is left out; the other tracks are kept.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			sourceType = PlaylistSourceType.EXPANDING;

			for (int i = 0; i < files.length && !cancelled; ++i) {
				AudioItem.TrackType trackType = AudioItem.TrackType.fromCode(types[i]);

				if (trackType == AudioItem.TrackType.PLAYLIST) {
					try {
						items.addAll(parseM3u(fetch(files[i]), titles[i], descriptions[i]));
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					items.add(new AudioItem(titles[i], descriptions[i], files[i], trackType));
				}
			}

			sourceType = PlaylistSourceType.RESOURCES;

			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();

			playlist.id = id;
			playlist.type = type;
			playlist.className = className;
			playlist.sourceType = sourceType;
			playlist.folder = folder;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items = new ArrayList<AudioItem>(items);
			playlist.options = options;
			playlist.properties = properties;
			playlist.headers = headers;
			playlist.extras = extras;

			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}

			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private String fetch(String url) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();

			try {
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);

				if (headers != null) {
					for (Map.Entry<String, String> header : headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}

				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}

				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;

				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}

				in.close();

				return out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The live streams an M3U lists, each titled by its #EXTINF title, or by the playlist
		 * entry's own title when it has none.
		 */
		static List<AudioItem> parseM3u(String text, String title, String description) {
			List<AudioItem> result = new ArrayList<AudioItem>();
			String entryTitle = null;

			for (String line : text.split("\r?\n")) {
				line = line.trim();

				if (line.startsWith("#EXTINF:")) {
					int comma = line.indexOf(',');

					entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
				} else if (line.length() > 0 && !line.startsWith("#")) {
					String streamTitle = entryTitle != null && entryTitle.length() > 0 ? entryTitle : title;

					result.add(new AudioItem(streamTitle, description, line, AudioItem.TrackType.STREAM));
					entryTitle = null;
				}
			}

			return result;
		}
	}

	/**
	 * A playlist as stored in its file: JSON holding the playlist and the time it was saved.
	 */
	public static class StoredPlaylist {

		public enum State {
			LOADING,
			SAVING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile State state = State.DONE;
		public long timestamp;
		private Playlist playlist;

		public StoredPlaylist() {
		}

		public StoredPlaylist(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/**
		 * Reads the file from the app's private files.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read
		 */
		public void load(Context context, String filename) throws IOException {
			state = State.LOADING;

			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {
				byte[] buffer = new byte[4096];
				int n;

				while ((n = in.read(buffer)) != -1) {
					if (isCancelled()) {
						return;
					}

					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}

			try {
				JSONObject json = new JSONObject(out.toString("UTF-8"));

				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));

				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + filename, e);
			}
		}

		/** Writes the playlist with the time of writing. */
		public void write(DataOutputStream outputStream) throws IOException {
			timestamp = System.currentTimeMillis();

			try {
				JSONObject json = new JSONObject();

				json.put("timestamp", timestamp);
				json.put("playlist", toJson(playlist));
				outputStream.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONObject json = new JSONObject();
			JSONArray items = new JSONArray();

			for (int i = 0; i < playlist.size(); ++i) {
				items.put(playlist.items.get(i).toJson());
			}

			json.putOpt("id", playlist.id);
			json.putOpt("type", playlist.type);
			json.putOpt("className", playlist.className);
			json.put("sourceType", playlist.sourceType.name());
			json.putOpt("folder", playlist.folder);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("expandMode", playlist.expandMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			json.put("items", items);

			if (playlist.shuffleOrder != null) {
				json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
			}

			json.putOpt("options", toJson(playlist.options));
			json.putOpt("properties", toJson(playlist.properties));
			json.putOpt("headers", toJson(playlist.headers));
			json.putOpt("extras", toJson(playlist.extras));

			return json;
		}

		private static JSONObject toJson(Map<String, String> map) {
			return map != null ? new JSONObject(map) : null;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			JSONArray items = json.getJSONArray("items");

			playlist.id = json.optString("id", null);
			playlist.type = json.optString("type", null);
			playlist.className = json.optString("className", null);
			playlist.sourceType = PlaylistBuilder.PlaylistSourceType.valueOf(json.getString("sourceType"));
			playlist.folder = json.optString("folder", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.expandMode = PlaylistExpandMode.valueOf(json.getString("expandMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.currentIndex = json.getInt("currentIndex");

			for (int i = 0; i < items.length(); ++i) {
				playlist.items.add(AudioItem.fromJson(items.getJSONObject(i)));
			}

			JSONArray order = json.optJSONArray("shuffleOrder");

			if (order != null) {
				playlist.shuffleOrder = new ArrayList<Integer>();

				for (int i = 0; i < order.length(); ++i) {
					playlist.shuffleOrder.add(order.getInt(i));
				}
			}

			playlist.options = toMap(json.optJSONObject("options"));
			playlist.properties = toMap(json.optJSONObject("properties"));
			playlist.headers = toMap(json.optJSONObject("headers"));
			playlist.extras = toMap(json.optJSONObject("extras"));

			return playlist;
		}

		private static Map<String, String> toMap(JSONObject json) throws JSONException {
			if (json == null) {
				return null;
			}

			Map<String, String> map = new HashMap<String, String>();

			for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
				String key = keys.next();

				map.put(key, json.getString(key));
			}

			return map;
		}
	}
}

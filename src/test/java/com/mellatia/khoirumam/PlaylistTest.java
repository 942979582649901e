/*
 * Tests the playlist manager service and the Playlist model. The manager tests hand LOAD, EXPAND
 * and CANCEL intents to the service through Host. Each local broadcast it sends is recorded as its
 * action suffix plus an optional status, so the expected lists give the order of events. The model
 * tests build small playlists directly to check M3U parsing, next and previous under each repeat
 * and shuffle mode, and writing and reading the stored form. Expansion reads resource arrays and
 * fetches remote entries from Host's HTTP server, whose pages map can make a path answer 404.
 */
package com.mellatia.khoirumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static final String PREFIX = "com.mellatia.khoirumam.Audio602238.PlaylistManager.";
	private static final String EXTRA = "com.mellatia.khoirumam.PlaylistManager.extra.";
	private static final String FILE = "Audio602238_playlist.json";

	/**
	 * Filled by the receiver set up in listen(), in arrival order; each test reads it by position.
	 */
	private final List<String> heard = new ArrayList<>();

	private Application listen() throws Exception {
		Application app = Host.boot();
		IntentFilter filter = new IntentFilter();

		for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + b);
		}

		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// PREFIX plus the ten characters of "broadcast." is cut off, and any status
				// follows after a space, giving for example "PLAYLIST_NOT_LOADED NOT_FOUND".
				heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);

		return app;
	}

	/**
	 * maxAge is in milliseconds. The tests use one day (86400000) to get a fresh file and 1 ms to
	 * get a stale one.
	 */
	private static Intent load(Application app, long maxAge) {
		return new Intent(PREFIX + "action.LOAD", null, app, Audio602238_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * First sets an empty current playlist with this id, which EXPAND fills from the four resource
	 * arrays. With SAVE_AFTER_EXPANDING set, the result is written to FILE.
	 */
	private static Intent expand(Application app) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.id = "Audio602238/playlist_1043323_591227_602238";
		Audio602238_PlaylistManager.setCurrentPlaylist(builder.build());

		return new Intent(PREFIX + "action.EXPAND", null, app, Audio602238_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio602238_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio602238_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio602238_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio602238_track_types)
				.putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void managerExpandsSavesAndLoadsFreshOrStale() throws Exception {
		Application app = listen();
		Host.serve();

		// No file has been saved yet, so this first load reports NOT_FOUND before the expand runs.
		Host.deliver(load(app, 86400000L));
		Host.deliver(expand(app));
		Host.pump();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(PlaylistManagerStatus.SAVED, Audio602238_PlaylistManager.getStatus(app));
		Playlist expanded = Audio602238_PlaylistManager.getCurrentPlaylist();
		// Six items once every remote entry is reachable; index 4 holds one fetched from the
		// server.
		assertEquals(6, expanded.size());
		assertEquals("http://localhost:8000/station1", expanded.getItemUri(4));

		Host.deliver(load(app, 86400000L));
		Host.pump();
		assertEquals(PlaylistManagerStatus.FRESH, Audio602238_PlaylistManager.getStatus(app));
		// Index 3 is the fourth broadcast, after the three from the first round.
		assertEquals("PLAYLIST_LOADED", heard.get(3));
		assertEquals(expanded.items, Audio602238_PlaylistManager.getCurrentPlaylist().items);

		// Sleeping 5 ms makes the saved file older than the 1 ms limit, so the same file is now
		// reported STALE.
		Thread.sleep(5);
		Host.deliver(load(app, 1));
		Host.pump();
		assertEquals("PLAYLIST_NOT_LOADED STALE", heard.get(4));
	}

	@Test
	public void cancelStopsAQueuedExpand() throws Exception {
		Application app = listen();
		Audio602238_PlaylistManager manager = Host.service(Audio602238_PlaylistManager.class);
		Intent expand = expand(app);

		// Both intents reach onStartCommand before the main looper runs any queued work, so the
		// CANCEL arrives while the EXPAND is still waiting. The expand then reports
		// CANCELLED_EXPANDING and leaves the playlist empty.
		manager.onStartCommand(expand, 0, 1);
		manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio602238_PlaylistManager.class), 0, 2);
		Host.pump();

		assertEquals("ERROR CANCELLED_EXPANDING", heard.get(0));
		assertTrue(!heard.contains("PLAYLIST_EXPANDED"));
		assertEquals(0, Audio602238_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void unreachablePlaylistEntryIsLeftOut() throws Exception {
		Application app = listen();
		Host.serve();
		// The m3u path answers 404, so its entries are dropped; four items remain and Live Radio
		// moves up to index 3.
		Host.pages.put("/radio.m3u", null);

		Host.deliver(expand(app));
		Host.pump();

		Playlist expanded = Audio602238_PlaylistManager.getCurrentPlaylist();
		assertEquals(4, expanded.size());
		assertEquals("Live Radio", expanded.getItem(3).title);
	}

	@Test
	public void m3uEntriesBecomeStreams() {
		// "#EXTINF:-1,One" titles the next URI. An empty EXTINF title, or no EXTINF at all, falls
		// back to the title "Radio" passed in. The blank line and "# note" are skipped, so three
		// items result.
		List<AudioItem> items = Playlist.PlaylistBuilder.parseM3u(
				"#EXTM3U\r\n#EXTINF:-1,One\r\nhttp://a/1\r\n\r\n# note\r\n#EXTINF:-1,\r\nhttp://a/2\r\nhttp://a/3", "Radio", "d");

		assertEquals(3, items.size());
		assertEquals("One", items.get(0).title);
		assertEquals("Radio", items.get(1).title);
		assertEquals("Radio", items.get(2).title);
		assertEquals("http://a/2", items.get(1).uri);
		assertTrue(items.get(2).trackType.isStream());
	}

	/**
	 * Builds size items, each named "x" and of type asset, with no context.
	 */
	private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", null);
		String[] names = new String[size];
		Arrays.fill(names, "x");
		String[] types = new String[size];
		Arrays.fill(types, "asset");
		builder.setTracks(names, names, names, types);
		builder.repeatMode = repeat;

		return builder.build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		// Under OFF, a new playlist's automatic next gives 0. From the last item it gives -1, and
		// the index stays at 2, so previous gives 1. Previous then stops at 0 instead of wrapping.
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		assertEquals(0, off.next(Playlist.AdvanceReason.AUTOMATIC));
		off.setCurrentIndex(2);
		assertEquals(-1, off.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(1, off.previous());
		assertEquals(0, off.previous());
		assertEquals(0, off.previous());

		// Repeat-one replays the track only on AUTOMATIC advances; a MANUAL next still moves on.
		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		assertEquals(1, one.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));

		// Repeat-all wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		assertEquals(0, all.next(Playlist.AdvanceReason.AUTOMATIC));
		assertEquals(2, all.previous());
	}

	@Test
	public void shuffleModeFollowsTheShuffleOrder() {
		Playlist playlist = playlist(4, Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With order 2,0,3,1, next walks the order. Previous from 3 gives 0, the entry before it.
		// From 1, the last in the order, an automatic next under OFF gives -1.
		playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 3, 1));

		assertEquals(2, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(3, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.previous());
		playlist.setCurrentIndex(1);
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.AUTOMATIC));
	}

	@Test
	public void storedPlaylistRoundTrip() throws Exception {
		Application app = Host.boot();
		Playlist playlist = playlist(2, Playlist.RepeatMode.ALL_TRACKS);
		playlist.className = "c";
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling fills shuffleOrder, so the round trip also checks that the order survives.
		playlist.shuffle();
		playlist.items.get(0).singer = "S";

		try (DataOutputStream out = new DataOutputStream(app.openFileOutput(FILE, 0))) {
			new Playlist.StoredPlaylist(playlist).write(out);
		}

		Playlist.StoredPlaylist stored = new Playlist.StoredPlaylist();
		stored.load(app, FILE);
		Playlist loaded = new Playlist(stored, app);

		assertTrue(loaded.isSameAs(playlist));
		assertEquals(playlist.items, loaded.items);
		assertEquals(playlist.shuffleOrder, loaded.shuffleOrder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(1, loaded.getCurrentIndex());
		// write stamps the current time, so the loaded timestamp must be within the last minute.
		assertTrue(Math.abs(System.currentTimeMillis() - stored.timestamp) < 60000);

		try {
			new Playlist.StoredPlaylist().load(app, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}

		// Truncated JSON must fail as a plain IOException, not as FileNotFoundException, and leave
		// the stored state FAILED. The FileNotFoundException catch is listed first because it is a
		// subclass.
		try (FileOutputStream out = app.openFileOutput(FILE, 0)) {
			out.write("{\"playlist\":".getBytes());
		}

		try {
			stored.load(app, FILE);
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
			assertEquals(Playlist.StoredPlaylist.State.FAILED, stored.state);
		}
	}
}

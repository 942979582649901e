/*
 * Robolectric tests of the audio cache. AudioCacheService downloads, deletes and lists tracks
 * fetched from a local HTTP server, AudioCacheMap writes a list to a file, reads it back and
 * merges lists, and AudioCacheLoader reads a list for the service. Requests go in as service
 * intents whose action is the AudioCache action prefix plus a verb, with a FROM_URI extra naming
 * the track. send() pumps after each request, so the work has finished before the asserts. The
 * tests check item states, flags, files on disk and which list file is current.
 */
package com.mellatia.khoirumam;

import static com.mellatia.khoirumam.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * The prefix of every intent extra key these components read.
	 */
	static final String X = "com.mellatia.khoirumam.extra.";
	static final String TRACK = "http://localhost:8000/track3.mp3";
	Application app;

	/**
	 * open() boots a fresh application; start() reuses app, so a test can write files before the
	 * service starts.
	 */
	AudioCacheService open() throws Exception {
		app = Host.boot();
		return start();
	}

	AudioCacheService start() throws Exception {
		Host.serve();
		Host.launch();
		return Host.service(AudioCacheService.class);
	}

	void send(String action, String uri) throws Exception {
		app.startService(new Intent("com.mellatia.khoirumam.AudioCache.action." + action, null, app,
				AudioCacheService.class).putExtra(X + "FROM_URI", uri));
		Host.pump();
	}

	AudioCacheMap load(String file) throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		// Throws FileNotFoundException when the file is missing, as theListRoundTripsAndMerges
		// checks.
		map.load(app, file, new DefaultCancelSignal());
		return map;
	}

	@Test
	public void downloadIsSavedLoadedAndDeleted() throws Exception {
		AudioCacheService s = open();
		// Launching the activity makes audio_cache.dat the current list.
		assertEquals("audio_cache.dat", s.currentFile);
		send("DOWNLOAD", TRACK);
		File file = new File(s.getFilePath(TRACK));
		assertEquals(DOWNLOADED, s.getItem(TRACK).state);
		assertTrue(s.isCached(TRACK));
		// The cached copy has the same byte count as the file the local server sends.
		assertEquals(new File("src/test/server/track3.mp3").length(), file.length());

		// Already cached: nothing is queued and the downloading notification goes.
		send("DOWNLOAD", TRACK);
		assertTrue(shadowOf(s).isForegroundStopped());

		// The saver wrote the list when the download ended; the loader registers what it read.
		AudioCacheMap before = s.cache;
		// After the loader runs, the service holds a new map instance, registered under that file
		// name, that still knows the track.
		Host.deliver(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "audio_cache.dat"));
		assertNotSame(before, s.cache);
		assertSame(s.cache, AudioCacheService.getCache("audio_cache.dat"));
		assertTrue(s.cache.isCached(TRACK));
		Host.pump();

		send("DELETE", TRACK);
		assertFalse(file.exists());
		assertFalse(s.isCached(TRACK));
	}

	@Test
	public void offlineNothingIsQueued() throws Exception {
		AudioCacheService s = open();
		// A null active network means offline, so the track is never added and the foreground
		// notification is stopped.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send("DOWNLOAD", TRACK);
		assertFalse(s.hasItem(TRACK));
		assertTrue(shadowOf(s).isForegroundStopped());
	}

	@Test
	public void aCancelWithNoLoadRunningSendsNoError() throws Exception {
		app = Host.boot();
		List<String> heard = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, new IntentFilter("com.mellatia.khoirumam.AudioCacheLoader.broadcast.ERROR"));
		// The ERROR receiver is registered first, so a zero count shows that a CANCEL with no load
		// running broadcasts nothing.
		Host.deliver(new Intent("com.mellatia.khoirumam.AudioCacheLoader.action.CANCEL", null, app, AudioCacheLoader.class));
		Host.pump();
		assertEquals(0, heard.size());
	}

	@Test
	public void bindingMergesTheOldList() throws Exception {
		app = Host.boot();
		AudioCacheMap old = new AudioCacheMap(null);
		old.setState("http://localhost:8000/old.mp3", STOPPED);
		// A list saved under Audio602238_cache.dat before the service starts is merged into
		// audio_cache.dat; that file is then deleted and reported as not found.
		old.save(app, "Audio602238_cache.dat", new DefaultCancelSignal());

		AudioCacheService s = start();
		assertEquals(STOPPED, s.getItem("http://localhost:8000/old.mp3").state);
		assertSame(s.cache, AudioCacheService.getCache("audio_cache.dat"));
		assertFalse(app.getFileStreamPath("Audio602238_cache.dat").exists());
		assertTrue(AudioCacheService.isNotFound(app, "Audio602238_cache.dat"));
	}

	@Test
	public void syncClearsTheFlagOfAMissingFile() throws Exception {
		app = Host.boot();
		Host.serve();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<Audio602238> activity = Robolectric.buildActivity(Audio602238.class).setup();
		Host.pump();
		AudioCacheService s = Host.service(AudioCacheService.class);
		send("DOWNLOAD", TRACK);
		// Each pause-to-resume cycle brings a sync; after the cached file is deleted, the same
		// cycle clears the item's cached flag.
		activity.pause().stop().restart().start().resume();
		Host.pump();
		assertTrue(s.isCached(TRACK));

		assertTrue(new File(s.getFilePath(TRACK)).delete());
		activity.pause().stop().restart().start().resume();
		Host.pump();
		assertFalse(s.isCached(TRACK));
	}

	@Test
	public void downloadForAnotherListIsRecordedInIt() throws Exception {
		app = Host.boot();
		Host.serve();
		AudioCacheService s = Host.service(AudioCacheService.class);
		s.selectCache("other.dat", false);
		// The download is queued while other.dat is current and the activity switches lists before
		// it runs, yet the download is recorded in other.dat and its file exists.
		s.enqueueDownload(TRACK);
		// Opening the activity switches to audio_cache.dat before the download runs.
		Host.launch();
		assertEquals("audio_cache.dat", s.currentFile);
		assertFalse(s.hasItem(TRACK));
		assertTrue(load("other.dat").isCached(TRACK));
		assertTrue(new File(load("other.dat").getFilePath(TRACK)).exists());
	}

	@Test
	public void cancelStopsTheDownload() throws Exception {
		AudioCacheService s = open();
		String uri = "http://localhost:8001/slow.mp3";
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8001), 0);
		// This handler sends a CANCEL, stamped with the current time, to FileDownloader before it
		// answers, so the download started below is cancelled while running and leaves no file.
		server.createContext("/", exchange -> {
			try {
				Host.service(FileDownloader.class).onStartCommand(new Intent("com.mellatia.khoirumam.FileDownloader.action.CANCEL",
						null, app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
						.putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 1);
				exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
				exchange.sendResponseHeaders(200, 100000);
				exchange.getResponseBody().write(new byte[100000]);
			} catch (Exception e) {
			}
			exchange.close();
		});
		server.start();
		try {
			send("DOWNLOAD", uri);
		} finally {
			// Stopping with no delay frees port 8001 even when send throws.
			server.stop(0);
		}
		assertEquals(CANCELLED, s.getItem(uri).state);
		assertFalse(new File(s.getFilePath(uri)).exists());
	}

	@Test
	public void anHtmlAnswerIsRefused() throws Exception {
		AudioCacheService s = open();
		// An HTML body served for a .mp3 path marks the item ERROR and leaves no file.
		Host.pages.put("/page.mp3", "<html></html>");
		send("DOWNLOAD", "http://localhost:8000/page.mp3");
		assertEquals(ERROR, s.getItem("http://localhost:8000/page.mp3").state);
		assertFalse(new File(s.getFilePath("http://localhost:8000/page.mp3")).exists());
	}

	@Test
	public void theListRoundTripsAndMerges() throws Exception {
		app = Host.boot();
		AudioCacheMap map = new AudioCacheMap(null);
		map.setLocalName("http://a/x.mp3", map.makeLocalName("http://a/x.mp3"));
		map.setSaved("http://a/x.mp3", true);
		map.setState("http://a/x.mp3", PAUSED);
		map.setProgress("http://a/x.mp3", 1234);
		// The second uri also ends in x.mp3; makeLocalName sees that name taken and gives x-1.mp3,
		// as checked after the reload.
		map.setLocalName("http://b/x.mp3", map.makeLocalName("http://b/x.mp3"));
		map.save(app, "l.dat", new DefaultCancelSignal());
		try {
			load("missing.dat");
			fail();
		} catch (FileNotFoundException e) {
		}

		AudioCacheMap back = load("l.dat");
		CacheItem item = back.getItem("http://a/x.mp3");
		assertTrue(item.downloaded);
		assertEquals(PAUSED, item.state);
		assertEquals(1234, item.progress);
		assertEquals("x.mp3", item.filename);
		assertEquals("x-1.mp3", back.getItem("http://b/x.mp3").filename);

		AudioCacheMap other = new AudioCacheMap(null);
		other.setState("http://a/x.mp3", QUEUED);
		other.setState("http://c/y.mp3", READY);
		// Merging takes the other list's state for a shared uri, adds uris that only it has, and
		// keeps the entries it lacks.
		back.merge(other);
		assertEquals(QUEUED, back.getState("http://a/x.mp3"));
		assertEquals(READY, back.getState("http://c/y.mp3"));
		assertTrue(back.hasItem("http://b/x.mp3"));
	}
}

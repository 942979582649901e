/*
 * Drives the audio player end to end under Robolectric. Each test boots a fresh device through
 * Host, opens the Audio602238 screen, taps list rows or buttons, and lets simulated time pass so
 * the AudioService's queued work and media callbacks run. Assertions check both sides at once: the
 * service's state, playlist index and now-playing text, and what the screen shows in its title,
 * time labels and play/pause buttons. Host gives every media source a 5000 ms duration, so
 * advancing by DURATION plus 100 ms runs a track to its end. start() must come first because every
 * helper reads the a and s fields it sets.
 */
package com.mellatia.khoirumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.mellatia.khoirumam.AudioService.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Prefix of the extra keys in the service's broadcasts and start intents; STATE, TRACK_INDEX,
	 * PLAYLIST_ID and PLAYLIST_LOAD_INTENT are appended to it.
	 */
	private static final String X = "com.mellatia.khoirumam.extra.";
	private Audio602238 a;
	private AudioService s;

	/**
	 * Order matters: boot resets the shared statics and creates the bindable services before
	 * launch binds to them. Host.service returns that cached instance, so s is the same service
	 * the screen talks to.
	 */
	private void start() throws Exception {
		Host.boot();
		Host.serve();
		a = Host.launch();
		s = Host.service(AudioService.class);
	}

	/**
	 * Only rows laid out by Host.launch exist as children, and the pump then delivers any service
	 * start the click queued.
	 */
	private void tap(int row) throws Exception {
		((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(row).performClick();
		Host.pump();
	}

	private void click(int id) throws Exception {
		a.findViewById(id).performClick();
		Host.pump();
	}

	private String text(int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private int visibility(int id) {
		return a.findViewById(id).getVisibility();
	}

	/**
	 * Checks the service rather than the screen, because the screen only updates after broadcasts
	 * arrive.
	 */
	private void playing(int index, String title) {
		assertEquals(PlayerState.Playing, s.getState());
		assertEquals(index, s.getPlaylist().getCurrentIndex());
		assertEquals(title, s.getNowPlayingText());
	}

	@Test
	public void tapRowPlaysIt() throws Exception {
		start();
		// Collects the STATE extra of each state-changed broadcast in arrival order.
		final List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.mellatia.khoirumam.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(a).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(X + "STATE"));
			}
		}, filter);
		tap(1);
		// Host sets a 10 ms preparation delay for every source, so 20 ms is enough for preparation
		// to end and for Playing to follow Preparing.
		Host.advance(20);
		assertEquals(Arrays.asList("Preparing", "Playing"), states);
		assertEquals("Evening Tone", text(R.id.track_title));
		playing(1, "Evening Tone");
		// DURATION is 5000 ms, which the label shows as 0:05; the seek bar's maximum keeps the raw
		// milliseconds.
		assertEquals("0:05", text(R.id.time_total));
		assertEquals(Host.DURATION, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, visibility(R.id.pause));
		assertEquals(View.GONE, visibility(R.id.play));
		assertEquals(PlayerState.Playing, s.getPlaylist().playerState);
		// The rows are laid out again so they reflect the new current item, with a bold title and
		// the activated state only on row 1.
		Host.layout(a);
		RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
		assertEquals(Typeface.BOLD, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getTypeface().getStyle());
		assertTrue(list.getChildAt(1).isActivated() && !list.getChildAt(0).isActivated());
	}

	@Test
	public void pauseBlinksAndPlayResumes() throws Exception {
		start();
		tap(0);
		// Plays for 1500 ms first, so the resume check below can show that playback did not
		// restart from 0.
		Host.advance(1500);
		click(R.id.pause);
		assertEquals(PlayerState.Paused, s.getState());
		assertEquals(View.VISIBLE, visibility(R.id.play));
		// While paused, the current-time label blinks; 600 ms into the pause it is in a hidden
		// phase.
		Host.advance(600);
		assertEquals(View.INVISIBLE, visibility(R.id.time_current));
		click(R.id.play);
		playing(0, "Morning Tone");
		assertTrue(s.getCurrentPosition() >= 1500);
		// Resuming shows the label again even though the pause had hidden it.
		assertEquals(View.VISIBLE, visibility(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.pause));
	}

	@Test
	public void nextAndPreviousMoveTheService() throws Exception {
		start();
		tap(0);
		Host.advance(20);
		click(R.id.next);
		Host.advance(20);
		playing(1, "Evening Tone");
		assertEquals("Evening Tone", text(R.id.track_title));
		click(R.id.prev);
		Host.advance(20);
		playing(0, "Morning Tone");
	}

	@Test
	public void seekBarSeeks() throws Exception {
		start();
		tap(0);
		Host.advance(20);
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		// Calls the listener directly with fromUser true, as a drag would; 3000 ms then reads
		// 0:03.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
		Host.pump();
		assertTrue(s.getCurrentPosition() >= 3000);
		assertEquals("0:03", text(R.id.time_current));
	}

	@Test
	public void endOfTrackAdvances() throws Exception {
		start();
		tap(0);
		Host.advance(20);
		// Running past the end of track 0 makes the service move to row 1 on its own.
		Host.advance(Host.DURATION + 100);
		playing(1, "Evening Tone");
	}

	@Test
	public void menuStopStops() throws Exception {
		start();
		tap(0);
		Host.advance(20);
		a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
		Host.pump();
		assertEquals(PlayerState.Stopped, s.getState());
		// -1 is the duration the service reports once nothing is loaded.
		assertEquals(-1, s.getDuration());
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, visibility(R.id.play));
	}

	@Test
	public void endOfTrackFollowsRepeatMode() throws Exception {
		start();
		int last = s.getPlaylist().size() - 1;
		// Each tap on the repeat indicator moves to the next repeat mode. After one tap the
		// finished track 0 starts again, so it is repeat-one.
		click(R.id.indicator_repeat);
		tap(0);
		Host.advance(20);
		Host.advance(Host.DURATION + 100);
		playing(0, "Morning Tone");

		click(R.id.indicator_repeat);
		// After the second tap, previous from index 0 wraps to the last item, and the end of the
		// last item wraps to 0, so it is repeat-all.
		click(R.id.prev);
		assertEquals(last, s.getPlaylist().getCurrentIndex());
		Host.advance(20);
		Host.advance(Host.DURATION + 100);
		playing(0, "Morning Tone");

		click(R.id.prev);
		// The third tap turns repeat off, so the last track ends with the player stopped and still
		// on it.
		click(R.id.indicator_repeat);
		Host.advance(20);
		Host.advance(Host.DURATION + 100);
		assertEquals(PlayerState.Stopped, s.getState());
		assertEquals(last, s.getPlaylist().getCurrentIndex());
	}

	@Test
	public void failingTracksAreSkippedUntilEachFailedOnce() throws Exception {
		start();
		// Row 2's remote source throws on setDataSource, so tapping it skips to row 3, a stream.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/track3.mp3"), new IOException());
		tap(2);
		Host.advance(20);
		playing(3, "Live Radio");
		assertTrue(s.isStreaming());

		// Makes every item's source fail. Asset items are keyed as Host's file-descriptor
		// transform names them, fd@ plus the start offset, so the exception matches the source the
		// player is given.
		for (AudioItem item : s.getPlaylist().items) {
			String source = item.uri;

			if (item.isAsset()) {
				AssetFileDescriptor fd = a.getAssets().openFd(item.uri);
				source = "fd@" + fd.getStartOffset();
				fd.close();
			}

			ShadowMediaPlayer.addException(DataSource.toDataSource(source), new IOException());
		}

		// Two taps from off set repeat-all, so skipping would wrap around. The assertions expect
		// playback to stop once each item has failed, leaving errorCount equal to the playlist
		// size.
		click(R.id.indicator_repeat);
		click(R.id.indicator_repeat);
		tap(0);
		assertEquals(PlayerState.Stopped, s.getState());
		assertEquals(s.getPlaylist().size(), s.errorCount);
		assertTrue(text(R.id.track_title).startsWith("Unable to play"));
	}

	@Test
	public void transientFocusLossPausesUntilRegained() throws Exception {
		start();
		tap(0);
		Host.advance(20);
		// Takes the listener from the last focus request the service made.
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(PlayerState.Paused, s.getState());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Playing, s.getState());

		// A pause by the user during the loss must win, so regaining focus leaves the player
		// paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		click(R.id.pause);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(PlayerState.Paused, s.getState());
	}

	@Test
	public void playWaitsForItsPlaylist() throws Exception {
		start();
		String id = s.getPlaylist().id;
		// Booting again drops the service and the current playlist, as a new process would. The
		// play intent therefore arrives before any playlist is loaded, and only the id from the
		// first run is kept.
		Application app = Host.boot();
		s = Host.service(AudioService.class);
		Intent load = Audio602238_PlaylistManager.createLoadIntent(app, "Audio602238_playlist.json");
		Host.deliver(new Intent(s.getPlayAction(), null, app, AudioService.class)
				.putExtra(X + "TRACK_INDEX", 1).putExtra(X + "PLAYLIST_ID", id)
				.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, 0)));
		// The service stays stopped until the pump delivers the load it started from the
		// PendingIntent; only then does it play track 1 of the same playlist.
		assertEquals(PlayerState.Stopped, s.getState());
		Host.pump();
		Host.advance(20);
		playing(1, "Evening Tone");
		assertEquals(id, s.getPlaylist().id);
	}
}

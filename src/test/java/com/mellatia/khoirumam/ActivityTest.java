/*
 * Robolectric tests that launch Audio602238 through the Host helpers and check it from the user's
 * side: the track list, the control icons, the stored shuffle and repeat modes, the toolbar and
 * row menus, and the state kept across recreation. Modes are read straight from the activity's
 * SharedPreferences file, so each test checks what was persisted and not only what is shown. Each
 * test calls Host.boot() and Host.serve() before it launches the activity.
 */
package com.mellatia.khoirumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityTest {

	/**
	 * The preferences file that holds PLAYLIST_MODE and REPEAT_MODE; mode 0 is MODE_PRIVATE.
	 */
	private static SharedPreferences modes(Application app) {
		return app.getSharedPreferences("com.mellatia.khoirumam.AudioActivity", 0);
	}

	/**
	 * Finds the id in an Activity or a Dialog; any other parent fails with a ClassCastException.
	 */
	private static String text(Object parent, int id) {
		TextView view = parent instanceof android.app.Activity ? (TextView) ((android.app.Activity) parent).findViewById(id)
				: (TextView) ((android.app.Dialog) parent).findViewById(id);
		return view.getText().toString();
	}

	private static int icon(Audio602238 activity, int id) {
		// Icons are compared by the resource id the drawable was created from, which the
		// Robolectric shadow records, since drawables cannot be compared by value.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startListsTheTracksAndShowsTheControls() throws Exception {
		Application app = Host.boot();
		Host.serve();
		// The mode is stored before launch, so the test shows that the activity reads it at start
		// and picks the repeat-one icon.
		modes(app).edit().putString("REPEAT_MODE", "ONE_TRACK").commit();
		Audio602238 activity = Host.launch();

		assertEquals("Audio Player", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// getChildCount counts the views attached to the list, so all six tracks were laid out as
		// rows.
		assertEquals(6, list.getChildCount());
		assertEquals("Morning Tone", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText());
		assertEquals("Station One", ((TextView) list.getChildAt(4).findViewById(R.id.title)).getText());
		assertEquals("No track selected", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertEquals("0:00", text(activity, R.id.time_total));
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));
		assertEquals(R.drawable.ic_shuffle_black_24dp, icon(activity, R.id.indicator_shuffle));
		assertEquals(PlaylistManagerStatus.SAVED, Audio602238_PlaylistManager.getStatus(activity));
	}

	@Test
	public void shuffleButtonAndMenuStoreTheMode() throws Exception {
		Application app = Host.boot();
		Host.serve();
		Audio602238 activity = Host.launch();

		activity.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("SHUFFLE", modes(app).getString("PLAYLIST_MODE", null));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		// Turning shuffle on builds a shuffle order that covers all six tracks.
		assertEquals(6, Audio602238_PlaylistManager.getCurrentPlaylist().shuffleOrder.size());

		// The reset makes the null check below show that choosing the mode from the menu raises no
		// toast.
		ShadowToast.reset();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
		assertEquals("SEQUENTIAL", modes(app).getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, Audio602238_PlaylistManager.getCurrentPlaylist().shuffleMode);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatButtonCyclesAndTheServiceFollows() throws Exception {
		Application app = Host.boot();
		Host.serve();
		Audio602238 activity = Host.launch();
		AudioService service = Host.service(AudioService.class);

		// From fresh preferences the button steps to ONE_TRACK, then ALL_TRACKS, then back to OFF,
		// with a toast at each step and the service updated right away.
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("ONE_TRACK", modes(app).getString("REPEAT_MODE", null));
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, icon(activity, R.id.indicator_repeat));

		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("OFF", modes(app).getString("REPEAT_MODE", null));
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		// The menu sets a mode directly instead of stepping through the cycle.
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", modes(app).getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
	}

	@Test
	public void menuSharesGoesToTheCurrentTrackAndRefreshes() throws Exception {
		Host.boot();
		Host.serve();
		Audio602238 activity = Host.launch();
		// The refresh item comes from the toolbar's real menu because its action view is checked
		// below; a RoboMenuItem would have none to inspect.
		MenuItem refresh = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// With no current track, the share text names only the app.
		assertEquals("Listening to Audio Player", share.getStringExtra(Intent.EXTRA_TEXT));

		activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		// The list is emptied first, so a count of six after the refresh shows the tracks were
		// reloaded.
		Audio602238_PlaylistManager.getCurrentPlaylist().items.clear();
		activity.onOptionsItemSelected(refresh);
		// A progress bar replaces the refresh icon while loading, and the item returns to its
		// plain state after Host.pump().
		assertTrue(refresh.getActionView() instanceof ProgressBar);
		Host.pump();
		assertNull(refresh.getActionView());
		assertEquals(6, Audio602238_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void rowShareSendsTheTrackAndItsUri() throws Exception {
		Host.boot();
		Host.serve();
		Audio602238 activity = Host.launch();

		activity.onContextItemSelected(Host.contextItem(activity, 2, 4));
		// A row's share text joins the track title and the track's uri.
		assertEquals("Listening to Remote Song http://localhost:8000/track3.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void recreationKeepsTheStatusAndTrackInfo() throws Exception {
		Host.boot();
		Host.serve();
		// The tags for track1.wav are set before the activity is built, so the info lookup that
		// follows finds them.
		Host.tags("track1.wav", "Ann Tone", "Sines", "2020");
		ActivityController<Audio602238> controller = Robolectric.buildActivity(Audio602238.class).setup();
		Host.pump();
		Host.layout(controller.get());

		((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(0).performClick();
		Host.advance(20);
		controller.get().onContextItemSelected(Host.contextItem(controller.get(), 0, 6));
		Host.pump();

		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		// An activity created from the saved bundle shows the track title at once, before any
		// pump.
		Audio602238 created = Robolectric.buildActivity(Audio602238.class).create(state).get();
		assertEquals("Morning Tone", text(created, R.id.track_title));

		// recreate gives a new instance, which reopens the track info dialog with the artist that
		// was loaded before and keeps the album field.
		controller.recreate();
		Host.pump();
		assertNotEquals(created, controller.get());
		assertTrue(controller.get().showingTrackInfo);
		assertEquals("Ann Tone", text(ShadowDialog.getLatestDialog(), R.id.artist_text));
		assertEquals("Sines", controller.get().trackInfoAlbum);
	}
}

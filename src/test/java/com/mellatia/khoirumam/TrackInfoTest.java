/*
 * Checks the track info dialog that context item 6 opens on a playlist row. The tests cover the
 * stream row with and without server statistics, tagged asset and remote files, an untagged file
 * and a missing asset. Each test boots the host, serves its pages and launches a fresh activity.
 * Pages are overridden through Host.pages before the dialog is opened. The last test calls
 * MetadataInfo.parse and TrackInfoHttpTask directly to pin down parsing and failure codes.
 */
package com.mellatia.khoirumam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private Audio602238 activity;

	@Before
	public void open() throws Exception {
		Host.boot();
		Host.serve();
		activity = Host.launch();
	}

	/**
	 * Selects context item 6 on the given row and pumps pending work so the lookup finishes. It
	 * then returns the latest dialog shown. When the action only toasts, the result is not a new
	 * dialog, and callers ignore it.
	 */
	private Dialog info(int row) throws Exception {
		activity.onContextItemSelected(Host.contextItem(activity, row, 6));
		Host.pump();
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// Hidden views give null, so assertNull means the field is not shown, not that its text is
		// empty.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void streamShowsItsServerStatistics() throws Exception {
		Dialog dialog = info(3);

		// The stream name and the current song are joined by a blank line. The comma inside the
		// song title survives.
		assertEquals("Live Radio\n\nSong, With Comma", text(dialog, R.id.title_text));
		assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
				+ "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("The server's live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void streamWithoutStatisticsIsNotAskedAgain() throws Exception {
		// Replaces the statistics page with one that has no numbers, so parsing fails and the
		// statistics field stays hidden.
		Host.pages.put("/7.html", "<html><body>no statistics</body></html>");
		Dialog dialog = info(3);

		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));

		// With the override gone, the second dialog still hides statistics. The test therefore
		// expects the first failed answer to be kept rather than fetched again.
		Host.pages.remove("/7.html");
		dialog.dismiss();
		dialog = info(3);

		assertEquals("Live Radio", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals("The server's live stream", text(dialog, R.id.description_text));
	}

	@Test
	public void assetAndRemoteFileShowTheirTags() throws Exception {
		// Tags are registered by asset name for row 0 and by full URL for the remote row 2.
		Host.tags("track1.wav", "Ann Tone", "Sines", "2020");
		Host.tags("http://localhost:8000/track3.mp3", "The Localhost Band", "Loopback", "2024");

		Dialog dialog = info(0);
		assertEquals("Morning Tone", text(dialog, R.id.title_text));
		assertEquals("Ann Tone", text(dialog, R.id.artist_text));
		assertEquals("Sines", text(dialog, R.id.album_text));
		assertEquals("2020", text(dialog, R.id.year_text));
		assertNull(text(dialog, R.id.shoutcast_text));

		dialog.dismiss();
		dialog = info(2);
		assertEquals("Remote Song", text(dialog, R.id.title_text));
		assertEquals("The Localhost Band", text(dialog, R.id.artist_text));
		assertEquals("2024", text(dialog, R.id.year_text));
	}

	@Test
	public void untaggedFileShowsTitleAndDescriptionAndMissingAssetToasts() throws Exception {
		Dialog dialog = info(1);
		assertEquals("Evening Tone", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.artist_text));
		assertEquals("A second of 660 Hz", text(dialog, R.id.description_text));

		dialog.dismiss();
		// Points the first item at an asset that does not exist. Opening info then shows a toast
		// instead of a dialog and leaves no pending track item.
		Audio602238_PlaylistManager.getCurrentPlaylist().items.get(0).uri = "missing.wav";
		info(0);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(activity.pendingTrackItem);
	}

	@Test
	public void statisticsParseAndFailureCodes() throws Exception {
		// Fields are positional: listeners first, status second, bitrate sixth. Everything from
		// the seventh field on, commas included, becomes the song title, here "A, B, C".
		MetadataInfo info = MetadataInfo.parse("<body>3,0,7,50,2,64,A, B, C</body>");
		assertEquals(3, info.currentListeners);
		assertEquals(0, info.status);
		assertEquals(64, info.bitrate);
		assertEquals("A, B, C", info.getSongTitle());
		// Three fields give null, and so does a non-numeric first field even when seven fields are
		// present.
		assertNull(MetadataInfo.parse("<body>1,2,3</body>"));
		assertNull(MetadataInfo.parse("<body>x,1,2,3,4,5,title</body>"));

		// One-element arrays let the anonymous listener write results back, since it can only
		// capture final locals.
		final int[] code = new int[1];
		final MetadataInfo[] got = new MetadataInfo[1];
		TrackInfoHttpTask.Listener listener = new TrackInfoHttpTask.Listener() {
			public void onTrackInfo(MetadataInfo trackInfo) {
				got[0] = trackInfo;
			}

			public void onHttpResult(String result, int httpResponseCode) {
				code[0] = httpResponseCode;
			}
		};

		// Nothing listens on port 1, so the connection fails; the test expects code -3 and the
		// very same shared empty MetadataInfo instance.
		new TrackInfoHttpTask(listener).execute("http://localhost:1/");
		Host.pump();
		assertEquals(-3, code[0]);
		assertSame(MetadataInfo.empty(), got[0]);

		// With the /7.html page mapped to null, the test expects a 404 code and again the shared
		// empty result.
		Host.pages.put("/7.html", null);
		new TrackInfoHttpTask(listener).execute("http://localhost:8000/");
		Host.pump();
		assertEquals(404, code[0]);
		assertSame(MetadataInfo.empty(), got[0]);
	}
}

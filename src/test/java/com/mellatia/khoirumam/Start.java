/*
 * Drives the app end to end in a Robolectric test: it starts the host and its local server,
 * launches Audio602238, prints the toolbar title, each visible playlist row and the track bar, and
 * renders the whole window to a PNG file. Native graphics mode is what makes the drawn bitmap hold
 * real pixels.
 */
package com.mellatia.khoirumam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program: opens Audio602238 on the host with the localhost server running, prints what
 * the screen shows and writes target/screenshot.png. Run with mvn -q test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Boot and serve must come before launch, so the activity starts with the host ready and
		// its pages reachable.
		Host.boot();
		Host.serve();

		Audio602238 activity = Host.launch();
		View window = activity.getWindow().getDecorView();

		System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);

		// Only rows the RecyclerView has laid out count as children, so adapter items beyond the
		// screen are not printed.
		for (int i = 0; i < list.getChildCount(); ++i) {
			View row = list.getChildAt(i);
			System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " | " + text(row, R.id.description));
		}

		System.out.println("Track: " + text(window, R.id.track_title) + "  " + text(window, R.id.time_current)
				+ " / " + text(window, R.id.time_total));

		// The size is fixed, so anything the window lays out past 480 by 800 is clipped. At four
		// bytes per pixel the buffer holds 1,536,000 bytes.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));

		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/**
	 * Casts without checking, so an id that is missing under parent, or a view that is not a
	 * TextView, makes the call throw.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}

/*
 * Unit-tests three small view helpers under Robolectric. AspectRatioImageView is measured against
 * a 200 by 100 drawable for each resize mode. TimeFormatter is checked on millisecond values, and
 * BlinkHandler is checked to repeat only while running.
 */
package com.mellatia.khoirumam;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Builds the view with the given resize flags and a 2:1 drawable, then measures it with
	 * AT_MOST limits of width by height.
	 */
	private static AspectRatioImageView measure(String resize, int width, int height) {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		AspectRatioImageView view = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.resize, resize).build());
		ShapeDrawable image = new ShapeDrawable();

		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		view.setImageDrawable(image);
		view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));

		return view;
	}

	@Test
	public void aspectRatioImageViewSizesFromItsDrawable() {
		// A width of 300 gives a height of 300 * 100 / 200 = 150, well under the 1000 limit.
		AspectRatioImageView view = measure("heightFromWidth", 300, 1000);
		assertEquals(150, view.getMeasuredHeight());

		// With both flags, width 400 gives height 200, which fits the 300 limit, so the size is
		// 400 by 200.
		view = measure("heightFromWidth|widthFromHeight", 400, 300);
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());

		// A height of 50 gives a width of 50 * 200 / 100 = 100.
		view = measure("widthFromHeight", 1000, 50);
		assertEquals(100, view.getMeasuredWidth());
	}

	@Test
	public void timeFormats() {
		assertEquals("0:00", TimeFormatter.format(0));
		// Negative input clamps to zero. 65999 ms truncates to 65 s, which is 1:05. 3725000 ms is
		// 1 h 2 min 5 s, so an hour field appears.
		assertEquals("0:00", TimeFormatter.format(-1));
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:02:05", TimeFormatter.format(3725000));
	}

	@Test
	public void blinkHandlerRepostsWhileRunning() {
		final int[] toggles = new int[1];
		BlinkHandler blinker = new BlinkHandler(new Runnable() {
			public void run() {
				toggles[0]++;
			}
		});

		// The first post is made by hand, and each run then toggles and reposts one interval
		// later, so three intervals give three toggles.
		blinker.running = true;
		blinker.handler.postDelayed(blinker.runnable, blinker.interval);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * blinker.interval));
		assertEquals(3, toggles[0]);

		// Once running is false the queued run still fires but, as asserted, neither toggles nor
		// reposts.
		blinker.running = false;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * blinker.interval));
		assertEquals(3, toggles[0]);
	}
}

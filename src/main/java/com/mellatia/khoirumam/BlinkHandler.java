package com.mellatia.khoirumam;

import android.os.Handler;

/**
 * Runs a toggle every interval while running is set, so what it toggles blinks. The owner posts
 * runnable to start it and clears running (and removes runnable) to stop it.
 */
public class BlinkHandler {

	public final Handler handler = new Handler();
	public final long interval = 500;
	public boolean running;
	public final Runnable runnable;

	public BlinkHandler(final Runnable toggle) {
		runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					toggle.run();
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}

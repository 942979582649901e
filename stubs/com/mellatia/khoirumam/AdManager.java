package com.mellatia.khoirumam;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is loaded and the ad area stays
 * empty.
 */
public final class AdManager {

	private AdManager() {
	}

	/** Leaves the ad area empty. */
	public static void loadAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	/** Forgets any ad state; there is none. */
	public static void reset() {
	}
}

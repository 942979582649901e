package com.mellatia.khoirumam;

import android.content.Context;

/**
 * The titles of the app's activities: the string "<class>_activity_title" of the class at the
 * index in activity_000_classes.
 */
public final class ActivityTitles {

	private ActivityTitles() {
	}

	/** The activity's title, or the app's name when the index is outside the list. */
	public static String getTitle(Context context, int index) {
		String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);

		if (index >= 0 && index < classes.length) {
			int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string",
					context.getPackageName());

			if (id != 0) {
				return context.getString(id);
			}
		}

		return context.getString(R.string.app_name);
	}
}

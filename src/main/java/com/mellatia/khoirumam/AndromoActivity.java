package com.mellatia.khoirumam;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's activities: lays out the subclass's content, makes the layout's toolbar the
 * action bar and shows up-navigation when the activity has a parent to go up to.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);

			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null && isParentReachable()) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/** The class names, relative to the package, of the app's activities in their order. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Sets the activity's layout. */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** Called with the toolbar's dark and light vibrant colours; white means none. */
	protected void onToolbarSwatchReady(int darkVibrantColor, int lightVibrantColor) {
	}

	/** The menu the subclass inflated is shown as it is. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * An activity can go up when the app's activity list holds another activity before it, the
	 * first of the list being the top of the app.
	 */
	public static class ParentChecker {

		public boolean isReachable(Activity activity, String theme) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}

			String[] classes = ((AndromoActivity) activity).getParentClassNamesArray();
			String name = activity.getClass().getName();
			String prefix = activity.getPackageName() + ".";

			for (int i = 0; classes != null && i < classes.length; ++i) {
				if (name.equals(prefix + classes[i])) {
					return i > 0;
				}
			}

			return false;
		}
	}
}

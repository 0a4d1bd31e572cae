package com.pridetia.germanyradio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view and the app bar, and leads Up to the parent screen
 * that getParentClassNamesArray() names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen to go Up to. */
	public static class ActivityHelper {

		public ActivityHelper() {
		}

		/** True when the screen's parent classes name a screen other than itself. */
		public boolean isReachable(AndromoActivity activity, String style) {
			return activity.getParentClass() != null;
		}
	}

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isParentReachable() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected String getActivityTitleForAnalytics() {
		return getTitle().toString();
	}

	protected String getActivityTypeForAnalytics() {
		return getClass().getSimpleName();
	}

	/** Fully qualified class names of the screens this one goes Up to, the first that exists first. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	private Class<?> getParentClass() {
		for (String name : getParentClassNamesArray()) {
			try {
				Class<?> parent = Class.forName(name);
				if (parent != getClass()) {
					return parent;
				}
			} catch (ClassNotFoundException e) {
				// Try the next name.
			}
		}
		return null;
	}

	/** The app bar's colours are known; -1 stands for no colour. */
	protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
	}

	/** A hook for loading ads once the screen is shown. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	/** Adds the items every screen has to the screen's menu; there are none. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Class<?> parent = getParentClass();
		if (item.getItemId() == android.R.id.home && parent != null) {
			startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected void showAnnouncement(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}

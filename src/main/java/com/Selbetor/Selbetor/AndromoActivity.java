/*
 * Provides the shared setup for the app's screens. onCreate has the subclass set its layout, then
 * configures the action bar if there is one: with the toolbar enabled, the up arrow shows only
 * when isParentReachable says so; otherwise the bar is hidden. After creation, onPostCreate reads
 * the toolbar theme and, when it is set, passes the primary colour and that theme's icon colour to
 * onToolbarSwatchReady. Pressing home opens the first declared parent and closes this screen.
 * ParentChecker is a separate helper that answers the reachability question for a given style.
 */
package com.Selbetor.Selbetor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: sets the screen's content, titles its action bar, offers the up arrow to
 * the parent screen and hands the bar's colours to the screen.
 */
public abstract class AndromoActivity extends FragmentActivity {

	/** Tells whether a screen can go up to its parent in a navigation style. */
	public static class ParentChecker {
		/** Only the "material" style has an up arrow, and only to a parent this app declares. */
		public boolean isReachable(Activity activity, String style) {
			// The instanceof test guards the cast below, so a screen not built on AndromoActivity
			// is reported as unreachable.
			if (!"material".equals(style) || !(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] parents = ((AndromoActivity)activity).getParentClassNamesArray();
			// Only the first parent name is tried. resolveActivity returns null when no installed
			// component matches it, so a parent that is declared but cannot be resolved counts as
			// unreachable.
			return parents.length > 0 && new Intent().setClassName(activity, parents[0])
					.resolveActivity(activity.getPackageManager()) != null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Gets the bar's colour and the colour of its icons. */
	protected abstract void onToolbarSwatchReady(int rgb, int toolbarIconColor);

	public abstract String[] getParentClassNamesArray();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getActionBar();
		// getActionBar returns null when the window has no action bar, and then the bar is neither
		// configured nor hidden.
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int themeId = ThemeUtils.getThemeAttrResId(this, R.attr.toolbar_theme);
		// A result of 0 skips onToolbarSwatchReady, so subclasses get no colours for that screen.
		if (themeId != 0) {
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary),
					ThemeUtils.getIconColor(ThemeUtils.resolveTheme(this, themeId)));
		}
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	/** Lets a screen build its menu through the base; the base adds no items of its own. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// Uses the same first parent name as ParentChecker. FLAG_ACTIVITY_CLEAR_TOP reuses a
			// parent instance already on the stack and removes the screens above it, and finish()
			// removes this one.
			Intent parent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
			startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

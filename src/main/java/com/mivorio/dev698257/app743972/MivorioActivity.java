package com.mivorio.dev698257.app743972;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: lays out the screen through the setContentView() hook, sets up the
 * action bar (title, Up to a parent screen), starts the analytics session with the screen's page
 * view, and hands the toolbar colours to the screen once its own onCreate has built its views.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** The screen that Up leads to; null when Up is not shown. */
	private Class<?> parentClass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			parentClass = isParentReachable() ? findParentClass() : null;
			actionBar.setDisplayHomeAsUpEnabled(parentClass != null);
		}
		// The launch callback is registered first: the analytics stand-in runs it when the app's
		// first session starts.
		com.flurry.android.a.a(new LaunchCallback());
		AnalyticsHelper.startSession();
		AnalyticsHelper.logPageView(getActivityTypeForAnalytics());
	}

	/**
	 * Runs after the screen's onCreate (and onStart), when its music controls exist: there is no
	 * palette swatch, so both colours are -1 and the screen takes them from the toolbar theme.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	/** Lays out the screen (each screen sets its layout). */
	protected abstract void setContentView();

	/**
	 * The colours of the toolbar's swatch, -1 for none: toolbarColor for the screen's bars,
	 * textColor for what is drawn on them.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** Full class names of the screens that can be the parent. */
	public abstract String[] getParentClassNamesArray();

	/** True when the screen colours its window itself; the base sets no window colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	protected void setToolbarTitle(int titleRes) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	/**
	 * Finishes the options menu that the screen has inflated. Unless keepIconColors, the items'
	 * icons take the toolbar theme's foreground colour, so that dark icons show on a dark bar.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
		if (!keepIconColors) {
			final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			final int color = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeResId));
			for (int i = 0; i < menu.size(); i++) {
				final Drawable icon = menu.getItem(i).getIcon();
				if (icon != null) {
					icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && parentClass != null) {
			startActivity(new Intent(this, parentClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent class name that names a class of the app. */
	private Class<?> findParentClass() {
		for (final String name : getParentClassNamesArray()) {
			try {
				return Class.forName(name);
			} catch (ClassNotFoundException e) {
				// Not a class of this app: not a parent.
			}
		}
		return null;
	}

	/** Tells whether a screen's parent can be reached with Up. */
	public static class ParentChecker {

		/** Up lives in the toolbar of the "material" flavour of the screens. */
		public boolean isReachable(Activity activity, String flavour) {
			return "material".equals(flavour);
		}
	}
}

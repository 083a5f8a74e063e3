package com.lorralio.chebhossam;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content view, makes the layout's toolbar
 * the action bar and shows Up when a parent is reachable; once the subclass has built its views,
 * onPostCreate hands the toolbar's theme colours to onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	// Up navigation: a parent is reachable when the parent-class list names another activity of this app
	static class ParentHelper {
		boolean isReachable(final Activity activity, final String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			if (parents == null) {
				return false;
			}
			final String prefix = activity.getPackageName() + ".";
			final PackageManager pm = activity.getPackageManager();
			for (final String name : parents) {
				final String className = prefix + name;
				if (className.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					pm.getActivityInfo(new ComponentName(activity, className), 0);
					return true;
				} catch (final PackageManager.NameNotFoundException e) {
					// Not an activity of this app
				}
			}
			return false;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
		}
		final ActionBar actionBar = getSupportActionBar();
		if ((actionBar != null) && (isParentReachable())) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The toolbar's colours come from the theme: its background is colorPrimary, its text the
		// toolbar theme's primary text colour
		int textColor = -1;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			textColor = ThemeUtils.getTextColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
		}
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(final int titleId) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleId);
		} else {
			setTitle(titleId);
		}
	}

	public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean hasSearch) {
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad() {
	}

	protected void onToolbarSwatchReady(final int primaryColor, final int textColor) {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();
}

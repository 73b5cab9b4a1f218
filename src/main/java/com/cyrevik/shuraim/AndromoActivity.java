package com.cyrevik.shuraim;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the content view, puts up the toolbar as the action bar and
 * reports its colors, and declares the hooks the screens override.
 */
public abstract class AndromoActivity extends Activity {

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// The toolbar is optional: without an R.id.toolbar view, or with the toolbar disabled, the
		// action bar is left as the theme gives it.
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			setActionBar(toolbar);
		}
	}

	/**
	 * The colors are reported once the screen has built its views in its own onCreate.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null && isToolbarEnabled()) {
			int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
			int titleColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this,
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)));
			toolbar.setBackgroundColor(toolbarColor);
			toolbar.setTitleTextColor(titleColor);
			onToolbarSwatchReady(toolbarColor, titleColor);
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/**
	 * Called from onPostCreate with the colors just applied to the toolbar. It does nothing by
	 * default.
	 */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateCommon) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * This is final, so screens retain state through onRetainCustomNonConfigurationInstance
	 * instead. Its default of null retains nothing.
	 */
	@Override
	public final Object onRetainNonConfigurationInstance() {
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/**
	 * Tells whether a parent screen can be reached: the first of the parent class names is the root.
	 */
	public static class AboutHelper {

		public boolean isParentReachable(AndromoActivity activity, String style) {
			String[] classes = activity.getParentClassNamesArray();
			// An empty array means no parent. A screen whose simple class name equals the first
			// entry is the root.
			return classes.length > 0 && !activity.getClass().getSimpleName().equals(classes[0]);
		}
	}
}

package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: it lays out the content, makes the layout's toolbar the action bar,
 * navigates up to a parent screen, and tells the subclass the toolbar's colours and when to load
 * its ad.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	/** The features that the running platform offers. */
	public static class AppFeatures {
		/** "material" (Material Design) is API 21 and up; unknown features are unsupported. */
		public boolean isSupported(Context context, String feature) {
			return "material".equals(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	/**
	 * Runs once the subclass has built its views: the toolbar's colour is the muted swatch (the
	 * toolbar shows no image, so there is no light vibrant one), and the ad loads after the first
	 * frame.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = findViewById(R.id.toolbar);
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable)background).getColor() : -1, -1);
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/** Sets the content view; onCreate calls it before the subclass looks its views up. */
	protected abstract void setContentView();

	/**
	 * Makes the layout's toolbar (R.id.toolbar) the action bar, with an up button when a parent
	 * screen is reachable, and sets the title.
	 */
	protected void setToolbarTitle(int titleResId) {
		Toolbar toolbar = findViewById(R.id.toolbar);
		if(toolbar != null && isToolbarEnabled()) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(getParentClassName() != null);
		}
		setTitle(titleResId);
	}

	/**
	 * Ends the subclass's onCreateOptionsMenu(Menu) after it has inflated its items (share
	 * included when showShare is set); true shows the menu.
	 */
	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showShare) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/** The up button returns to the parent screen. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home && getParentClassName() != null) {
			startActivity(new Intent().setClassName(this, getParentClassName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The first parent screen's class name when a parent is reachable, null otherwise. */
	private String getParentClassName() {
		String[] parents = isParentReachable() ? getParentClassNamesArray() : null;
		return parents != null && parents.length > 0 ? parents[0] : null;
	}

	/** Called once the screen has been shown: the time to load an ad. */
	public void onDelayedAdLoad() {
	}

	/** The toolbar's colours for the screen's own views; -1 means no such colour. */
	protected void onToolbarSwatchReady(int mutedColor, int lightVibrantColor) {
	}

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}

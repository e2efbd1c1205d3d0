package com.velsafen.ta3alom.logha.alfarancia;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// SKELETON: signatures fixed; behaviour to be completed.
public abstract class AndromoActivity extends AppCompatActivity {
	public static class AppFeatures {
		public boolean isSupported(Context context, String feature) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	protected abstract void setContentView();

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showShare) {
		return true;
	}

	public void onDelayedAdLoad() {
	}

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

package com.velsafen.ta3alom.logha.alfarancia;

import android.app.Application;
import android.content.Context;

/** The application: keeps its context reachable for helpers that are called without one. */
public class AudioApplication extends Application {
	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
	}

	static Context getContext() {
		return appContext;
	}
}

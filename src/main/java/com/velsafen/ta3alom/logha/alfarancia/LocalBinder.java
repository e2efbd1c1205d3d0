package com.velsafen.ta3alom.logha.alfarancia;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** A binder for services bound in this process: clients reach the service through serviceRef. */
public class LocalBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}

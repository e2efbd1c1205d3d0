package com.velsafen.ta3alom.logha.alfarancia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every delay milliseconds on the main thread while running is set. The owner posts
 * runnable with handler and sets running; clearing running ends the chain.
 */
final class ControlsAutoHider {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long delay;
	boolean running;
	final Runnable runnable;

	ControlsAutoHider(final Runnable task) {
		this.delay = 500;
		this.runnable = new Runnable() {
			@Override
			public void run() {
				if (running) {
					task.run();
					handler.postDelayed(this, ControlsAutoHider.this.delay);
				}
			}
		};
	}
}

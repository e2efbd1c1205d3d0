package com.velsafen.ta3alom.logha.alfarancia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, shared by the tests and the start command: it builds the
 * services that the app starts or binds, one instance per class as Android keeps them, hands
 * their binders to bindService, delivers started intents, and gives MediaPlayer its media.
 */
final class TestHost {
	/** The length that Robolectric's MediaPlayer reports for every track. */
	static final int TRACK_MILLIS = 8000;

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private int startId;

	TestHost() {
		startProcess();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
		// The player answers every bind by default (the screen binds it with START and PLAY
		// intents); the cache service answers the intent that names only its class.
		Intent cacheIntent = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service(AudioService.class).onBind(new Intent(app, AudioService.class)));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(),
				service(AudioCacheService.class).onBind(cacheIntent));
	}

	/**
	 * Every test runs in a new process on Android; here the classes stay loaded between tests, so
	 * the static state that a process would lose is dropped: the support library's broadcast
	 * manager (with the receivers of earlier tests), the registered cache lists and the
	 * manager's playlist.
	 */
	private static void startProcess() {
		try {
			Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcastManager.setAccessible(true);
			broadcastManager.set(null, null);
			Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
			cacheMaps.setAccessible(true);
			cacheMaps.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Audio488399_PlaylistManager.setLoadedPlaylist(null);
	}

	/** The one instance of a service class, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/** Starts the launcher activity through its lifecycle and lets the services answer. */
	ActivityController<Audio488399> launch(Intent intent) {
		ActivityController<Audio488399> controller = Robolectric.buildActivity(Audio488399.class, intent).setup();
		deliverStartedServices();
		return controller;
	}

	/**
	 * Delivers every intent that was started, as Android does, until none is left, running each
	 * IntentService's work to its end and then the main looper.
	 */
	void deliverStartedServices() {
		for (int round = 0; round < 50; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			// Robolectric lists bindService intents among the started ones too: the cache
			// service's bind intent carries no action, and a bind starts nothing.
			if (intent.getAction() != null || IntentService.class.isAssignableFrom(classOf(intent))) {
				deliver(intent);
			}
		}
	}

	private static Class<? extends Service> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds, then once more. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** Delivers one started intent to the service it names and waits for its work. */
	void deliver(Intent intent) {
		try {
			Service service = service(classOf(intent));
			service.onStartCommand(intent, 0, ++startId);
			if (service instanceof IntentService) {
				Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
				looperField.setAccessible(true);
				shadowOf((Looper) looperField.get(service)).idle();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}

/*
 * Test helper that stands in for the system around the app's services and local broadcasts.
 * Services live in a static map with one ServiceController per class. An entry is created on first
 * use by service, serveBinding or startRequestedServices, and is dropped by stop or reset. Tests
 * call reset first, then serveBinding for the services the app binds, then drive the app with
 * runUntil, which keeps starting requested services and advancing the main looper. record collects
 * the broadcasts the test checks.
 */
package com.ralronia.alkahff21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part where Robolectric only records a request: starts the services that the
 * app asks for (one running instance a class, as the system keeps it) and hands a service's binder
 * to whoever binds it.
 */
final class Host {

	/**
	 * One controller per service class, so repeated starts reach the same instance, as successive
	 * onStartCommand calls do on a device.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The explicit intents handed out by serveBinding; when they show up in the started-service
	 * queue they are skipped.
	 */
	private static final List<Intent> bindings = new ArrayList<>();
	/**
	 * Start id passed to each onStartCommand; it only ever increases, so every start in the run
	 * gets a distinct id.
	 */
	private static int startId;

	private Host() {
	}

	/**
	 * A new process for a new test: forgets the last test's services, and the LocalBroadcastManager
	 * that still holds its receivers (Robolectric resets the framework's statics, not the support
	 * library's).
	 */
	static void reset() {
		services.clear();
		bindings.clear();
		try {
			// Setting the private static singleton to null makes the next getInstance build a new
			// manager with no receivers.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Returns the running controller, or builds a new one and runs onCreate; the intent only
	 * matters on that first creation.
	 */
	private static ServiceController<? extends Service> controller(Class<? extends Service> serviceClass, Intent intent) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			controller = Robolectric.buildService(serviceClass, intent).create();
			services.put(serviceClass, controller);
		}
		return controller;
	}

	/** The running instance of the service, created as the system would on first use. */
	static <T extends Service> T service(Class<T> serviceClass) {
		return serviceClass.cast(controller(serviceClass, new Intent(RuntimeEnvironment.getApplication(), serviceClass)).get());
	}

	/** Destroys the running instance; the next request makes a new one. */
	static void stop(Class<? extends Service> serviceClass) {
		// If no instance is running, controller first creates one with a null intent, and that new
		// instance is destroyed at once.
		controller(serviceClass, null).destroy();
		services.remove(serviceClass);
	}

	/** Hands the service's binder to whoever binds it with an explicit intent. */
	static void serveBinding(Class<? extends Service> serviceClass) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, serviceClass);
		bindings.add(intent);
		// The service is created and onBind called here once, so every later bind with this intent
		// gets that same binder.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				intent, new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
	}

	/** Starts, in order, every service that the app asked to start since the last call. */
	@SuppressWarnings("unchecked")
	static void startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Robolectric lists a bind among the starts; the system starts no command for it
			if (bindings.stream().anyMatch(intent::filterEquals)) continue;
			try {
				// Only explicit intents can be started here; an intent with no component would
				// throw NullPointerException.
				Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				controller(serviceClass, intent).withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Runs the app until the condition holds: starts the services asked for, runs the main looper
	 * and gives worker threads time. Fails after ten seconds.
	 */
	static void runUntil(BooleanSupplier condition) {
		// Wall-clock deadline rather than looper time, because worker threads run in real time.
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			startRequestedServices();
			// The main looper's clock moves on too, for what is posted with a delay (frames, media player)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			// Checked after the looper has run, so results posted back to the main thread are
			// visible.
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > deadline) throw new AssertionError("the app did not get there in time");
			try {
				// The real sleep gives background threads time to progress between rounds.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Records the local broadcasts of the given actions. */
	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// An intent matches only if the filter lists all of its categories, so broadcasts tagged
		// CATEGORY_DEFAULT are recorded as well as untagged ones.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is never unregistered and lives until reset drops the manager. The list
		// fills on delivery, so read it after runUntil.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}
}

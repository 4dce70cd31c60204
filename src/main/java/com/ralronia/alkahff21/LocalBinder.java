/*
 * A client in the same process casts the IBinder it is given back to LocalBinder and calls
 * getService to reach the service object itself.
 */
package com.ralronia.alkahff21;

import android.os.Binder;

/** Binder for services bound from within this process: hands out the service itself. */
public class LocalBinder<T> extends Binder {

	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}

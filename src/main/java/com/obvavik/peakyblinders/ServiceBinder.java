/*
 * Wraps a service object so a client bound in the same process gets it back through getService.
 */
package com.obvavik.peakyblinders;

import android.os.Binder;

/**
 * The {@link Binder} a service returns from onBind; it hands the bound client the service.
 *
 * @param <T> the type of the service
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public final T getService() {
		return service;
	}
}

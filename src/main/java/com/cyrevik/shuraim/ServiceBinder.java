package com.cyrevik.shuraim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Local binder that hands a bound client its service.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * Does not keep the service alive; get() returns null once the service is collected.
	 */
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}

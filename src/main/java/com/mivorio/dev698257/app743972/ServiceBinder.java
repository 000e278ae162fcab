package com.mivorio.dev698257.app743972;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a bound service hands its clients: serviceReference.get() is the service. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

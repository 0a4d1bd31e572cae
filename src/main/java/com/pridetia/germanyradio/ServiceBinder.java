package com.pridetia.germanyradio;

import android.app.Service;
import android.os.Binder;
import java.lang.ref.WeakReference;

/**
 * Hands a bound client the running service. The reference is weak so a client can't keep a destroyed
 * service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}

/*
 * Lets a bound client reach the service object through the binder; the weak reference does not
 * keep the service alive, so get can return null.
 */
package com.Selbetor.Selbetor;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What AudioService and AudioCacheService return from onBind: a weak reference to themselves. */
public class ServiceBinder extends Binder {
	public final WeakReference<Service> reference;

	public ServiceBinder(Service service) {
		reference = new WeakReference<Service>(service);
	}
}

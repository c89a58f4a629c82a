/*
 * Holds the service weakly, so a client keeping the binder does not keep the service alive; get()
 * may then return null.
 */
package com.velvalin.ringtonessamsung;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a bound service hands its clients: they reach the service through serviceReference. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}

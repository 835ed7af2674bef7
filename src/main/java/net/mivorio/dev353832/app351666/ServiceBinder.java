/*
 * Lets a client in the same process reach the service object directly, by casting the IBinder it
 * receives to this type and reading serviceRef.
 */
package net.mivorio.dev353832.app351666;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind. It keeps only a weak reference, so a bound client
 * does not keep a destroyed service alive; serviceRef.get() can then return null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}

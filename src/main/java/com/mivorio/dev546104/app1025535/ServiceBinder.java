/*
 * Holds the service weakly, so a client's binder does not keep it alive; get() may return null.
 */
package com.mivorio.dev546104.app1025535;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}

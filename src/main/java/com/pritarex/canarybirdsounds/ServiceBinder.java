package com.pritarex.canarybirdsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the ServiceConnections that bind it.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        serviceRef = new WeakReference<>(service);
    }
}

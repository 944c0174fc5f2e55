package com.zalratro.laguarmadaoffline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a service of this app hands to its clients in the same process; the reference is
 * weak so a client that keeps the binder does not keep a destroyed service.
 */
public class LocalBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service)
    {
        // Clients must check get() for null once the service has been collected.
        serviceRef = new WeakReference<>(service);
    }
}

/*
 * Binder holding only a weak reference to its service, so a client's get() returns null once the
 * service has been collected.
 */
package com.torbero.JustinBieber.SongMusic;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its local service instance. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}

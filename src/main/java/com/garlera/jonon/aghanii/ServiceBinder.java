package com.garlera.jonon.aghanii;

import android.os.Binder;

/**
 * The binder a bound client gets: it hands out the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}

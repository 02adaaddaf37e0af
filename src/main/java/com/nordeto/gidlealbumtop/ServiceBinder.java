package com.nordeto.gidlealbumtop;

import android.os.Binder;

/**
 * The Binder a bound service hands out, so that a caller in the same process reaches the service
 * itself through getService().
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {

        this.service = service;
    }

    public T getService() {

        return service;
    }
}

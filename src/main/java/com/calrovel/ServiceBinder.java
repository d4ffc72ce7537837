/*
 * Wraps a service in a Binder so that a client bound in the same process calls the service's
 * methods through getService.
 */
package com.calrovel;

import android.os.Binder;

/**
 * Hands a bound caller in this process the service itself.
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

/*
 * A client holding this binder reaches the service through serviceReference.get(). It must check
 * for null on every use, because the service may already be gone.
 */
package com.ixlerel.dev5967.app614126;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service. It holds the service only weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; get() then yields null.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}

package com.garvevik.booing;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: it hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

  /** Weak, so a client holding the binder does not keep a destroyed service alive. */
  public final WeakReference<T> serviceReference;

  public ServiceBinder(T service) {
    serviceReference = new WeakReference<>(service);
  }
}

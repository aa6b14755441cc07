/*
 * Wraps a service in a Binder, so that a same-process bind's result returns that exact instance
 * through getService.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
final class ServiceBinder<T> extends Binder {
  private final T service;

  ServiceBinder(T service) {
    this.service = service;
  }

  T getService() {
    return service;
  }
}

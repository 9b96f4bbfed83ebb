package com.calravik.retail.android.internal.notifications;

/**
 * Mutable status holder whose message starts as "OK".
 */
public final class Status {
  /**
   * Status message, "OK" by default.
   */
  public String message = "OK";
}

/*
 * Declares a single completion signal, onComplete, with no arguments.
 */
package com.calravik.retail.android.internal.notifications;

public interface Callback {
  void onComplete(); 
}

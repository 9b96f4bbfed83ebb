/*
 * A Callback that also exposes a text label through getLabel.
 */
package com.calravik.retail.android.internal.notifications;

public interface NamedCallback extends Callback {
  String getLabel();
}

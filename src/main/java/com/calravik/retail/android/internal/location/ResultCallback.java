/*
 * Interface only: its one method is handed the CompletionHandler that belongs to the result.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;

/**
 * Single callback that is handed a completion handler.
 */
public interface ResultCallback {
    void onResult(CompletionHandler resultHandler);
}

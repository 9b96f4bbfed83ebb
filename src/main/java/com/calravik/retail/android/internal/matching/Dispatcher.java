/*
 * Declares a single dispatch operation that takes a CompletionHandler.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.CompletionHandler;

public interface Dispatcher {

    void dispatch(CompletionHandler completionHandler);
}

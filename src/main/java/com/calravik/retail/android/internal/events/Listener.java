/*
 * Defines five lifecycle callbacks that each receive a CompletionHandler. CompositeListener fans
 * every callback out to a collection of listeners, in the collection's iteration order, and passes
 * the same handler instance unchanged to each one. The composite keeps a reference to the
 * collection it was given, so listeners later added to or removed from that same collection take
 * part in the callbacks that follow.
 */
package com.calravik.retail.android.internal.events;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.Collection;

public interface Listener {
    void onStop(CompletionHandler lock);

    void onStart(CompletionHandler lock);

    void onPause(CompletionHandler lock);

    void onResume(CompletionHandler lock);

    void onFinish(CompletionHandler lock);

    /**
     * Forwards every callback to all of the given listeners.
     */
    final class CompositeListener implements Listener {
        /**
         * Stored as given rather than copied, so this is shared with whoever built the composite.
         */
        private final Collection<Listener> listeners;

        public CompositeListener(Collection<Listener> listeners) {
            Preconditions.checkNotNull(listeners);
            this.listeners = listeners;
        }

        @Override
        public final void onStop(final CompletionHandler lock) {
            // An exception thrown by one listener ends the loop, so listeners later in the
            // iteration order miss that callback; the other four methods behave the same way.
            for (Listener listener : this.listeners) {
                listener.onStop(lock);
            }
        }

        @Override
        public final void onStart(final CompletionHandler lock) {
            for (Listener listener : this.listeners) {
                listener.onStart(lock);
            }
        }

        @Override
        public final void onPause(final CompletionHandler lock) {
            for (Listener listener : this.listeners) {
                listener.onPause(lock);
            }
        }

        @Override
        public final void onResume(final CompletionHandler lock) {
            for (Listener listener : this.listeners) {
                listener.onResume(lock);
            }
        }

        @Override
        public final void onFinish(CompletionHandler lock) {
            for (Listener listener : this.listeners) {
                listener.onFinish(lock);
            }
        }
    }
}

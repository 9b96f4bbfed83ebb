/*
 * A completion hook for a match run. DEFAULT is an interface constant, implicitly public static
 * final, so every caller that need not wait shares the one no-op instance.
 */
package com.calravik.retail.android.internal.matching;

/** Told when a match run is over, whether it matched or stopped early. */
public interface MatchCallback {
    void complete();

    /** For runs nobody waits on: there is nothing to tell. */
    MatchCallback DEFAULT = new MatchCallback() {
        @Override
        public void complete() {
            // Nothing waits on a scheduled run.
        }
    };
}

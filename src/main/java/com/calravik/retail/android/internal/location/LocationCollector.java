/*
 * Gathers location fixes for one request and hands a single best result back to a
 * LocationCollector. A LocationCollection starts a timeout when it is built. Each batch passed to
 * onLocations is merged with LocationFilter, and the collection finishes either when a fix reaches
 * the filter's accuracy threshold or when the timeout fires. finish cancels the timeout and
 * delivers the result and the onDone runnable at most once, after which further batches are
 * ignored.
 */
package com.calravik.retail.android.internal.location;

import android.location.Location;

import com.calravik.retail.android.internal.DeviceState;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.notifications.Callback;
import com.calravik.retail.android.internal.util.NoneOption;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

import java.util.List;

public interface LocationCollector {
    void onLocationResult(Option<GeoLocation> locationOpt);

    final class LocationCollection {
        /**
         * When the scheduled timeout fires, this callback calls finish with whatever result has
         * been collected by then.
         */
        private final Callback updateCallback = new Callback() {
            @Override
            public void onComplete() {
                LocationCollection.this.finish();
            }
        };
        private final DeviceState scheduler;
        private final Object lock = new Object();
        /**
         * The best fix so far. It is passed back into the filter so that a later batch only
         * replaces it with a more accurate fix.
         */
        private Option<GeoLocation> pendingResult = NoneOption.getInstance();
        public final LocationFilter filter;
        public LocationCollector callback;
        private Runnable onDone;
        public Option<GeoLocation> result = NoneOption.getInstance();

        public LocationCollection(LocationFilter filter, DeviceState scheduler, LocationCollector callback, Runnable onDone, int timeout) {
            Preconditions.checkNotNull(filter);
            Preconditions.checkNotNull(callback);
            Preconditions.checkNotNull(onDone);
            this.filter = filter;
            this.callback = callback;
            this.onDone = onDone;
            this.scheduler = scheduler;
            // Scheduling in the constructor means the timeout starts counting as soon as the
            // collection exists.
            scheduler.schedule(this.updateCallback, timeout);
        }

        // Finishes early once a location is accurate enough.
        public final void onLocations(List<Location> locations) {
            if (this.callback != null) {
                Preconditions.checkNotNull(locations);
                this.pendingResult = this.filter.findBestLocation(locations, this.pendingResult);
                // With the threshold at 100, a fix with accuracy 40 finishes at once, while a fix
                // with accuracy 150 waits for more batches or for the timeout.
                if (!this.pendingResult.isAbsent() && this.pendingResult.get().accuracy <= this.filter.accuracyThreshold) {
                    this.finish();
                }

            }
        }

        public final void finish() {
            if (this.callback != null) {
                this.scheduler.cancel(this.updateCallback);
                LocationCollector locationCallback = null;
                Runnable finish = null;
                // Swapping both fields to null under the lock lets only one of two racing callers,
                // such as the timeout and an early finish, take them, so each runs at most once.
                synchronized (this.lock) {
                    if (callback != null) {
                        locationCallback = callback;
                        callback = null;
                    }

                    if (onDone != null) {
                        finish = onDone;
                        onDone = null;
                    }
                }

                if (locationCallback != null) {
                    // The public result field is used only when no fix was collected.
                    locationCallback.onLocationResult(pendingResult.or(result));
                }

                if (finish != null) {
                    finish.run();
                }

            }
        }
    }
}

package com.calravik.retail.android.internal.location;

import android.content.Context;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.model.Coordinate;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.data.Settings;
import com.calravik.retail.android.internal.util.GeoDistance;
import com.calravik.retail.android.internal.util.Logger;
import com.calravik.retail.android.internal.util.Option;
import com.calravik.retail.android.internal.util.Preconditions;

/**
 * Base for receivers that react to significant-location-change updates. handleLocationUpdate
 * compares a new fix with the last location stored in settings, and it forwards to the
 * TriggerHandler only when the fix is far enough away or no last location is stored. Subclasses
 * must call setHandler before the first significant update, since the handler is used without a
 * null check.
 */
public abstract class SignificantLocationTrigger implements IntentReceiver, JobScheduler {
    protected TriggerHandler handler;
    protected final Context context;
    protected final Settings settings;

    public SignificantLocationTrigger(Context context, Settings settings) {
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(settings);
        this.context = context;
        this.settings = settings;
    }

    // Only movements of more than 50 meters from the last known location trigger the handler.
    public final void handleLocationUpdate(Option<GeoLocation> optLocation, CompletionHandler completionHandler) {
        // With an absent location nothing happens and completionHandler is not called here; the
        // same holds when the movement is not significant.
        if (!optLocation.isAbsent()) {
            final GeoLocation location = optLocation.get();
            final Option<Coordinate> lastLocationOpt = this.settings.getLastLocation();
            final boolean isSignificant;
            // With no stored location, any fix counts as significant.
            if (lastLocationOpt.isAbsent()) {
                isSignificant = true;
            } else {
                final Coordinate lastLocation = lastLocationOpt.get();
                isSignificant = GeoDistance.haversineDistance(location.getLatitude(), location.getLongitude(), lastLocation.getLatitude(), lastLocation.getLongitude()) > 50;
            }
            if (isSignificant) {
                Logger.logDebug(this.context, "SlcTrigger", "Detected significant movement - %.4f,%.4f (%d)", location.getLatitude(), location.getLongitude(), (int) location.accuracy);
                this.handler.handleTrigger(completionHandler);
            } else {
                Logger.logDebug(this.context, "SlcTrigger", "Ignoring SLC location update, movement not significant - %.4f,%.4f (%d)", location.getLatitude(), location.getLongitude(), (int) location.accuracy);
            }
        }
    }

    @Override
    public final void setHandler(TriggerHandler handler) {
        Preconditions.checkNotNull(handler);
        this.handler = handler;
    }
}

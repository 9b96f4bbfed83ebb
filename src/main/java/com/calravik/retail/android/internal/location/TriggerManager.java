/*
 * Receives intents and processes a location fix against optional current and previous geofence
 * lists. A completion handler and a result listener can be set separately.
 */
package com.calravik.retail.android.internal.location;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.IntentReceiver;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;
import com.calravik.retail.android.internal.util.Option;

import java.util.List;

public interface TriggerManager extends IntentReceiver {
    void handleLocations(Option<GeoLocation> location, Option<List<Geofence>> current, Option<List<Geofence>> previous, CompletionHandler completion);

    void setCallback(CompletionHandler completion);

    void setTriggerListener(ResultCallback callback);
}

/*
 * Declares a source of geofence matches: finding the geofences that match a location for the given
 * triggers, handling a match with a completion handler, and resetting.
 */
package com.calravik.retail.android.internal.matching;

import com.calravik.retail.android.internal.CompletionHandler;
import com.calravik.retail.android.internal.model.GeoLocation;
import com.calravik.retail.android.internal.model.Geofence;

import java.util.Collection;

public interface MatchingSource {

    Collection<Geofence> findMatches(GeoLocation location,
                                      Collection<String> triggers);

    void handleMatch(GeoLocation location, CompletionHandler completionHandler);

    void reset();
}

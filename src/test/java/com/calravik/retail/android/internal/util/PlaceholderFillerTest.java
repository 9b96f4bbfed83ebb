/*
 * Tests fillPlaceholders. It fills id and label placeholders with the given id and name in any
 * letter case. Other placeholders are looked up by their lower-cased name in the map, and their
 * values are inserted verbatim.
 */
package com.calravik.retail.android.internal.util;

import static com.calravik.retail.android.internal.util.PlaceholderFiller.fillPlaceholders;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PlaceholderFillerTest {
    @Test
    public void fillsIdAndLabelPlaceholdersInAnyCase() {
        assertEquals("id id name name", fillPlaceholders("{GeofenceId} {BEACONID} {geofenceLabel} {beaconlabel}",
                "id", "name", new HashMap<String, String>()));
    }

    @Test
    public void fillsTemporaryDataByLowerCaseKeyLiterallyAndKeepsUnknownPlaceholders() {
        Map<String, String> data = new HashMap<>();
        data.put("code-1_x", "$1\\");
        data.put("Name", "n");
        data.put("a b", "s");
        // "$1\" is inserted verbatim. {Name} stays because its lower-cased key "name" is missing,
        // and {a b} stays even though its key is in the map.
        assertEquals("a $1\\ {Name} {a b}!", fillPlaceholders("a {Code-1_X} {Name} {a b}!", "id", "name", data));
    }
}

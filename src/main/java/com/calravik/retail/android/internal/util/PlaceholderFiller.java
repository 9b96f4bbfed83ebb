/*
 * Replaces {name} placeholders in a string in one regex pass, and names match case-insensitively.
 * The geofence and beacon id or label names take the entity id or entity name. Any other name is
 * looked up, lowercased, in temporaryData, and a name with no entry stays exactly as written.
 */
package com.calravik.retail.android.internal.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlaceholderFiller {
    /**
     * Names may hold letters, digits, hyphens and underscores, so {a b} and {} never match and
     * stay as plain text.
     */
    private static Pattern placeholderPattern = Pattern.compile("(?i)\\{([a-z\\-_0-9]+)\\}");

    // Replaces {name} placeholders; unknown placeholders are left as they are.
    public static String fillPlaceholders(
            String str,
            String entityId,
            String entityName,
            Map<String, String> temporaryData) {
        Matcher matcher = placeholderPattern.matcher(str);

        StringBuffer result = new StringBuffer(str.length());

        while (matcher.find()) {
            // Because of the lowercasing, temporaryData keys must be lowercase to be found;
            // {UserName} looks up username.
            String key = matcher.group(1).toLowerCase();

            final String replacementData;

            // Geofence ID
            if ("geofenceid".equals(key)) {
                replacementData = entityId;
            } else if ("beaconid".equals(key)) {
                replacementData = entityId;
            }

            // Geofence Name
            else if ("geofencelabel".equals(key)) {
                replacementData = entityName;
            } else if ("beaconlabel".equals(key)) {
                replacementData = entityName;
            }

            // Temporary Data
            else {
                String value = temporaryData.get(key);

                if (value == null) {
                    // group() is the whole match including braces, so {unknown} is written back
                    // unchanged.
                    value = matcher.group();
                }

                replacementData = value;
            }

            // Quoting makes $ and backslashes in the data literal text rather than group
            // references.
            String quotedReplacement = Matcher.quoteReplacement(replacementData);
            matcher.appendReplacement(result, quotedReplacement);
        }
        matcher.appendTail(result);
        return result.toString();
    }
}

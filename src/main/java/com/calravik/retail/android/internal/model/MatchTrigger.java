/*
 * Lists the causes of a match run, each carrying a lowercase wire name.
 */
package com.calravik.retail.android.internal.model;

/** What started a match run; the name is sent to the server with a data update. */
public enum MatchTrigger {
    TRIGGER_ACTION("action"),
    TRIGGER_JOB("job"),
    TRIGGER_GEOFENCE("geofence"),
    TRIGGER_PUSH("push"),
    TRIGGER_SLC("slc"),
    TRIGGER_FOREGROUND("foreground");

    /**
     * The text sent to the server in place of the constant's name, e.g. "job" for TRIGGER_JOB.
     */
    public final String trigger;

    MatchTrigger(String trigger) {
        this.trigger = trigger;
    }
}

/*
 * Immutable value pairing the new enabled flag with the config JSON. The JSONObject is stored as
 * given, not copied, so later changes to it show through.
 */
package com.dorbefen.locationmanager.scheduler;

import org.json.JSONObject;

// Posted on EventBus when a scheduled run turns tracking on or off; carries the config's JSON.
public class ScheduleEvent {
    private final boolean enabled;
    private final JSONObject state;

    public ScheduleEvent(boolean enabled, JSONObject state) {
        this.enabled = enabled;
        this.state = state;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public JSONObject getState() {
        return state;
    }
}

// Stand-in for Google Play services' GCM Task: a job for a GcmTaskService, kept by GcmNetworkManager under
// its tag, with its network, charging and replace-current conditions. Tasks are kept in memory only.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String serviceName;
    private final String tag;
    private final int requiredNetwork;
    private final boolean requiresCharging;
    private final boolean updateCurrent;

    Task(Builder<?> builder) {
        this.serviceName = builder.serviceName;
        this.tag = builder.tag;
        this.requiredNetwork = builder.requiredNetwork;
        this.requiresCharging = builder.requiresCharging;
        this.updateCurrent = builder.updateCurrent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }

    /** Whether scheduling this task replaces a task already kept under its tag. */
    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public abstract static class Builder<B extends Builder<B>> {
        String serviceName;
        String tag;
        int requiredNetwork = NETWORK_STATE_CONNECTED;
        boolean requiresCharging;
        boolean updateCurrent;

        public B setService(Class<? extends GcmTaskService> service) {
            this.serviceName = service.getName();
            return self();
        }

        public B setTag(String tag) {
            // Any tag is taken here; Play services rejects a null tag or one longer than 100
            // characters.
            this.tag = tag;
            return self();
        }

        public B setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return self();
        }

        public B setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return self();
        }

        /** The stand-in keeps its tasks in memory only, so this changes nothing. */
        public B setPersisted(boolean persisted) {
            return self();
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return self();
        }

        public abstract Task build();

        @SuppressWarnings("unchecked")
        private B self() {
            return (B) this;
        }
    }
}

// Stand-in for Google Play services' GCM PeriodicTask: a task repeated every period seconds, run within the
// last flex seconds of each period.
package com.google.android.gms.gcm;

public final class PeriodicTask extends Task {
    private final long period;
    private final long flex;

    private PeriodicTask(Builder builder) {
        super(builder);
        this.period = builder.period;
        this.flex = builder.flex;
    }

    public long getPeriod() {
        return period;
    }

    public long getFlex() {
        return flex;
    }

    @Override
    public String toString() {
        return "PeriodicTask{" + getTag() + " period=" + period + "s flex=" + flex + "s}";
    }

    public static final class Builder extends Task.Builder<PeriodicTask.Builder> {
        private long period;
        private long flex;

        public Builder setPeriod(long periodSeconds) {
            this.period = periodSeconds;
            return this;
        }

        public Builder setFlex(long flexSeconds) {
            this.flex = flexSeconds;
            return this;
        }

        @Override
        public PeriodicTask build() {
            // No check here; Play services throws IllegalArgumentException when no period was set.
            return new PeriodicTask(this);
        }
    }
}

// Stand-in for Google Play services' GCM OneoffTask: a task run once within an execution window (seconds from now).
package com.google.android.gms.gcm;

public final class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder);
        this.windowStart = builder.windowStart;
        this.windowEnd = builder.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    @Override
    public String toString() {
        return "OneoffTask{" + getTag() + " window=" + windowStart + "-" + windowEnd + "s}";
    }

    public static final class Builder extends Task.Builder<OneoffTask.Builder> {
        private long windowStart;
        private long windowEnd;

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            this.windowStart = windowStartSeconds;
            this.windowEnd = windowEndSeconds;
            return this;
        }

        @Override
        public OneoffTask build() {
            // Unchecked here; Play services throws IllegalArgumentException without a window, or
            // when its start is not before its end.
            return new OneoffTask(this);
        }
    }
}

// Stand-in for the smart-scheduler library's job, with its builder Job.Builder.
package io.hypertrack.smart_scheduler;

import android.os.Handler;

/**
 * Holds a job's settings, copied from its Builder by build(); an unset interval or network type
 * stays 0, and handler and run stay null until scheduled.
 */
public class Job {
    final int id;
    final SmartScheduler.JobScheduledCallback callback;
    final int type;
    final String tag;
    final long interval;
    final int networkType;
    Handler handler;
    Runnable run;

    private Job(Builder builder) {
        id = builder.id;
        callback = builder.callback;
        type = builder.type;
        tag = builder.tag;
        interval = builder.interval;
        networkType = builder.networkType;
    }

    public static class Builder {
        private final int id;
        private final SmartScheduler.JobScheduledCallback callback;
        private final int type;
        private final String tag;
        private long interval;
        private int networkType;

        public Builder(int id, SmartScheduler.JobScheduledCallback callback, int type, String tag) {
            this.id = id;
            this.callback = callback;
            this.type = type;
            this.tag = tag;
        }

        /** The interval in milliseconds before the job runs. */
        public Builder setIntervalMillis(long intervalMillis) {
            interval = intervalMillis;
            return this;
        }

        /** 0 connected, 1 unmetered, 2 any. */
        public Builder setRequiredNetworkType(int networkType) {
            this.networkType = networkType;
            return this;
        }

        public Job build() {
            return new Job(this);
        }
    }
}

// Stand-in for the smart-scheduler library's job, compiled into the app under the name a_2, with its builder
// a_2.b_2.
package io.hypertrack.smart_scheduler;

import android.os.Handler;

public class a_2 {
    final int id;
    final io.hypertrack.smart_scheduler.b_2.b_3 callback;
    final int type;
    final String tag;
    final long interval;
    final int option;
    Handler handler;
    Runnable run;

    private a_2(b_2 builder) {
        id = builder.id;
        callback = builder.callback;
        type = builder.type;
        tag = builder.tag;
        interval = builder.interval;
        option = builder.option;
    }

    public static class b_2 {
        private final int id;
        private final io.hypertrack.smart_scheduler.b_2.b_3 callback;
        private final int type;
        private final String tag;
        private long interval;
        private int option;

        public b_2(int id, io.hypertrack.smart_scheduler.b_2.b_3 callback, int type, String tag) {
            this.id = id;
            this.callback = callback;
            this.type = type;
            this.tag = tag;
        }

        /** The interval in milliseconds before the job runs. */
        public b_2 a(long intervalMillis) {
            interval = intervalMillis;
            return this;
        }

        public b_2 a(int option) {
            this.option = option;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}

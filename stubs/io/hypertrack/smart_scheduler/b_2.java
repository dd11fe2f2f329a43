// Stand-in for the smart-scheduler library's scheduler, compiled into the app under the name b_2: a job
// runs its callback once, after its interval, on the main looper (callers reschedule themselves).
package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class b_2 {

    /** The callback a job runs. */
    public interface b_3 {
        void a(Context context, a_2 job);
    }

    private static b_2 instance;
    private final Map<Integer, a_2> jobs = new HashMap<>();
    private Context context;

    /** The scheduler of the process. */
    public static synchronized b_2 a(Context context) {
        if (instance == null) instance = new b_2();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Whether a job with this id is waiting to run. */
    public synchronized boolean a(int id) {
        a_2 job = jobs.get(id);
        return job != null && job.handler.hasCallbacks(job.run);
    }

    /** Schedules the job; false when a job with its id is already waiting. */
    public synchronized boolean a(final a_2 job) {
        if (a(job.id)) return false;
        job.handler = new Handler(Looper.getMainLooper());
        job.run = () -> job.callback.a(context, job);
        jobs.put(job.id, job);
        return job.handler.postDelayed(job.run, job.interval);
    }

    /** Removes the job with this id. */
    public synchronized void e(int id) {
        a_2 job = jobs.remove(id);
        if (job != null) job.handler.removeCallbacks(job.run);
    }

    /** The job with this id, or null. */
    public synchronized a_2 b(int id) {
        return jobs.get(id);
    }
}

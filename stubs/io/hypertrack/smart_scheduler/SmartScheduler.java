// Stand-in for the smart-scheduler library's scheduler: a job runs its callback once, after its interval, on the
// main looper (callers reschedule themselves). A job whose required network type (0 connected, 1 unmetered, 2 any)
// isn't met when it comes due waits, looking again each second, and runs once the network is back.
package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class SmartScheduler {

    /** The callback a job runs. */
    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private static SmartScheduler instance;
    private final Map<Integer, Job> jobs = new HashMap<>();
    private Context context;

    /** The scheduler of the process. */
    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) instance = new SmartScheduler();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /** Whether a job with this id is waiting to run. */
    public synchronized boolean contains(int id) {
        Job job = jobs.get(id);
        return job != null && job.handler.hasCallbacks(job.run);
    }

    /** Schedules the job; false when a job with its id is already waiting. */
    public synchronized boolean addJob(final Job job) {
        if (contains(job.id)) return false;
        job.handler = new Handler(Looper.getMainLooper());
        job.run = () -> {
            if (networkMet(job.networkType)) job.callback.onJobScheduled(context, job);
            else job.handler.postDelayed(job.run, 1000);
        };
        jobs.put(job.id, job);
        return job.handler.postDelayed(job.run, job.interval);
    }

    private boolean networkMet(int networkType) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return networkType == 2 || network != null && network.isConnected() && (networkType == 0 || !cm.isActiveNetworkMetered());
    }

    /** Removes the job with this id. */
    public synchronized void removeJob(int id) {
        Job job = jobs.remove(id);
        if (job != null) job.handler.removeCallbacks(job.run);
    }

    /** The job with this id, or null. */
    public synchronized Job getJob(int id) {
        return jobs.get(id);
    }
}

/*
 * Stand-in for Firebase JobDispatcher's JobService: a service that the dispatcher starts with an
 * Intent of action ACTION_EXECUTE naming a scheduled job; it runs the job through onStartJob.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    private final Set<JobParameters> running = new HashSet<>();

    /** @return true when the work goes on after this returns and ends with jobFinished */
    public abstract boolean onStartJob(JobParameters job);

    /** @return true when the interrupted job should run again */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        JobParameters job = intent != null && ACTION_EXECUTE.equals(intent.getAction())
                ? GooglePlayDriver.take(intent) : null;
        if (job != null) {
            synchronized (running) {
                running.add(job);
            }
            GooglePlayDriver.started(this, job);
            if (!onStartJob(job)) jobFinished(job, false);
        }
        return START_NOT_STICKY;
    }

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        boolean empty;
        synchronized (running) {
            if (!running.remove(job)) return;
            empty = running.isEmpty();
        }
        GooglePlayDriver.finished(this, job, needsReschedule);
        if (empty) stopSelf();
    }

    /** Stops a running job for the dispatcher; reschedules it when onStopJob asks for that. */
    void stop(JobParameters job) {
        synchronized (running) {
            if (!running.remove(job)) return;
        }
        if (onStopJob(job)) GooglePlayDriver.finished(this, job, true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

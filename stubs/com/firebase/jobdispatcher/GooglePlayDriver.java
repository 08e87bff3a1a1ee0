/*
 * Stand-in for Firebase JobDispatcher's GooglePlayDriver. Instead of Google Play services it
 * starts the job's JobService at once with an ACTION_EXECUTE Intent, and starts it again after
 * the retry strategy's backoff when the job asks to be rescheduled. Jobs live in this process.
 */
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class GooglePlayDriver implements Driver {
    private static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** Jobs by tag: scheduled, waiting for a retry, or running. */
    private static final Map<String, JobParameters> jobs = new HashMap<>();
    private static final Map<String, JobService> runningIn = new HashMap<>();

    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public int schedule(Job job) {
        synchronized (jobs) {
            JobParameters current = jobs.get(job.tag);
            if (current != null) {
                if (!job.replaceCurrent) return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
                cancel(job.tag);
            }
            jobs.put(job.tag, new JobParameters(job, 0));
        }
        // Starts the service at once, whereas the library's driver hands the job to Google Play
        // services, which runs it later when its trigger and constraints allow.
        start(context, job.tag);
        return FirebaseJobDispatcher.SCHEDULE_RESULT_SUCCESS;
    }

    @Override
    public void cancelAll() {
        synchronized (jobs) {
            for (String tag : jobs.keySet().toArray(new String[0])) cancel(tag);
        }
    }

    private static void cancel(String tag) {
        JobParameters job = jobs.remove(tag);
        JobService service = runningIn.remove(tag);
        handler.removeCallbacksAndMessages(tag);
        if (job != null && service != null) service.stop(job);
    }

    private static void start(Context context, String tag) {
        synchronized (jobs) {
            JobParameters job = jobs.get(tag);
            if (job == null) return;
            context.startService(new Intent(JobService.ACTION_EXECUTE).setClass(context, job.job.service)
                    .putExtra(EXTRA_TAG, tag));
        }
    }

    static JobParameters take(Intent intent) {
        synchronized (jobs) {
            return jobs.get(intent.getStringExtra(EXTRA_TAG));
        }
    }

    static void started(JobService service, JobParameters job) {
        synchronized (jobs) {
            if (jobs.get(job.getTag()) == job) runningIn.put(job.getTag(), service);
        }
    }

    static void finished(final JobService service, JobParameters job, boolean reschedule) {
        final String tag = job.getTag();
        synchronized (jobs) {
            if (jobs.get(tag) != job) return;
            runningIn.remove(tag);
            if (!reschedule) {
                jobs.remove(tag);
                return;
            }
            int attempt = job.attempt + 1;
            jobs.put(tag, new JobParameters(job.job, attempt));
            final Context context = service.getApplicationContext();
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    start(context, tag);
                }
            }, tag, android.os.SystemClock.uptimeMillis() + job.job.retryStrategy.backoffSeconds(attempt) * 1000L);
        }
    }
}

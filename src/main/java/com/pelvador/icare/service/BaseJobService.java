/*
 * Runs scheduled jobs as AsyncTasks and keeps each running task in a map keyed by its
 * JobParameters, so that the task can be cancelled or reported as finished. startWork stores the
 * task and executes it. The task's background step calls the subclass's runJob, and when the task
 * completes or is cancelled it calls finishJob, which removes the map entry and calls jobFinished.
 * onStopJob removes the task from the same map and cancels it, and every access to the map is
 * synchronized on the map itself.
 */
package com.pelvador.icare.service;

import android.os.AsyncTask;
import android.support.v4.util.SimpleArrayMap;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pelvador.log.Logger;

import java.lang.ref.WeakReference;

/**
 * 1. BaseJobService
 *  - Remove finished job from pending jobs
 *
 * 2. JobTask
 *  - Perform job activity
 *  - Override onCancelled to stop
 */
public abstract class BaseJobService<T extends BaseJobService.JobTask> extends JobService {
    private static final String TAG = "c";

    /**
     * Result codes returned by runJob. Only JOB_RETRY makes deliverResult ask for a reschedule;
     * JOB_SUCCESSED and JOB_FAILED both finish the job without one.
     */
    public static final int JOB_SUCCESSED = 0;
    public static final int   JOB_RETRY   = 1;
    public static final int   JOB_FAILED  = 2;

    /**
     * Filled by startWork and emptied by finishJob or onStopJob, always while holding its own
     * lock.
     */
    private final SimpleArrayMap<JobParameters, T> pendingJobs = new SimpleArrayMap<>();

    /**
     * Runs on the background thread and returns one of the JOB_ codes; any Throwable it raises is
     * caught by runInBackground.
     */
    protected abstract int runJob(T job);

    public static class JobTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Held weakly, so a pending task does not keep the service alive; if the reference is
         * cleared, runJob is skipped and nothing is reported back.
         */
        protected final WeakReference<BaseJobService> service;
        protected final JobParameters job;
        /**
         * Chooses between JOB_RETRY and JOB_FAILED when runJob throws, and is the reschedule flag
         * passed to finishJob on cancellation.
         */
        public boolean reschedule;

        public JobTask(BaseJobService service, JobParameters job) {
            this.service = new WeakReference<>(service);
            this.job     = job;
        }

        // Override this method to perform a computation on a background thread.
        protected Integer runInBackground(Void... ignored) {
            try {
                BaseJobService s = service.get();
                return s != null ? s.runJob(this) : JOB_SUCCESSED;
            } catch (Throwable t) {
                Logger.error2(TAG, "[JOB] doInBackground, job=#" + job.hashCode() + ", tag=" +job.getTag(), t);
                // Errors are turned into a result code here rather than reaching AsyncTask; for
                // example, with reschedule true the result is JOB_RETRY, and the job is finished
                // with a reschedule request.
                return reschedule ? JOB_RETRY : JOB_FAILED;
            }
        }

        protected void deliverResult(Integer result) {
            BaseJobService s = service.get();
            if (s != null) {
                // For example, JOB_FAILED (2) gives reschedule false, and JOB_RETRY (1) gives
                // true.
                s.finishJob(this, result == JOB_RETRY);
            }
        }

        @Override
        protected Integer doInBackground(Void... ignored) {
            return runInBackground(ignored);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls onCancelled instead of onPostExecute once the task is cancelled, so
            // a cancelled job is still finished here, using the task's own flag.
            BaseJobService s = service.get();
            if (s != null) {
                s.finishJob(this, reschedule);
            }
        }

        @Override
        protected void onPostExecute(Integer r) {
            deliverResult(r);
        }
    }

    protected void finishJob(JobTask task, boolean reschedule) {
        JobParameters job = task.job;
        Logger.verbose(TAG, "[JOB] onJobFinished, job=%x(%x), tag=%s, reschedule=%b", job.hashCode(), this.hashCode(), job.getTag(), reschedule);

        synchronized (pendingJobs) {
            pendingJobs.remove(job);
        }
        jobFinished(job, reschedule);
    }

    /**
     * The task is registered before it executes, so an onStopJob that arrives at once finds it.
     * Returning true tells the dispatcher that work goes on in the background; a null task returns
     * false.
     */
    public boolean startWork(JobParameters job, T task) {
        Logger.verbose(TAG, "[JOB] onStartJob, job=%x(%x), tag=%s", job.hashCode(), this.hashCode(), job.getTag());

        if (task != null) {
            synchronized (pendingJobs) {
                pendingJobs.put(job, task);
            }
            task.execute();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        Logger.verbose(TAG, "[JOB] onStopJob, job=%x(%x), tag=%s", job.hashCode(), this.hashCode(), job.getTag());
        synchronized (pendingJobs) {
            // After this removal, the finishJob call that comes from onCancelled finds nothing
            // left to remove. Returning true asks the dispatcher to retry the job.
            JobTask task = pendingJobs.remove(job);
            if (task != null) {
                task.cancel(true);
                return true;
            }
        }
        return false;
    }
}

/*
 * Stand-in for Firebase JobDispatcher's JobParameters: the job a JobService is asked to run.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class JobParameters {
    final Job job;
    final int attempt;

    JobParameters(Job job, int attempt) {
        this.job = job;
        this.attempt = attempt;
    }

    public String getTag() {
        return job.tag;
    }

    public Bundle getExtras() {
        return job.extras;
    }
}

/*
 * Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher: schedules jobs on a Driver.
 */
package com.firebase.jobdispatcher;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job, or throws when the driver refuses it. */
    public void mustSchedule(Job job) {
        int result = driver.schedule(job);
        // Unlike the library's ScheduleFailedException, this throws IllegalStateException.
        if (result != SCHEDULE_RESULT_SUCCESS) throw new IllegalStateException("schedule failed: " + result);
    }

    public void cancelAll() {
        driver.cancelAll();
    }
}

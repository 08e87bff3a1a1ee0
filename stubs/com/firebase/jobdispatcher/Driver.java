/*
 * Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher), which no registry
 * serves in a version that works beside the support library 28. Only what the app calls.
 */
package com.firebase.jobdispatcher;

/** Runs the jobs a dispatcher schedules. */
public interface Driver {
    int schedule(Job job);

    void cancelAll();
}

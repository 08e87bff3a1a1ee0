/*
 * Stand-in for Firebase JobDispatcher's RetryStrategy: when a job that asks to be rescheduled
 * runs again.
 */
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy(true, 30, 3600);
    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(false, 30, 3600);

    private final boolean exponential;
    private final int initialBackoff;
    private final int maximumBackoff;

    private RetryStrategy(boolean exponential, int initialBackoff, int maximumBackoff) {
        this.exponential = exponential;
        this.initialBackoff = initialBackoff;
        this.maximumBackoff = maximumBackoff;
    }

    /** Seconds to wait before the given retry (1 for the first). */
    int backoffSeconds(int attempt) {
        long delay = exponential ? (long) initialBackoff << Math.min(attempt - 1, 20) : (long) initialBackoff * attempt;
        return (int) Math.min(delay, maximumBackoff);
    }
}

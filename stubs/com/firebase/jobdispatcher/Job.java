/*
 * Stand-in for Firebase JobDispatcher's Job: a piece of work for a JobService, named by its tag.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    final Class<? extends JobService> service;
    final String tag;
    final boolean replaceCurrent;
    final RetryStrategy retryStrategy;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        replaceCurrent = builder.replaceCurrent;
        retryStrategy = builder.retryStrategy;
        extras = builder.extras;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private boolean replaceCurrent;
        private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
        private Bundle extras = new Bundle();

        Builder() { }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** Only one-off jobs are run here, so a recurring job is refused at build time. */
        public Builder setRecurring(boolean recurring) {
            if (recurring) throw new UnsupportedOperationException("recurring jobs");
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            this.retryStrategy = retryStrategy;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras != null ? extras : new Bundle();
            return this;
        }

        public Job build() {
            // Only service and tag are checked here, with an IllegalStateException; the library's
            // builder runs its validator and throws a ValidationException for an invalid job.
            if (service == null || tag == null) throw new IllegalStateException("service and tag are required");
            return new Job(this);
        }
    }
}

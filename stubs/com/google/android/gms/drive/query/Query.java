/* Stand-in for Drive's Query (see Drive): a search, which the stand-in's clients refuse. */
package com.google.android.gms.drive.query;

public class Query {
    public static class Builder {
        /**
         * The filter is dropped here, while the Drive builder keeps it for the query.
         */
        public Builder addFilter(Object filter) {
            return this;
        }

        public Query build() {
            return new Query();
        }
    }
}

/* Stand-in for Drive's Query (see Drive): the filters of a search, all of which must hold. */
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

public class Query {
    final List<Object> filters;

    Query(List<Object> filters) {
        this.filters = filters;
    }

    public static class Builder {
        private final List<Object> filters = new ArrayList<>();

        public Builder addFilter(Object filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}

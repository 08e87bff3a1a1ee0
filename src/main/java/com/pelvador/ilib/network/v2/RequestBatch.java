package com.pelvador.ilib.network.v2;

import java.util.AbstractList;

/**
 * The requests of one HTTP exchange, in the order of the answer's "apis". This client sends one
 * request an exchange.
 */
public class RequestBatch extends AbstractList<ApiRequest> {
    private final ApiRequest request;
    /**
     * Null until the request is sent, and isCancelled is false while it is.
     */
    ApiCall call;

    RequestBatch(ApiRequest request) {
        this.request = request;
    }

    @Override
    public ApiRequest get(int index) {
        // A batch holds exactly one request, so 0 is the only valid index.
        if (index != 0) {
            throw new IndexOutOfBoundsException("index " + index);
        }
        return request;
    }

    @Override
    public int size() {
        return 1;
    }

    public ApiRequest requestAt(int index) {
        return get(index);
    }

    public boolean isCancelled() {
        return call != null && call.isCancelled();
    }
}

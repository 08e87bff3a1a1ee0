/*
 * Default SnsRequest whose three operations all report an SnsException with code 11 and message
 * "Unsupported operator" through the listener, so a concrete request only overrides the operations
 * its network supports.
 */
package com.pelvador.ilib.share.sns;

public abstract class BaseRequest implements SnsRequest {

    @Override
    public void getFriends(int size,ResponseListener response) {
        deliverError(response);
    }

    @Override
    public void getPerson(ResponseListener response) {
        deliverError(response);
    }

    @Override
    public void publish(ShareContent content, ResponseListener response) {
        deliverError(response);
    }

    /**
     * With a null listener nothing is created or reported; otherwise the Response carries this
     * request and the error.
     */
    void deliverError(ResponseListener response) {
        if(response != null) {
            SnsException ex = new SnsException(11, "Unsupported operator");
            response.onResponse(new Response(this, ex));
        }
    }

}

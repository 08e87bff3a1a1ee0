/*
 * Contract for network requests that answer asynchronously through a ResponseListener. Each answer
 * is a Response that holds the originating request and, on failure, an SnsException. Three
 * subclasses add the payload for friends, the current user, and a publish. Their error
 * constructors leave the payload null, while their success constructors set error to null and
 * replace a null payload with an empty value, so callers must test error before reading the
 * payload.
 */
package com.pelvador.ilib.share.sns;

import android.support.annotation.Keep;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface SnsRequest {

    void getFriends(int maxSize ,ResponseListener listener);

    void getPerson(ResponseListener listener);

    void publish(ShareContent contents, ResponseListener listener);

    interface ResponseListener {
        void onResponse(Response response);
    }

    /**
     * error is null on success; request lets a single listener tell which request answered.
     */
    class Response {
        public SnsException error;
        public SnsRequest request;

        public Response(SnsRequest request, SnsException error) {
            this.request = request;
            this.error = error;
        }

        /**
         * The request prints as its simple class name and hex hash code, such as
         * FacebookSnsRequest@1a2b3c, rather than through its own toString.
         */
        public String toString() {
            return String.format("{request=%s, error=%s}",
                    (request != null) ? request.getClass().getSimpleName()+"@"+Integer.toHexString(request.hashCode()) : null, error);
        }
    }

    @Keep
    class PersonResponse extends Response {
        public SnsUser person;

        public PersonResponse(SnsRequest request, SnsException e) {
            super(request, e);
        }

        public PersonResponse(SnsRequest request, SnsUser person) {
            super(request, null);
            // A null person becomes a user with an empty userId, so person is never null on
            // success.
            this.person = person == null ? new SnsUser((String)null, 0) : person;
        }

        public String toString() {
            return String.format("{%s, person=%s}", super.toString(), person);
        }
    }

    @Keep
    class FriendsResponse extends Response {
        public List<SnsUser> friends;

        public FriendsResponse(SnsRequest request, SnsException e) {
            super(request, e);
        }

        public FriendsResponse(SnsRequest request, List<SnsUser> friends) {
            super(request, null);
            // A null list becomes a new empty list.
            this.friends = (friends == null) ? new ArrayList<>() : friends;
        }

        public String toString() {
            // Prints the friends' elements, or null when the response was built with an error.
            return String.format("{%s, friends=%s}", super.toString(),
                    friends != null ? Arrays.toString(friends.toArray()) : null);
        }
    }

    @Keep
    class PublishResponse extends Response {
        public String postId;

        public PublishResponse(SnsRequest request, SnsException e) {
            super(request, e);
        }

        public PublishResponse(SnsRequest request, String postId) {
            super(request, null);
            // A null id becomes "", which keeps postId non-null on success.
            this.postId = postId == null ? "" : postId;
        }

        public String toString() {
            return String.format("{%s, postId=%s}", super.toString(), postId);
        }
    }
}

/*
 * Provides the Google request side of the SNS layer. getPerson builds the profile from the cached
 * sign-in account without calling the network, and downloads the photo first when a photo URL
 * exists, so the listener is called once either way. toSnsException maps ApiException status codes
 * onto the same SnsException codes the Facebook request uses: 3 for cancellation, 2 for login
 * failure, and 6 for a missing session in getPerson. toPerson always reports gender as unknown.
 */
package com.pelvador.ilib.share.sns.google;

import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.pelvador.ilib.network.v2.NetImageRequest;
import com.pelvador.ilib.network.v2.NetImageResponse;
import com.pelvador.ilib.share.sns.BaseRequest;
import com.pelvador.ilib.share.sns.SnsException;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsUser;
import com.pelvador.log.Logger;

class GoogleSnsRequest extends BaseRequest {

    private static final String TAG = "c";

    /**
     * @param e can be null
     * @return null if e is null
     */
    static SnsException toSnsException(Exception e) {
        // Status -1 and 0 return null, so the caller treats them as no error.
        if (e != null) {
            final String msg = e.toString();
            if (e instanceof ApiException) {
                switch (((ApiException)e).getStatusCode()) {
                    case -1:
                    case 0:
                        return null;
                    case 12501: // SignInStatusCodes.SIGN_IN_CANCELLED
                    case 16:
                        return new SnsException(3, msg, e);
                    case 12502: // SignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS
                        return new SnsException(9, msg, e);
                    case 15:
                        return new SnsException(10, msg, e);
                    case 5: // CommonStatusCodes.INVALID_ACCOUNT
                    case 12500:
                        return new SnsException(2, msg, e);
                    default:
                        break;
                }
                // Unlisted status codes, like exceptions that are not ApiException, become
                // SnsException without a code.
                return new SnsException(msg, e);
            }
            return new SnsException(msg, e);
        }
        return null;
    }

    private static SnsUser toPerson(GoogleSignInAccount account) {
        final String userId = account.getId();
        final String name = account.getDisplayName();
        final int genderFlag = -1;
        // The photo flag is 1 only when a photo URL exists, which matches the condition getPerson
        // uses to start a download.
        final int photoFlag = account.getPhotoUrl() != null ? 1 : 0;
        SnsUser person = new SnsUser(userId, name, genderFlag, photoFlag);
        person.email = account.getEmail();
        return person;
    }

    @Override
    public void getPerson(final SnsRequest.ResponseListener listener) {
        final GoogleSnsAccount session =
                (GoogleSnsAccount) GoogleSnsProvider.getInstance().getLogin();
        // Without a session the listener receives a plain Response, not a PersonResponse, carrying
        // code 6.
        if (session == null) {
            if (listener != null) {
                SnsException snsEx = new SnsException(6, "Login first!");
                listener.onResponse(new SnsRequest.Response(this, snsEx));
            }
            return;
        }
        // With no listener nothing is built or downloaded, because there would be no one to
        // receive the result.
        if (listener != null) {
            final SnsUser person = toPerson(session.account);
            final Uri photoUrl = session.account.getPhotoUrl();
            final SnsRequest.PersonResponse response = new SnsRequest.PersonResponse(this, person);
            if (photoUrl != null) {
                new NetImageRequest(photoUrl, new NetImageRequest.Listener() {
                    @Override
                    public void onCompleted(NetImageResponse resp) {
                        Logger.verbose(TAG, "[SNS:Google] NetImageRequest/onCompleted, photoUrl="+photoUrl);
                        // No error check is made on the download, so the listener is called
                        // whether or not it succeeded, and the image is whatever getImage()
                        // returns.
                        response.person.image = resp.getImage();
                        listener.onResponse(response);
                    }
                }).execute();
            } else {
                listener.onResponse(response);
            }
        }
    }
}

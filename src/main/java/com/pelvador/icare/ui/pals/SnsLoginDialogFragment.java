/*
 * Shows a full-screen loading dialog that signs the user in to Google through SnsProvider, fetches
 * either the user's own profile or their friend list, and hands the outcome to a ResultCallback.
 * onCreateDialog starts a one-second countdown and the login, the login listener calls
 * requestSnsData, and a friend list is then passed through uploadFriendUids to
 * ApiRequest2.queryAccounts, whose reply names the matching accounts. Outcomes are posted as
 * messages to messageHandler, which holds them back while the fragment is not resumed, shows a
 * MessageDialog for failures and delivers through deliverResult, which closes the dialog.
 * Progress, countdown and friend ids are saved in onSaveInstanceState so a rebuilt dialog carries
 * on instead of logging in again.
 */
package com.pelvador.icare.ui.pals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.common.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.ilib.share.sns.LoginHandler;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilib.share.sns.SnsUser;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnsLoginDialogFragment extends DialogFragment implements MessageDialog.MessageDialogListener {
    /**
     * Request types, read from the "m_reqCmdId" argument into requestType and passed back as the
     * first argument of ResultCallback.onResult; REQ_NONE or any other value makes requestSnsData
     * report RESULT_UNSUPPORTED.
     */
    public static int REQ_NONE = 0;
    public static int REQ_ABOUT_ME = 1;
    public static int REQ_FRIENDS = 2;
    private static final String LOG_TAG = "e";
    /**
     * Countdown lengths in seconds: the login gets DEFAULT_TIMEOUT_SECONDS, and requestSnsData
     * resets remainingSeconds to REQUEST_TIMEOUT_SECONDS once a session is ready, so time spent
     * logging in does not shorten the request's time.
     */
    private static int DEFAULT_TIMEOUT_SECONDS = 180;
    private static int REQUEST_TIMEOUT_SECONDS = 90;
    /**
     * Message kinds for messageHandler: MSG_DELAYED_RESULT carries a result to deliver, MSG_RESULT
     * a failure to show in an error dialog, MSG_TICK one countdown second.
     */
    private static int MSG_DELAYED_RESULT = 1;
    private static int MSG_RESULT = 2;
    private static int MSG_TICK = 3;
    /**
     * Progress markers kept in state and saved across recreation; onCreateDialog starts a login
     * only from STATE_IDLE, so a dialog rebuilt after the login or request began waits for the
     * callbacks already pending.
     */
    private static int STATE_IDLE = 0;
    private static int STATE_LOGIN_STARTED = 1;
    private static int STATE_REQUEST_SENT = 2;

    /**
     * Result codes sent to ResultCallback.onResult. Server failures pass their own code through
     * finishWithResult, and RESULT_REQUEST_ERROR marks failures raised here, such as a server
     * reply without a data array.
     */
    public static int RESULT_OK = 0;
    public static int RESULT_TIMEOUT = 2;
    public static int RESULT_UNSUPPORTED = 1;
    public static int RESULT_SNS_ERROR = 3;
    public static int RESULT_NETWORK_ERROR = 4;
    public static int RESULT_CANCELLED = 5;
    public static int RESULT_REQUEST_ERROR = 100;

    private String[] friendUids;// need to save at onSaveInstanceState!

    /**
     * Implemented by the parent fragment or the hosting activity to receive requestType, a
     * RESULT_* or server code, and a payload: the PersonResponse for REQ_ABOUT_ME, a list of
     * FriendItem for REQ_FRIENDS (an empty list when the SNS returns no friends), and null for
     * results coming back from the error dialog.
     */
    public interface ResultCallback {
        void onResult(int requestCode, int result, Object obj);
    }

    private int resultCodeLater = -1;
    private View contentView;
    private SnsProvider snsManager;
    private LoginHandler snsSession;
    /**
     * Seconds left before the countdown ends the dialog with RESULT_TIMEOUT; decremented by each
     * MSG_TICK on the handler's thread.
     */
    private int remainingSeconds;
    private Dialog dialog;
    /**
     * True between onResume and onPause; messageHandler shows dialogs or delivers results only
     * while this holds, since a fragment transaction after the state is saved is not allowed.
     */
    private boolean resumed;

    private Timer countdownTimer;
    private int requestType;

    private int state = STATE_IDLE;

    /**
     * Prefers a parent fragment that implements ResultCallback and falls back to the activity;
     * with no activity attached no callback runs. The loading dialog is dismissed in either case.
     */
    private void deliverResult(int result, Object obj) {
        Object callback = null;
        callback = getParentFragment();
        if (callback instanceof ResultCallback) {
            ((ResultCallback) callback).onResult(requestType, result, obj);
        } else {
            callback = (MainActivity) getActivity();
            if (callback != null && callback instanceof ResultCallback) {
                ((ResultCallback) callback).onResult(requestType, result, obj);
            }
        }
        dialog.dismiss();
    }

    /**
     * Runs every step that touches the fragment on the thread that created it, so SNS, server and
     * Timer callbacks only post messages. While the fragment is not resumed, MSG_RESULT and
     * MSG_DELAYED_RESULT are reposted each second, so a result arriving in the background waits
     * until the user returns.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK) {
                // The Timer fires once at start, so from 180 the value reaches 0 on the tick about
                // 179 seconds later; finishWithResult then stops the Timer.
                remainingSeconds--;
                if (remainingSeconds <= 0)
                    finishWithResult(RESULT_TIMEOUT, "", 0);
            } else if (msg.what == MSG_RESULT) {
                if (!resumed) {
                    // finishWithResult stops the countdown again and reposts this same failure
                    // after 1000 ms.
                    finishWithResult(msg.arg1, (String) msg.obj, 1000);
                } else {
                    // The error dialog stays until a button is pressed; onPositive or onNegative
                    // then delivers the code.
                    showErrorDialog(msg.arg1, (String) msg.obj);
                }
            } else if (msg.what == MSG_DELAYED_RESULT) {
                if (!resumed) {
                    scheduleResult(msg.arg1, msg.obj, 1000);
                } else {
                    deliverResult(msg.arg1, msg.obj);
                }
            }
        }
    };

    /**
     * Queues a result for delivery after delay milliseconds, the path for success and
     * cancellation; unlike finishWithResult it does not stop the countdown.
     */
    private void scheduleResult(int result, Object obj, long delay) {
        if (messageHandler != null) {
            Message msg = new Message();
            msg.what = MSG_DELAYED_RESULT;
            msg.arg1 = result;
            msg.obj = obj;
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Maps a result to a message string, defaulting to connection_failed_ime_retry for codes not
     * in errMap such as RESULT_REQUEST_ERROR or a server code; for example RESULT_TIMEOUT (2)
     * picks connect_timeout. The result code becomes the dialog's request code, which its buttons
     * hand back to scheduleResult, so the caller still receives the original failure code.
     */
    private void showErrorDialog(long result, String resultString) {
        int msgId = R.string.connection_failed_ime_retry;
        int[][] errMap = {{RESULT_TIMEOUT, R.string.connect_timeout},
                {RESULT_UNSUPPORTED, R.string.restore_failed_message},
                {RESULT_SNS_ERROR, R.string.restore_failed_message},
                {RESULT_NETWORK_ERROR, R.string.restore_failed_message}
        };
        for (int i = 0; i < errMap.length; i++) {
            if (errMap[i][0] == result) {
                msgId = errMap[i][1];
                break;
            }
        }
        String msgDesc = getString(msgId);
        FragmentManager fragmentManager = getChildFragmentManager();
        // The tag lookup keeps a second failure, or a reposted one, from stacking another dialog
        // over one already shown.
        MessageDialog dialog = (MessageDialog) fragmentManager.findFragmentByTag("DIALOG_MESSAGE");
        if (dialog == null) {
            dialog = MessageDialog.newInstance((int) result, R.drawable.ic_exclamation_red,
                    getString(R.string.error_dialog_title), msgDesc, getString(android.R.string.ok), null);
            dialog.show(fragmentManager, "DIALOG_MESSAGE");
        }
    }

    /**
     * Routes a failure through MSG_RESULT and stops the countdown so no timeout follows it. The
     * long result is narrowed to an int for the message, so a server code arrives unchanged only
     * if it fits in an int.
     */
    private void finishWithResult(long result, String details, long delay) {
        stopCountdown();// No more time out
        if (messageHandler != null) {
            Message msg = new Message();
            msg.what = MSG_RESULT;
            msg.arg1 = (int) result;
            msg.obj = details;
            messageHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Issues the SNS request matching requestType on a logged-in session and gives it its own
     * REQUEST_TIMEOUT_SECONDS countdown. State becomes STATE_REQUEST_SENT after the call returns
     * in every branch, so a rebuilt dialog will not log in again.
     */
    private void requestSnsData(SnsSession snsSession) {
        remainingSeconds = REQUEST_TIMEOUT_SECONDS;
        if (requestType == REQ_ABOUT_ME) {
            snsSession.createRequest().getPerson(
                    new SnsRequest.ResponseListener() {
                        @Override
                        public void onResponse(SnsRequest.Response response) {
                            if (response.error == null) {
                                Logger.verbose(LOG_TAG,
                                        "sendGetAboutMeRequest onCompleted OK ->"
                                                + response);
                                if (response instanceof SnsRequest.PersonResponse) {
                                    SnsRequest.PersonResponse pRes = (SnsRequest.PersonResponse) response;
                                    // The whole PersonResponse is delivered as the payload once it
                                    // carries a person.
                                    if (pRes.person != null) {// Completed
                                        Logger.verbose(LOG_TAG,
                                                "User Name -> " + pRes.person.name);
                                        Logger.verbose(LOG_TAG,
                                                "User Gender -> "
                                                        + pRes.person.gender);
                                        scheduleResult(RESULT_OK, pRes, 0);
                                    }
                                }
                            } else {
                                Logger.verbose(LOG_TAG,
                                        "sendGetAboutMeRequest onCompleted Error -> "
                                                + response.error.toString());
                                finishWithResult(RESULT_NETWORK_ERROR,
                                        response.error.toString(), 0);
                            }
                            return;
                        }
                    });
        } else if (requestType == REQ_FRIENDS) {
            snsSession.createRequest().getFriends(0, new SnsRequest.ResponseListener() {
                @Override
                public void onResponse(SnsRequest.Response response) {
                    if (response.error == null) {
                        List<SnsUser> friendList = new ArrayList<>();
                        SnsRequest.FriendsResponse fRes = ((SnsRequest.FriendsResponse) response);
                        // A non-empty list is matched against server accounts; no friends ends at
                        // once with RESULT_OK and an empty list.
                        if (fRes.friends != null && fRes.friends.size() > 0) {
                            // Index i here matches index i in fbAppAry, and uploadFriendUids takes
                            // the server's data entries in that same order to put each third-party
                            // id back on its account.
                            friendUids = new String[fRes.friends.size()];//used for querying friend status
                            JSONObject jsonObj;
                            SnsUser mSnsFriend;
                            JSONArray fbAppAry = new JSONArray();
                            for (int i = 0; i < fRes.friends.size(); i++) {
                                mSnsFriend = fRes.friends.get(i);
                                Logger.verbose(LOG_TAG,
                                        "person " + i + " -> " + mSnsFriend.toString());
                                jsonObj = new JSONObject();
                                try {
                                    jsonObj.put("app_type", "fb");
                                    jsonObj.put("user_id", mSnsFriend.userId);
                                    friendUids[i] = mSnsFriend.userId;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                fbAppAry.put(jsonObj);
                            }
                            uploadFriendUids(fbAppAry);
                        } else {
                            scheduleResult(RESULT_OK, friendList, 0);
                        }
                    } else {
                        Logger.verbose(LOG_TAG,
                                "sendGetMyFriendsRequest onCompleted Error -> "
                                        + response.error.toString());
                        finishWithResult(RESULT_NETWORK_ERROR,
                                response.error.toString(), 0);
                    }
                    return;
                }
            });
        } else {
            Logger.verbose(LOG_TAG, "Not implement ?");
            scheduleResult(RESULT_UNSUPPORTED, null, 0);
        }
        state = STATE_REQUEST_SENT;
    }

    /**
     * Sends the app_type and user_id entries to ApiRequest2.queryAccounts and builds FriendItems
     * from the reply's data array. A non-zero top-level result ends with that server code, a
     * missing data array ends with RESULT_REQUEST_ERROR, and otherwise the accounts that could be
     * read are delivered with RESULT_OK.
     */
    private void uploadFriendUids(JSONArray infoArray) {
        ApiRequest request = ApiRequest2.queryAccounts(infoArray,
                new ApiRequest.ResponseListener() {
                    @Override
                    public void onResponse(
                            ApiResponse response) {
                        if (response.getError() == null) { // Completed
                            JSONObject json = response
                                    .getJson();
                            long result = 0;
                            JSONArray ja = null;
                            try {
                                // An unreadable result leaves 0, so the reply is then handled as a
                                // success.
                                result = json.getLong("result");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                            }
                            if (result != 0) {
                                finishWithResult(result, "", 0);
                                return;
                            }

                            try {
                                ja = json.getJSONArray("data");
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                failWithMessage(e1.toString());
                                return;
                            }
                            List<FriendItem> friendList = new ArrayList<>();
                            if (ja != null && ja.length() > 0) {
                                JSONObject job = null;
                                for (int i = 0; i < ja.length(); i++) {
                                    job = null;
                                    try {
                                        job = ja.getJSONObject(i);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Each entry carries its own result; only entries with 0, or
                                    // with no readable result, become friends, so friends without
                                    // an account are skipped while the rest are kept.
                                    result = 0;
                                    try {
                                        result = job
                                                .getLong("result");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (result == 0) {
                                        FriendItem newFriend = new FriendItem();
                                        // A missing icon URL leaves userPicUrl unset but keeps the
                                        // friend; a missing uid, name or gender drops the entry,
                                        // since the add comes last in its try block.
                                        try {
                                            newFriend.userPicUrl = job
                                                    .getString("user_icon_url");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            newFriend.uid = job
                                                    .getLong("uid");
                                            newFriend.userName = job
                                                    .getString("user_name");
                                            newFriend.thirdPartyId = friendUids[i];
                                            newFriend.accType = 2;
                                            newFriend.gender = PalStickerCache.genderToInt(XorMask.Gender.fromCode(String.valueOf(job
                                                    .getInt("user_gender"))));
                                            friendList.add(newFriend);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            scheduleResult(RESULT_OK,
                                    friendList, 0);
                        } else { // Error
                            ApiError e = response
                                    .getError();
                            // Transport or API failures pass the ApiError code on as the result.
                            finishWithResult(e.code,
                                    e.toString(), 0);
                        }
                    }
                });
        // A null request means nothing was sent, so the failure is reported here instead of
        // waiting for the countdown.
        if (request != null)
            request.execute();
        else {
            failWithMessage("newLogoutRequest = null");
        }
    }

    private void failWithMessage(String msg) {
        finishWithResult(RESULT_REQUEST_ERROR, msg, 0);
    }

    /**
     * Builds the dialog for one request type; it cannot be cancelled by Back or an outside touch,
     * so it ends through a delivered result.
     */
    public static SnsLoginDialogFragment newInstance(int requestCmdId) {
        SnsLoginDialogFragment dialog = new SnsLoginDialogFragment();
        Bundle args = new Bundle();
        args.putInt("m_reqCmdId", requestCmdId);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        // Kept across a recreation, as the pending login and request callbacks hold this instance.
        dialog.setRetainInstance(true);
        return dialog;
    }

    // Counter
    private void startCountdown() {
        // Each tick is posted to the handler instead of touching state on the Timer thread. A
        // recreated dialog stops the countdown it started before.
        stopCountdown();
        // Scheduling with delay 0 and period 1000 ticks once at once and then each second on the
        // Timer's own thread.
        countdownTimer = new Timer();
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = MSG_TICK;
                messageHandler.sendMessage(msg);
            }
        };
        countdownTimer.schedule(t, 0, 1000L);
    }

    private void stopCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    /**
     * Uses an existing logged-in Google session directly; otherwise registers the listener and
     * starts the interactive login, whose outcome comes back through onActivityResult. State moves
     * to STATE_LOGIN_STARTED so that a rebuilt dialog does not start a second login.
     */
    private void startGoogleLogin() { // To login.
        snsManager = SnsProvider.getProvider(SnsType.GOOGLE);
        snsSession = snsManager.getLoginHandler();
        SnsSession session = snsSession.getLogin();
        if (session == null || (session != null && !session.isLoggedIn())) {
            snsSession.login(new SnsSession.LoginListener() {
                @Override
                public void onLoginCompleted(
                        SnsSession.LoginResult result) {
                    if (result.error == null) {
                        snsManager = SnsProvider
                                .getProvider(SnsType.GOOGLE);
                        snsSession = snsManager.getLoginHandler();
                        // The provider and handler are looked up again so the session comes from
                        // the handler that just finished the login.
                        requestSnsData(snsSession.getLogin());
                    } else {
                        // error code 3: login cancelled
                        if (result.error.errorCode != 3) {
                            finishWithResult(
                                    SnsLoginDialogFragment.RESULT_SNS_ERROR,
                                    result.error.toString(), 0);
                        } else {
                            // Cancellation skips the error dialog and is delivered directly as
                            // RESULT_CANCELLED with no payload.
                            scheduleResult(
                                    SnsLoginDialogFragment.RESULT_CANCELLED,
                                    null, 0);
                        }
                    }
                    return;
                }
            });
            snsSession.loginWithPermission(getActivity(), 0);
            state = STATE_LOGIN_STARTED;
        } else {
            requestSnsData(session);
        }
    }

    /**
     * Both buttons of the error dialog deliver the failure code carried as its request code, with
     * no payload, which also closes this loading dialog.
     */
    @Override
    public void onPositive(int requestCode) {// trigger from SNS message fail dialog.
        scheduleResult(requestCode, null, 0);
    }

    /**
     * Shows only a non-empty text; null or empty leaves the message view as the layout defines it.
     */
    public void showMessage(String msg) {
        if (msg != null && msg.length() > 0) {
            contentView.findViewById(R.id.message).setVisibility(View.VISIBLE);
            TextView text = (TextView) contentView.findViewById(R.id.message);
            text.setText(msg);
            text.invalidate();
        }
    }

    /**
     * Handled the same way as onPositive.
     */
    @Override
    public void onNegative(int requestCode) {
        scheduleResult(requestCode, null, 0);
    }

    /**
     * Forwards each activity result to the Google login handler, which completes a login started
     * with loginWithPermission and calls the listener set in startGoogleLogin.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        snsManager = SnsProvider.getProvider(SnsType.GOOGLE);
        snsSession = snsManager.getLoginHandler();
        snsSession.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the request type, then replaces it and the progress from savedInstanceState when the
     * dialog is rebuilt. Without a network the dialog fails at once with RESULT_NETWORK_ERROR;
     * otherwise the countdown restarts from the restored remainingSeconds and a login starts only
     * from STATE_IDLE.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getActivity().getString(R.string.loading);
        Bundle args = getArguments();
        if (args != null) {
            // Gives null when the arguments hold no "message", which showMessage ignores.
            message = args.getString("message");
            requestType = args.getInt("m_reqCmdId");
        }
        if (savedInstanceState != null) {
            remainingSeconds = savedInstanceState.getInt("m_timeoutSeconds");
            resultCodeLater = savedInstanceState.getInt("m_resultCodeLater");
            requestType = savedInstanceState.getInt("m_reqCmdId");
            state = savedInstanceState.getInt("m_status");
            friendUids = savedInstanceState.getStringArray("m_queryUidByFbIdAry");
        } else {
            remainingSeconds = DEFAULT_TIMEOUT_SECONDS;
        }
        contentView = getActivity().getLayoutInflater().inflate(
                R.layout.layout_loading_dialog, null);
        dialog = new Dialog(getActivity(), R.style.Dialog_FullScreen);
        dialog.setTitle(null);
        dialog.setContentView(contentView);
        ImageView Imageframe = (ImageView) contentView.findViewById(R.id.frame);
        // The layout's frame image must have an AnimationDrawable background; it is started here
        // because a frame animation does not run on its own.
        AnimationDrawable frameAnimation = (AnimationDrawable) Imageframe.getBackground();
        frameAnimation.start();
        showMessage(message);

        if (!AppUtils.isNetworkConnected(getActivity())) {
            finishWithResult(RESULT_NETWORK_ERROR, "", 0);
        } else {
            startCountdown();
            if (state == STATE_IDLE)
                startGoogleLogin();

        }
        return dialog;
    }

    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks from posting to the handler once the fragment is gone. Results
        // still queued or arriving later are dropped, so none is reposted forever.
        stopCountdown();
        messageHandler.removeCallbacksAndMessages(null);
        messageHandler = null;
    }

    public void onDestroyView() {
        // When the view goes with a recreation, closing the old dialog must not remove this kept
        // fragment.
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void onPause() {
        super.onPause();
        resumed = false;
    }

    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Keys must match those read in onCreateDialog; friendUids is kept so a friend reply arriving
     * after recreation can still be matched by index.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("m_timeoutSeconds", remainingSeconds);
        outState.putInt("m_resultCodeLater", resultCodeLater);
        outState.putInt("m_reqCmdId", requestType);
        outState.putInt("m_status", state);
        outState.putStringArray("m_queryUidByFbIdAry", friendUids);
    }
}

/*
 * Runs one account or friend request against the server while showing a modal, non-cancelable
 * spinner dialog, then hands the outcome to the parent fragment or activity through
 * ResultCallback. onCreateDialog reads the command id and string data from the arguments, starts a
 * once-per-second countdown and calls dispatchRequest, which picks one request method by command
 * id. Each request callback funnels into postDelayedResult or scheduleErrorMessage, so every
 * outcome passes through mHandler; the handler holds results back while the fragment is paused or
 * while follow-up items remain in mPendingItems. Errors are shown in a child MessageDialog whose
 * button callbacks then post the error code as the final result.
 */
package com.pelvador.icare.ui.pals;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.calendar.MessageDialog;
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owner of one request's lifecycle: a caller creates it through newInstance, shows it, and
 * receives exactly the messages that the handler lets through deliverResult, after which the
 * dialog dismisses itself.
 */
public class RequestProgressDialog extends DialogFragment implements MessageDialog.MessageDialogListener {

	private static final String TAG = "d";

	/**
	 * Wraps a non-empty message as a one-element data array, so request methods read it as
	 * mDataArray[0]; an empty or null message leaves the data array out and mDataArray stays null,
	 * which the commands that index it need to be given.
	 */
	public static RequestProgressDialog newInstance(int cmdId, String msg) {
		RequestProgressDialog dialog = new RequestProgressDialog();
		Bundle args = new Bundle();
		args.putInt("m_reqCmdId", cmdId);
		if (!TextUtils.isEmpty(msg)) {
			args.putStringArray("m_dataArray", new String[]{msg});
		}
		dialog.setArguments(args);
		dialog.setCancelable(false);
		return dialog;
	}
	/**
	 * Passes the caller's strings through unchanged; their positions are read by the request
	 * methods, for example updateProfileRequest reads eight entries and thirdPartyBindRequest
	 * four.
	 */
	public static RequestProgressDialog newInstance(int cmdId, String[] data) {
		RequestProgressDialog dialog = new RequestProgressDialog();
		Bundle args = new Bundle();
		args.putInt("m_reqCmdId", cmdId);
		if (data != null && data.length > 0) {
			args.putStringArray("m_dataArray", data);
		}
		dialog.setArguments(args);
		dialog.setCancelable(false);
		return dialog;
	}
	/**
	 * For commands that take no data, such as logout or delete account; any method reading
	 * mDataArray would find it null.
	 */
	public static RequestProgressDialog newInstance(int cmdId) {
		RequestProgressDialog dialog = new RequestProgressDialog();
		Bundle args = new Bundle();
		args.putInt("m_reqCmdId", cmdId);
		dialog.setArguments(args);
		dialog.setCancelable(false);
		return dialog;
	}
	
	
	private static int	DEFAULT_TIMEOUT_SECONDS	= 120;		// 默认两分钟的等待时间
	
	/**
	 * Values of Message.what handled by mHandler: a finished result, an error to display, and a
	 * countdown tick from the timer thread.
	 */
	private static int	MSG_RESULT		= 0x01;
	private static int	MSG_ERROR		= 0x02;
	private static int	MSG_TICK		= 0x03;
	// type of request
	public static int		REQ_NONE				= 0x00;
	/**
	 * Command ids matched by dispatchRequest; any id without a branch there, REQ_NONE included,
	 * ends as a RESULT_INVALID_REQUEST result.
	 */
	public static int		REQ_LOGIN				= 0x01;
	public static int		REQ_LOGOUT				= 0x02;
	public static int		REQ_DELETE_ACCOUNT		= 0x03;
	public static int		REQ_FORGOT_PASSWORD		= 0x04;
	public static int		REQ_ONE_STEP_LOGIN		= 0x05;
	public static int		REQ_THIRD_PARTY_BIND	= 0x06;
	public static int		REQ_UPDATE_PROFILE		= 0x07;
	public static int		REQ_UPDATE_USER_PIC		= 0x08;
	public static int		REQ_QUICK_LOGIN			= 0x09;
	public static int		REQ_THIRD_PARTY_LINK	= 0x0A;
	public static int		REQ_REQUEST_FRIEND		= 0x14;
	public static int		REQ_ACCEPT_FRIEND		= 0x15;
	public static int		REQ_UNFRIEND			= 0x16;
	public static int		REQ_QUERY_FRIEND		= 0x17;
	
	// type of result
	public static int		RESULT_OK					= 0x00;			// 成功
	public static int		RESULT_INVALID_REQUEST		= -1;				// 不知系统发生什么意外
	public static int		RESULT_NO_NETWORK			= -2;				// 没有联网
	public static int		RESULT_TIMEOUT				= -3;				// timeout
	public static int		RESULT_SERVER_ERROR			= -4;				// 服务器错误
	public static int		RESULT_ALREADY_REQUESTED	= -5;
	public static int		RESULT_FORGOT_PASSWORD_FAILED	= -6;			// 忘记密码
	
	public static int		RESULT_INTERNAL_ERROR		= -100;			// 这是内部用的错误代码，并且通知上层使用
	// 必须确认系统所有的错误代码都和这里不重复
	
	// type of pending item
	public static int		PENDING_UPDATE_PROFILE	= 0x00;
	/**
	 * Kinds of follow-up work queued in mPendingItems after a login; processNextPending branches
	 * on these values to pick the task or request to run.
	 */
	public static int		PENDING_UPDATE_PIC		= 0x01;
	public static int		PENDING_SYNC_FRIENDS	= 0x02;
	
	/**
	 * One queued follow-up job; payload is a FriendItem for friend sync and profile update, or a
	 * Bitmap for a picture upload, and the branch in processNextPending casts it by type.
	 */
	public static class PendingItem {
		
		public int	type;
		public int	status;
		public Object	payload;
		
		public PendingItem(int itemType, Object itemPayload) {
			type = itemType;
			payload = itemPayload;
			// Starts at 10 and is overwritten with 0 on success or with the server error code by
			// the listeners that finish the item.
			status = 10;
		}
	}
	
	/**
	 * Background task that pages through the friend list; subclasses override onFriendsLoaded,
	 * which runs on the main thread with the collected list.
	 */
	public static class FriendSearchTask extends AsyncTask {
		
		/**
		 * Loop flag shared with the response listener inside queryFriends; because it is static it
		 * is shared by every instance of the task.
		 */
		private static boolean	hasMore		= false;
		
		private static long		lastResultCode	= 0;
		
		
		/**
		 * Requests pages of 20 starting at offset 0 and runs each synchronously, so the loop sees
		 * the listener's update before deciding to continue. Example: the first page answers
		 * result 4, hasMore stays true, and the offset becomes 20; the second answers 0, hasMore
		 * turns false and the list holds both pages. Returns null when the context has been
		 * collected, and needs at least one parameter.
		 */
		protected List<FriendItem> queryFriends(String... params) {
			if (contextRef.get() == null) {
				return null;
			}
			Context context = contextRef.get();
			final String strAlias = params[0];
			final List<FriendItem> resultFriends = new ArrayList<FriendItem>();
			int offset = 0;
			int limit = 20;
			hasMore = true;
			lastResultCode = 0;
			while (hasMore) {
				ApiRequest introducesRequest = ApiRequest2.getFriends(offset, limit, new ApiRequest.ResponseListener() {
					
					@Override
					public void onResponse(ApiResponse response) {
						// An error other than code 4 records the code and returns without touching
						// hasMore, which was already set false before the call, so the loop ends
						// with the friends gathered so far.
						ApiError error = response.getError();
						if (error != null) {
							if (error.code != 4) {
								lastResultCode = error.code;
								return;
							}
						}
						JSONObject json = response.getJson();
						try {
							// A JSON object lacking "result" or "data" throws JSONException, which
							// is only printed, again leaving hasMore false and ending paging.
							long resultCode = json.getLong("result");
							if (resultCode == 0 || resultCode == 4) {
								JSONArray itemArray = json.getJSONArray("data");
								for (int i = 0; i < itemArray.length(); i++) {
									
									JSONObject jb = itemArray.getJSONObject(i);
									FriendItem friend = FriendItem.fromServerObject(jb);
									if (friend != null) {
										resultFriends.add(friend);
									}
								}
								// Only result code 4 asks for another page; result 0 is the last
								// page.
								hasMore = resultCode == 4;
								lastResultCode = resultCode;
								
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// Reset before each call so that a null request, a failed response or a parse
				// error all end the loop instead of repeating the same offset.
				hasMore = false;
				if (introducesRequest != null) {
					// 同步执行，回调中会更新 hasMore
					introducesRequest.executeSync();
				}
				if (hasMore) {
					offset += limit;
				}
			}
			return resultFriends;
		}
		
		
		protected void onFriendsLoaded(List<FriendItem> friends) {
			
		}
		
		
		/**
		 * The cast holds because callers pass a String[] as the whole varargs array, as
		 * queryFriendByUid does.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return queryFriends((String[]) params);
		}
		
		
		/**
		 * Runs on the main thread, so overriders of onFriendsLoaded may post to mHandler or touch
		 * views directly.
		 */
		@Override
		protected void onPostExecute(Object result) {
			onFriendsLoaded((List<FriendItem>) result);
		}
		
		
		private WeakReference<Context>	contextRef;
		
		
		/**
		 * Only a weak reference is kept, so a running search does not hold the context alive;
		 * queryFriends returns null once it is gone.
		 */
		public FriendSearchTask(Context context) {
			contextRef = new WeakReference<Context>(context);
		}
		
	}
	
	/**
	 * Timer whose thread sends MSG_TICK; created by startCountdown and cancelled and cleared by
	 * stopCountdown, which every error path calls.
	 */
	private Timer			mTimer			= null;
	private Dialog			mDialog			= null;
	
	
	private View			mRootView		= null;
	private AccountStore	mAccount		= null;
	private ApiRequest		mRequest		= null;
	/**
	 * Command chosen at creation; restored from saved state and passed back as the cmdId of every
	 * onResult2 call.
	 */
	private int				mReqCmdId		= -1;
	/**
	 * Request data from the arguments; several response listeners return it, or its first entry,
	 * as the result payload.
	 */
	private String[]		mDataArray		= null;
	/**
	 * Set only between onResume and onPause; the handler shows errors and delivers results only
	 * while it is true.
	 */
	private boolean			mResumed		= false;
	/**
	 * Seconds left before a timeout error; decremented only by ticks that arrive while the pending
	 * queue is empty.
	 */
	private int				mTimeoutSeconds	= 0;
	private int				mResultLater	= -1;
	
	/**
	 * FIFO of follow-up jobs; the head stays in the list while its task runs and is removed only
	 * when that task reports back, so getPendingCount stays above zero until all are done.
	 */
	private ArrayList<PendingItem>	mPendingItems	= null;
	
	/**
	 * The user built by a login response; an icon upload listener updates its picture URL after
	 * the result has been posted.
	 */
	private Object					mCurrentUser	= null;
	
	/**
	 * Kept in a field so the friend-sync task's callback stays reachable while the task runs.
	 */
	private FriendSyncTask.ResultListener	mSyncListener	= null;
	
	/**
	 * Serialises all outcomes onto the handler's thread; messages that cannot be handled yet are
	 * re-posted one second later rather than dropped.
	 */
	private Handler			mHandler		= new Handler() {
		
												@Override
												public void handleMessage(Message msg) {
													// While follow-up items are pending the countdown is
													// frozen, so slow background sync after a successful
													// login never turns into a timeout.
													if (msg.what == MSG_TICK) {
														// Example: with mTimeoutSeconds at 120 and an empty
														// queue, the 120th tick brings it to 0, stops the
														// timer and raises RESULT_TIMEOUT.
														if (getPendingCount() <= 0) {
															mTimeoutSeconds--;
															if (mTimeoutSeconds <= 0) {// 超时了，这里应该算是超时
																stopCountdown();
																scheduleErrorMessage(RESULT_TIMEOUT, "", 0);
															}
														}
													} else if (msg.what == MSG_ERROR) {// 错误信息发生
														if (mResumed) {// 非每次都是onResume的时候都可以显示错误，所以当onPause的时候，延迟几秒，看看onResume的状态
															showErrorDialog(msg.arg1, (String) msg.obj);
														} else { // onpause的时候，稍后继续发送此信息
															scheduleErrorMessage(msg.arg1, (String) msg.obj, 1000);
														}
													} else if (msg.what == MSG_RESULT) {// 成功返回信息发生
														// 如果有Pending雲端朋友資料同步，應該最後才回報結果
														if (mResumed && getPendingCount() <= 0) {// 非每次都是onResume的时候都可以显示结果
															deliverResult(msg.arg1, msg.obj);
														} else { // onpause的时候，稍后继续发送此信息
															postDelayedResult(msg.arg1, msg.obj, 1000);
														}
													}
												}
												
											};
	
	static {
		PENDING_UPDATE_PIC = 0x01;
		PENDING_SYNC_FRIENDS = 0x02;
	}
	
	
	/**
	 * Accepts the friend request from the numeric uid in mDataArray[0]; a non-numeric uid makes
	 * Long.valueOf throw before any request is built. Success returns that uid string as the
	 * payload.
	 */
	private void acceptFriend(String uid) {
		Logger.verbose(TAG, "MAFriendAccept , uid target -> " + uid);
		mRequest = ApiRequest2.acceptFriend(Long.valueOf(uid), new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							postDelayedResult(RESULT_OK, mDataArray[0], 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					if (error.code == 3) { // 由于已经是朋友接受的时候，会产生这个错误，所以这里设置为OK
						postDelayedResult(RESULT_OK, mDataArray[0], 0);
					} else {
						scheduleErrorMessage(error.code, error.toString(), 0);
					}
				}
				
			}
		});
		// A null request means no call was started; the error reported then depends on whether the
		// current access token is usable, giving code 6 or code 10, and this same fallback recurs
		// in every request method below.
		if (mRequest != null) {
			mRequest.executeAsync();
			
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	/**
	 * Creates the list on first use and ignores null items; items run in the order added.
	 */
	private void addPendingItem(PendingItem item) {
		if (mPendingItems == null) {
			mPendingItems = new ArrayList<PendingItem>();
		}
		if (item != null) {
			mPendingItems.add(item);
		}
	}
	
	
	/**
	 * Looks for a ResultCallback on the parent fragment first and only then on the activity; the
	 * dialog is dismissed even when neither implements it, so the result is then lost silently.
	 */
	private void deliverResult(int reqCode, Object payload) {
		Object parent = getParentFragment();
		if (parent instanceof ResultCallback) {
			((ResultCallback) parent).onResult2(mReqCmdId, reqCode, payload);
		} else {
			parent = getActivity();
			if (parent != null && parent instanceof ResultCallback) {
				((ResultCallback) parent).onResult2(mReqCmdId, reqCode, payload);
			}
		}
		mDialog.dismiss();
	}
	
	
	/**
	 * Requests a password reset for the given account and returns that account as the payload on
	 * success.
	 */
	private void forgotPassword(final String account) {
		Logger.verbose(TAG, "MAForgotPwd -> " + account);
		
		mRequest = ApiRequest2.resetPassword(account, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							postDelayedResult(RESULT_OK, account, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					// Any transport or API error becomes the RESULT_FORGOT_PASSWORD_FAILED result
					// rather than an error dialog, so the caller decides how to report it.
					postDelayedResult(RESULT_FORGOT_PASSWORD_FAILED, account, 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
			
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
		
	}
	
	
	/**
	 * Returns 0 both for a list never created and for an emptied one.
	 */
	private int getPendingCount() {
		if (mPendingItems != null && mPendingItems.size() > 0) {
			return mPendingItems.size();
		}
		return 0;
	}
	
	
	/**
	 * Logs in with the stored account email and the Base64-decoded stored credential; mAccount is
	 * loaded in onCreateDialog, so this must run after it.
	 */
	private void loginRequest() {
		Logger.verbose(TAG, "MALogin ->  ");
		
		// On success builds a FriendItem from the response and posts it as the payload; optional
		// fields that fail to parse are skipped one group at a time, while a missing "uid" or a
		// bad "app_account" block fails the whole response as an internal error.
		mRequest = ApiRequest2.loginWithEncryptedPassword(mAccount.email, UiUtils.decodeBase64(mAccount.encodedName), new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							FriendItem user = new FriendItem();
							
							user.uid = json.getLong("uid");
							try {
								user.userName = json.getString("user_name");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								JSONObject settings = json.getJSONObject("settings");
								if (settings != null) {
									user.sharingPermission = settings.getInt("sharing_permission");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								user.userPicUrl = json.getString("user_icon_url");
								
								PalStickerCache.ImageLoadTask userPicTask = new PalStickerCache.ImageLoadTask(getActivity(), user.uid, null);// 获取用户档案的用户图象
								try {
									// get() blocks this callback until the picture task finishes,
									// so the user's picture is fetched before the result is
									// posted; interruption or task failure is only printed.
									userPicTask.execute(user.userPicUrl).get();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								if (json.has("alias")) {
									user.alias = json.getString("alias");
								}
								if (json.has("intro")) {
									user.intro = json.getString("intro");
								}
								if (json.has("region")) {
									user.region = json.getString("region");
								}
								if (json.has("blog_url")) {
									user.personalUrl = json.getString("blog_url");
								}
							} catch (Exception e) {
							}
							// The two recognised app types set accType to 2 or 3; any other type
							// leaves accType unchanged but still copies the third-party user id.
							if (json.has("app_account")) {
								JSONObject accountObj = json.getJSONObject("app_account");
								if (accountObj != null) {
									String appType = accountObj.getString("app_type");
									if (appType.equalsIgnoreCase("fb")) {
										user.accType = 2;
									} else if (appType.equalsIgnoreCase("google")) {
										user.accType = 3;
									}
									user.thirdPartyId = accountObj.getString("user_id");
								}
							}
							postDelayedResult(RESULT_OK, user, 0);
							
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
		
	}
	
	
	/**
	 * Logout succeeds locally in most cases: the response listener clears cached pal data and
	 * posts RESULT_OK whether or not the server reported an error.
	 */
	private void logoutRequest() {
		Logger.verbose(TAG, "MALogout -> ");
		
		mRequest = ApiRequest2.logout(new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					// The body is read but not inspected; the outcome does not depend on it.
					response.getJson();
				}
				try {
					if (getActivity() != null) {
						PalStickerCache.clearPalData(getActivity());
						postDelayedResult(RESULT_OK, null, 0);
					}
				} catch (Exception ep) {
					
				}
				
			}
		});
		// Without a request, a usable token yields error 10, while a missing or unusable token is
		// treated as offline and clears local data directly.
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token != null && token.isUsable()) {
				scheduleErrorMessage(10, "", 0);
			} else {// 离线的情况，直接清除本地资料
				try {
					if (getActivity() != null) {
						PalStickerCache.clearPalData(getActivity());
						postDelayedResult(RESULT_OK, null, 0);
					}
				} catch (Exception ep) {
					
				}
			}
		}
	}
	
	
	/**
	 * Binds an account from mDataArray[0] and mDataArray[1] with defaults and a gender id in
	 * mDataArray[2]; on success it queues friend sync, a profile update and, if needed, a picture
	 * upload before posting the user.
	 */
	private void oneStepLoginRequest() {
		Logger.verbose(TAG, "MAOneStepLogin ->  ");
		
		AppAccount appAccount = AppAccount.getInstance(getActivity());
		String langString = PalStickerCache.getPalDisplayName(getActivity());
		// Defaults to 1 when the entry is missing or not a number. Example: "2" gives female,
		// while "x", "1" or "-1" give male.
		int genderId = 1;
		try {
			genderId = Integer.valueOf(mDataArray[2]);
		} catch (Exception ep) {
			
		}
		boolean isMale = (genderId == 1 || genderId == -1);
		XorMask.Gender gender = (isMale) ? XorMask.Gender.MALE : XorMask.Gender.FEMALE;
		mRequest = ApiRequest2.bindAccountWithDefaults(mDataArray[0], mDataArray[1], langString, gender, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					// Local account data supplies the user name and gender, and its user id is
					// replaced from the response below.
					AccountStore accData = AccountStore.load(getActivity());
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							FriendItem user = new FriendItem();
							PendingItem item = null;
							user.uid = json.getLong("uid");
							try {
								if (json.has("region")) {
									user.region = json.getString("region");
								}
							} catch (Exception e) {
							}
							// Overwrites any server region with the device region; the later block
							// sets the server region again when present, so the final value is the
							// server's region if sent, otherwise the device's.
							user.region = DeviceInfo.getRegion(getContext());
							// The sync item holds the same FriendItem object, so fields filled in
							// below are visible when the item runs.
							item = new PendingItem(PENDING_SYNC_FRIENDS, user);
							addPendingItem(item);
							user.userName = accData.userName;
							if (TextUtils.isEmpty(user.userName)) {
								user.userName = getActivity().getString(R.string.account_name_def);
							}
							user.gender = accData.gender;
							// Separate object sent by the queued profile update; a field cleared
							// to "" or -1 below is one the server already has, as the existing
							// comment on sharing permission notes for that field.
							FriendItem settingUser = new FriendItem();
							settingUser.uid = json.getLong("uid");
							settingUser.userName = user.userName;
							settingUser.gender = user.gender;
							settingUser.sharingPermission = user.sharingPermission;
							
							// 先清空user_id，再从服务器的结果重新获取
							accData.userId = "";
							// Saved empty first, so a response without a usable "user_id" leaves
							// no stale id in storage.
							AccountStore.save(getActivity(), accData);
							try {
								String tempID = json.getString("user_id");
								if (!tempID.isEmpty()) {
									accData.userId = tempID;
									AccountStore.save(getActivity(), accData);
								}
							} catch (JSONException e) {
							}
							try {
								user.userName = json.getString("user_name");
								// The server already has a name, so the queued update sends an
								// empty one.
								settingUser.userName = "";
							} catch (JSONException e) {
							}
							try {
								JSONObject settings = json.getJSONObject("settings");
								if (settings != null) {
									user.sharingPermission = settings.getInt("sharing_permission");
									// 这里先将提交发送标志拿掉
									settingUser.sharingPermission = -1;
								}
							} catch (JSONException e) {
							}
							try {
								user.userPicUrl = json.getString("user_icon_url");
								
								PalStickerCache.ImageLoadTask userPicTask = new PalStickerCache.ImageLoadTask(getActivity(), user.uid, null);
								// 获取用户档案的用户图象
								try {
									userPicTask.execute(user.userPicUrl).get();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								if (json.has("alias")) {
									user.alias = json.getString("alias");
								}
								if (json.has("intro")) {
									user.intro = json.getString("intro");
								}
								if (json.has("region")) {
									user.region = json.getString("region");
								}
								if (json.has("blog_url")) {
									user.personalUrl = json.getString("blog_url");
								}
							} catch (Exception e) {
							}
							// Queue order is friend sync, then profile update, then the optional
							// picture upload; processNextPending runs them one at a time in that
							// order.
							item = new PendingItem(RequestProgressDialog.PENDING_UPDATE_PROFILE, settingUser);
							addPendingItem(item);
							// Only when the server has no picture URL is a locally cached sticker
							// for the account type and SNS id stored under the new uid and queued
							// for upload; if none is found no picture item is added.
							if (user.userPicUrl != null && !user.userPicUrl.isEmpty()) {
							} else {
								Bitmap newBM = PalStickerCache.loadStickerBitmap(RequestProgressDialog.this.getActivity(), accData.accountType, accData.snsId);
								if (newBM != null) {
									PalStickerCache.saveStickerBitmap(getActivity(), newBM, String.valueOf(user.uid), false);
									item = new PendingItem(RequestProgressDialog.PENDING_UPDATE_PIC, newBM);
									addPendingItem(item);
								}
							}
							
							// Starts the head item now; the RESULT_OK posted below is held by the
							// handler until the queue is empty.
							processNextPending();
							
							// Set before posting so a later picture upload response can put its
							// URL into this same object.
							mCurrentUser = user;
							postDelayedResult(RESULT_OK, user, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
		
		Logger.verbose(TAG, "MAOneStepLogin End ->  ");
		
	}

	/**
	 * Logs in with the app's stored login name, a default male gender and the device region; like
	 * the one-step login it queues follow-up work before posting the user.
	 */
	private void quickLoginRequest() {
		Logger.verbose(TAG, "MAQuickLogin ->  ");
		
		final AppAccount appAccount = AppAccount.getInstance(getActivity());
		
		XorMask.Gender defGender = XorMask.Gender.MALE;
		String deviceRegion = DeviceInfo.getRegion(getContext());
		// The three empty strings are passed as is to the quick-experience call.
		mRequest = ApiRequest2.loginQuickExperience(appAccount.getLoginName(), defGender, "", "", "", deviceRegion, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					AccountStore accData = AccountStore.load(getActivity());
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							FriendItem user = new FriendItem();
							PendingItem item = null;
							user.uid = json.getLong("uid");

							try {
								if (json.has("region")) {
									user.region = json.getString("region");
								} else {
									// 在没有返回的情况下，预测设备的地点
									user.region = DeviceInfo.getRegion(getContext());
								}
							} catch (Exception e) {
							}
							// Friend sync is always queued first on success, keyed by the uid just
							// read.
							item = new PendingItem(PENDING_SYNC_FRIENDS, user);
							addPendingItem(item);
							
							try {
								if (json.has("user_name")) {
									user.userName = json.getString("user_name");
								} else {
									user.userName = appAccount.getLoginName();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (TextUtils.isEmpty(user.userName)) {
								user.userName = getActivity().getString(R.string.account_name_def);
							}
							user.gender = accData.gender;
							
							FriendItem settingUser = new FriendItem();
							settingUser.uid = json.getLong("uid");
							// Empty name and gender -1 are the values this code uses to send
							// neither field in the queued profile update.
							settingUser.userName = "";
							settingUser.gender = -1;
							settingUser.sharingPermission = user.sharingPermission;
							// 没有取得服务器的设定时，需要提交一次档案更新
							boolean needProfileUpdate;
							// A response without a settings object, or with one that fails to
							// parse, queues a profile update so that the default sharing
							// permission gets sent.
							try {
								JSONObject settings = json.getJSONObject("settings");
								if (settings != null) {
								
									user.sharingPermission = settings.getInt("sharing_permission");
									// 这里先将提交发送标志拿掉
									settingUser.sharingPermission = -1;
									needProfileUpdate = false;
								} else {
									needProfileUpdate = true;
								}
							} catch (JSONException e) {
								needProfileUpdate = true;
							}
							try {
								user.userPicUrl = json.getString("user_icon_url");
								
								PalStickerCache.ImageLoadTask userPicTask = new PalStickerCache.ImageLoadTask(getActivity(), user.uid, null);
								// 获取用户档案的用户图象
								try {
									userPicTask.execute(user.userPicUrl).get();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} catch (ExecutionException e) {
									e.printStackTrace();
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								if (json.has("alias")) {
									user.alias = json.getString("alias");
								}
								if (json.has("intro")) {
									user.intro = json.getString("intro");
								}
								if (json.has("region")) {
									user.region = json.getString("region");
								}
								if (json.has("blog_url")) {
									user.personalUrl = json.getString("blog_url");
								}
							} catch (Exception e) {
							}
							if (json.has("app_account")) {
								JSONObject accountObj = json.getJSONObject("app_account");
								if (accountObj != null) {
									String appType = accountObj.getString("app_type");
									if (appType.equalsIgnoreCase("fb")) {
										user.accType = 2;
									} else if (appType.equalsIgnoreCase("google")) {
										user.accType = 3;
									}
									user.thirdPartyId = accountObj.getString("user_id");
								}
							} else if (json.has("value1") && json.has("value2")) {
								// Without an app account, the returned "value1" and "value2" are
								// kept as the quick account's credentials and accType becomes 4;
								// missing "user_id" or "app_type" in the app account block fails
								// the whole response.
								user.quickAccount = json.getString("value1");
								user.quickPwd = json.getString("value2");
								user.accType = 4;
							}
							// Added after the sync item, so it runs second.
							if (needProfileUpdate) {
								item = new PendingItem(RequestProgressDialog.PENDING_UPDATE_PROFILE, settingUser);
								addPendingItem(item);
							}
							// With only the sync item queued, the profile update is skipped and
							// the result waits just for friend sync.
							processNextPending();
							
							mCurrentUser = user;
							postDelayedResult(RESULT_OK, user, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
		
	}
	
	
	/**
	 * Deletes the server account and, only on result 0, clears cached pal data; the success
	 * payload is the boxed integer 0.
	 */
	private void deleteAccountRequest() {
		Logger.verbose(TAG, "MADeleteAccount -> ");
		
		mRequest = ApiRequest2.deleteAccount(new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							PalStickerCache.clearPalData(getActivity());
							
							postDelayedResult(RESULT_OK, 0, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
		
	}
	
	
	/**
	 * Delivery is decided later by the handler, which may re-post the message several times; the
	 * handler is null after onDestroy, so later results are dropped.
	 */
	private void postDelayedResult(int reqCode, Object data, long delayMilli) {
		if (mHandler != null) {
			Message getMsg = new Message();
			getMsg.what = MSG_RESULT;
			getMsg.arg1 = reqCode;
			getMsg.obj = data;
			mHandler.sendMessageDelayed(getMsg, delayMilli);
		}
	}
	
	
	/**
	 * Starts only the head item and returns true, or returns false on an empty queue. Each kind
	 * ends by removing the head and calling this again, so items run strictly one after another
	 * until the queue drains.
	 */
	private boolean processNextPending() {
		if (mPendingItems != null && mPendingItems.size() > 0) {
			PendingItem item = mPendingItems.get(0);
			// Friend sync finishes through the listener, which advances the queue whatever result
			// code it receives.
			if (item.type == PENDING_SYNC_FRIENDS) {
				mSyncListener = new FriendSyncTask.ResultListener() {
					
					@Override
					public void onResult(int resultCode) {
						removeFirstPending();
						processNextPending();
					}
				};
				FriendItem qItem = (FriendItem) item.payload;
				FriendSyncTask task = new FriendSyncTask(getContext(), mSyncListener);
				// From API level 11 this uses the thread pool executor so the sync runs alongside
				// other AsyncTasks instead of waiting behind them on the serial executor.
				if (Build.VERSION.SDK_INT >= 11) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(qItem.uid));
				} else {
					task.execute(String.valueOf(qItem.uid));
				}
			} else if (item.type == PENDING_UPDATE_PIC) {
				// The item's status is set by the upload listener when a request exists.
				ApiRequest tempR = updateUserPicRequest((Bitmap) item.payload);
				// A null request drops the item and moves on to the next one, so the queue can
				// still drain and deferred results are delivered.
				if (tempR == null) {
					removeFirstPending();
					processNextPending();
					return true;
				}
				tempR.executeAsync();
			} else if (item.type == PENDING_UPDATE_PROFILE) {
				// Passes no password, so the update touches only name, gender and sharing
				// permission.
				FriendItem qItem = (FriendItem) item.payload;
				ApiRequest tempR = updateUserProfileRequest(qItem.userName, AccountStore.toGender(qItem.gender), null, qItem.sharingPermission);
				if (tempR == null) {
					removeFirstPending();
					processNextPending();
					return true;
				}
				tempR.executeAsync();
			}
			// Returning true means an item was started or skipped, not that it has finished.
			return true;
		}
		return false;
	}
	
	
	/**
	 * Looks up friends for the uid and posts the list as RESULT_OK; a search whose context was
	 * collected posts null, still as RESULT_OK.
	 */
	private void queryFriendByUid(String uid) {
		Logger.verbose(TAG, "MAFriendUnFriend , query uid target -> " + uid);
		FriendSearchTask searchTask = new FriendSearchTask(getActivity()) {
			
			@Override
			protected void onFriendsLoaded(List<FriendItem> friends) {
				postDelayedResult(RESULT_OK, friends, 0);
			}
		};
		if (Build.VERSION.SDK_INT >= 11) {
			// The String[] is passed as the varargs array itself, matching the cast in
			// doInBackground.
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{uid});
		} else {
			searchTask.execute(new String[]{uid});
		}
		
	}
	
	
	/**
	 * Parse failures in the listeners all surface as RESULT_INTERNAL_ERROR with the exception text
	 * as the message.
	 */
	private void reportErrorMessage(String errMsg) {
		scheduleErrorMessage(RESULT_INTERNAL_ERROR, errMsg, 0);
	}
	
	
	/**
	 * Expects a non-empty list; the listeners that call it only run after an item was started.
	 */
	private void removeFirstPending() {
		if (mPendingItems != null) {
			mPendingItems.remove(0);
		}
	}
	
	
	/**
	 * Sends a friend request to the numeric uid in mDataArray[0]; an earlier request already sent
	 * is reported as RESULT_ALREADY_REQUESTED, through either result code 2 or error code 2.
	 */
	private void requestBeFriend(String uid) {
		Logger.verbose(TAG, "MAReqBeFriend , uid target -> " + uid);
		
		mRequest = ApiRequest2.requestFriend(Long.valueOf(uid), new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							postDelayedResult(RESULT_OK, mDataArray[0], 0);
						} else if (resultCode == 2) {
							postDelayedResult(RESULT_ALREADY_REQUESTED, mDataArray[0], 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					if (error.code == 2) {
						postDelayedResult(RESULT_ALREADY_REQUESTED, mDataArray[0], 0);
					} else {
						scheduleErrorMessage(error.code, error.toString(), 0);
					}
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
			
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	/**
	 * Stops the countdown first so a timeout cannot follow an error that is already being
	 * reported. The long code is narrowed to int for arg1, so codes outside the int range do not
	 * keep their value.
	 */
	private void scheduleErrorMessage(long errCode, String obj, long delayMilli) {
		stopCountdown();
		if (mHandler != null) {
			Message getMsg = new Message();
			getMsg.what = MSG_ERROR;
			getMsg.arg1 = (int) errCode;
			getMsg.obj = obj;
			mHandler.sendMessageDelayed(getMsg, delayMilli);
		}
	}
	
	
	/**
	 * Maps the code to a message through the table, taking the first match and otherwise a generic
	 * message, then lets a few codes override it by command. Example: code 9 during REQ_LOGIN
	 * shows the account-blocked text, while code 9 during REQ_LOGOUT has no table entry and shows
	 * the generic one.
	 */
	private void showErrorDialog(long errCode, String errMsg) {
		int[][] errConvertMessage = new int[][]{
			{5, R.string.msg_fail_generic},
			{21, R.string.msg_fail_generic},
			{1, R.string.msg_fail_bad_request},
			{2, R.string.msg_fail_locate_resource},
			{3, R.string.msg_fail_resource_exist},
			{13, R.string.msg_fail_missing_authentication},
			{6, R.string.msg_fail_forbidden},
			{1000, R.string.msg_fail_tuid},
			{RESULT_NO_NETWORK, R.string.info_network_off},
			{RESULT_TIMEOUT, R.string.info_network_off},
			{RequestProgressDialog.RESULT_INTERNAL_ERROR, R.string.msg_some_thing_unknown}};
		int resMsg = R.string.msg_there_is_something_wrong;
		for (int i = 0; i < errConvertMessage.length; i++) {
			if (errConvertMessage[i][0] == errCode) {
				resMsg = errConvertMessage[i][1];
				break;
			}
		}
		// These overrides run after the table, so for code 3 during REQ_LOGIN the authentication
		// message replaces the table's resource-exists text.
		if (errCode == 7) {
			if (mReqCmdId == REQ_REQUEST_FRIEND || mReqCmdId == REQ_ACCEPT_FRIEND) {
				resMsg = R.string.msg_fail_uid_not_exist;
			}
		} else if (errCode == 9) {
			if (mReqCmdId == REQ_LOGIN || mReqCmdId == REQ_THIRD_PARTY_BIND) {
				resMsg = R.string.msg_fail_account_block;
			}
		} else if (errCode == 15) {
			if (mReqCmdId == REQ_THIRD_PARTY_BIND) {
				resMsg = R.string.msg_fail_account_block;
			}
		} else if (errCode == 3) {
			if (mReqCmdId == REQ_LOGIN) {
				resMsg = R.string.item_comment_update_need_authentication;
			}
		}
		// getString needs the fragment attached; the handler only calls this while resumed.
		String strMsg = getString(resMsg);
		FragmentManager fm = getChildFragmentManager();
		MessageDialog dialog =  (MessageDialog)fm.findFragmentByTag("DIALOG_ERROR");
        // An error dialog already showing is left as is, so repeated errors do not stack; its
        // request code is the error code, which onPositive and onNegative later post as the
        // result.
        if (dialog == null) {
        	dialog = MessageDialog.newInstance((int)errCode, R.drawable.ic_launcher, getString(R.string.app_name), strMsg, getString(android.R.string.ok), null);
        	dialog.show(fm, "DIALOG_ERROR");
        }
	}
	
	
	@Override
	public void onActivityResult(int cmdId, int resultCode, Intent data) {
		
	}
	
	
	/**
	 * Shows the text only when non-empty; null or "" leaves the message view as the layout defines
	 * it.
	 */
	public void showMessage(String msg) {
		if (msg != null && msg.length() > 0) {
			mRootView.findViewById(com.facebook.common.R.id.message).setVisibility(View.VISIBLE);
			TextView message = (TextView) mRootView.findViewById(com.facebook.common.R.id.message);
			message.setText(msg);
			message.invalidate();
		}
	}
	
	
	/**
	 * Each call replaces mTimer without cancelling an earlier timer, so it is started once, from
	 * onCreateDialog, and stopped through stopCountdown.
	 */
	private void startCountdown() {
		mTimer = new Timer();
		
		TimerTask task = new TimerTask() {
			
			@Override
			public void run() {
				Message getMsg = new Message();
				getMsg.what = MSG_TICK;
				mHandler.sendMessage(getMsg);
				
			}
		};
		mTimer.schedule(task, 0, 1000);// 开始定时器，每秒触发一次timer task
		
	}
	
	
	/**
	 * Safe to call repeatedly; clearing the field lets a later start create a fresh timer.
	 */
	private void stopCountdown() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	
	/**
	 * Creates an account from mDataArray: user id, Base64-encoded password, name and gender code,
	 * in that order; the log masks the password.
	 */
	private void thirdPartyBindRequest() {
		Logger.verbose(TAG, "MA3rdBind , userId ->" + mDataArray[0] + "\npasswd -> " + (mDataArray[1] == null ? null : "***") + "\nname -> " + mDataArray[2] + "\ngender -> " + XorMask.Gender.fromCode(mDataArray[3]));
		
		mRequest = ApiRequest2.createAccount(mDataArray[0], UiUtils.decodeBase64(mDataArray[1]), mDataArray[2], XorMask.Gender.fromCode(mDataArray[3]), new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							// The caller receives the same array it supplied, not data from the
							// response.
							postDelayedResult(RESULT_OK, mDataArray, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	/**
	 * Builds the spinner dialog and immediately starts the request, so creating the dialog is what
	 * triggers the network call.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = getActivity();
		mAccount = AccountStore.load(context);
		
		String message = context.getString(R.string.msg_action_capping);
		
		// Arguments are read first and saved state second, so after recreation the saved command
		// and data win.
		Bundle args = getArguments();
		if (args != null) {
			message = args.getString("message");
			mReqCmdId = args.getInt("m_reqCmdId");
			mDataArray = args.getStringArray("m_dataArray");
		}
		
		// The timeout restored here is overwritten by the default below, so a recreated dialog
		// counts a full two minutes again.
		if (savedInstanceState != null) {
			
			mTimeoutSeconds = savedInstanceState.getInt("mTimeoutSeconds");
			mResultLater = savedInstanceState.getInt("mResultLater");
			mReqCmdId = savedInstanceState.getInt("m_reqCmdId");
			mDataArray = savedInstanceState.getStringArray("m_dataArray");
			
		}
		
		// The layout must contain the animated circle view with an AnimationDrawable background,
		// or the cast below fails.
		mRootView = getActivity().getLayoutInflater().inflate(R.layout.scst_fragment_activity_indicator, null);
		mDialog = new Dialog(getActivity(), R.style.TransparentProgressDialog);
		
		mDialog.setTitle(null);
		mDialog.setContentView(mRootView);
		ImageView spinnerImage = (ImageView) mRootView.findViewById(R.id.animated_circle);
		AnimationDrawable spinnerImageAnim = (AnimationDrawable) spinnerImage.getBackground();
		spinnerImageAnim.start();
		
		// 请求线上服务器计时
		mTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
		
		showMessage(message);
		
		// 这里为离线的情况，发送没有联网的错误
		if (!AppUtils.isNetworkConnected(getActivity())) {
			scheduleErrorMessage(RequestProgressDialog.RESULT_NO_NETWORK, "", 0);
		} else {// 在线的情况，进行线上请求
				// 开始计时，判断是否超时的情况
			startCountdown();
			// The countdown starts first so that time spent by a slow request counts toward the
			// timeout.
			dispatchRequest();
		}
		// Returned non-cancelable because newInstance called setCancelable(false), so only a
		// result or error dismisses it.
		return mDialog;
	}
	
	
	/**
	 * Stopping the timer and clearing the queued handler messages keeps ticks, deferred results
	 * and re-posted errors from reaching a destroyed fragment. Dropping the handler keeps results
	 * that arrive later from being posted and re-posted forever.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopCountdown();
		
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		
	}
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	
	/**
	 * Both buttons of the error dialog end the request the same way: its request code, the
	 * original error code, becomes the result passed to onResult2.
	 */
	@Override
	public void onNegative(int requestCode) {
		postDelayedResult(requestCode, null, 0);
	}
	
	
	/**
	 * Results and errors arriving from now on are re-posted every second until onResume sets the
	 * flag again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		mResumed = false;
	}
	
	
	@Override
	public void onPositive(int requestCode) {
		postDelayedResult(requestCode, null, 0);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		mResumed = true;
	}
	
	
	/**
	 * Uses the same keys as the arguments, so onCreateDialog restores the command and data under
	 * either source.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mTimeoutSeconds", mTimeoutSeconds);
		outState.putInt("mResultLater", mResultLater);
		
		outState.putInt("m_reqCmdId", mReqCmdId);
		outState.putStringArray("m_dataArray", mDataArray);
		
	}
	
	
	/**
	 * Checks the network again because it may drop between creation and dispatch; a command with
	 * no branch posts RESULT_INVALID_REQUEST as a result.
	 */
	private void dispatchRequest() {
		if (!AppUtils.isNetworkConnected(getActivity())) {
			scheduleErrorMessage(RequestProgressDialog.RESULT_NO_NETWORK, "", 0);
			return;
		}
		if (mReqCmdId == REQ_LOGIN) {
			loginRequest();
		} else if (mReqCmdId == REQ_ONE_STEP_LOGIN) {
			oneStepLoginRequest();
		} else if (mReqCmdId == REQ_THIRD_PARTY_BIND) {
			thirdPartyBindRequest();
		} else if (mReqCmdId == REQ_THIRD_PARTY_LINK) {
			thirdPartyLinkRequest();
		} else if (mReqCmdId == REQ_LOGOUT) {
			logoutRequest();
		} else if (mReqCmdId == REQ_QUICK_LOGIN) {
			quickLoginRequest();
		} else if (mReqCmdId == REQ_UPDATE_PROFILE) {
			updateProfileRequest();
		} else if (mReqCmdId == REQ_UPDATE_USER_PIC) {
			// The data entry is a file path decoded by updateUserPic.
			updateUserPic(mDataArray[0]);
		} else if (mReqCmdId == REQ_FORGOT_PASSWORD) {
			forgotPassword(mDataArray[0]);
		} else if (mReqCmdId == REQ_DELETE_ACCOUNT) {
			deleteAccountRequest();
		} else if (mReqCmdId == REQ_REQUEST_FRIEND) {
			requestBeFriend(mDataArray[0]);
		} else if (mReqCmdId == REQ_ACCEPT_FRIEND) {
			acceptFriend(mDataArray[0]);
		} else if (mReqCmdId == REQ_UNFRIEND) {
			unfriend(mDataArray[0]);
		} else if (mReqCmdId == REQ_QUERY_FRIEND) {
			queryFriendByUid(mDataArray[0]);
		} else {
			postDelayedResult(RESULT_INVALID_REQUEST, null, 0);
		}
	}
	
	
	/**
	 * Links a third-party account given by app type in mDataArray[0] and user id in mDataArray[1];
	 * success returns the same data array.
	 */
	private void thirdPartyLinkRequest() {
		Logger.verbose(TAG, "MA3rdLinkQuickAcc , appType ->" + mDataArray[0] + "\nuserId -> " + mDataArray[1]);
		
		mRequest = ApiRequest2.bindAppAccount(mDataArray[0], mDataArray[1], new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							postDelayedResult(RESULT_OK, mDataArray, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	/**
	 * Removes the friend with the numeric uid in mDataArray[0] and returns that uid on success.
	 */
	private void unfriend(String uid) {
		Logger.verbose(TAG, "MAFriendUnFriend , uid target -> " + uid);
		
		mRequest = ApiRequest2.unfriend(Long.valueOf(uid), new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							postDelayedResult(RESULT_OK, mDataArray[0], 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					if (error.code == 3) { // 由于已经是OK，但依然触发取消，所以这里设置为OK
						postDelayedResult(RESULT_OK, mDataArray[0], 0);
					} else {
						scheduleErrorMessage(error.code, error.toString(), 0);
					}
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
			
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	/**
	 * Sends the full profile from mDataArray[0] to [7]; entry 1 is a gender code, entry 2 is
	 * Base64-decoded, and entry 3 must parse as an integer or Integer.valueOf throws before a
	 * request exists.
	 */
	private void updateProfileRequest() {
		// The device's timezone offset in seconds is sent with each profile update.
		int timeOffset = (int) PalStickerCache.getTimezoneOffsetSeconds();
		mRequest = ApiRequest2.updateUserProfile(mDataArray[0], XorMask.Gender.fromCode(mDataArray[1]), UiUtils.decodeBase64(mDataArray[2]), Integer.valueOf(mDataArray[3]), mDataArray[4], mDataArray[5], mDataArray[6], mDataArray[7], timeOffset, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							postDelayedResult(RESULT_OK, mDataArray, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	private ApiRequest updateUserPicRequest(Bitmap newBM) {
		Logger.verbose(TAG, "getUpdateUserPicIgnoreResult -> ");
		if (newBM != null) {
			return ApiRequest2.updateUserIcon(newBM, new ApiRequest.ResponseListener() {
				
				@Override
				public void onResponse(ApiResponse response) {
					// Assumes the head of the queue is the picture item that started this upload;
					// it records the outcome on that item, then removes it and starts the next
					// one.
					final PendingItem currentItem = mPendingItems.get(0);
					ApiError error = response.getError();
					if (error == null) {
						Logger.verbose(TAG, "updateUserPicIgnoreResult onCompleted OK");
						JSONObject json = response.getJson();
						try {
							long resultCode = json.getLong("result");
							if (resultCode == 0) {
								String imageUrl = json.getString("user_icon_url");
								if (mCurrentUser != null && mCurrentUser instanceof FriendItem) {
									FriendItem qFriend = (FriendItem) mCurrentUser;
									qFriend.userPicUrl = imageUrl;
								}
							}
						} catch (Exception e) {
						}
						currentItem.status = 0;
					} else {
						Logger.verbose(TAG, "updateUserPicIgnoreResult onCompleted Error -> " + error.toString());
						currentItem.status = error.code;
					}
					removeFirstPending();
					processNextPending();
				}
			});
		}
		// Callers treat a null request as "nothing to execute" and drop the item from the head of
		// the queue.
		return null;
	}
	
	
	/**
	 * Uploads the picture stored at the given path and returns a one-element array holding the new
	 * picture URL.
	 */
	private void updateUserPic(String strPicFile) {
		Logger.verbose(TAG, "MAUpdateUserPic , pic file -> " + strPicFile);
		final String dummy = strPicFile;
		// decodeFile returns null for a missing or unreadable file; that case posts
		// RESULT_INTERNAL_ERROR as a result with the path as payload, so no error dialog is shown.
		Bitmap newBM = BitmapFactory.decodeFile(strPicFile);
		if (newBM == null) {
			Logger.verbose(TAG, "decode file failed -> " + strPicFile);
			postDelayedResult(RESULT_INTERNAL_ERROR, dummy, 0);
			return;
		}
		mRequest = ApiRequest2.updateUserIcon(newBM, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				ApiError error = response.getError();
				if (error == null) {
					JSONObject json = response.getJson();
					try {
						long resultCode = json.getLong("result");
						if (resultCode == 0) {
							String imageUrl = json.getString("user_icon_url");
							String[] dummyR = new String[]{imageUrl};
							postDelayedResult(RESULT_OK, (Object) dummyR, 0);
						} else {
							scheduleErrorMessage(resultCode, "", 0);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						reportErrorMessage(e.toString());
					}
				} else {
					scheduleErrorMessage(error.code, error.toString(), 0);
				}
				
			}
		});
		if (mRequest != null) {
			mRequest.executeAsync();
		} else {// 离线的情况，发送线上失败类型的错误
			NetAccessToken token = NetAccessToken.getCurrent();
			if (token == null || !token.isUsable()) {
				scheduleErrorMessage(6, "", 0);
			} else {
				scheduleErrorMessage(10, "", 0);
			}
		}
	}
	
	
	/**
	 * Builds a profile update for a queued item without executing it; processNextPending executes
	 * it and skips the item when the builder returns null.
	 */
	private ApiRequest updateUserProfileRequest(String userName, XorMask.Gender gender, String password, int sharingPermission) {
		Logger.verbose(TAG, "getUpdateUserProfileIgnoreResult -> " + userName + " gender ->" + gender + " password ->" + (password == null ? null : "***") + " sharingPermission -> " + sharingPermission);
		
		return ApiRequest2.updateProfileWithSettings(userName, gender, password, sharingPermission, new ApiRequest.ResponseListener() {
			
			@Override
			public void onResponse(ApiResponse response) {
				// Relies on the profile item still being the queue head; every outcome, success or
				// error, advances the queue so deferred login results can be delivered.
				final PendingItem currentItem = mPendingItems.get(0);
				ApiError error = response.getError();
				if (error == null) {
					Logger.verbose(TAG, "updateUserProfileIgnoreResult onCompleted OK ->");
					response.getJson();
					currentItem.status = 0;
				} else {
					Logger.verbose(TAG, "updateUserProfileIgnoreResult Error -> " + error.toString());
					currentItem.status = error.code;
				}
				
				removeFirstPending();
				processNextPending();
			}
		});
	}
	
	/**
	 * Implemented by the parent fragment or the activity to receive the command id, a RESULT_ code
	 * or server error code, and a payload whose type depends on the command.
	 */
	public static interface ResultCallback {
		
		public abstract void onResult2(int cmdId, int result, Object data);
	}
}

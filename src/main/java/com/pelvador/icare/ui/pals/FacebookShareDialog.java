/*
 * Runs one Facebook request (profile, friends, friends matched to app accounts, or photo publish)
 * behind a non-cancelable progress dialog and reports a single outcome to the parent fragment or
 * activity. onCreateDialog checks the network, starts a one-second tick countdown and calls
 * loginToFacebook, which logs in if needed and then runs startSnsRequest. Friend-id lookups
 * continue into queryFriendInfo, which asks the app server for matching accounts. Every outcome
 * goes through messageHandler, so results arrive on the handler's thread and wait while the
 * fragment is not resumed. Failures show a MessageDialog first, and its button forwards the code
 * to the caller.
 */
package com.pelvador.icare.ui.pals;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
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
import com.pelvador.icare.ui.UiUtils;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.ilib.share.sns.LinkContent;
import com.pelvador.ilib.share.sns.LoginHandler;
import com.pelvador.ilib.share.sns.PhotoContent;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.share.sns.SnsRequest;
import com.pelvador.ilib.share.sns.SnsSession;
import com.pelvador.ilib.share.sns.SnsType;
import com.pelvador.ilib.share.sns.SnsUser;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookShareDialog extends DialogFragment implements MessageDialog.MessageDialogListener {
	/**
	 * Request kinds chosen by the caller through newInstance; startSnsRequest branches on them,
	 * and the two publish kinds also ask for the publish permission flag.
	 */
	public static int REQ_NONE = 0, REQ_ABOUT_ME = 1, REQ_FRIEND_IDS = 2, REQ_FRIEND_LIST = 3, REQ_PUBLISH = 4,REQ_PUBLISH_ALT = 5;
	/**
	 * Result codes passed to ResultCallback.onResult3; failures other than RESULT_OK,
	 * RESULT_CANCELED and an unknown request are first shown in the error dialog.
	 */
	public static int RESULT_OK = 0, RESULT_ERROR = 1, RESULT_TIMEOUT = 2, RESULT_AUTH_ERROR = 3, RESULT_NO_NETWORK = 4, RESULT_CANCELED = 5, RESULT_NO_TOKEN = 6,
						RESULT_ARGUMENT_ERROR = 20, RESULT_SERVER_FAILED = 100, RESULT_DIALOG_OTHER = 1000;
	private static final String TAG = "c";
	/**
	 * Timeouts are counted in one-second ticks. The WHAT_* values tag handler messages, and the
	 * STATUS_* values record how far the login and request flow has gone.
	 */
	private static int DEFAULT_TIMEOUT_SECONDS = 60*3, SHORT_TIMEOUT_SECONDS = 90,
			WHAT_DELAYED_RESULT = 1, WHAT_RESULT = 2, WHAT_TICK = 3, STATUS_IDLE = 0, STATUS_LOGGING_IN = 1, STATUS_REQUESTING = 2;
	private View rootView;
	private Dialog dialog;
	private Timer timer;
	private int timeoutSeconds;
	private boolean resumed;
	private int resultCodeLater = -1;
	private int reqCmdId, status = STATUS_IDLE;
	private String [] friendUids;
	private String jsonData;
	private long workoutId;
	private LoginHandler snsSession;
	private SnsProvider snsManager;

	/**
	 * Results go out in two phases. WHAT_RESULT shows the error dialog, and WHAT_DELAYED_RESULT
	 * calls deliverResult. While the fragment is paused, both are re-posted every 1000 ms until
	 * onResume sets resumed.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each tick takes one second off; reaching zero ends with RESULT_TIMEOUT. A request
			// that never answers is therefore still closed.
			if(msg.what == WHAT_TICK) {
				timeoutSeconds--;
				if(timeoutSeconds<=0) {
					sendFinishDelayed(RESULT_TIMEOUT, "", 0);
				}
			} else if(msg.what == WHAT_RESULT) {
				if(resumed==false) {
					sendFinishDelayed(msg.arg1, (String) msg.obj, 1000);
				} else {
					showErrorDialog(msg.arg1, (String) msg.obj);
				}
			} else if(msg.what == WHAT_DELAYED_RESULT) {
				if(resumed==false) {
					sendResultDelayed(msg.arg1, msg.obj, 1000);
				} else {
					deliverResult(msg.arg1, msg.obj);
				}
			}
		}
	};

	/**
	 * Only the request kind and its JSON payload are stored in the arguments, so onCreateDialog
	 * can rebuild them.
	 */
	public static FacebookShareDialog newInstance(int reqCmdId, String jsonData) {
		final FacebookShareDialog frag = new FacebookShareDialog();
		final Bundle args = new Bundle();
		args.putInt("m_reqCmdId", reqCmdId);
		args.putString("m_jsonData", jsonData);
		frag.setArguments(args);
		// The dialog is not cancelable, so it closes only through deliverResult. It is kept
		// across a recreation, as its pending login and request callbacks hold this instance.
		frag.setCancelable(false);
		frag.setRetainInstance(true);

		return frag;
	}

	public interface ResultCallback {
		void onResult3(int reqCode, int resultCode, Object result);
	}

	/**
	 * The parent fragment takes precedence over the activity as receiver. If neither implements
	 * ResultCallback, the result is dropped, but the dialog is still dismissed.
	 */
	private void deliverResult(int resultCode, Object resultObj) {
		Object calledBy = getParentFragment();
		if(calledBy instanceof ResultCallback) {
			((ResultCallback)calledBy).onResult3(reqCmdId, resultCode, resultObj);

		} else {
			calledBy = getActivity();
			if(calledBy!=null && calledBy instanceof ResultCallback) {
				((ResultCallback)calledBy).onResult3(reqCmdId, resultCode, resultObj);
			}
		}
		dialog.dismiss();
	}

	/**
	 * A null handler, as set in onDestroy, drops the result silently.
	 */
	private void sendResultDelayed(int resultCode, Object resultObj, long delayed) {
		if(messageHandler!=null) {
			Message msg = new Message();
			msg.what = WHAT_DELAYED_RESULT;
			msg.arg1 = resultCode;
			msg.obj = resultObj;
			messageHandler.sendMessageDelayed(msg, delayed);
		}
	}

	/**
	 * The error code picks the notice text from NOTICE_MAPPING, or the fallback id when no row
	 * matches. The lookup by tag keeps a second error dialog from opening while one is shown.
	 */
	private void showErrorDialog(long errorCode, String errStr) {
		String notice;
		final int[][] NOTICE_MAPPING = {
			{RESULT_TIMEOUT, 2131559022},
			{RESULT_ERROR, 2131559700},
			{RESULT_AUTH_ERROR, 2131558423},
			{RESULT_NO_NETWORK, 2131559566},
			{RESULT_NO_TOKEN, 2131558423},
			{RESULT_DIALOG_OTHER, 2131558821}
		};

		int id = 2131558990;

		for(int i=0; i<NOTICE_MAPPING.length; ++i) {
			if(NOTICE_MAPPING[i][0]==errorCode) {
				id = NOTICE_MAPPING[i][1];
				break;
			}
		}

		notice = getString(id);

		final FragmentManager fm = getChildFragmentManager();
		MessageDialog md = (MessageDialog) fm.findFragmentByTag("DIALOG_MESSAGE");
		if (md == null) {
			MessageDialog.newInstance((int)errorCode, 2131165427, getString(2131558744), notice,
					getString(android.R.string.ok), null).show(fm, "DIALOG_MESSAGE");
		}
	}

	/**
	 * The countdown stops first so that a late tick cannot replace this result with
	 * RESULT_TIMEOUT.
	 */
	private void sendFinishDelayed(long resultCode, String errStr, long delayed) {
		stopTimer();
		if(messageHandler!=null) {
			Message msg = new Message();
			msg.what = WHAT_RESULT;
			msg.arg1 = (int)resultCode;
			msg.obj = errStr;
			messageHandler.sendMessageDelayed(msg, delayed);
		}
	}

	@Override
	public void onPositive(int tag) {
		sendResultDelayed(tag, null, 0);
	}

	@Override
	public void onNegative(int tag) {
		sendResultDelayed(tag, null, 0);
	}

	/**
	 * A null or empty message leaves the message view as the layout set it.
	 */
	public void setMessage2(String strMsg) {
		if(strMsg!=null && strMsg.length()>0) {
			rootView.findViewById(R.id.message).setVisibility(View.VISIBLE);
			TextView txtView = (TextView)rootView.findViewById(R.id.message);
			txtView.setText(strMsg);
			txtView.invalidate();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		snsManager = SnsProvider.getProvider(SnsType.FACEBOOK);
		snsSession = snsManager.getLoginHandler();
		snsSession.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String strMsg = getActivity().getString(2131559126);
		final Bundle args = getArguments();
		if(args!=null) {
			// A missing "message" key yields null, which setMessage2 ignores.
			strMsg = args.getString("message");
			reqCmdId = args.getInt("m_reqCmdId");
			jsonData = args.getString("m_jsonData");
		}

		// Saved state overrides the arguments. A restored status other than STATUS_IDLE skips a
		// second login, and only the countdown restarts.
		if(savedInstanceState!=null) {
			timeoutSeconds = savedInstanceState.getInt("m_timeoutSeconds");
			resultCodeLater = savedInstanceState.getInt("m_resultCodeLater");
			reqCmdId = savedInstanceState.getInt("m_reqCmdId");
			status = savedInstanceState.getInt("m_status");
			friendUids = savedInstanceState.getStringArray("m_queryUidByFbIdAry");
			jsonData = savedInstanceState.getString("m_jsonData");
			workoutId = savedInstanceState.getLong("m_workoutID");
		} else {
			timeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
		}

		int theme = 2131624107;
		rootView = getActivity().getLayoutInflater().inflate(2131361844, null);
		dialog = new Dialog(getActivity(), theme);
		dialog.setTitle(null);
		dialog.setContentView(rootView);

		ImageView logoImageView = (ImageView)rootView.findViewById(2131231100);
		AnimationDrawable frameAnimation =
				(AnimationDrawable) logoImageView.getBackground();
		frameAnimation.start();
		setMessage2(strMsg);

		// With no network, the flow ends without a login; the result waits in the handler until
		// the fragment is resumed and then shows the error dialog.
		if (!AppUtils.isNetworkConnected(getActivity())) {
			sendFinishDelayed(RESULT_NO_NETWORK, "", 0);
		} else {
			startTimer();
			if (status == STATUS_IDLE) {
				loginToFacebook();
			}
		}

		return dialog;
	}

	private void startSnsRequest(SnsSession session) {

		// Once logged in, the request gets a fresh 90-tick budget. For example, a login that took
		// 100 of the 180 ticks still leaves the request 90 seconds.
		timeoutSeconds = SHORT_TIMEOUT_SECONDS;
		if(reqCmdId==REQ_ABOUT_ME) {
			SnsRequest request = session.createRequest();
			request.getPerson(new SnsRequest.ResponseListener() {
				@Override
				public void onResponse(SnsRequest.Response response) {
					// Only a person with an image gives RESULT_OK. Otherwise nothing is posted,
					// and the countdown later ends it as RESULT_TIMEOUT.
					if(response.error==null) {
						Logger.verbose(TAG, "sendGetAboutMeRequest onCompleted OK ->"+response);
						if(response instanceof SnsRequest.PersonResponse) {
							SnsRequest.PersonResponse personResponse =  (SnsRequest.PersonResponse)response;
							SnsUser user = personResponse.person;
							if(personResponse.person!=null && user.image !=null) {
								Logger.verbose(TAG, "User Name -> "+user.name);
								Logger.verbose(TAG, "User Gender -> "+user.gender);
								sendResultDelayed(RESULT_OK, personResponse, 0);
							}
						}
					} else {
						Logger.verbose(TAG, "sendGetAboutMeRequest onCompleted Error -> " + response.error.toString());
						// SNS error code 2 is reported as an authorization failure
						sendFinishDelayed(response.error.errorCode == 2 ? RESULT_AUTH_ERROR : RESULT_ERROR, "", 0);
					}
				}
			});
		} else if(reqCmdId == REQ_FRIEND_IDS) {
			SnsRequest request = session.createRequest();
			request.getFriends(0, new SnsRequest.ResponseListener() {
				@Override
				public void onResponse(SnsRequest.Response response) {
					if(response.error==null) {
						// Each friend becomes {"app_type":"fb","user_id":id}, and friendUids keeps
						// the ids in the same order, so queryFriendInfo can pair the server's i-th
						// entry with friend i. Two friends A and B give two objects and friendUids
						// [A, B].
						List<SnsUser> friendList = new ArrayList();
						SnsRequest.FriendsResponse friendsResponse =  (SnsRequest.FriendsResponse)response;
						if(friendsResponse.friends!=null && friendsResponse.friends.size()>0) {
							friendUids = new String[friendsResponse.friends.size()];
							JSONArray array = new JSONArray();
							for(int i=0;i<friendsResponse.friends.size(); ++i) {
								SnsUser person = friendsResponse.friends.get(i);
								Logger.verbose(TAG, "person "+i+" -> "+person.toString());
								JSONObject jsonObject = new JSONObject();
								try {
									jsonObject.put("app_type", "fb");
									jsonObject.put("user_id", person.userId);
									friendUids[i] = person.userId;
								} catch (JSONException e) {
									e.printStackTrace();
								}
								array.put(jsonObject);
							}

							queryFriendInfo(array);
						} else {
							// No friends ends at once as success with an empty list, without
							// asking the server.
							sendResultDelayed(RESULT_OK, friendList, 0);
						}
					} else {
						Logger.verbose(TAG, "sendGetMyFriendsRequest onCompleted Error -> "+response.error.toString());
						sendFinishDelayed(response.error.errorCode == 2 ? RESULT_AUTH_ERROR : RESULT_ERROR, "", 0);
					}
				}
			});
		} else if(reqCmdId == REQ_FRIEND_LIST) {
			SnsRequest request = session.createRequest();
			request.getFriends(0, new SnsRequest.ResponseListener() {
				@Override
				public void onResponse(SnsRequest.Response response) {
					if(response.error==null) {
						SnsRequest.FriendsResponse friendsResponse =  (SnsRequest.FriendsResponse)response;

						// The friends list is delivered as received, and a null or empty one
						// becomes a new empty list.
						if(friendsResponse.friends!=null && friendsResponse.friends.size()>0) {
							for(int i=0;i<friendsResponse.friends.size(); ++i) {
								SnsUser person = friendsResponse.friends.get(i);
								Logger.verbose(TAG, "person "+i+" -> "+person.toString());
							}
							sendResultDelayed(RESULT_OK, friendsResponse.friends, 0);
						} else {
							List<SnsUser> friendList = new ArrayList();
							sendResultDelayed(RESULT_OK, friendList, 0);
						}
					} else {
						Logger.verbose(TAG, "sendGetMyFriendsRequest onCompleted Error -> "+response.error.toString());
						sendFinishDelayed(response.error.errorCode == 2 ? RESULT_AUTH_ERROR : RESULT_ERROR, "", 0);
					}
				}
			});


		} else if(reqCmdId == REQ_PUBLISH) {
			// Unparsable jsonData ends at once as RESULT_ARGUMENT_ERROR, as does content that
			// stays null.
			JSONObject jsonObject = null;
			try {
				jsonObject = new JSONObject(jsonData);
			} catch (JSONException e) {
				e.printStackTrace();
				sendFinishDelayed(RESULT_ARGUMENT_ERROR, "FB_RESULT_CODE_ARGUMENT_ERROR", 0);
				return;
			}


			PhotoContent content = null;
			try {
				// The payload must carry title, description, message, friendIds and filePath. A
				// missing key throws, leaves content null and ends as RESULT_ARGUMENT_ERROR below.
				// friendIds become the tagged people, and the file at filePath becomes the single
				// photo.
				String title = jsonObject.getString("title");
				String description = jsonObject.getString("description");
				String message = jsonObject.getString("message");

				List<String> tags = new ArrayList();
				JSONArray httpJsonArray = jsonObject.getJSONArray("friendIds");
				for(int i=0; i<httpJsonArray.length(); ++i) {
					tags.add(httpJsonArray.getString(i));
				}

				String filePath = jsonObject.getString("filePath");
				File file = new File(filePath);
				Uri imgUrl = Uri.fromFile(file);

				LinkContent image = new LinkContent.LinkContentBuilder()
						.setImageUrl(imgUrl)
						.build();

				content = new PhotoContent.PhotoContentBuilder()
						.setTitle(title)
						.setDescription(description)
						.setMessage(message)
						.setPeople(tags)
						.setUrl("http://www.app-vendor.example")
						.addPhoto(image)
						.build();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if(content==null) {
				sendFinishDelayed(RESULT_ARGUMENT_ERROR, "FB_RESULT_CODE_ARGUMENT_ERROR", 0);
				return;
			}
			SnsRequest request = session.createRequest();
			request.publish(content, new SnsRequest.ResponseListener() {
				@Override
				public void onResponse(SnsRequest.Response result) {
					if(result.error==null) {
						// Success hands back the original jsonData, so the caller sees what was
						// published.
						sendResultDelayed(RESULT_OK, jsonData, 0);
					} else {
						Logger.verbose(TAG, "sendPublishRequest onCompleted Error -> "+result.error.toString());
						sendFinishDelayed(result.error.errorCode == 2 ? RESULT_AUTH_ERROR : RESULT_ERROR, "", 0);
						try {
							JSONObject jsonObject = new JSONObject(jsonData);
							// After a failed publish, the image file named in the payload is
							// deleted if it still exists.
							String filePath = jsonObject.getString("filePath");
							File file = new File(filePath);
							if(file.exists()) {
								file.delete();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			});

		} else {
			Logger.verbose(TAG, "Not implement ?");
			// An unknown request kind goes straight to the caller as RESULT_ERROR, without the
			// error dialog.
			sendResultDelayed(RESULT_ERROR, null, 0);
		}
		// Reached only when a request was sent or an unknown kind was reported; argument errors
		// return earlier and leave status unchanged.
		status = STATUS_REQUESTING;
	}

	/**
	 * Sends the friend array built in startSnsRequest to the app server and turns matched accounts
	 * into FriendItems.
	 */
	private void queryFriendInfo(JSONArray array) {
		ApiRequest request = ApiRequest2.queryAccounts(array, new ApiRequest.ResponseListener() {
			@Override
			public void onResponse(ApiResponse res) {
				if(res.getError()==null) {
					JSONObject jsonObject = res.getJson();
					long queryResult = 0;
					try {
						// A missing top-level "result" leaves 0 and is treated as success; any
						// nonzero value becomes the finish code.
						queryResult = jsonObject.getLong("result");
					} catch (JSONException e3) {
						e3.printStackTrace();
					}
					if (queryResult != 0) {
						sendFinishDelayed(queryResult, "", 0);
					} else {
						JSONArray ary = null;
						try {
							// A response without a "data" array ends as RESULT_SERVER_FAILED with
							// the exception text.
							ary = jsonObject.getJSONArray("data");
						} catch (JSONException e) {
							e.printStackTrace();
							showServerError(e.toString());
							return;
						}
						
						List<FriendItem> newList = new ArrayList<FriendItem>();
						if(ary!=null && ary.length()>0) {
							for (int i=0; i<ary.length(); ++i) {
								JSONObject jsonSessToken = null;
								try {
									jsonSessToken = ary.getJSONObject(i);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								long result = 0;
								try {
									result = jsonSessToken.getLong("result");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// Entries whose own result is nonzero are skipped. Icon URL and
								// language are optional, but uid, user_name and user_gender must
								// all be present, or the entry is left out.
								if(result==0) {
									FriendItem item = new FriendItem();

									try {
										item.userPicUrl = jsonSessToken.getString("user_icon_url");
									} catch (JSONException e) {
										e.printStackTrace();
									}

									try {
										item.userLng = jsonSessToken.getString("app_lng");
									} catch (JSONException e) {
										e.printStackTrace();
									}

									try {
										item.uid = jsonSessToken.getLong("uid");
										item.userName = jsonSessToken.getString("user_name");
										// Relies on the server answering in the same order as the
										// request array.
										item.thirdPartyId = friendUids[i];
										item.accType = 2;
										// The integer gender is turned into a code string for
										// XorMask.Gender.fromCode and then mapped by
										// PalStickerCache.genderToInt.
										item.gender = PalStickerCache.genderToInt(XorMask.Gender.fromCode(String.valueOf(jsonSessToken.getInt("user_gender"))));
										newList.add(item);
									} catch (JSONException e) {
										e.printStackTrace();
									}

								}
							}
						}
						sendResultDelayed(RESULT_OK, newList, 0);
					}




				} else {
					ApiError apiError = res.getError();
					sendFinishDelayed(apiError.code, apiError.toString(), 0);
				}
			}
		});

		// When no request object is built, the finish code depends on the current access token: 10
		// if it is usable, otherwise 6, which equals RESULT_NO_TOKEN.
		if(request!=null) {
			request.execute();
		} else {
			NetAccessToken tok = NetAccessToken.getCurrent();
			if(tok!=null && tok.isUsable()) {
				sendFinishDelayed(10, "", 0);
			} else {
				sendFinishDelayed(6, "", 0);
			}
		}

	}

	/**
	 * Publishing needs permission flag 1, and every other request needs flag 0.
	 */
	private boolean checkPermission(int reqAboutMe, SnsSession session) {
		int flag = getPermissionFlag(reqAboutMe);

		return session.hasPermission(flag);
	}

	private void showServerError(String e) {
		sendFinishDelayed(RESULT_SERVER_FAILED, e, 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending handler messages are removed and the handler is cleared, so later callbacks and
		// re-posts find null and do nothing.
		stopTimer();
		// Results still queued or arriving later are dropped, so none is reposted forever.
		messageHandler.removeCallbacksAndMessages(null);
		messageHandler = null;
	}

	@Override
	public void onDestroyView() {
		// When the view goes with a recreation, closing the old dialog must not remove this kept
		// fragment.
		if(getDialog()!=null)
			getDialog().setDismissMessage(null);
		super.onDestroyView();
		UiUtils.saveLastUserRefreshTime(getActivity(), 604);
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set here and cleared in onPause; messageHandler uses it to hold results until the
		// fragment is visible.
		resumed = true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("m_timeoutSeconds", timeoutSeconds);
		outState.putInt("m_resultCodeLater", resultCodeLater);
		outState.putInt("m_reqCmdId", reqCmdId);
		outState.putString("m_jsonData", jsonData);
		outState.putInt("m_status", status);
		outState.putStringArray("m_queryUidByFbIdAry", friendUids);
		outState.putLong("m_workoutID", workoutId);
	}

	private int getPermissionFlag(int reqAboutMe) {
		int flag = 0;
		if(reqAboutMe==REQ_PUBLISH || reqAboutMe==REQ_PUBLISH_ALT) {
			flag = 1;
		}

		return flag;
	}

	/**
	 * Cancelling any previous timer keeps to a single countdown. The task fires at once and then
	 * every 1000 ms, and posts each tick to messageHandler instead of touching fields on the timer
	 * thread.
	 */
	private void startTimer() {
		stopTimer();
		timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = WHAT_TICK;
				messageHandler.sendMessage(msg);
			}
		};
		timer.schedule(task, 0, 1000);
	}

	private void stopTimer() {
		if(timer!=null) {
			timer.cancel();
			timer = null;
		}
	}

	private void loginToFacebook() {
		snsManager = SnsProvider.getProvider(SnsType.FACEBOOK);
		snsSession = snsManager.getLoginHandler();
		SnsSession session = snsSession.getLogin();
		// A login starts when there is no session, the needed permission is missing, or the
		// session reports it is logged in; any other session goes straight to the request.
		if (session==null || checkPermission(reqCmdId, session)==false || (session!=null && session.isLoggedIn())) {
			snsSession.login(new SnsSession.LoginListener() {
				@Override
				public void onLoginCompleted(SnsSession.LoginResult result) {
					if(result.error==null) {
						// The session is fetched again from the provider after login, not reused
						// from before it.
						snsManager = SnsProvider.getProvider(SnsType.FACEBOOK);
						snsSession = snsManager.getLoginHandler();
						SnsSession session = snsSession.getLogin();
						startSnsRequest(session);
					} else {
						// SNS error code 3 means the user canceled the login
						if (result.error.errorCode == 3) {
							// A canceled login goes straight to the caller, without an error
							// dialog.
							sendResultDelayed(RESULT_CANCELED, null, 0);
						} else {
							sendFinishDelayed(RESULT_AUTH_ERROR, result.error.toString(), 0);
						}
					}
				}
			});
			// The listener is registered before the login starts, so the completion reaches it;
			// the login's activity result comes back through onActivityResult.
			snsSession.loginWithPermission(getActivity(), getPermissionFlag(reqCmdId));
			status = STATUS_LOGGING_IN;
		} else {
			startSnsRequest(session);

		}
	}
}

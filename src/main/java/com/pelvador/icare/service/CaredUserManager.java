/*
 * Keeps a process-wide, reference-counted registry of the users this account cares for, their
 * paired BLE devices and the one active user, and drives syncing and monitoring for that user.
 * open() stores the application context and runs init(), which builds the handler, SyncController
 * and job dispatcher, loads the saved cared items, registers broadcast receivers and installs the
 * CareApi hooks; close() undoes this through release() once the count reaches zero. The cared list
 * is fetched from the server page by page, saved through AppAccount and pushed to SyncController,
 * while the pairing, unpairing and settings hooks patch it in place. Device, user and sync-state
 * events reach listeners through MCareCallbackHandler, and most public methods throw
 * IllegalStateException before open().
 */
package com.pelvador.icare.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.DeviceRecord;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.messaging.FcmTokenService;
import com.pelvador.ilib.messaging.PushMessage;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.network.v2.ApiCall;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.CareApi;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.network.v2.XorMask;
import com.pelvador.log.Logger;
import com.pelvador.utils.AppUtils;
import com.pelvador.utils.Permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaredUserManager {
	private static final String LOG_TAG = "a";
	/**
	 * While this is true, listDevicesOf skips its AssertionError check of a device's owner set.
	 */
	private static final boolean ASSERTIONS_DISABLED = true;

	/**
	 * Status codes returned by checkExecConditions, checkSyncStatus and startSync and passed on to
	 * listeners; ERROR_NONE is the only success value.
	 */
	private static final int ERROR_NONE = 0;
	private static final int ERROR_PLATFORM = 1;
	private static final int ERROR_NO_PERM = 10;
	private static final int ERROR_NO_INET = 11;
	private static final int ERROR_BAD_USER = 13;
	private static final int ERROR_AUTH_FAIL = 14;
	private static final int ERROR_BAD_STATE = 15;

	/**
	 * Values of syncState reported through onUserStatus; UNKNOWN is only the field's initial
	 * value, which init replaces with STOPPED.
	 */
	private static final int SYNC_STATE_UNKNOWN = 0;
	private static final int SYNC_STATE_STOPPED = 1;
	private static final int SYNC_STATE_STARTED = 2;
	private static final int SYNC_STATE_DOWNLOADING = 3;
	private static final int SYNC_STATE_DATA_XFER = 4;

	/**
	 * Bits in stateFlags: LOADING is set while a paired-list page request is outstanding, LOADED
	 * after the last page of a saving refresh, and SEND_FAIL after a failed message to the user
	 * who was active at send time.
	 */
	private static final int STATE_FLAG_CARE_LOADING = 1;
	private static final int STATE_FLAG_CARE_LOADED = 2;
	private static final int STATE_FLAG_SEND_FAIL = 4;

	/**
	 * Both values are milliseconds for handler.postDelayed: the keep-alive resend period and the
	 * wait before retrying a failed push-token upload.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 120000;
	private static final int ERROR_RETRY_DELAY = 30000;

	/**
	 * Keys for BleDevice extras and for the download job's extras bundle; this class reads
	 * K_USERID from devices but never puts it.
	 */
	private static final String K_USERID = "K_USERID";
	private static final String K_OWNER = "K_OWNER";
	private static final String K_OWNERS = "K_OWNERS";
	private static final String K_TARGET_UID = "target_uid";
	private static final String K_PAIRED_TIME = "paired_time";
	private static final String JOB_TAG_DOWNLOAD = "DOWNLOAD";

	/**
	 * The holder class defers creating the single instance until the first call, and JVM class
	 * initialization guarantees that creation happens once.
	 */
	public static CaredUserManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		private static final CaredUserManager INSTANCE = new CaredUserManager();
	}

	private CaredUserManager() {}

	/**
	 * Number of open() calls not yet matched by close(); release() runs when it ends at zero.
	 */
	private int refCount;
	private int stateFlags;
	private int syncState;
	/**
	 * Monitoring bits last sent to the active user; a non-zero value keeps the keep-alive loop
	 * posting itself.
	 */
	private int monBits;
	private Context context;
	private Handler handler;

	private AppAccount dataClient;
	private MCare.User activeUser;
	/**
	 * Users from the latest load, looked up by uid; caredDevices holds their devices, each tagged
	 * with a K_OWNERS set of the users sharing it.
	 */
	private List<MCare.User> caredUsers = new ArrayList<>();

	private DownloadController downloadPoller;
	private MCareCallbackHandler callback;
	/**
	 * Most recently submitted API call, cancelled by release and cleared by the response handlers.
	 */
	private ApiCall pendingRequest;
	private SyncController syncController;
	private FirebaseJobDispatcher jobDispatcher;
	private ArraySet<BleDevice> caredDevices = new ArraySet<>();

	/**
	 * Resends the last monitoring bits to the active user; because that user is also the current
	 * user inside sendCareRequest, each send re-posts this runnable after KEEP_ALIVE_INTERVAL.
	 */
	private final Runnable keepAliveRunnable = new Runnable() {
		@Override
		public void run() {
			Logger.verbose(LOG_TAG, "Periodic Keep alive, user=%s, monBits=0x%x", activeUser, monBits);
			// A null active user or zero bits ends the loop, since nothing re-posts the runnable
			// then.
			if(activeUser != null && monBits != 0) {
				MCare.Envelope monTouch = MCare.createEnvelope(activeUser.uid, monBits, 1, 0);
				sendCareRequest(activeUser, monTouch);
			}
		}
	};

	/**
	 * Registered on LocalBroadcastManager in init for four actions: a permission grant, a new
	 * login token, a push-token refresh and a monitoring reply.
	 */
	private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only a grant that includes INTERNET rechecks the conditions, and the returned status
			// is ignored here.
			if("MCareAgent.ACTION_ON_GRANT_PERMS".equals(action)) {
				Permission perm = intent.getParcelableExtra("EXTRA_PERMISSIONS");
				if(perm != null) {
					checkInternetPermission(perm);
				}
			} else if("com.pelvador.net.ACTION_LOGIN_NEWTOKEN".equals(action)) {
				Logger.debug(LOG_TAG, "[NET]: ACTION_LOGIN_NEWTOKEN");
				NetAccessToken token = intent.getParcelableExtra("ACCESS_TOKEN");
				Object obj = intent.getStringExtra("SOURCE_OBJECT");
				// Requires a valid token and a source object; the stored push token is reset
				// before the upload is attempted.
				if(token != null && obj != null && token.isValid(true)) {
					getDataClient().setFcmToken(null);
					uploadTokenRunnable.run();
				}
			} else if("ACTION_TOKEN_REFRESH".equals(action)) {
				// A missing RESULT extra reads as -2, so only an explicit 0 leads to an upload.
				final int result = intent.getIntExtra("RESULT", -2);
				final boolean refresh = intent.getBooleanExtra("REFRESH", false);
				Logger.debug(LOG_TAG, "[GCM] ACTION_TOKEN_REFRESH, result=" + result + ", refreshTo=" + refresh);
				if(result != 0)
					return;
				uploadTokenRunnable.run();
			} else if("ACTION_ICU_MON_ACK".equals(action)) {
				// The push payload's app message is parsed as an envelope by onMonTouchReply.
				PushMessage msg = intent.getParcelableExtra("gcm-content");
				onMonTouchReply(msg.getAppMessage());
			}
		}

		private void checkInternetPermission(Permission perm) {
			List<String> permNames = Arrays.asList(perm.getNames());
			if(permNames.contains(Manifest.permission.INTERNET)) {
				checkExecConditions();
			}
		}
	};

	/**
	 * Registered on the context for CONNECTIVITY_ACTION and passes the current connection state
	 * on.
	 */
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				onNetworkAvailability(AppUtils.isNetworkConnected(context));
			}
		}

		private void onNetworkAvailability(boolean isAvailable) {
			Logger.debug(LOG_TAG, "onNetworkChange, available=" + isAvailable);
			// checkExecConditions also fails on a missing permission or an invalid login, not only
			// on a lost network.
			if(checkExecConditions() == ERROR_NONE) {
				// Reload only when the cared users are neither loading nor loaded
				if((stateFlags & (STATE_FLAG_CARE_LOADING | STATE_FLAG_CARE_LOADED)) == 0) {
					reloadAll(true);
				}
			}
			// SyncController learns of the network state whatever checkExecConditions returned.
			syncController.setNetworkAvailable(isAvailable);
		}
	};

	/**
	 * Bridges SyncController events to listeners; device events are matched to a cared user
	 * through the device's K_USERID extra, and only events for the active user are forwarded.
	 */
	private final SyncController.Listener deviceListener = new SyncController.Listener() {
		@Override
		public void onDeviceStateChange(BleDevice device, int signal) {
			Object obj = device.getExtra(K_USERID);
			// Anything other than a Long extra becomes -1 before the lookups.
			long userId = obj instanceof Long ? (Long)obj : -1;
			MCare.User owner = findCaredUser(userId);
			BleDevice dstDev = findFirstDevice(userId);

			// Accepted only when the id maps to a cared user that has a registered device and that
			// user is the active one.
			final boolean isAccept = owner != null && dstDev != null &&
					(activeUser != null && activeUser.equals(owner));

			Logger.verbose(LOG_TAG, "[MQ] onDeviceStateChange, isAccept=%b (active=%s, owner=%s, device=%s), state=%d",
					isAccept, activeUser, owner, device, signal);

			// The stored device copy receives the fresh signal, RSSI and battery even when the
			// event is not forwarded, and the battery level is recorded under the user id.
			if(dstDev != null) {
				dstDev.signal = device.signal;
				dstDev.rssi = device.rssi;
				dstDev.battery = device.battery;
				DeviceRecord.save(context, userId, device.battery);
			}

			if(!isAccept || callback == null) {
				return;
			}
			callback.onDeviceEvent(owner, device, signal);
		}

		@Override
		public void onDeviceDataUpdated(BleDevice device, Object[] objs) {
			Object obj = device.getExtra(K_USERID);
			long userId = obj instanceof Long ? (Long)obj : -1;
			MCare.User owner = findCaredUser(userId);
			BleDevice dstDev = findFirstDevice(userId);

			final boolean isAccept = owner != null && dstDev != null &&
					(activeUser != null && activeUser.equals(owner));

			Logger.verbose(LOG_TAG, "[MQ] onDeviceDataUpdated, isAccept=%b (active=%s, owner=%s, device=%s), objs=%s",
					isAccept, activeUser, owner, device, Arrays.toString(objs));

			if(!isAccept || callback == null) {
				return;
			}
			callback.onDeviceData(owner, device, objs);
		}

		@Override
		public void onMqConnectionState(MqttConnection.ConnectionState state, Throwable error) {
			Logger.verbose(LOG_TAG, "[MQ] onMqConnectionState, state=%s, err=%s", state, error);
			if(callback != null) {
				callback.onError(state, error);
			}
		}
	};

	/**
	 * Uploads the current push token unless it is empty or the stored value equals
	 * FcmTokenService.getTokenKey(); after success it stores that key, not the token, and after a
	 * failure it re-posts itself after ERROR_RETRY_DELAY.
	 */
	private final Runnable uploadTokenRunnable = new Runnable() {
		@Override
		public void run() {
			AppAccount dataClient = getDataClient();
			final String gcmToken = FcmTokenService.getToken();
			if(TextUtils.isEmpty(gcmToken)) {
				Logger.warn(LOG_TAG, "[GCM] Upload NOP, skip empty token!");
			   return;
			}
			Logger.verbose(LOG_TAG, "[GCM] token=%s", gcmToken);
			final String oldToken = FcmTokenService.getTokenKey();
			if(dataClient.getFcmToken().equals(oldToken)) {
				Logger.debug(LOG_TAG, "[GCM] Upload NOP, skip the same token!");
			   return;
			}

			NetAccessToken token = NetAccessToken.getCurrent();
			long userId = token != null ? token.getUserId(): -1;
			// Any queued retry is dropped before sending, since a failure of this request posts a
			// new one.
			handler.removeCallbacks(this);
			Logger.verbose(LOG_TAG, "[GCM] Upload token to server, userId=%d, fcmToken=%s", userId, gcmToken);

			ApiRequest request = CareApi.uploadPushToken(gcmToken, null, null, new ApiRequest.ResponseListener() {
				@Override
				public void onResponse(ApiResponse response) {
					if (response.getError() == null) {
						Logger.debug(LOG_TAG, "[GCM] Upload token OK!");
						getDataClient().setFcmToken(oldToken);
						return;
					}
					Logger.warn(LOG_TAG, "[GCM] Upload token FAIL! Try %dms later", ERROR_RETRY_DELAY);
					handler.postDelayed(uploadTokenRunnable, ERROR_RETRY_DELAY);
				}
			});
			if(request != null) {
				request.submit();
			}
		}
	};

	/**
	 * Installed as CareApi.pairHook in init; a successful pairing response is parsed as one entry
	 * keyed by target_uid and merged into the cared list.
	 */
	private final ApiRequest.ResponseListener pairCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(ApiResponse response) {
			if(response.getError() != null)
				return;

			try {
				JSONObject dataObj = response.getJson();
				MCare.HealthItem entry = parseCaredUser(dataObj, false);
				if(entry != null) {
					addCaredUserDevice(entry);
				}
			} catch(Exception e) {
				Logger.verbose(LOG_TAG, "hookIcuPairCallback fail!", e);
			}
		}
	};

	/**
	 * The unpaired user's id comes from the request's target_uid parameter, not the response body;
	 * it defaults to -1, and removeCaredUser returns early when no cared user has the id.
	 */
	private final ApiRequest.ResponseListener releasePairingCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(ApiResponse response) {
			if(response.getError() != null)
				return;

			try {
				long targetUserId = response.getRequest().getParam("target_uid", Long.valueOf(-1L)).longValue();
				removeCaredUser(targetUserId);
			} catch(Exception e) {
			 Logger.verbose(LOG_TAG, "hookIcuReleasePairingCallback fail!", e);
			}
		}
	};

	/**
	 * Reads the request's data parameter, an array of objects with target_uid and paired_settings;
	 * a missing or empty array does nothing, and any malformed entry aborts the whole batch
	 * through the catch.
	 */
	private final ApiRequest.ResponseListener pairedSettingsCallback = new ApiRequest.ResponseListener() {
		@Override
		public void onResponse(ApiResponse response) {
			if(response.getError() != null)
				return;

			try {
				JSONArray dataArr = response.getRequest().getParam("data", (JSONArray)null);
				int likeCount = dataArr != null ? dataArr.length() : 0;

				if(likeCount == 0)
					return;

				long[] targetUserIds = new long[likeCount];
				String[] pairedSettings = new String[likeCount];

				for(int i = 0; i < likeCount; i++) {
					JSONObject obj = dataArr.getJSONObject(i);
					targetUserIds[i] = obj.getLong("target_uid");
					pairedSettings[i] = obj.getString("paired_settings");
				}
				updatePairedSettings(targetUserIds, pairedSettings);
			} catch(Exception e) {
				Logger.verbose(LOG_TAG, "mHookIcuPairedSettingsCallback fail!", e);
			}
		}
	};

	/**
	 * Handles one paired-list page: parsed entries are appended to the lists shared across pages,
	 * entries that fail to parse are skipped, and it returns the next anchor, 0 on the last page
	 * or -1 on error.
	 */
	private long onCaredUsersPage(ApiResponse response, boolean save, List<MCare.User> userSet, List<MCare.HealthItem> itemSet) {
		ApiError error = response.getError();
		// Cleared on every response, errors included, so after a failed load the network receiver
		// may start a reload.
		stateFlags &= ~STATE_FLAG_CARE_LOADING;
		if (error == null) {
			try {
				JSONObject dataObj = response.getJson();
				// A missing next_anchor reads as 0 and so ends paging.
				long nextAnchor = dataObj.optLong("next_anchor", 0);
				JSONArray dataArr = dataObj.getJSONArray("data");
				for (int i = 0; i < dataArr.length(); i++) {
					MCare.HealthItem entry = parseCaredUser(dataArr.getJSONObject(i), true);
					if(entry != null) {
						userSet.add(entry.owner);
						itemSet.add(entry);
					}
				}

				// The last page has no next anchor
				if(nextAnchor == 0) {
					// Only a saving refresh persists the items and replaces the in-memory users
					// and devices; otherwise the merged pages are only reported.
					if(save) {
						getDataClient().saveCaredItems(itemSet);
						updateCaredUsers(itemSet, true);

						if((stateFlags & STATE_FLAG_CARE_LOADED) == 0) {
							stateFlags |= STATE_FLAG_CARE_LOADED;
						}
					}
					// Listeners hear once per refresh, after the last page, with the users of
					// every page and a null error.
					if(callback != null) {
						callback.onUsersLoaded(userSet, error);
					}
				}
				return nextAnchor;
			} catch (Exception e) {
				Logger.verbose(LOG_TAG, "onRefreshCaredUsers", e);
				// A page that cannot be read is reported to the listener as an error.
				error = ApiError.fromException(e);
			}
		}

		// Reached only on an error, with the users of the pages read so far.
		if(callback != null) {
			callback.onUsersLoaded(userSet, error);
		}
		return -1;
	}

	/**
	 * Linear search by uid that returns null when absent; the first match wins if uids repeat.
	 */
	private MCare.User findCaredUser(long userId) {
		for(MCare.User user : caredUsers) {
			if(user.uid == userId) {
				return user;
			}
		}
		return null;
	}

	/**
	 * Builds a user and an optional device from one JSON object; list entries carry the id in uid
	 * and pairing responses in target_uid, and a missing or non-numeric id makes getLong throw, so
	 * null is returned.
	 */
	private MCare.HealthItem parseCaredUser(JSONObject dataObj, boolean isListEntry) {
		try {
			long userId = dataObj.getLong(isListEntry ? "uid" : "target_uid");
			String userName = dataObj.optString("user_name");
			MCare.User user = new MCare.User(userId, userName);
			user.alias = dataObj.optString("alias");
			user.gender = XorMask.Gender.fromCode(dataObj.optString("user_gender"));
			user.region = dataObj.optString("region");
			// Integer.MIN_VALUE marks an absent time zone.
			user.timeZone = dataObj.optInt("time_zone", Integer.MIN_VALUE);
			// thumb_url is preferred, and thumb is read only when optString yields null.
			user.thumbUrl = dataObj.optString("thumb_url", null);
			if(user.thumbUrl == null) {
				user.thumbUrl = dataObj.optString("thumb");
			}
			user.pairedTime = dataObj.optLong("paired_time", 0);
			user.pairedSettings = dataObj.optString("paired_settings", null);
			user.capability = dataObj.optInt("capability", 0);
			String model = dataObj.optString("qband_model");
			String btAddr = dataObj.optString("qband_bt_addr");

			BleDevice[] devices;
			// A device is created only when both the address and the model are non-empty.
			// Otherwise the item gets an empty device array, which HealthItem makes of null.
			if(!TextUtils.isEmpty(btAddr) && !TextUtils.isEmpty(model)) {
				// The device carries its owner and capability as extras; registerOwners later
				// reads K_OWNER to fill the device's owner set.
				BleDevice dev = new BleDevice(btAddr, model);
				dev.putExtra(K_OWNER, user);
				dev.putExtra("K_CAPABILITY", user.capability);
				devices = new BleDevice[]{dev};
			} else {
				devices = null;
			}
			return new MCare.HealthItem(user, devices);
		} catch(Exception e) {
			Logger.verbose(LOG_TAG, "parseCaredUserDevice error!", e);
			return null;
		}
	}

	/**
	 * Replaces any user with the same uid, registers the new devices, rewrites the whole saved
	 * list from memory and pushes the devices to SyncController; registerOwners only adds to
	 * caredDevices and owner sets, so nothing is removed from them here.
	 */
	private void addCaredUserDevice(MCare.HealthItem newItem) {
		MCare.User oldUser = findCaredUser(newItem.owner.uid);
		final boolean exist = oldUser != null;
		Logger.verbose(LOG_TAG, "addCaredUserDevice, usrDevice=%s, exist=%b", newItem, exist);

		if(exist)
			caredUsers.remove(oldUser);
		caredUsers.add(newItem.owner);
		registerOwners(Arrays.asList(newItem.devices));

		final List<MCare.HealthItem> itemSet = new ArrayList<>();

		for(final MCare.User user : caredUsers) {
			// Saved items are rebuilt from caredDevices through listDevicesOf, so each user's
			// stored devices are those whose owner set holds that uid.
			itemSet.add(new MCare.HealthItem(user, listDevicesOf(user.uid).toArray(new BleDevice[0])));
		}
		getDataClient().saveCaredItems(itemSet);
		syncController.updateDevices(caredDevices, true);
	}

	/**
	 * Returns the first failing check: the exec conditions, then a null user (after falling back
	 * to the active user) or uid -1, then the download controller's state, where any value other
	 * than 1 gives ERROR_BAD_STATE. The controller is fetched lazily here.
	 */
	private int checkSyncStatus(final MCare.User user) {
		final int execStatus = checkExecConditions();
		if(execStatus != ERROR_NONE)
			return execStatus;
		final MCare.User dstUser = user != null ? user: activeUser;

		if(dstUser == null || dstUser.uid == -1) {
			return ERROR_BAD_USER;
		} else if(downloadPoller == null) {
			downloadPoller = DownloadController.getInstance(context);
		}

		if(downloadPoller.getState() != 1) {
			return ERROR_BAD_STATE;
		}
		return ERROR_NONE;
	}

	/**
	 * Parses a monitoring reply and forwards it to listeners only when the sender is a cared user
	 * and bit 0 of its flags is clear; other replies are dropped.
	 */
	private void onMonTouchReply(String appMessage){
		MCare.Envelope monTouch = MCare.Envelope.fromJsonString(null, appMessage);
		if(monTouch == null) {
			Logger.error(LOG_TAG, "[ICU] onReceivedMonTouchReply, BAD message! appMsg=\"%s\"", appMessage);
			return;
		}

		MCare.User user = findCaredUser(monTouch.sender);
		Logger.verbose(LOG_TAG, "[ICU] onReceivedMonTouchReply, user=%s, monTouch=%s", user, monTouch);
		if(callback != null && user != null && (monTouch.flags & 1) == 0) {
			callback.onUserEvent(user, monTouch);
		}
	}

	/**
	 * Merges devices into caredDevices and adds each device's K_OWNER user to an owner set. When
	 * an equal device is already stored, the owner goes into the stored device's set, so one
	 * stored device can list several users; a new device that already carries a K_OWNERS set keeps
	 * it.
	 */
	private void registerOwners(List<BleDevice> list) {
		Set<MCare.User> owners;
		for(BleDevice dev : list) {
			MCare.User owner = (MCare.User)dev.getExtra(K_OWNER);

			if(caredDevices.add(dev)) {
				owners = (Set<MCare.User>)dev.getExtra(K_OWNERS);
				if(owners == null) {
					owners = new ArraySet<>();
					dev.putExtra(K_OWNERS, owners);
				}
			} else {
				int idx = caredDevices.indexOf(dev);
				BleDevice iter = caredDevices.valueAt(idx);
				owners = (Set<MCare.User>)iter.getExtra(K_OWNERS);
			}
			if(owner != null) {
				owners.add(owner);
			}
		}
	}

	private void setSyncState(int state, int status) {
		setSyncState(state, status, false);
	}

	/**
	 * Notifies listeners when the state changes, when the status is an error or when forced; an
	 * unchanged state with ERROR_NONE stays silent. For example, STOPPED to STOPPED with status 11
	 * still notifies.
	 */
	private void setSyncState(int state, int status, boolean force) {
		final boolean changed = state != syncState || status != ERROR_NONE;
		if(force || changed) {
			Logger.verbose(LOG_TAG, "setSyncState, syncState=%d, syncStatus=%d, force=%b",
					state, status, force);

			syncState = state;
			if(callback != null) {
				callback.onUserStatus(activeUser, state, status);
			}
		}
	}

	/**
	 * Replaces the cared users and devices with the given items and removes the download anchors
	 * of users that were present before but are missing now. Example: old users 1, 2 and 3 with
	 * items for 2 and 4 remove the anchors of 1 and 3.
	 */
	private void updateCaredUsers(List<MCare.HealthItem> items, boolean notify) {
		List<MCare.User> oldUsers = new ArrayList<>(caredUsers);
		caredUsers.clear();
		caredDevices.clear();
		List<BleDevice> devList = new ArrayList<>();

		for(MCare.HealthItem item : items) {
			oldUsers.remove(item.owner);
			caredUsers.add(item.owner);
			Collections.addAll(devList, item.devices);
		}
		registerOwners(devList);

		final int removed = oldUsers.size();
		if(removed != 0) {
			long[] userIdArr = new long[removed];
			for(int i = 0; i < removed; i++) {
				userIdArr[i] = oldUsers.get(i).uid;
			}
			MCareDownload.removeAnchors(context, userIdArr);
		}
		if(notify)
			syncController.updateDevices(caredDevices,true);
	}

	/**
	 * Requests the paired list 30 entries at a time from anchor; each response recurses with the
	 * returned anchor and the same lists until onCaredUsersPage returns 0 or -1. Null lists start
	 * a new accumulation.
	 */
	private void refreshCaredUsers(final boolean save, long anchor, List<MCare.User> oldUserSet, List<MCare.HealthItem> oldItemSet) {
		Logger.verbose(LOG_TAG, "refreshCaredUsers, save=%b, anchor=%d", save, anchor);
		final List<MCare.User> userSet = oldUserSet == null ? new ArrayList<>() : oldUserSet;
		final List<MCare.HealthItem> itemSet = oldItemSet == null ? new ArrayList<>() : oldItemSet;

		ApiRequest request = CareApi.getPairedList(anchor, 30, new ApiRequest.ResponseListener() {
			@Override
			public void onResponse(ApiResponse response) {
				long nextAnchor = onCaredUsersPage(response, save, userSet, itemSet);
				pendingRequest = null;
				if(nextAnchor > 0)
					refreshCaredUsers(save, nextAnchor, userSet, itemSet);
			}
		});

		if(request != null) {
			// LOADING is set only when a request was built, so a null request changes no flags and
			// no listener hears anything.
			stateFlags |= STATE_FLAG_CARE_LOADING;
			pendingRequest = request.submit();
		}
	}

	/**
	 * Applies each uid's settings to the in-memory user and to every saved item with that uid,
	 * writing storage only when a saved value differs. Example: if the saved item already holds
	 * the same string, memory is updated but nothing is saved. Both arrays are read by the same
	 * index.
	 */
	private void updatePairedSettings(long[] targetUserIds, String[] pairedSettings) {
		List<MCare.HealthItem> dbItems = getDataClient().getCaredItems();
		boolean updated = false;

		for(int i = 0; i < targetUserIds.length; i++) {
			final long userId = targetUserIds[i];
			final String paired_setting = pairedSettings[i];

			MCare.User cache = findCaredUser(userId);
			if(cache != null)
				cache.pairedSettings = paired_setting;

			for(MCare.HealthItem item : dbItems) {
				if(item.owner.uid == userId) {
					if(!TextUtils.equals(item.owner.pairedSettings, paired_setting))
						updated = true;
					item.owner.pairedSettings = paired_setting;
				}
			}
		}

		if(updated) {
			getDataClient().saveCaredItems(dbItems);
		}
	}

	/**
	 * Sends an envelope to a user as a message, stamped with the logged-in user's id as sender and
	 * a duration of 360; returns false without sending when the user is null or invalid or the
	 * login token is invalid, and true means only that a send was attempted.
	 */
	private boolean sendCareRequest(MCare.User targetUser, MCare.Envelope monTouch) {
		Logger.verbose(LOG_TAG, "sendCareRequest, user=%s, monTouch=%s", targetUser, monTouch);

		if(targetUser == null || !targetUser.isValid())
			return false;

		final NetAccessToken authToken = NetAccessToken.getCurrent();
		if(authToken == null || !authToken.isValid(true)) {
			Logger.warn(LOG_TAG, "Invalid access token!");
			return false;
		}

		monTouch.sender = authToken.getUserId();
		monTouch.duration = 6 * 60;
		// The active user is captured now, so the response handler and the keep-alive test compare
		// against the user active at send time.
		final MCare.User currentUser = activeUser;
		final JSONObject jsonObj = buildMonTouchJson(monTouch, 3 * 60);
		ApiRequest req = CareApi.sendMessage(targetUser.uid, jsonObj, new ApiRequest.ResponseListener() {
			@Override
			public void onResponse(ApiResponse response) {
				final boolean success = response.getError() == null;
				final boolean isActive = targetUser.equals(currentUser);

				pendingRequest = null;
				if(isActive) {
					// Only a send to that user updates SEND_FAIL: it is set on failure and cleared
					// on success.
					stateFlags = success ? stateFlags &~ STATE_FLAG_SEND_FAIL : stateFlags | STATE_FLAG_SEND_FAIL;
				}
			}
		});

		if(req != null) {
			pendingRequest = req.submit();
		}

		// Keep-alive is only scheduled for the active user
		if(targetUser.equals(currentUser)) {
			// monBits is stored even when zero, and the queued keep-alive is removed first, so at
			// most one stays pending and a zero send stops the loop.
			monBits = monTouch.monBits;
			handler.removeCallbacks(keepAliveRunnable);
			if(monTouch.monBits != 0) {
				Logger.verbose(LOG_TAG, "Setup keep alive %dms later", KEEP_ALIVE_INTERVAL);
				handler.postDelayed(keepAliveRunnable, KEEP_ALIVE_INTERVAL);
			}
		}
		return true;
	}

	/**
	 * A null user clears the active user and sends the old one an envelope from createEnvelope(0,
	 * true). Otherwise the user is swapped for the cached instance with the same uid and accepted
	 * when unchanged without forceNotify, when every sync check passes, or when only the network
	 * is missing; any other status returns false and keeps the old user.
	 */
	private boolean setActiveUser(MCare.User user, boolean forceNotify) {
		Logger.verbose(LOG_TAG, "setActiveUser, user=%s, force=%b", (user != null) ? user.describe(false) : null, forceNotify);
		final MCare.User oldUser = activeUser;
		checkOpen();

		if(user == null) {
			final int syncStatus = checkSyncStatus(oldUser);
			Logger.verbose(LOG_TAG, "syncStatus=%d", syncStatus);
			activeUser = null;
			MCare.Envelope monTouch = MCare.createEnvelope(0, true);
			sendCareRequest(oldUser, monTouch);
			return true;
		}

		MCare.User newUser = findCaredUser(user.uid);
		if(newUser != null)
			user = newUser;
		final int syncState = getSyncState();
		final int syncStatus = checkSyncStatus(user);
		final boolean changed = !user.equals(oldUser);
		Logger.verbose(LOG_TAG, "setActiveUser, changed=%b, syncState=%d(%d), devCap=0x%x",
				changed, syncState, syncStatus, user.capability);

		if(!changed && !forceNotify) {
			return true;
		} else if(syncStatus == ERROR_NONE) {
			// A download in progress is stopped before the active user is set.
			if(syncState == SYNC_STATE_DOWNLOADING) {
				stopSync();
			}
			activeUser = user;
			return true;
		} else if(syncStatus == ERROR_NO_INET) {
			activeUser = user;
			return true;
		}
		return false;
	}

	/**
	 * Returns the first device, in caredDevices order, whose owner set holds the uid, or null.
	 */
	private BleDevice findFirstDevice(long userId) {
		final List<BleDevice> devList = listDevicesOf(userId);
		if(devList.size() != 0) {
			return devList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Collects the devices whose K_OWNERS set holds a user with this uid; a device is added once
	 * per matching owner, so it appears twice if two owners share the uid.
	 */
	private List<BleDevice> listDevicesOf(long userId) {
		List<BleDevice> devList = new ArrayList<>();
		for(final BleDevice dev : caredDevices) {
			Set<MCare.User> owners = (Set<MCare.User>)dev.getExtra(K_OWNERS);
			if(!ASSERTIONS_DISABLED && owners == null)
				throw new AssertionError("[BUG] Setup the OWNER list first");
			for(final MCare.User owner : owners) {
				if(owner.uid == userId)
					devList.add(dev);
			}
		}
		return devList;
	}

	/**
	 * Removes the user, its download anchors, its share of each device's owner set (dropping
	 * devices left without owners) and its saved item, then pushes the devices. Afterwards, zero
	 * users clears the active user and exactly one makes that user active with forceNotify.
	 */
	private void removeCaredUser(long userId) {
		MCare.User dstUser = findCaredUser(userId);
		boolean exist = dstUser != null;
		Logger.verbose(LOG_TAG, "removeCaredUser, uid=%d, exist=%b", userId, exist);
		if(!exist)
			return;

		caredUsers.remove(dstUser);
		MCareDownload.removeAnchors(context, (new long[]{userId}));
		// Removing through the iterator lets devices be dropped while caredDevices is being
		// walked.
		Iterator<BleDevice> iter = caredDevices.iterator();

		while(iter.hasNext()) {
			BleDevice dev = iter.next();
			Set<MCare.User> owners = (Set<MCare.User>)dev.getExtra(K_OWNERS);

			if(owners.contains(dstUser)) {
				owners.remove(dstUser);
				if(owners.size() == 0) {
					iter.remove();
				}
			}
		}
		List<MCare.HealthItem> dbItems = getDataClient().getCaredItems();

		Iterator<MCare.HealthItem> itemIter = dbItems.iterator();
		while(itemIter.hasNext()) {
			if(itemIter.next().owner.equals(dstUser)) {
				itemIter.remove();
			}
		}
		getDataClient().saveCaredItems(dbItems);
		syncController.updateDevices(caredDevices,false);

		final int userCount = caredUsers.size();

		if(userCount == 0) {
			setActiveUser(null);
		} else if(userCount == 1) {
			setActiveUser(caredUsers.get(0), true);
		}
	}

	/**
	 * Tears everything down after the last close: cancels jobs, the pending request and queued
	 * runnables, messages the active user, and clears the CareApi hooks. When never opened, only
	 * refCount is reset and the callback released.
	 */
	private void release() {
		Logger.debug(LOG_TAG, "release");
		refCount = 0;

		// The callback is released but stays set, so a later setCallback adds to the same handler.
		if(callback != null)
			callback.release();

		if(context != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(actionReceiver);
			context.unregisterReceiver(networkReceiver);
			handler.removeCallbacksAndMessages(null);
			syncController.disconnect();

			if(jobDispatcher != null)
				jobDispatcher.cancelAll();

			if(pendingRequest != null) {
				pendingRequest.cancel(true);
				pendingRequest = null;
			}

			// This send happens before handler and context are nulled, because sendCareRequest
			// uses the handler.
			if(activeUser != null) {
				MCare.Envelope monTouch = MCare.createEnvelope(0, true);
				sendCareRequest(activeUser, monTouch);
			}

			context = null;
			handler = null;

			dataClient = null;
			downloadPoller = null;

			activeUser = null;
			caredUsers.clear();
			caredDevices.clear();
			CareApi.pairHook = null;
			CareApi.releasePairingHook = null;
			CareApi.pairedSettingsHook = null;
		}
	}

	/**
	 * Runs once per open cycle after context is set; new Handler() binds to the calling thread's
	 * Looper, so open() must run on a thread that has one. Saved users load before any network
	 * refresh, so SyncController starts with the stored devices.
	 */
	private void init() {
		stateFlags = 0;
		monBits = 0;
		handler = new Handler();
		syncController = new SyncController(context, handler, deviceListener);
		jobDispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
		reloadCaredUsers();

		// Setup receivers
		IntentFilter filter = new IntentFilter("MCareAgent.ACTION_ON_GRANT_PERMS");
		filter.addAction("ACTION_TOKEN_REFRESH");
		filter.addAction("com.pelvador.net.ACTION_LOGIN_NEWTOKEN");
		filter.addAction("ACTION_ICU_MON_ACK");
		LocalBroadcastManager.getInstance(context).registerReceiver(actionReceiver, filter);

		IntentFilter netFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(networkReceiver, netFilter);
		// Forces a status notification: a first open turns UNKNOWN into STOPPED, while a reopen
		// keeps the last state.
		setSyncState(syncState == SYNC_STATE_UNKNOWN ? SYNC_STATE_STOPPED : syncState, 0, true);

		final int status = checkExecConditions();
		// A missing INTERNET permission is requested and the grant broadcast rechecks through
		// actionReceiver; other failures wait for a connectivity change.
		if(status == ERROR_NO_PERM) {
			requestInternetPermission();
		} else if(status == ERROR_NONE) {
			reloadAll(true);
		}
		// The hooks are installed last and cleared again in release.
		CareApi.pairHook = pairCallback;
		CareApi.releasePairingHook = releasePairingCallback;
		CareApi.pairedSettingsHook = pairedSettingsCallback;
	}

	private void checkOpen() {
		if(context == null)
			throw new IllegalStateException("Call open() first");
	}

	/**
	 * Checks the INTERNET permission, then the network connection, then login-token validity,
	 * returning the first failure; for example, no network and an expired login give
	 * ERROR_NO_INET. Throws when not opened.
	 */
	private int checkExecConditions() {
		final boolean openFail = context == null;
		if(openFail) {
			throw new IllegalStateException("Call open() first");
		}

		int status = ERROR_NONE;
		if(!Permission.hasPermission(context,Manifest.permission.INTERNET)) {
			status = ERROR_NO_PERM;
		} else if(!AppUtils.isNetworkConnected(context)) {
			status = ERROR_NO_INET;
		} else if(!NetAccessToken.checkValid(null, true)) {
			status = ERROR_AUTH_FAIL;
		}

		Logger.verbose(LOG_TAG, "checkExecConditionStatus, status=%d", status);
		return status;
	}

	private void requestInternetPermission() {
		checkOpen();
		Permission perm = Permission.create(null,context, Manifest.permission.INTERNET);

		if(perm != null) {
			perm.request(context);
		}
	}

	/**
	 * Loads the saved items into memory and pushes their devices to SyncController.
	 */
	private void reloadCaredUsers() {
		updateCaredUsers(getDataClient().getCaredItems(), true);
	}

	/**
	 * Package-private entry for download start events; it reports DOWNLOADING with the status and,
	 * on an error, follows with STOPPED. When closed it only reports STOPPED.
	 */
	void onDownloadBegin(long targetUserId, int error) {
		final boolean isOpen = context != null;
		MCare.User targetUser = findCaredUser(targetUserId);
		Logger.verbose(LOG_TAG, "onDownloadBegin, open=%b, user=%s, status=%d",isOpen, targetUser, error);

		if(!isOpen) {
			setSyncState(SYNC_STATE_STOPPED, 0);
		} else {
			setSyncState(SYNC_STATE_DOWNLOADING, error);
			if(error != 0) {
				setSyncState(SYNC_STATE_STOPPED, 0);
			}
		}
	}

	/**
	 * On success the user's paired time is handed to the download controller, whose states map to
	 * sync states: 0, 1 and 3 to STOPPED, 2 to DATA_XFER, any other keeps the current state. On
	 * error the current state is reported with the error, then STOPPED.
	 */
	void onDownloadEnd(long targetUserId, int error) {
		final boolean isOpen = context != null;
		MCare.User targetUser = findCaredUser(targetUserId);
		Logger.verbose(LOG_TAG, "onDownloadEnd, open=%b, user=%s, status=%d",isOpen, targetUser, error);

		if(!isOpen) {
			setSyncState(SYNC_STATE_STOPPED, 0);
		} else {
			if(error == ERROR_NONE) {
				final long pairedTime = targetUser != null ? targetUser.pairedTime : 0;
				downloadPoller.startProcessing(targetUserId, pairedTime, new DownloadController.StateListener() {
					@Override
					public void onStateChanged(int state, int errorCode) {
						int syncState = CaredUserManager.this.syncState;
						final boolean openFail = context == null;

						Logger.verbose(LOG_TAG, "onDpStateChange, isOpen=%b, state=%d, status=%d",
								!openFail, state,errorCode);

						switch(state){
							case 0:
							case 1:
							case 3:
								syncState = SYNC_STATE_STOPPED;
								break;
							case 2:
								syncState = SYNC_STATE_DATA_XFER;
								break;
						}

						setSyncState(syncState, errorCode);
					}
				});
			} else {
				setSyncState(syncState, error);
				setSyncState(SYNC_STATE_STOPPED, 0);
			}
		}
	}

	/**
	 * Wraps the envelope's JSON, as a string, under data.message next to a fixed topic; returns
	 * null when JSON building fails.
	 */
	private JSONObject buildMonTouchJson(MCare.Envelope monTouch, int expiry) {
		NetAccessToken.getCurrent();
		final String jsonFmt = "{\"data\": {\"topic\": \"%s\"}}";
		final String jsonStr = String.format(Locale.US, jsonFmt, "@indicator/icu/mon");
		JSONObject monJson = null;
		try {
			monJson = new JSONObject(jsonStr);
			JSONObject msgJson = monTouch.toJson(null, null);
			monJson.getJSONObject("data").put("message", msgJson.toString());
		} catch (JSONException e) {
			Logger.verbose(LOG_TAG, "Bad JSON format!", e);
			monJson = null;
		}
		return monJson;
	}

	/**
	 * Replays a device event for every owner of every cared device to the given listener or, when
	 * it is null, to the shared callback handler; devices without an owner set are skipped.
	 */
	public void notifyAllDevices(MCare.CareListener listener) {
		checkOpen();
		listener = listener != null ? listener : callback;

		for(BleDevice dev : caredDevices) {
			Set<MCare.User> owners = (Set<MCare.User>)dev.getExtra(K_OWNERS);
			if(owners == null)
				continue;
			for(MCare.User user : owners) {
				listener.onDeviceEvent(user, dev, dev.signal);
			}
		}
	}

	/*
	 *  Public methods
	 */
	public void open(Context context) {
		// Every call is counted, but only a call made while no context is stored keeps the
		// application context, which outlives any Activity, and runs init.
		refCount++;
		if(this.context == null) {
			this.context = context.getApplicationContext();
			init();
		}

		Logger.verbose(LOG_TAG, "open, refCount=%d, init=%b", refCount, this.context != null);
	}

	/**
	 * Decrements the count unless forced; force or a count falling below zero resets it to zero,
	 * and release() runs whenever it ends at zero. Example: after two opens, the second
	 * close(false) releases, and a further close releases again.
	 */
	public void close(boolean force) {
		final boolean closeAll = force || --refCount < 0;
		refCount = closeAll ? 0 : refCount;
		Logger.verbose(LOG_TAG, "close, refCount=%d, init=%b", refCount, this.context != null);

		if(refCount == 0)
			release();
	}

	public void closeOnce() {
		close(false);
	}

	public void setCallback(MCare.CareListener listener) {
		setCallback(listener, false);
	}

	/**
	 * Ignores null listeners, requires open and creates the handler on first use; notifyDevice
	 * replays device events to this listener only.
	 */
	public void setCallback(MCare.CareListener listener, boolean notifyDevice) {
		if(listener == null)
			return;
		checkOpen();
		if(callback == null) {
			callback = new MCareCallbackHandler();
		}
		callback.addListener(listener, (Looper) null);

		if(notifyDevice) {
			notifyAllDevices(listener);
		}
	}

	public void removeCallback(MCare.CareListener listener) {
		if(callback != null) {
			callback.removeListener(listener);
		}
	}

	/**
	 * Without a network, listeners get a DISCONNECTED error instead of a connect attempt; enabling
	 * also pushes the current devices.
	 */
	public void setSyncEnabled(boolean enabled) {
		if(enabled) {
			if(!AppUtils.isNetworkConnected(context)) {
				deviceListener.onMqConnectionState(MqttConnection.ConnectionState.DISCONNECTED,
						new RuntimeException("No Internet access"));
				return;
			}
			syncController.connect(true);
			syncController.updateDevices(caredDevices,false);
		} else {
			syncController.disconnect();
		}
	}

	/**
	 * Starts a saving paged refresh from anchor 0 with fresh accumulation lists.
	 */
	public void reloadAll(boolean isEarlyBoot) {
		checkOpen();
		refreshCaredUsers(true, 0, null, null);
	}

	/**
	 * Fetched lazily and nulled by release, so the next use fetches it again; it needs context to
	 * be set.
	 */
	AppAccount getDataClient() {
		if(dataClient == null) {
			dataClient = AppAccount.getInstance(context);
		}
		return dataClient;
	}

	public MCare.User getActiveUser() {
		return activeUser;
	}

	public boolean setActiveUser(MCare.User user) {
		return setActiveUser(user, false);
	}

	/**
	 * isAck picks envelope argument 2 over 0; returns false when there is no valid active user or
	 * login.
	 */
	public boolean sendMonTouchRequest(boolean isAck) {
		checkOpen();
		MCare.Envelope monTouch = MCare.createEnvelope(isAck ? 2 : 0);
		return sendCareRequest(activeUser, monTouch);
	}

	/**
	 * Tests bit 1, value 2, of the active user's capability.
	 */
	public boolean isCapable() {
		return activeUser != null && (activeUser.capability & 2) != 0;
	}

	public int getSyncState() {
		return syncState;
	}

	/**
	 * Requires STOPPED and a passing checkSyncStatus, then schedules a one-shot download job that
	 * carries the user's uid and paired time; ERROR_PLATFORM is returned if scheduling throws.
	 */
	public int startSync() {
		final MCare.User targetUser = activeUser;
		final int state = getSyncState();
		if(state != SYNC_STATE_STOPPED) {
			Logger.error(LOG_TAG, "startSyncCaredData FAIL! state=%d, user=%s", state, targetUser);
			return ERROR_BAD_STATE;
		}

		final int syncStatus = checkSyncStatus(targetUser);
		if(syncStatus != ERROR_NONE) {
			Logger.error(LOG_TAG, "startSyncCaredData FAIL! status=%d, user=%s", syncStatus, targetUser);
			return syncStatus;
		}
		Logger.verbose(LOG_TAG, "startSyncCaredData, user=%s", targetUser.describe(false));

		try {
			Bundle extras = new Bundle();
			extras.putLong(K_TARGET_UID, targetUser.uid);
			extras.putLong(K_PAIRED_TIME, targetUser.pairedTime);

			Job job = jobDispatcher.newJobBuilder()
					.setService(MCareDownload.class)
					.setTag(JOB_TAG_DOWNLOAD)
					.setRecurring(false)
					.setReplaceCurrent(false)
					.setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
					.setExtras(extras)
					.build();

			jobDispatcher.mustSchedule(job);
			// STARTED is reported only after scheduling succeeded.
			setSyncState(SYNC_STATE_STARTED, 0);
		} catch (Exception e) {
			Logger.verbose(LOG_TAG, "startSyncCaredData FAIL!", e);
			return ERROR_PLATFORM;
		}
		return ERROR_NONE;
	}

	/**
	 * With the download controller in state 2 it stops processing; in any other state, or with no
	 * controller, it cancels all scheduled jobs.
	 */
	public void stopSync() {
		final int dpState = downloadPoller != null ? downloadPoller.getState() : 0;
		Logger.verbose(LOG_TAG, "stopSyncCaredData, dpState=%d", dpState);

		if(dpState == 2) {
			downloadPoller.stopProcessing();
		} else {
			jobDispatcher.cancelAll();
		}
	}

	/**
	 * Before open() there is no SyncController, so the state reads as DISCONNECTED.
	 */
	public MqttConnection.ConnectionState getConnectionState() {
		if(syncController != null) {
			return syncController.getConnectionState();
		} else {
			return MqttConnection.ConnectionState.DISCONNECTED;
		}
	}

	public boolean isConnected() {
		return syncController != null && syncController.isConnected();
	}
}

/*
 * Holds a user id, a token string, a last refresh time and request data, and converts them to and
 * from JSON for preferences and to and from Parcels. The static methods read and write through the
 * TokenManager singleton, and QSportsAccessToken instances go to its separate slot. A token is
 * usable only with a non-negative id, a non-empty token, non-empty request data and a non-zero
 * refresh time; a time of zero marks it expired.
 */
package com.pelvador.ilib.network.v2;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelvador.utils.DateUtils;

public class NetAccessToken implements Parcelable, Cloneable {

	public static final Creator<NetAccessToken> CREATOR = new Creator<NetAccessToken>() {

		@Override
		public NetAccessToken createFromParcel(Parcel source) {
			return new NetAccessToken(source);
		}

		@Override
		public NetAccessToken[] newArray(int size) {
			return new NetAccessToken[size];
		}
	};

	private final long userId;
	private final String token;
	Date lastRefresh;
	JSONObject reqData;

	/**
	 * A null userId becomes -1; any other value is parsed from its string form, and a non-numeric
	 * value throws NumberFormatException. A negative id forces the time to 0, so such a token is
	 * always expired.
	 */
	NetAccessToken(Object userId, String token, long lastRefreshTime, JSONObject reqData) {
		this.userId = (userId == null) ? -1 : Long.valueOf(userId.toString());
		this.token = (token == null) ? "" : token;
		lastRefreshTime = (this.userId < 0) ? 0 : lastRefreshTime;
		this.lastRefresh = new Date(lastRefreshTime);
		this.reqData = (reqData == null) ? new JSONObject() : reqData;
	}

	NetAccessToken(Object userId, String token, JSONObject reqData) {
		this(userId, token, System.currentTimeMillis(), reqData);
	}

	/**
	 * Shares the source's Date and reqData objects rather than copying them.
	 */
	NetAccessToken(NetAccessToken other) {
		this.userId = other.userId;
		this.token = other.token;
		this.reqData = other.reqData;
		this.lastRefresh = other.lastRefresh;
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; a malformed reqData string becomes
	 * an empty object.
	 */
	NetAccessToken(Parcel source) {
		this.userId = source.readLong();
		this.token = source.readString();
		this.lastRefresh = new Date(source.readLong());
		this.reqData = parseJson(source.readString());
	}

	/**
	 * Empty token: id -1, empty token string, time 0 and empty request data; TokenManager stores
	 * it when null is saved.
	 */
	NetAccessToken() {
		this(null, null, 0, null);
	}

	public static NetAccessToken getCurrent() {
		TokenManager manager = TokenManager.getInstance();
		return manager.get(NetAccessToken.class);
	}

	/**
	 * Returns null if any of the four keys is missing or has the wrong type.
	 */
	static NetAccessToken fromJson(String jsonStr) {
		try {
			JSONObject json = new JSONObject(jsonStr);
			Object userId = json.getLong("mUserId");
			String token = json.getString("mToken");
			long lastRefresh = json.getLong("mLastRefresh");
			JSONObject reqData = json.getJSONObject("mReqData");
			return new NetAccessToken(userId, token, lastRefresh, reqData);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Asks the manager to reset its cached state; the stored token stays.
	 */
	public static void reset() {
		TokenManager.getInstance().reset();
	}

	public static void save(NetAccessToken at) {
		if (at instanceof QSportsAccessToken) {
			QSportsAccessToken.save2(at);
		} else {
			TokenManager manager = TokenManager.getInstance();
			manager.set(at, NetAccessToken.class);
		}
	}

	/**
	 * A null at checks the stored current plain token instead.
	 */
	public static boolean checkValid(NetAccessToken at, boolean noReqDataTest) {
		if (at == null) {
			at = getCurrent();
		}
		return (at != null && at.isValid(noReqDataTest));
	}

	private static JSONObject parseJson(String jsonString) {
		try {
			return new JSONObject(jsonString);
		} catch (JSONException e) {
			return new JSONObject();
		}
	}

	protected JSONObject toJson(JSONObject json) {
		if (json == null) {
			json = new JSONObject();
		}
		try {
			json.put("mUserId", userId);
			json.put("mToken", token);
			json.put("mLastRefresh", lastRefresh.getTime());
			json.put("mReqData", reqData);
		} catch (Exception e) {
			return null;
		}
		return json;
	}

	/**
	 * With noReqDataTest only the id and the token are checked; otherwise the request data must be
	 * non-empty and the time non-zero.
	 */
	public boolean isValid(boolean noReqDataTest) {
		if (noReqDataTest) {
			return userId >= 0 && !TextUtils.isEmpty(token);
		} else if (userId >= 0 && !TextUtils.isEmpty(token) && reqData != null) {
			if (reqData.length() == 0) {
				return false;
			} else {
				return !isExpired();
			}
		} else {
			return false;
		}
	}

	protected String toJsonString() {
		String result = null;
		try {
			JSONObject json = toJson(null);
			result = json.toString();
		} catch (Exception e) {

		}
		return result;
	}

	public long getUserId() {
		return userId;
	}

	@Override
	public Object clone() {
		return new NetAccessToken(this);
	}

	public String getToken() {
		return token;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Renews the current token with the server, in the background when called on the main thread.
	 */
	public void refresh() {
		TokenManager.getInstance().refresh();
	}

	public boolean isUsable() {
		return isValid(false);
	}

	public boolean isExpired() {
		return lastRefresh.getTime() == 0;
	}

	/**
	 * Expiry is a zero refresh time, persisted at once through save.
	 */
	void expire() {
		lastRefresh = new Date(0);
		NetAccessToken.save(this);
	}

	@Override
	public String toString() {
		return "{uid=" + userId + ", token=" + token + ", time=" + DateUtils.formatDateTime(lastRefresh.getTime() / 1000) + ", isExpired=" + isExpired() + ", reqData=" + reqData.toString() + "}";
	}

	/**
	 * The field order must match the Parcel constructor; QSportsAccessToken appends its server URL
	 * after these fields.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeString(token);
		dest.writeLong(this.lastRefresh.getTime());
		dest.writeString(this.reqData.toString());
	}

}

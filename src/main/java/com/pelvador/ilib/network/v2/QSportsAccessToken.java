/*
 * Access token variant that also carries a server URL and is kept in its own TokenManager slot and
 * preference key. Its JSON adds "mServerUrl" to the base fields, and its Parcel form appends the
 * URL after the base fields.
 */
package com.pelvador.ilib.network.v2;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class QSportsAccessToken extends NetAccessToken {
	
	public static final Creator<NetAccessToken> CREATOR = new Creator<NetAccessToken>() {

		@Override
		public NetAccessToken createFromParcel(Parcel source) {
			return new QSportsAccessToken(source);
		}

		@Override
		public NetAccessToken[] newArray(int size) {
			return new QSportsAccessToken[size];
		}
	};

	private final String serverUrl;

	QSportsAccessToken(Object userId, String token, String serverUrl, long lastRefreshTime, JSONObject reqData) {
		super(userId, token, lastRefreshTime, reqData);
		this.serverUrl = (serverUrl == null) ? "" : serverUrl;
	}

	QSportsAccessToken(Object userId, String token, String serverUrl, JSONObject reqData) {
		this(userId, token, serverUrl, System.currentTimeMillis(), reqData);
	}

	QSportsAccessToken(QSportsAccessToken other) {
		super(other.getUserId(), other.getToken(), other.lastRefresh.getTime(), other.reqData);
		this.serverUrl = other.serverUrl;
	}
	
	QSportsAccessToken(Parcel source) {
		super(source);
		this.serverUrl = source.readString();
	}

	QSportsAccessToken() {
		this(null, null, null, 0, null);
	}

	/**
	 * Returns null if either the base fields or the URL fail to parse; a null from fromJson raises
	 * an exception here that is caught.
	 */
	static QSportsAccessToken parseJson(String jsonStr) {
		NetAccessToken token = NetAccessToken.fromJson(jsonStr);
		try {
			JSONObject json = new JSONObject(jsonStr);
			String serverUrl = json.getString("mServerUrl");
			return new QSportsAccessToken(token.getUserId(), token.getToken(), serverUrl, token.lastRefresh.getTime(), token.reqData);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Stores only null or a QSportsAccessToken and ignores any other token; for null, TokenManager
	 * stores an empty token.
	 */
	public static void save2(NetAccessToken at) {
		if (at == null || at instanceof QSportsAccessToken) {
			QSportsAccessToken qsat = (QSportsAccessToken) at;
			TokenManager manager = TokenManager.getInstance();
			manager.set(qsat, QSportsAccessToken.class);
		}
	}

	public static QSportsAccessToken getCurrent2() {
		TokenManager manager = TokenManager.getInstance();
		return manager.get(QSportsAccessToken.class);
	}

	@Override
	protected JSONObject toJson(JSONObject json) {
		// If super.toJson returns null, the put throws, the exception is caught and null is
		// returned.
		json = super.toJson(json);
		try {
			json.put("mServerUrl", serverUrl);
		} catch (Exception e) {
			return null;
		}
		return json;
	}

	@Override
	public Object clone() {
		return new QSportsAccessToken(this);
	}

	@Override
	public String toString() {
		return "{" + super.toString() + ", server=" + serverUrl + "}";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(serverUrl);
	}
}

/*
 * Process-wide holder of the current NetAccessToken and QSportsAccessToken, loaded from the
 * default shared preferences when the single instance is created. Each set writes the token's JSON
 * under its own preference key, and for a usable plain token it also sends a local broadcast
 * carrying that token. Storing a plain token that lacks an id or token also replaces the server
 * token with an empty one.
 */
package com.pelvador.ilib.network.v2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelvador.ilib.network.NetworkInit;

/*package*/ final class TokenManager {
	private static final String TAG = "b";

	private SharedPreferences prefs;

	private NetAccessToken token;
	private QSportsAccessToken qsportToken;

	private TokenManager() {
		load();
	}

	public static TokenManager getInstance() {
		return Holder.INSTANCE;
	}

	/**
	 * load passes save as false, so restoring writes nothing back to preferences and sends no
	 * broadcast.
	 */
	private void store(NetAccessToken token, boolean save) {
		if (token == null) {
			return;
		}

		String prefsKey;
		Intent intent = null;
		if (token instanceof QSportsAccessToken) {
			qsportToken = (QSportsAccessToken) token;
			prefsKey = "com.pelvador.NetAccessTokenManager.SAVED_QSPORT_TOKEN";
		} else {
			this.token = token;
			prefsKey = "com.pelvador.NetAccessTokenManager.SAVED_ACCESS_TOKEN";
			if (token.isUsable()) {
				intent = new Intent("com.pelvador.net.ACTION_LOGIN_NEWTOKEN");
			}
		}

		if (save) {
			String json = token.toJsonString();
			if (!TextUtils.isEmpty(json)) {
				// An empty or null JSON string leaves the previous saved value in place.
				prefs.edit().putString(prefsKey, json).apply();
			}
		}

		// Broadcast the new access token locally
		if (intent != null && save) {
			// The token goes in as a Parcelable, and the request data goes in as a JSON string.
			intent.putExtra("ACCESS_TOKEN", token);
			String reqData = (token.reqData != null) ? token.reqData.toString() : null;
			if (reqData != null) {
				intent.putExtra("SOURCE_OBJECT", reqData);
			}

			LocalBroadcastManager.getInstance(NetworkInit.getContext()).sendBroadcast(intent);
		}
	}

	private void load() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(NetworkInit.getContext());
		}

		String json = prefs.getString("com.pelvador.NetAccessTokenManager.SAVED_ACCESS_TOKEN", null);
		if (!TextUtils.isEmpty(json)) {
			final NetAccessToken cached = NetAccessToken.fromJson(json);
			if (cached != null) {
				store(cached, false);
			}
		}

		json = prefs.getString("com.pelvador.NetAccessTokenManager.SAVED_QSPORT_TOKEN", null);
		if (!TextUtils.isEmpty(json)) {
			final QSportsAccessToken cached2 = QSportsAccessToken.parseJson(json);
			if (cached2 != null) {
				store(cached2, false);
			}
		}
	}

	final void refresh() {
		ApiRequest apiRequest = ApiRequest2.addAuthParams(this.token, null);
		if (apiRequest != null) {
			apiRequest.execute();
		}
	}

	@SuppressWarnings("unchecked")
	public synchronized <T extends NetAccessToken> T get(Class<T> cls) {
		if (cls == NetAccessToken.class) {
			return cls.cast(token);
		} else if (cls == QSportsAccessToken.class) {
			return cls.cast(qsportToken);
		} else {
			return null;
		}
	}

	/**
	 * A null token is replaced by an empty token of cls; with any other class the method returns
	 * without storing.
	 */
	synchronized <T extends NetAccessToken> void set(T token, Class<T> cls) {
		assert (token != null || cls != null);
		if (token == null) {
			if (cls == NetAccessToken.class) {
				token = cls.cast(new NetAccessToken());
			} else if (cls == QSportsAccessToken.class) {
				token = cls.cast(new QSportsAccessToken());
			} else {
				return;
			}
		}

		store(token, true);

		// For example, saving null as a plain token leaves id -1, which is invalid, so the server
		// token is reset too.
		if (token == this.token && !token.isValid(true)) {
			store(new QSportsAccessToken(), true);
		}
	}

	public void reset() {

	}

	private static class Holder {
		/**
		 * Created by the JVM on the first getInstance call, once and thread-safely.
		 */
		private static final TokenManager INSTANCE = new TokenManager();
	}
}

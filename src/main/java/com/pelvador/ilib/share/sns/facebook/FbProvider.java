/*
 * Facebook provider singleton that SnsProvider reaches by reflection on getInstance. Its
 * initialize runs the base setup, initializes the Facebook SDK, keeps the LoginManager, and picks
 * the shared icon URL from the package name.
 */
package com.pelvador.ilib.share.sns.facebook;

import android.content.Context;
import android.support.annotation.Keep;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.pelvador.ilib.share.sns.LoginHandler;
import com.pelvador.ilib.share.sns.ShareContent;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.share.sns.SnsType;

public class FbProvider extends SnsProvider {
	LoginManager loginManager;

	@Keep
	public static FbProvider getInstance() {
		return FbProviderHolder.INSTANCE;
	}

	private FbProvider() {
        super(SnsType.FACEBOOK);
	}

	private static class FbProviderHolder {
		private static final FbProvider INSTANCE = new FbProvider();
	}

	@Override
	public LoginHandler getLoginHandler() {
		return FbLoginHandler.getInstance();
	}

	@Override
	public void initialize(Context context) {
		// Checked before super.initialize so that the SDK setup runs only once.
		if (initialized) {
			return;
		}

        super.initialize(context);

		FacebookSdk.sdkInitialize(context);
		loginManager = LoginManager.getInstance();
		// Packages whose name ends in "action.ilife" get one icon and all others get the second;
		// both are http URLs, so setIconUrl accepts them.
		ShareContent.setIconUrl(context.getPackageName().endsWith("action.ilife") ?
				"http://icons.example/life/icon/life.png" :
				"http://icons.example/fitlog/icon/fitlog.png");
	}
}

/*
 * Holds a lazily created SnsProvider singleton for SnsType.GOOGLE and delegates login handling to
 * the GoogleSnsProvider singleton; the holder class delays construction until getInstance() is
 * first called.
 */
package com.pelvador.ilib.share.sns.google;

import android.support.annotation.Keep;

import com.pelvador.ilib.share.sns.LoginHandler;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.share.sns.SnsType;

public class GgProvider extends SnsProvider {

    private GgProvider() {
        super(SnsType.GOOGLE);
    }

    private static class GgProviderHolder {
        private static final GgProvider INSTANCE = new GgProvider();
    }

    @Keep
    public static GgProvider getInstance() {
        return GgProviderHolder.INSTANCE;
    }

    @Override
    public LoginHandler getLoginHandler() {
        return GoogleSnsProvider.getInstance();
    }
}

/*
 * Registry and base class of per-network providers. The static map starts out holding provider
 * classes. The first getProvider call for a type reflectively calls that class's static
 * getInstance, initializes the instance with appContext, and stores the instance in place of the
 * class, so later calls return it directly. Registry access locks on the SnsProvider class.
 */
package com.pelvador.ilib.share.sns;

import android.content.Context;
import android.util.ArrayMap;

import com.pelvador.ilib.share.sns.facebook.FbProvider;
import com.pelvador.ilib.share.sns.google.GgProvider;
import com.pelvador.utils.AppUtils;

import java.util.Map;

public abstract class SnsProvider {
    /**
     * Each value is either a Class still awaiting instantiation or the cached SnsProvider
     * instance.
     */
    static Map<SnsType, Object> providers;
    public static Context appContext;
    public final SnsType type;
	protected boolean initialized;

	static {
        providers = new ArrayMap<>();
        providers.put(SnsType.FACEBOOK, FbProvider.class);
        providers.put(SnsType.GOOGLE, GgProvider.class);
	}

    protected SnsProvider(SnsType t) {
        type = t;
    }

	/**
	 * Returns null for types with no entry, and also when the lookup, invocation, cast or
	 * initialization throws. Call setAppContext first: SnsProvider.initialize dereferences its
	 * context when appContext is null, and that exception also ends in null here.
	 */
	public static SnsProvider getProvider(SnsType type) {
		synchronized(SnsProvider.class) {
			try {
                Object provider = providers.get(type);
				if (provider instanceof SnsProvider) {
					return (SnsProvider)provider;
				}
				if (provider instanceof Class) {
					// Invoked with a null receiver, so getInstance must be static.
					provider = AppUtils.findMethod((Class)provider, "getInstance").invoke(null);
					SnsProvider sns = (SnsProvider)provider;
					if(!sns.isInitialized()) {
						sns.initialize(appContext);
					}
					//--register again
					providers.put(type, sns);
					return sns;
				}
				return null;
			} catch(Exception ignore) {}
		}
		return null;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public static void setAppContext(Context context) {
		synchronized(SnsProvider.class) {
            // Keeps the application context rather than the passed one; a null context throws.
            appContext = context.getApplicationContext();
		}
	}

    public abstract LoginHandler getLoginHandler();

    /**
     * Returns at once after the first call. It only sets appContext when none is set, so a context
     * given to setAppContext takes precedence.
     */
    public void initialize(Context context) {
        if (initialized) {
            return;
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
        initialized = true;
    }
}

package com.pelvador.icare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.server.CareServer;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * What the Android system does for the app under Robolectric: runs the services the app starts
 * and binds, and lets the main looper run while background work finishes.
 */
public final class Host {
    private Host() { }

    /**
     * Grants what Android grants at install: the permissions the manifest asks for. The app's
     * singletons forget the app of an earlier test, as a new process would.
     */
    public static void install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CaredUserManager manager = CaredUserManager.getInstance();
        // Each test runs in a new Application, so fields still holding the previous one are
        // cleared.
        for (String name : new String[] {"context", "handler", "callback", "activeUser", "dataClient",
                "downloadPoller", "syncController", "jobDispatcher", "pendingRequest"}) {
            Field f = CaredUserManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(manager, null);
        }
        // The counters and flags go back to 0 as in a new process.
        for (String name : new String[] {"refCount", "syncState", "stateFlags"}) {
            Field f = CaredUserManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(manager, 0);
        }
        for (Class<?> c : new Class<?>[] {AppAccount.class, AccountStore.class, LocalBroadcastManager.class}) {
            // Each class keeps its singleton in a static field under a different name;
            // LocalBroadcastManager's holds the context of the test that created it.
            Field f = c.getDeclaredField(c == AppAccount.class ? "instance" : c == AccountStore.class ? "current" : "mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Grants every permission the manifest requests, so permission checks pass as after
        // install.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
    }

    /** The server replacement on a free loopback port, with the app's server setting pointed at it. */
    public static CareServer startServer() throws Exception {
        // Port 0 lets the system pick a free port.
        CareServer server = new CareServer(0);
        // commit writes before returning, so the app reads the new URL from its first request.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NetworkInit.KEY_SERVER_URL, server.getUrl()).commit();
        return server;
    }

    /** Logs the app in as uid, as its login screen leaves it: the token and the account saved. */
    public static void logIn(String account, String password, long uid) throws Exception {
        // Login runs on its own thread, and join waits until its answer is handled.
        Thread login = new Thread(ApiRequest2.loginWithEncryptedPassword(account, password, null)::execute);
        login.start();
        login.join();
        Application app = RuntimeEnvironment.getApplication();
        AccountStore store = AccountStore.load(app);
        // The uid is set here, then saved with the rest of the account.
        store.userId = String.valueOf(uid);
        AccountStore.save(app, store);
    }

    /** Runs the main looper, and the services started meanwhile, until done is true (30 s at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        // Fails after 30 s instead of hanging the test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Services first, so work they post to the main looper runs in the idle that follows.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background threads time to finish between passes.
            Thread.sleep(20);
        }
    }

    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each started intent is taken once, including intents started by services run in this
        // loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // one of another package (the Facebook SDK asks Play services, not here, from its own thread)
            if (intent.getComponent() == null) continue;
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // A new service instance for each intent, created and given a start command but never
            // destroyed.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Lets the app bind Paho's MQTT service. */
    public static void provideMqttService() {
        Application app = RuntimeEnvironment.getApplication();
        MqttService service = Robolectric.setupService(MqttService.class);
        // Binding to MqttService then yields this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                service.onBind(new Intent()));
    }
}

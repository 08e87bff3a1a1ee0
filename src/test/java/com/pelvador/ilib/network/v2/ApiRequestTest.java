/*
 * Robolectric tests of ApiRequest2's calls against a local CareServer. Before each test,
 * startServer points the saved server-URL preference at the server, clears the token and adds the
 * carer account. runOnWorker runs a request on its own thread, and the keep listener records the
 * response and the thread it ran on. Calls that need a login must follow login(), since without a
 * usable token ApiRequest2 returns null instead of a request.
 */
package com.pelvador.ilib.network.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.server.CareServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private CareServer server;
    private long carer;
    /**
     * The worker thread or the main looper writes these fields, and the test thread reads them
     * after join or while polling.
     */
    private volatile ApiResponse response;
    private volatile Thread listenerThread;
    private final ApiRequest.ResponseListener keep = r -> {
        response = r;
        listenerThread = Thread.currentThread();
    };

    @Before
    public void startServer() throws Exception {
        // Created with port 0; the address actually in use is read back through getUrl.
        server = new CareServer(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(NetworkInit.KEY_SERVER_URL, server.getUrl()).commit();
        NetAccessToken.save(null);
        carer = server.addAccount("carer@example.com", "secret1", "Carer");
    }

    @After
    public void stopServer() {
        // The check is needed because one test stops the server itself and sets the field to null.
        if (server != null) server.stop();
    }

    /** Runs the request as a worker thread does: execute() returns after the listener ran. */
    private ApiResponse runOnWorker(ApiRequest request) throws InterruptedException {
        response = null;
        Thread worker = new Thread(request::execute);
        worker.start();
        // Waits at most 10 s. If the listener never ran, the null returned makes the caller's
        // getError throw.
        worker.join(10000);
        return response;
    }

    private void login() throws InterruptedException {
        assertNull(runOnWorker(ApiRequest2.loginWithEncryptedPassword("carer@example.com", "secret1", keep)).getError());
    }

    @Test
    public void loginSavesTheTokenThatTheNextRequestSends() throws Exception {
        long wearer = server.addAccount("gran@example.com", "secret2", "Gran");
        server.pair(carer, wearer);
        // Before login there is no usable token, so the call builds no request and returns null.
        assertNull(ApiRequest2.getPairedList(0, 10, keep));

        login();
        NetAccessToken token = NetAccessToken.getCurrent();
        assertEquals(carer, token.getUserId());
        assertTrue(token.isUsable());
        // After reset, getCurrent is still usable, which shows that login persisted the token
        // rather than only holding it in memory.
        NetAccessToken.reset();
        assertTrue(NetAccessToken.getCurrent().isUsable());

        ApiResponse list = runOnWorker(ApiRequest2.getPairedList(0, 10, keep));
        assertNull(list.getError());
        assertEquals(wearer, list.getJson().getJSONArray("data").getJSONObject(0).getLong("uid"));
    }

    @Test
    public void errorsCarryTheResultCodeOrHttpStatus() throws Exception {
        ApiResponse wrong = runOnWorker(ApiRequest2.loginWithEncryptedPassword("carer@example.com", "nope", keep));
        // A wrong password comes back with the server's result code, here 13, both as the error
        // code and in the JSON. No valid token is kept.
        assertEquals(13, wrong.getError().code);
        assertEquals(13, wrong.getJson().getInt("result"));
        assertFalse(NetAccessToken.checkValid(null, true));

        login();
        ApiResponse http = runOnWorker(ApiRequest2.sendMessage("no/such/call", new JSONObject(), keep));
        // For an unknown path, the HTTP status becomes the error code and there is no JSON body.
        assertEquals(404, http.getError().code);
        assertNull(http.getJson());

        server.stop();
        // Set to null so stopServer does not stop it a second time.
        server = null;
        assertEquals(ApiError.CONNECTION_FAILURE, runOnWorker(ApiRequest2.getFriends(0, 20, keep)).getError().code);
    }

    @Test
    public void aTokenTheServerDroppedIsRefusedAndExpires() throws Exception {
        login();
        assertNull(runOnWorker(ApiRequest2.logout(keep)).getError());

        // The server refuses the old token with code 6. The token is then marked unusable, so the
        // next call returns null without sending anything.
        assertEquals(6, runOnWorker(ApiRequest2.getFriends(0, 20, keep)).getError().code);
        assertFalse(NetAccessToken.getCurrent().isUsable());
        assertNull(ApiRequest2.getFriends(0, 20, keep));
    }

    @Test
    public void blocksOffTheMainThreadAndAnswersOnItOtherwise() throws Exception {
        Thread worker = new Thread(ApiRequest2.resetPassword("carer@example.com", keep)::execute);
        worker.start();
        worker.join(10000);
        // When execute runs off the main thread, the listener runs on that same worker thread.
        assertSame(worker, listenerThread);
        assertNull(response.getError());

        response = null;
        // Called on the test's main thread, execute returns before the listener has run. The loop
        // then idles the main looper every 10 ms, up to 1000 times, until the posted answer
        // arrives.
        ApiRequest2.resetPassword("nobody@example.com", keep).execute();
        assertNull(response);
        for (int i = 0; i < 1000 && response == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper().getThread(), listenerThread);
        assertEquals(2, response.getError().code);
    }
}

/*
 * Checks that MCareCallbackHandler forwards each of its six callbacks to a registered listener on
 * the Looper given at registration, in the order the calls were made, and stops forwarding once
 * the listener is removed. A HandlerThread supplies that Looper. The listener records one string
 * per call into a shared list and counts down a latch, and the test thread waits on the latch
 * before it compares the list. After removal a seventh call is made, and the thread is drained
 * before the test checks that the count is still six.
 */
package com.pelvador.icare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;

import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.network.v2.ApiError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MCareCallbackHandlerTest {
    @Test
    public void eachCallReachesTheListenerOnItsLooper() throws Exception {
        final HandlerThread thread = new HandlerThread("listener");
        thread.start();
        // Synchronized because the listener thread appends while the test thread reads.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // One count per callback, so the latch reaches zero only after all six have arrived.
        final CountDownLatch done = new CountDownLatch(6);
        final MCare.User user = new MCare.User(7, "Ann");
        final BleDevice device = new BleDevice("00:18:8C:50:12:34", "Wristband HR");
        final Object[] data = {"frame"};
        final MCare.Envelope envelope = MCare.createEnvelope(2);
        MCare.CareListener listener = new MCare.CareListener() {
            private void called(String name) {
                // If delivery happens on any other looper this throws before countDown, so the
                // latch never opens and the await below fails.
                assertSame(thread.getLooper(), Looper.myLooper());
                calls.add(name);
                done.countDown();
            }
            public void onUserStatus(MCare.User u, int oldStatus, int status) {
                called("status " + u.uid + " " + oldStatus + " " + status);
            }
            public void onUserEvent(MCare.User u, MCare.Envelope e) {
                // The identity comparisons here and in onDeviceData record true only when the very
                // objects passed to the handler reach the listener.
                called("event " + u.uid + " " + (e == envelope));
            }
            public void onUsersLoaded(List<MCare.User> users, ApiError error) {
                called("users " + users.size() + " " + error);
            }
            public void onDeviceEvent(MCare.User u, BleDevice d, int status) {
                called("device " + u.uid + " " + d.getAddress() + " " + status);
            }
            public void onError(MqttConnection.ConnectionState state, Throwable cause) {
                called("error " + state + " " + cause.getMessage());
            }
            public void onDeviceData(MCare.User u, BleDevice d, Object[] extra) {
                called("data " + u.uid + " " + (extra == data));
            }
        };

        MCareCallbackHandler handler = new MCareCallbackHandler();
        handler.addListener(listener, thread.getLooper());
        handler.onUsersLoaded(Collections.singletonList(user), null);
        handler.onDeviceEvent(user, device, 3);
        handler.onDeviceData(user, device, data);
        handler.onUserStatus(user, 1, 2);
        handler.onError(MqttConnection.ConnectionState.DISCONNECTED, new Exception("lost"));
        handler.onUserEvent(user, envelope);

        // Five seconds bound the wait; false means at least one callback never arrived.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("users 1 null", "device 7 00:18:8C:50:12:34 3", "data 7 true", "status 7 1 2",
                "error DISCONNECTED lost", "event 7 true"), calls);

        handler.removeListener(listener);
        handler.onUserStatus(user, 1, 2);
        // Runs anything pending on the main looper, so a delivery posted there would also be
        // recorded before the count check.
        ShadowLooper.shadowMainLooper().idle();
        // quitSafely lets messages already queued run before the loop exits, and join waits for
        // that, so a stray seventh delivery would already be in the list at the assertion.
        thread.quitSafely();
        thread.join();
        assertEquals(6, calls.size());
        handler.release();
    }
}

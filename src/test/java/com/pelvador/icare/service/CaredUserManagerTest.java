/*
 * Runs CaredUserManager and DownloadController against a local CareServer under Robolectric. The
 * tests check that cared users load in full and follow pairing changes, that a page with no users
 * reaches the listener as an error, that a sync stores a downloaded record, that a stopped
 * download keeps the next one from starting, and that MQTT frames and pushed messages reach the
 * listener. Before each test, setUp gives a fresh database and a server where the carer is paired
 * with one wearer, and the carer is logged in. After each test, tearDown closes the manager, stops
 * the server and clears the saved token. Callback results land in the listener's fields, and the
 * tests wait on them with Host.await.
 */
package com.pelvador.icare.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvador.bluetooth.le.BleDevice;
import com.pelvador.bluetooth.le.profile.q60.Q6xHRMeasure;
import com.pelvador.icare.Host;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.ilib.mqtt.MqttConnection;
import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.ilib.network.v2.ApiError;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.CareApi;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.server.CareServer;
import com.pelvador.utils.DateUtils;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaredUserManagerTest {
    /**
     * The band's address. setUp registers it for the wearer, and the MQTT test builds its publish
     * topic from it.
     */
    private static final String BAND = "00:18:8C:50:12:34";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The manager is a shared instance that lives across tests, so tearDown has to close it each
     * time.
     */
    private final CaredUserManager manager = CaredUserManager.getInstance();
    private CareServer server;
    private long carer, wearer;
    /**
     * These four fields are volatile because the listener callbacks write them while the test
     * thread reads them inside Host.await conditions. Volatile makes each write visible to that
     * reading thread.
     */
    private volatile List<MCare.User> loaded;
    private volatile ApiError loadError;
    private volatile Object[] data;
    private volatile MCare.Envelope event;
    /**
     * Keeps only the latest value of each callback. Tests that need a fresh value rely on each
     * test starting with these fields null.
     */
    private final MCare.CareListener listener = new MCare.CareListenerAdapter() {
        @Override
        public void onUsersLoaded(List<MCare.User> users, ApiError error) {
            loaded = users;
            loadError = error;
        }

        @Override
        public void onDeviceData(MCare.User user, BleDevice device, Object[] extra) {
            data = extra;
        }

        @Override
        public void onUserEvent(MCare.User user, MCare.Envelope envelope) {
            event = envelope;
        }
    };

    @Before
    public void setUp() throws Exception {
        // Pairing happens before the carer logs in, so the carer's first load of cared users
        // already includes the wearer.
        Host.install();
        TestDatabase.fresh();
        server = Host.startServer();
        carer = server.addAccount("carer@example.com", "secret1", "Carer");
        wearer = server.addAccount("gran@example.com", "secret2", "Gran");
        server.setBand(wearer, "Q66HR", BAND, 2);
        server.pair(carer, wearer);
        Host.logIn("carer@example.com", "secret1", carer);
    }

    @After
    public void tearDown() {
        // Closing the manager and clearing the token keeps one test's session and open manager out
        // of the next test.
        manager.close(true);
        server.stop();
        NetAccessToken.save(null);
    }

    /**
     * Opens the manager and attaches the listener, then waits until a user list has arrived. It
     * returns the first user, which is the wearer in tests that add nobody else. An empty list
     * would make get(0) throw.
     */
    private MCare.User openAndLoad() throws Exception {
        manager.open(app);
        manager.setCallback(listener);
        Host.await(() -> loaded != null);
        return loaded.get(0);
    }

    /**
     * Runs execute on a new thread and joins it, so the test goes on only after execute has
     * returned.
     */
    private static void run(ApiRequest request) throws Exception {
        Thread t = new Thread(request::execute);
        t.start();
        t.join();
    }

    @Test
    public void caredUsersLoadPageByPageAndFollowPairing() throws Exception {
        // Thirty extra pairings plus the wearer from setUp give the 31 users asserted below.
        for (int i = 0; i < 30; i++) server.pair(carer, server.addAccount("user" + i + "@example.com", "secret9", "User " + i));
        openAndLoad();
        assertEquals(31, loaded.size());
        assertEquals(31, AppAccount.getInstance(app).getCaredItems().size());

        long newcomer = server.addAccount("new@example.com", "secret3", "New");
        // Pairs the newcomer under the logged-in carer, with no callback. The count is expected to
        // reach 32 without the manager being reopened.
        run(CareApi.pair(newcomer, null));
        Host.await(() -> AppAccount.getInstance(app).getCaredItems().size() == 32);
        run(ApiRequest2.releasePairing(wearer, null));
        Host.await(() -> AppAccount.getInstance(app).getCaredItems().size() == 31);
        for (MCare.HealthItem item : AppAccount.getInstance(app).getCaredItems()) {
            // After the release, no cared item may still belong to the wearer.
            assertEquals(false, item.owner.uid == wearer);
        }
    }

    @Test
    public void anUnreadablePageOfCaredUsersReachesTheListenerAsAnError() throws Exception {
        // Port 0 lets the system pick a free loopback port, which the server URL below is built
        // from.
        HttpServer unreadable = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        unreadable.createContext("/", exchange -> {
            // The body carries a zero result, which ApiError.fromJson does not treat as an error,
            // but it has no user data. The assertion expects the load to be reported with the
            // CONNECTION_FAILURE code, -1.
            byte[] answer = "{\"api\":{\"result\":0}}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        unreadable.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkInit.KEY_SERVER_URL,
                    "http://" + unreadable.getAddress().getHostString() + ":" + unreadable.getAddress().getPort() + "/").commit();
            manager.open(app);
            manager.setCallback(listener);
            Host.await(() -> loaded != null);
            assertEquals(ApiError.CONNECTION_FAILURE, loadError.code);
        } finally {
            // Stops the server with no delay, even when the assertion fails.
            unreadable.stop(0);
        }
    }

    @Test
    public void syncDownloadsTheRecordsThroughTheJobIntoTheDatabase() throws Exception {
        // records from the day of the pairing on are kept
        long day = DateUtils.startOfDaySeconds(System.currentTimeMillis() / 1000);
        // Calendar.MONTH counts from 0, which is why one is added to get the summary's month.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day * 1000);
        DailySummary diary = new DailySummary();
        diary.setDate(day);
        diary.setYear(c.get(Calendar.YEAR));
        diary.setMonth(c.get(Calendar.MONTH) + 1);
        diary.setDay(c.get(Calendar.DAY_OF_MONTH));
        diary.setSteps(4321);
        byte[] json = DailySummary.toJson(null, diary).getBytes();
        // The payload is a 12-byte header followed by the JSON: a short of 1 (2 bytes), the record
        // time day + 60 (8 bytes) and the JSON length (2 bytes). For example, a 100-byte JSON
        // gives a 112-byte buffer.
        server.putRecord(wearer, day + 60, 3846, ByteBuffer.allocate(12 + json.length).putShort((short) 1)
                .putLong(day + 60).putShort((short) json.length).put(json).array());

        manager.setActiveUser(openAndLoad());
        // startSync is expected to return 0. The wait then ends only once the sync state is 1 and
        // the record stored one minute after midnight can be read back.
        assertEquals(0, manager.startSync());
        Host.await(() -> manager.getSyncState() == 1 && new DataStore(app).getRecord(wearer, day + 60, 1) != null);
        assertEquals(4321, new DataStore(app).getRecord(wearer, day + 60, 1).getSteps());
    }

    @Test
    public void aStoppedDownloadKeepsTheNextOneOutUntilItsWorkerEnds() throws Exception {
        DownloadController poller = DownloadController.getInstance(app);
        // the worker waits for the account's store held here
        synchronized (AppAccount.class) {
            poller.startProcessing(wearer, 0, (state, extra) -> { });
            // The worker must already be busy here, so the stop and the second start both happen
            // while the lock is held.
            Host.await(() -> poller.getState() == DownloadController.ST_BUSY);
            poller.stopProcessing();
            poller.startProcessing(wearer, 0, (state, extra) -> { });
            // The second start cannot take over while the stopped worker is still running, so the
            // state stays ST_STOPING. Once the synchronized block releases the lock, the worker
            // can finish and the state is expected to return to ST_NONE.
            assertEquals(DownloadController.ST_STOPING, poller.getState());
        }
        Host.await(() -> poller.getState() == DownloadController.ST_NONE);
    }

    @Test
    public void frameOfAPairedBandReachesTheListener() throws Exception {
        int port;
        // Opens and closes a socket on port 0 just to get a free port number for the broker.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mqtt_broker", "localhost:" + port).commit();
        Host.provideMqttService();
        manager.setActiveUser(openAndLoad());
        // the broker not up yet: the first attempt fails, a later one connects
        manager.setSyncEnabled(true);
        Host.await(() -> manager.getConnectionState() == MqttConnection.ConnectionState.DISCONNECTED);
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).start();
        try {
            // Sync is re-enabled on every check so that a new connection attempt is made once the
            // broker is up.
            Host.await(() -> {
                manager.setSyncEnabled(true);
                return manager.isConnected();
            });
            MqttClient band = new MqttClient("tcp://localhost:" + port, "band", new MemoryPersistence());
            band.connect();
            byte[] frame = {0, 0, 2, 60, (byte) 0xD2, 4, 0, 0, 0x0A, 1, 5, 0, 0x20, 0x40, 72};
            Host.await(() -> {
                // Publishes at QoS 0 and not retained, so a frame sent before the manager has
                // subscribed is simply lost. That is why the frame is sent again every 100 ms
                // until data arrives.
                band.publish("mcare/" + BAND + "/data", frame, 0, false);
                Thread.sleep(100);
                return data != null;
            });
            band.disconnect();
            // The listener's first extra is expected to be the decoded heart-rate measure carrying
            // the value 72.
            assertEquals(72, ((Q6xHRMeasure) data[0]).getHeartRate());
        } finally {
            broker.destroy();
        }
    }

    @Test
    public void pushedMonitorReplyReachesTheListener() throws Exception {
        manager.setActiveUser(openAndLoad());
        // The test expects the envelope built here to arrive with monBits 2 and, once status is
        // set below, status 1.
        MCare.Envelope reply = MCare.createEnvelope(wearer, 2, 0, 60);
        reply.status = 1;
        Map<String, String> push = new HashMap<>();
        push.put("topic", "@indicator/icu/mon");
        push.put("message", reply.toJson(null, null).toString());
        // Hands the push to the messaging service as if it had come from the cloud, with the topic
        // and the JSON envelope as the message.
        FirebaseMessagingService.deliver(app, push);
        Host.await(() -> event != null);
        assertEquals(2, event.monBits);
        assertEquals(1, event.status);
    }
}

package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.ilib.messaging.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserEventListenReceiverTest {
    @Test
    public void sosPushRaisesItsNotificationAndAlert() {
        Context context = RuntimeEnvironment.getApplication();
        SyncRecord sos = new SyncRecord();
        sos.setType(1000);
        sos.setDataLong(42);
        sos.setDataString("{\"sos_msg\":\"Help!\",\"loc_time\":1700000000,\"lat\":25.03,\"lng\":121.56}");
        AccountStore.BroadcastExtras event = new AccountStore.BroadcastExtras(1700000000, "42", "7", "Gran", 0, "",
                sos.toJson(), "event");
        Map<String, String> data = new HashMap<>();
        data.put("topic", "@indicator/icu/event");
        data.put("message", event.serialize());
        context.sendBroadcast(new Intent("com.pelvador.fcm.ACTION_RECV_MESSAGE")
                .putExtra("gcm-content", new PushMessage(data)).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getNotification(198);
        assertEquals("SOS", shadowOf(n).getContentTitle());
        assertEquals("Help!", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogSOS.class.getName(), alert.getComponent().getClassName());
    }
}

package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.messaging.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GcmReceiverTest {
    @Test
    public void commandReplyPushReachesARegisteredReceiver() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> got = new ArrayList<>();
        context.registerReceiver(new GcmReceiver(new GcmReceiver.GcmListener() {
            @Override
            public void onCommandResult(String cmd, long result, String data, AccountStore.BroadcastExtras ext) {
                got.add(cmd + " " + result + " " + data + " from " + ext.fromUid);
            }
        }), new IntentFilter(GcmReceiver.ACTION_RECEIVER));

        AccountStore.BroadcastExtras reply = new AccountStore.BroadcastExtras(1700000000, "42", "7", "Gran", 0, "",
                "{\"cmd\":\"find_loc\",\"result\":0,\"data\":\"{}\"}", "ICAREU_CMD");
        Map<String, String> data = new HashMap<>();
        data.put("topic", "@indicator/ilife/ICAREU_CMD");
        data.put("message", reply.serialize());
        // as FcmMessageService hands a push on
        context.sendBroadcast(new Intent("com.pelvador.fcm.ACTION_RECV_MESSAGE")
                .putExtra("gcm-content", new PushMessage(data)).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertEquals("[find_loc 0 {} from 42]", got.toString());
    }
}

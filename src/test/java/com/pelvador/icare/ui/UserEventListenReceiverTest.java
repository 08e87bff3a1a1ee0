/*
 * Drives the app's push path: a serialized SOS event is broadcast as if received from messaging,
 * and the test checks the notification it raises, the DialogSOS activity it starts, and how that
 * screen updates when a second SOS arrives while it is open. Both senders are first stored as
 * friends, and MediaPlayer is given a one-second source so the alarm can play. Reflection reads
 * DialogSOS's private mediaPlayer field to check the alarm is still playing after the second
 * alert.
 */
package com.pelvador.icare.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.map.MapFragmentTest;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.ilib.messaging.PushMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFragmentTest.PlayServicesPresent.class)
public class UserEventListenReceiverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An SOS of the cared person uid, with their message and position, pushed to the app. */
    private void pushSos(long uid, String name, String message, double lat, double lng) throws Exception {
        // The SOS as a SyncRecord of type 1000, with the sender's uid in its long field and a JSON
        // body carrying the message, a fixed location time and the coordinates.
        SyncRecord sos = new SyncRecord();
        sos.setType(1000);
        sos.setDataLong(uid);
        // message is pasted into the JSON unescaped, so callers pass texts without quotes or
        // backslashes.
        sos.setDataString("{\"sos_msg\":\"" + message + "\",\"loc_time\":1700000000,\"lat\":" + lat + ",\"lng\":" + lng + "}");
        // Wraps the record's JSON, together with the sender's uid and name, into the event the
        // receiver reads; serialize turns it into the message string.
        AccountStore.BroadcastExtras event = new AccountStore.BroadcastExtras(1700000000, String.valueOf(uid), "7", name, 0, "",
                sos.toJson(), "event");
        Map<String, String> data = new HashMap<>();
        data.put("topic", "@indicator/icu/event");
        data.put("message", event.serialize());
        // setPackage restricts delivery to this app's receivers; the PushMessage extra carries the
        // topic and message map.
        context.sendBroadcast(new Intent("com.pelvador.fcm.ACTION_RECV_MESSAGE")
                .putExtra("gcm-content", new PushMessage(data)).setPackage(context.getPackageName()));
        // Lets the receiver's work on the main looper run before the caller inspects its effects.
        ShadowLooper.idleMainLooper();
    }

    private static String text(DialogSOS sos, int id) {
        return ((TextView) sos.findViewById(id)).getText().toString();
    }

    @Test
    public void sosPushRaisesItsNotificationAndAlert() throws Exception {
        FriendStore friends = new FriendStore();
        for (MCare.User user : new MCare.User[] {new MCare.User(42, "Gran"), new MCare.User(43, "Pops")}) {
            FriendItem friend = FriendStore.fromUser(user);
            // Sets these three fields to empty strings, as startWithWearer in
            // InspectHistoryFragmentTest also does before saving a friend.
            friend.thirdPartyId = friend.userPicUrl = friend.userLng = "";
            friends.add(friend);
        }
        FriendStore.save(context, friends);
        // the alarm sound lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        pushSos(42, "Gran", "Fell in the garden", 25.03, 121.56);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 198 is the notification id under which this push is looked up.
        Notification n = shadowOf(manager).getNotification(198);
        assertEquals("SOS", shadowOf(n).getContentTitle());
        assertEquals("Fell in the garden", shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // isImmutable checks that the PendingIntent was created with the immutable flag.
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogSOS.class.getName(), alert.getComponent().getClassName());

        try (ActivityController<DialogSOS> controller = Robolectric.buildActivity(DialogSOS.class, alert).setup()) {
            DialogSOS sos = controller.get();
            ShadowLooper.idleMainLooper();
            assertEquals("Gran", text(sos, R.id.tvSenderInfo));
            // a second SOS, from Pops, reaches the screen while it is up
            pushSos(43, "Pops", "Chest pain", 48.85, 2.35);
            // The second push starts DialogSOS again; handing that intent to the running activity
            // through newIntent models its arrival while the screen is up.
            controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            ShadowLooper.idleMainLooper();
            assertEquals("Pops", text(sos, R.id.tvSenderInfo));
            assertEquals("Chest pain", text(sos, R.id.tvMessage));
            String map = ((TextView) ((ViewGroup) sos.findViewById(R.id.mapFragment)).getChildAt(0)).getText().toString();
            // Coordinates are printed with five decimals, so 48.85 reads 48.85000, and the first
            // SOS's latitude must be gone; the map text is the failure message.
            assertTrue(map, map.contains("(48.85000, 2.35000)") && !map.contains("25.03000"));
            Field player = DialogSOS.class.getDeclaredField("mediaPlayer");
            player.setAccessible(true);
            assertTrue(((MediaPlayer) player.get(sos)).isPlaying());
        }
    }
}

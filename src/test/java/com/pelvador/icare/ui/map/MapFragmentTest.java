/*
 * Robolectric tests that drive MainActivity's map screen against a local CareServer. setUp resets
 * the database, starts the server with a carer paired to a wearer, logs the carer in, and waits
 * until the cared users have loaded. Three helpers build on each other: showMap opens the map and
 * waits for its list, find confirms the Find dialog and collects the command the server holds for
 * the wearer, and reply delivers the wearer's answer as a push. A test calls them in that order,
 * so that each reply arrives while the map is waiting for one. tearDown closes the manager, stops
 * the server and clears the saved token, so the next test starts logged out.
 */
package com.pelvador.icare.ui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvador.icare.Host;
import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.UserLocation;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.server.CareServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapFragmentTest.PlayServicesPresent.class)
public class MapFragmentTest {
    /** A device with Google Play services, which the maps need. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        public static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * JUnit builds a new instance for each test, so this holds the application of the current run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CareServer server;
    /**
     * These are account ids returned by addAccount. The carer is the logged-in user, and the
     * wearer is the friend whose messages find collects and in whose name reply answers.
     */
    private long carer, wearer;

    @Before
    public void setUp() throws Exception {
        Host.install();
        TestDatabase.fresh();
        server = Host.startServer();
        carer = server.addAccount("carer@example.com", "secret1", "Carer");
        wearer = server.addAccount("gran@example.com", "secret2", "Gran");
        // The pairing has to exist before login, because the wait below ends only once the wearer
        // appears among the carer's cared items.
        server.pair(carer, wearer);
        Host.logIn("carer@example.com", "secret1", carer);
        // the dashboard has loaded the cared users before
        CaredUserManager.getInstance().open(app);
        Host.await(() -> !AppAccount.getInstance(app).getCaredItems().isEmpty());
    }

    @After
    public void tearDown() {
        CaredUserManager.getInstance().close(true);
        server.stop();
        // Clearing the saved token keeps the next test from reusing this carer's login.
        NetAccessToken.save(null);
    }

    /**
     * Times are in seconds, as the tests pass values derived from now. The accuracy is fixed at 30
     * for every point.
     */
    private static UserLocation location(long time, double lat, double lng, String provider) {
        UserLocation loc = new UserLocation();
        loc.time = time;
        loc.lat = lat;
        loc.lng = lng;
        loc.provider = provider;
        loc.accuracy = 30;
        return loc;
    }

    private static String mapText(MainActivity activity) {
        // The map container's first child is a TextView. The assertions search its text for marker
        // lines such as "* blue <item> (25.04000, 121.57000)".
        return String.valueOf(((TextView) ((ViewGroup) activity.findViewById(R.id.location_map)).getChildAt(0)).getText());
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /** Shows the map as the drawer's Map entry does, once its list is filled. */
    private static MainActivity showMap(ActivityController<MainActivity> controller, int rows) throws Exception {
        // Advances the fake clock by one second and runs the startup tasks that fall due before
        // the fragment is swapped in.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MainActivity activity = controller.get();
        activity.showFragment(MapFragment.newInstance());
        // rows is the number of stored locations expected in the list: 2 in the first test and 0
        // where nothing is stored. The Find button must also be enabled before a test may click
        // it.
        Host.await(() -> list(activity) != null && list(activity).getAdapter() != null
                && list(activity).getAdapter().getCount() == rows && activity.findViewById(R.id.find).isEnabled());
        return activity;
    }

    /** Find, confirmed: the messages the server keeps for the friend. */
    private List<JSONObject> find(MainActivity activity) throws Exception {
        activity.findViewById(R.id.find).performClick();
        Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The dialog fragment is only added once pending transactions run, and getDialog is only
        // non-null after the looper has shown it.
        map.getChildFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) map.getChildFragmentManager().findFragmentByTag("DIALOG_FIND_LOC")).getDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        List<JSONObject> sent = new ArrayList<>();
        // addAll returns true as soon as a poll brings new messages, so the wait ends once at
        // least one message has been collected. sent accumulates across polls.
        Host.await(() -> sent.addAll(server.takeMessages(wearer)) || !sent.isEmpty());
        return sent;
    }

    /** The friend's reply push. */
    private void reply(JSONObject payload) {
        // The wearer's id comes before the carer's, and the payload travels as the message string
        // under the ICAREU_CMD name.
        AccountStore.BroadcastExtras reply = new AccountStore.BroadcastExtras(System.currentTimeMillis() / 1000,
                String.valueOf(wearer), String.valueOf(carer), "Gran", 0, "", payload.toString(), "ICAREU_CMD");
        Map<String, String> push = new HashMap<>();
        push.put("topic", "@indicator/ilife/ICAREU_CMD");
        push.put("message", reply.serialize());
        // Goes through the same delivery entry a real push would use, with the topic and the
        // serialized extras as its data.
        FirebaseMessagingService.deliver(app, push);
    }

    @Test
    public void mapShowsStoredLocationsAndFindsTheFriendNow() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        DataStore store = new DataStore(app);
        // Two stored points, 600 s and 300 s old. The one at now - 300 is the newest, so it should
        // be row 0 and the selected blue marker.
        store.saveBlob(wearer, now - 600, 8, location(now - 600, 25.03, 121.56, "gps").toBytes(), false);
        store.saveBlob(wearer, now - 300, 8, location(now - 300, 25.04, 121.57, "network").toBytes(), false);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = showMap(controller, 2);
            assertEquals("Gran", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
            // two markers, the newest selected
            assertTrue(mapText(activity), mapText(activity).contains("- red ") && mapText(activity).contains("* blue ")
                    && mapText(activity).contains("blue " + list(activity).getAdapter().getItem(0) + " (25.04000, 121.57000)"));

            List<JSONObject> sent = find(activity);
            // The server keeps the command as a JSON string under data.message, so it is parsed a
            // second time here.
            JSONObject command = new JSONObject(sent.get(0).getJSONObject("data").getString("message"));
            assertEquals(String.valueOf(carer), command.getString("from_uid"));
            assertEquals("{\"cmd\":\"find_loc\",\"parameter\":\"\"}", command.getString("message"));
            // The status panel is visible while the map waits for the friend's answer.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.status_panel).getVisibility());

            // A result of 0 with a location at now adds a third row, which becomes row 0 and the
            // blue marker at (25.05000, 121.58000), and hides the panel again.
            reply(new JSONObject().put("cmd", "find_loc").put("result", 0).put("data", location(now, 25.05, 121.58, "gps").toJson()));
            Host.await(() -> list(activity).getAdapter().getCount() == 3);
            assertTrue(mapText(activity), mapText(activity).contains("* blue " + list(activity).getAdapter().getItem(0) + " (25.05000, 121.58000)"));
            assertEquals(View.GONE, activity.findViewById(R.id.status_panel).getVisibility());
        }
    }

    @Test
    public void notFoundReplyWithoutDataIsShown() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Nothing is stored for the wearer, so the list is expected to be empty.
            MainActivity activity = showMap(controller, 0);
            find(activity);
            // as PalStickerCache.sendCommandWithResult makes it: no "data"
            reply(new JSONObject().put("cmd", "find_loc").put("result", 1));
            Host.await(() -> activity.getString(R.string.error_sp_not_found)
                    .equals(((TextView) activity.findViewById(R.id.message)).getText().toString()));
            // After the not-found answer, Find is enabled again, so the user can retry.
            assertTrue(activity.findViewById(R.id.find).isEnabled());
        }
    }

    @Test
    public void mapShowsTheFocusedFriendAfterTheServerReordersThem() throws Exception {
        long grandpa = server.addAccount("grandpa@example.com", "secret3", "Grandpa");
        server.pair(carer, grandpa);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // the dashboard has saved both friends as the server lists them, Gran first
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Host.await(() -> FriendStore.load(app).size() == 2);
            // saved from an earlier list that had Grandpa first, the focus on him
            FriendStore listed = FriendStore.load(app), earlier = new FriendStore();
            // Rebuilds the saved list in reversed order so that it starts with Grandpa.
            earlier.add(listed.get(1));
            earlier.add(listed.get(0));
            FriendStore.save(app, earlier);
            // Grandpa has no stored locations, so the list is expected to be empty.
            MainActivity activity = showMap(controller, 0);
            Fragment map = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            // the wait dialog goes once the map has reloaded the friends
            Host.await(() -> map.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT") == null);
            // The map must keep the focused friend by identity, even though the reloaded server
            // list now puts Gran first.
            assertEquals("Grandpa", ((TextView) activity.findViewById(R.id.user_name)).getText().toString());
        }
    }
}

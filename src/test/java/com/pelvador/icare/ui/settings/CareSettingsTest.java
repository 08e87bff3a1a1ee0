/*
 * Robolectric tests that drive the carer's settings screens against a CareServer started in the
 * test, then check what reached the server and the local database. Each setUp builds the same
 * world: Host.install, a fresh TestDatabase, a new server, a carer and a wearer account, a band
 * for the wearer, a pairing, and a login as the carer. Tests act only through the UI (MainActivity
 * with the bind fragment, BindWizardActivity, StatusAlertActivity) and wait on conditions with
 * Host.await. They then read the server's side through pairedEntry, whose request runs on its own
 * thread. tearDown undoes the shared state so the next test starts clean.
 */
package com.pelvador.icare.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.icare.Host;
import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.bindwizard.BindWizardActivity;
import com.pelvador.icare.ui.notifications.NotifyRule;
import com.pelvador.icare.ui.notifications.NotifySettings;
import com.pelvador.icare.ui.notifications.StatusAlertActivity;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.ilib.network.DeviceInfo;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.CareApi;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.server.CareServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CareSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server per test, started in setUp and stopped in tearDown.
     */
    private CareServer server;
    /**
     * Account ids returned by addAccount; they are reassigned in every setUp, so no test sees
     * another's ids.
     */
    private long carer, wearer;

    @Before
    public void setUp() throws Exception {
        Host.install();
        TestDatabase.fresh();
        server = Host.startServer();
        carer = server.addAccount("carer@example.com", "secret1", "Carer");
        wearer = server.addAccount("gran@example.com", "secret2", "Gran");
        // Only the wearer gets a band; the carer is the logged-in side.
        server.setBand(wearer, "Q66HR", "00:18:8C:50:12:34", 2);
        server.pair(carer, wearer);
        // The login uses the carer's id, so every API request and screen afterwards acts for the
        // carer.
        Host.logIn("carer@example.com", "secret1", carer);
    }

    @After
    public void tearDown() {
        CaredUserManager.getInstance().close(true);
        // The server is stopped after the cared-user manager is closed, and the saved token is
        // cleared last, so no login outlives the test.
        server.stop();
        NetAccessToken.save(null);
    }

    /**
     * Runs the request on a new thread and joins it, so the caller continues only after execute
     * returns; pairedEntry reads what its callback stored right after this call.
     */
    private static void run(ApiRequest request) throws Exception {
        Thread t = new Thread(request::execute);
        t.start();
        t.join();
    }

    /** The carer's paired entry of the user as the server lists it. */
    private JSONObject pairedEntry(long uid) throws Exception {
        // A one-element array, because the lambda may only capture effectively final locals but
        // must hand back the match.
        final JSONObject[] entry = new JSONObject[1];
        // Asks for page 0 with 10 entries, so only the first ten paired users are searched; a user
        // beyond them yields null just like an unpaired one.
        run(ApiRequest2.getPairedList(0, 10, (ApiResponse r) -> {
            for (int i = 0; i < r.getJson().optJSONArray("data").length(); i++) {
                JSONObject e = r.getJson().optJSONArray("data").optJSONObject(i);
                // If no entry matches, entry[0] stays null, which the unpair test asserts.
                if (e.optLong("uid") == uid) entry[0] = e;
            }
        }));
        return entry[0];
    }

    private static AlertDialog dialogOf(Fragment host, String tag) {
        // Pending child transactions are flushed and the main looper idled, so the dialog fragment
        // is attached and its dialog created before it is read.
        host.getChildFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        // A tag with no fragment fails here with a NullPointerException, which makes a missing
        // dialog fail the test.
        return (AlertDialog) ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** MainActivity after its start, showing the paired users once they are listed. */
    private MainActivity showPairedUsers(ActivityController<MainActivity> controller, int count) throws Exception {
        // Lets the activity's start-up work posted to the main looper run before the bind fragment
        // is shown.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MainActivity activity = controller.get();
        activity.showFragment(SettingsBindFragment.newInstance());
        // Done once the list has exactly count rows and the select button is enabled; the enabled
        // button marks a finished load, as the reconnect test also relies on.
        Host.await(() -> {
            ListView list = activity.findViewById(R.id.list_view);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == count
                    && activity.findViewById(R.id.button_select).isEnabled();
        });
        return activity;
    }

    /**
     * The fragment now in content_frame, i.e. the bind fragment that showPairedUsers put there.
     */
    private static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void unpairedUserLeavesTheListTheServerAndTheDatabase() throws Exception {
        DataStore store = new DataStore(app);
        // A stored blob for the wearer; the closing check queries the same type 3841 over every
        // time, so it shows the delete reached this data.
        store.saveBlob(wearer, 1700000000, 3841, new byte[]{1, 2, 3}, true);
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = showPairedUsers(controller, 1);
            ListView list = activity.findViewById(R.id.list_view);
            View row = list.getAdapter().getView(0, null, list);
            assertEquals("Gran", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
            // A row click opens the DIALOG_USER_LIST options; option 0 then leads to the
            // DIALOG_RELEASE confirmation.
            list.performItemClick(row, 0, 0);
            Fragment bind = current(activity);
            ListView options = dialogOf(bind, "DIALOG_USER_LIST").getListView();
            options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
            dialogOf(bind, "DIALOG_RELEASE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> bind.getChildFragmentManager().findFragmentByTag("DIALOG_DELETE_DB") != null);
            // The row is gone before the delete-database question is answered, so unpairing
            // empties the list on its own.
            assertEquals(0, list.getAdapter().getCount());
            dialogOf(bind, "DIALOG_DELETE_DB").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // After the controller closes, the server no longer lists the wearer among the carer's
        // paired users.
        assertEquals(null, pairedEntry(wearer));
        assertEquals(0, store.getBlobs(wearer, 0, Long.MAX_VALUE, 3841).size());
    }

    @Test
    public void wizardPairsAUserWhoJoinsTheList() throws Exception {
        long newcomer = server.addAccount("new@example.com", "secret3", "Newcomer");
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = showPairedUsers(controller, 1);
            activity.findViewById(R.id.button_select).performClick();
            // Robolectric starts nothing itself: the test reads the intent the select button
            // started and builds the wizard from it.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(BindWizardActivity.class.getName(), request.getComponent().getClassName());
            try (ActivityController<BindWizardActivity> wizard = Robolectric.buildActivity(BindWizardActivity.class, request).setup()) {
                ((EditText) wizard.get().findViewById(R.id.edit_uid)).setText(String.valueOf(newcomer));
                wizard.get().findViewById(R.id.button_pair).performClick();
                // Typing the uid and pressing pair ends with the wizard finishing, whose result is
                // then checked.
                Host.await(wizard.get()::isFinishing);
                assertEquals(Activity.RESULT_OK, shadowOf(wizard.get()).getResultCode());
                Intent result = shadowOf(wizard.get()).getResultIntent();
                assertEquals("Newcomer", ((MCare.User) result.getParcelableExtra("user_bind")).name);
                // The wizard's result is handed back by hand, since Robolectric does not deliver
                // it to MainActivity; the list then grows from 1 to 2.
                shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
            }
            ListView list = activity.findViewById(R.id.list_view);
            Host.await(() -> list.getAdapter().getCount() == 2);
        }
        assertEquals("Newcomer", pairedEntry(newcomer).getString("user_name"));
    }

    @Test
    public void reconnectingReloadsTheFirstTenPairedUsersAgain() throws Exception {
        // with Gran, 11: the server lists them 10 at a time
        for (int i = 1; i <= 10; i++) {
            // Ten more pairings plus Gran make 11, one more than the 10-per-page list holds.
            server.pair(carer, server.addAccount("user" + i + "@example.com", "secret" + i, "User " + i));
        }
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = showPairedUsers(controller, 10);
            // the network comes back, and the screen reloads its list
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            Host.await(() -> activity.findViewById(R.id.button_select).isEnabled());
            ListView list = activity.findViewById(R.id.list_view);
            // With 11 paired, 10 rows with Gran first show the reload fetched page 0 again; adding
            // the next page would make 11 rows.
            assertEquals(10, list.getAdapter().getCount());
            assertEquals("Gran", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_name)).getText().toString());
        }
    }

    /** The rule list's first row once the screen has reloaded the users (its wait dialog is gone). */
    private String firstRuleShown() throws Exception {
        // A new StatusAlertActivity per call, closed on return, so each call loads the rules from
        // scratch under the current preferences.
        try (ActivityController<StatusAlertActivity> controller =
                Robolectric.buildActivity(StatusAlertActivity.class).setup()) {
            StatusAlertActivity activity = controller.get();
            Fragment notify = activity.getSupportFragmentManager().getFragments().get(0);
            // Waiting only for the rule list fragment could read rows before the reload; the wait
            // dialog being gone marks its end.
            Host.await(() -> notify.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT") == null
                    && notify.getChildFragmentManager().findFragmentById(R.id.fragmentRuleList) != null);
            ListView list = (ListView) notify.getChildFragmentManager().findFragmentById(R.id.fragmentRuleList).getView();
            return (String) list.getAdapter().getItem(0);
        }
    }

    @Test
    public void serverRulesReplaceTheLocalOnesUnlessAChangeWaitsForUpload() throws Exception {
        NotifyRule rule = new NotifyRule();
        rule.lessThan = 2000;
        ArrayList<NotifyRule> rules = new ArrayList<>();
        rules.add(rule);
        // Stores a rule with lessThan 2000 as the wearer's paired settings on the server, encoded
        // as the app stores it.
        run(CareApi.updatePairedSettings(new JSONArray().put(new JSONObject().put("target_uid", wearer)
                .put("paired_settings", DeviceInfo.encode(NotifySettings.toText(rules)))), null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", true).commit();
        // While a local change is marked pending, the screen keeps its own rules: the first row
        // shows 1000, not the server's 2000.
        assertTrue(firstRuleShown().contains("1000"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", false).commit();
        // With the flag cleared, a fresh screen takes the server's rules and shows 2000.
        assertTrue(firstRuleShown().contains("2000"));
    }

    @Test
    public void editedAlertRuleIsUploadedAsPairedSettings() throws Exception {
        try (ActivityController<StatusAlertActivity> controller =
                Robolectric.buildActivity(StatusAlertActivity.class).setup()) {
            StatusAlertActivity activity = controller.get();
            // Ready once the title names the wearer and the rule list fragment exists; the list
            // then has five rules.
            Host.await(() -> "Gran".equals(((TextView) activity.findViewById(R.id.textViewTitle)).getText().toString())
                    && activity.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                    .findFragmentById(R.id.fragmentRuleList) != null);
            Fragment notify = activity.getSupportFragmentManager().getFragments().get(0);
            Fragment rules = notify.getChildFragmentManager().findFragmentById(R.id.fragmentRuleList);
            ListView list = (ListView) rules.getView();
            assertEquals(5, list.getAdapter().getCount());
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            AlertDialog d = dialogOf(rules, "DIALOG_RULE");
            ((EditText) d.findViewById(R.id.editValue2)).setText("5000");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(((String) list.getAdapter().getItem(0)).contains("5000"));
            // heart rate: 140 typed under Above ticks it, Below is left unticked
            list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
            d = dialogOf(rules, "DIALOG_RULE");
            ((EditText) d.findViewById(R.id.editValue)).setText("140");
            CheckedTextView below = d.findViewById(R.id.cbNTOPT02);
            // cbNTOPT02 is clicked only if ticked, so it ends unticked whatever its first state.
            if (below.isChecked()) below.performClick();
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_sync));
            // The default true means a missing key keeps the wait going; it ends only when the
            // upload stores false.
            Host.await(() -> !PreferenceManager.getDefaultSharedPreferences(app)
                    .getBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", true));
        }
        // The server's copy is decoded and parsed the same way the app writes it, so rows 0 and 3
        // can be compared with the edits.
        String text = new String(DeviceInfo.decode(pairedEntry(wearer).getString("paired_settings")), StandardCharsets.UTF_8);
        List<NotifyRule> uploaded = new NotifySettings().parseRules(text);
        assertEquals(5000, uploaded.get(0).lessThan);
        assertTrue(uploaded.get(0).hasFlag());
        assertEquals(140, uploaded.get(3).greaterThan);
        assertTrue(uploaded.get(3).hasFlag());
    }

    @Test
    public void leavingTheAlertRulesWhileTheyUploadLeavesTheUploadPending() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", true).commit();
        // No try-with-resources: the activity is torn down by hand below while the upload still
        // runs.
        ActivityController<StatusAlertActivity> controller = Robolectric.buildActivity(StatusAlertActivity.class).setup();
        Fragment notify = controller.get().getSupportFragmentManager().getFragments().get(0);
        Host.await(() -> notify.getChildFragmentManager().findFragmentByTag("DIALOG_WAIT") == null);
        // The shared AsyncTask pool, whose active count shows below when the upload has ended.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // the upload waits for the cared users held here, and ends after the screen is gone
        synchronized (AppAccount.class) {
            assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.action_sync));
            // Any AsyncTask thread in BLOCKED state is taken as the upload waiting on this
            // monitor.
            Host.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().startsWith("AsyncTask") && t.getState() == Thread.State.BLOCKED));
            controller.pause().stop().destroy();
        }
        // After the monitor is released, this waits until no pool task is active, i.e. the upload
        // has finished.
        Host.await(() -> tasks.getActiveCount() == 0);
        ShadowLooper.idleMainLooper();
        // Default false, so only a stored true passes: an upload that ends after the screen is
        // gone leaves the change pending.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MA_SYNC_HEALTH_NOTIFY_PEDDING", false));
    }
}

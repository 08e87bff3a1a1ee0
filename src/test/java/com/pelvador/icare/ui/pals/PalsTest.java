/*
 * Drives the login, account and friend screens under Robolectric against a local CareServer. In
 * setUp, the wearer logs in once to upload a small icon, and the token is then cleared so each
 * test starts logged out with the terms already accepted. The tests type into input dialogs
 * through the helpers dialog, shown and enter, which look up child fragments by tag on a host
 * fragment. Server calls run on their own thread through run. Results are read from AccountStore,
 * NetAccessToken, FriendStore and further logins made through login. FileProvider's cached roots
 * are cleared before and after each test, because each test uses its own folders.
 */
package com.pelvador.icare.ui.pals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.pelvador.icare.Host;
import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.ilib.network.v2.ApiRequest;
import com.pelvador.ilib.network.v2.ApiRequest2;
import com.pelvador.ilib.network.v2.ApiResponse;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.share.sns.SnsProvider;
import com.pelvador.ilib.share.sns.SnsType;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PalsTest {
    /**
     * The carer and the wearer are paired in setUp, and the carer is the account that tests log in
     * with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private CareServer server;
    private long carer, wearer;

    /** FileProvider keeps its roots, which lie in each test's own folder, for the whole run. */
    private static void forgetFileProviderRoots() throws Exception {
        // Reads FileProvider's private static sCache field by reflection and empties it. The next
        // lookup then builds its roots again for the current test's folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        Host.install();
        // The cached roots must be cleared before anything asks FileProvider for a URI, or a URI
        // could point into a previous test's folder.
        forgetFileProviderRoots();
        TestDatabase.fresh();
        server = new CareServer(0);
        // The terms of use accepted (their web page never finishes loading under Robolectric)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkInit.KEY_SERVER_URL, server.getUrl())
                .putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
        carer = server.addAccount("carer@example.com", "secret1", "Carer");
        wearer = server.addAccount("gran@example.com", "secret2", "Gran");
        server.pair(carer, wearer);
        // The wearer logs in so the icon upload below is made for the wearer's account. That
        // upload is what later gives the carer a sticker file for the wearer.
        run(ApiRequest2.loginWithEncryptedPassword("gran@example.com", "secret2", null));
        run(ApiRequest2.updateUserIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null));
        // Clears the wearer's token, so each test starts logged out.
        NetAccessToken.save(null);
    }

    @After
    public void tearDown() throws Exception {
        // Clears the cached roots again so the next test class does not get this test's folders.
        forgetFileProviderRoots();
        CaredUserManager.getInstance().close(true);
        server.stop();
        NetAccessToken.save(null);
    }

    /**
     * Runs execute on a new thread and joins it, so the caller continues only after execute has
     * returned.
     */
    private static void run(ApiRequest request) throws Exception {
        Thread t = new Thread(request::execute);
        t.start();
        t.join();
    }

    /** The server's answer to a login, as the user's profile, or null when it refuses. */
    private static JSONObject login(String account, String password) throws Exception {
        // A one-element array, because the lambda cannot assign a local variable. The callback
        // stores the JSON on success and null on an error, and the value is read after run has
        // returned.
        JSONObject[] reply = new JSONObject[1];
        run(ApiRequest2.loginWithEncryptedPassword(account, password,
                (ApiResponse r) -> reply[0] = r.getError() == null ? r.getJson() : null));
        return reply[0];
    }

    private static AlertDialog dialog(Fragment host, String tag) {
        // Running the pending transactions makes a dialog fragment committed just before findable
        // by its tag, and idling the looper lets its dialog be created. If no fragment has that
        // tag, getDialog is called on null and throws.
        host.getChildFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) host.getChildFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private static Fragment shown(Fragment host, String tag) {
        // Returns null while no child fragment has the tag, which is why the tests use it as a
        // wait condition in both directions.
        host.getChildFragmentManager().executePendingTransactions();
        return host.getChildFragmentManager().findFragmentByTag(tag);
    }

    /** Types the text into the host's input dialog and confirms it. */
    private static void enter(Fragment host, String tag, String text) {
        // Precondition: the dialog under the tag has an EditText with the id et_data.
        AlertDialog d = dialog(host, tag);
        ((EditText) d.findViewById(R.id.et_data)).setText(text);
        // Confirms the dialog, then idles the looper so whatever the confirm triggers gets to run.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Fragment screen(FragmentActivity activity) {
        // The screen's fragment sits in the pals_fragment container in both the login activity and
        // the account activity.
        return activity.getSupportFragmentManager().findFragmentById(R.id.pals_fragment);
    }

    /** The carer logged in as the login screen leaves an e-mail account. */
    private void loggedIn() throws Exception {
        // Makes a real login to get a token, then fills in the stored account the same way the
        // e-mail login screen does, with 1 as the account type. The e-mail login test asserts that
        // same type.
        run(ApiRequest2.loginWithEncryptedPassword("carer@example.com", "secret1", null));
        AccountStore account = AccountStore.load(app);
        account.userId = String.valueOf(carer);
        account.userName = "Carer";
        account.accountType = 1;
        account.email = "carer@example.com";
        AccountStore.save(app, account);
    }

    @Test
    public void emailLoginSavesTheAccountAndLoadsTheCaredUsers() throws Exception {
        try (ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup()) {
            MALoginActivity activity = controller.get();
            Fragment login = screen(activity);
            // The email field opens an input dialog for the address, and the name field opens one
            // for the password.
            activity.findViewById(R.id.email).performClick();
            enter(login, "SINGLE_TAG", "carer@example.com");
            activity.findViewById(R.id.name).performClick();
            enter(login, "SINGLE_TAG", "wrong12");
            activity.findViewById(R.id.submit).performClick();

            // A wrong password is refused and cleared
            Fragment request = shown(login, "SINGLE_TAG");
            Host.await(() -> shown(request, "DIALOG_ERROR") != null);
            dialog(request, "DIALOG_ERROR").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> ((TextView) activity.findViewById(R.id.name)).getText().length() == 0);
            // A refused login leaves nothing stored in encodedName.
            assertEquals("", AccountStore.load(app).encodedName);

            activity.findViewById(R.id.name).performClick();
            enter(login, "SINGLE_TAG", "secret1");
            activity.findViewById(R.id.submit).performClick();
            // Finishing with RESULT_OK marks a successful login. The rest of the test checks the
            // stored account, the token, the focused friend and the wearer's sticker.
            Host.await(activity::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
        AccountStore account = AccountStore.getInstance(app);
        assertEquals(String.valueOf(carer), account.userId);
        assertEquals("Carer", account.userName);
        assertEquals(1, account.accountType);
        assertEquals(carer, NetAccessToken.getCurrent().getUserId());
        FriendItem gran = FriendStore.load(app).getFocused();
        assertEquals("Gran", gran.userName);
        // The sticker comes from the icon the wearer uploaded in setUp.
        assertTrue(PalStickerCache.hasStickerFileById(app, wearer));
    }

    @Test
    public void drawersLoginScreenTakesGooglesAnswerAndGoesOnToTheDashboard() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            MainActivity activity = controller.get();
            ((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, 3, 3);
            ShadowLooper.idleMainLooper();
            Fragment login = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

            // Google's answer to its sign-in (here a failure) reaches the login screen
            activity.findViewById(R.id.google_login).performClick();
            Fragment sns = shown(login, "SINGLE_TAG");
            ShadowLooper.idleMainLooper();
            // Answers the sign-in activity that Google started with a cancel. The request fragment
            // is then expected to show DIALOG_MESSAGE and close after it is confirmed.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            Host.await(() -> shown(sns, "DIALOG_MESSAGE") != null);
            dialog(sns, "DIALOG_MESSAGE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.await(() -> shown(login, "SINGLE_TAG") == null);

            // The failed social login clears the terms flag, as the last social-login test
            // asserts, so it is set again before the e-mail login.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
            activity.findViewById(R.id.email).performClick();
            enter(login, "SINGLE_TAG", "carer@example.com");
            activity.findViewById(R.id.name).performClick();
            enter(login, "SINGLE_TAG", "secret1");
            activity.findViewById(R.id.submit).performClick();
            // The test counts as done once the dashboard shows the wearer's name in tv_friend.
            Host.await(() -> {
                TextView name = activity.findViewById(R.id.tv_friend);
                return name != null && "Gran".equals(name.getText().toString());
            });
        }
    }

    @Test
    public void quickLoginCreatesAnAccountAndKeepsItsLogin() throws Exception {
        try (ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup()) {
            MALoginActivity activity = controller.get();
            activity.findViewById(R.id.pals_login).performClick();
            // the login's follow-ups hold its result back, which is looked at again each second
            Host.await(() -> {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                return activity.isFinishing();
            });
        }
        AccountStore account = AccountStore.getInstance(app);
        // A quick login is expected to store an account of type 4, whose saved e-mail and saved
        // name work as login credentials on the server.
        assertEquals(4, account.accountType);
        JSONObject profile = login(account.savedEmail, account.savedName);
        assertEquals(account.userId, profile.getString("uid"));
        // the quick login's follow-up uploaded the default sharing settings
        assertEquals(0x17, profile.getJSONObject("settings").getInt("sharing_permission"));
    }

    @Test
    public void forgotPasswordSendsTheResetMailOrSaysItCouldNot() throws Exception {
        try (ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup()) {
            MALoginActivity activity = controller.get();
            Fragment login = screen(activity);
            // The first case uses a known account and expects the success message. The second uses
            // an unknown address and expects the failure message. Each case names the string
            // resource that holds its expected text.
            for (String[] c : new String[][]{{"carer@example.com", "send_forgot_password_mail_successfully"},
                    {"nobody@example.com", "send_forgot_password_mail_failed"}}) {
                activity.findViewById(R.id.hidden).performClick();
                enter(login, "SINGLE_TAG", c[0]);
                Host.await(() -> shown(login, "DIALOG_MSG") != null);
                AlertDialog message = dialog(login, "DIALOG_MSG");
                int id = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
                assertEquals(app.getString(id), ((TextView) message.findViewById(android.R.id.message)).getText().toString());
                message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                // Waits until both the message and the request fragment are gone, so the next
                // round cannot find this round's fragments.
                Host.await(() -> shown(login, "DIALOG_MSG") == null && shown(login, "FP_REQUEST_ID_MA_FORGOT_PWD") == null);
            }
        }
    }

    @Test
    public void friendSyncKeepsThePairedUsersAndMarksARefusedToken() throws Exception {
        loggedIn();
        // -1 marks a task that has not reported yet. Each wait ends once its own slot changes.
        int[] result = {-1, -1};
        new FriendSyncTask(app, r -> result[0] = r).execute();
        Host.await(() -> result[0] != -1);
        // Logging out makes the server refuse the token, so the second sync is expected to report
        // 6 and set KEY_TOKEN_EXPIRED. The focused friend found by the first sync stays in place.
        run(ApiRequest2.logout(null));
        new FriendSyncTask(app, r -> result[1] = r).execute();
        Host.await(() -> result[1] != -1);
        assertEquals(0, result[0]);
        assertEquals(6, result[1]);
        assertEquals(wearer, FriendStore.getFocusedUid(app));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(FriendSyncTask.KEY_TOKEN_EXPIRED, false));
    }

    /** Takes the picture the camera or the crop activity was asked for, and writes it. */
    private Intent answer(ShadowActivity activity) throws Exception {
        // Takes the next activity started for a result, writes a 64x64 JPEG under the output URI's
        // last segment in the app's temp directory, and returns the intent so it can be fed back
        // as the answer.
        Intent intent = activity.getNextStartedActivityForResult().intent;
        Uri out = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream file = new FileOutputStream(new File(app.getDir("temp", 0), out.getLastPathSegment()))) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        return intent;
    }

    @Test
    public void accountScreenEditsTheNameThePasswordAndThePicture() throws Exception {
        loggedIn();
        try (ActivityController<MAAccountSettingActivity> controller =
                Robolectric.buildActivity(MAAccountSettingActivity.class).setup()) {
            MAAccountSettingActivity activity = controller.get();
            Fragment pals = screen(activity);
            TextView name = activity.findViewById(R.id.pals_name);
            assertEquals("Carer", name.getText().toString());
            // The screen is expected to show the stored name and the carer's numeric id with an
            // "ID: " prefix.
            assertEquals("ID: " + carer, ((TextView) activity.findViewById(R.id.pals_id)).getText().toString());

            name.performClick();
            enter(pals, "EDIT_NAME", "Carer Two");
            // Waits for the update dialog to close and the new name to be shown, so the server has
            // answered before the password is changed.
            Host.await(() -> shown(pals, "DIALOG_UPDATE_PROFILE") == null && "Carer Two".equals(name.getText().toString()));

            activity.findViewById(R.id.pals_row_reset_password).performClick();
            AlertDialog password = dialog(pals, "EDIT_PWD");
            ((EditText) password.findViewById(R.id.password1)).setText("secret9");
            ((EditText) password.findViewById(R.id.password2)).setText("secret9");
            password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Host.await(() -> shown(pals, "DIALOG_UPDATE_PROFILE") == null);

            activity.findViewById(R.id.pals_image).performClick();
            ListView menu = dialog(pals, "OPTION_MENU").getListView();
            // Menu item 0 is expected to start the camera.
            menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
            ShadowLooper.idleMainLooper();
            // The first answer, with no data, goes to the camera request. The second, with an
            // empty intent, goes to the crop request that follows it. Each call to answer reads
            // the next request started for a result.
            shadowOf(activity).receiveResult(answer(shadowOf(activity)), Activity.RESULT_OK, null);
            shadowOf(activity).receiveResult(answer(shadowOf(activity)), Activity.RESULT_OK, new Intent());
            // The wait ends once the upload has stored a non-empty avatar URL. The assertions
            // below compare that URL with the one the server returns.
            Host.await(() -> !AccountStore.load(app).avatarUrl.isEmpty());
        }
        AccountStore account = AccountStore.load(app);
        assertEquals("Carer Two", account.userName);
        assertTrue(PalStickerCache.hasStickerFile(app, account.userId));
        JSONObject profile = login("carer@example.com", "secret9");
        assertEquals("Carer Two", profile.getString("user_name"));
        assertEquals(account.avatarUrl, profile.getString("user_icon_url"));
    }

    @Test
    public void logoutEndsTheSessionAndDeleteRemovesTheAccount() throws Exception {
        // Each round logs in again and leaves through one of two rows. Only btn_logout asks for a
        // confirmation first. After both rounds the original credentials are expected to be
        // refused.
        for (int row : new int[]{R.id.row_avatar, R.id.btn_logout}) {
            loggedIn();
            try (ActivityController<MAAccountSettingActivity> controller =
                    Robolectric.buildActivity(MAAccountSettingActivity.class).setup()) {
                MAAccountSettingActivity activity = controller.get();
                activity.findViewById(row).performClick();
                if (row == R.id.btn_logout) {
                    dialog(screen(activity), "DIALOG_MSG").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                Host.await(activity::isFinishing);
            }
            assertFalse(AccountStore.getInstance(app).isLoggedIn());
            assertFalse(NetAccessToken.getCurrent().isUsable());
        }
        // login returns null when the server refuses, so this expects the server to reject the
        // original password.
        assertNull(login("carer@example.com", "secret1"));
    }

    @Test
    public void facebookAndGoogleLoginsStartTheirSignInAndReportItsFailureAfterTheScreenTurned() throws Exception {
        // SnsProvider needs the application context before either sign-in is started.
        SnsProvider.setAppContext(app);
        try (ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup()) {
            for (int button : new int[]{R.id.facebook_login, R.id.google_login}) {
                // A failed sign-in clears the terms flag, so it is set again at the start of each
                // round.
                PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("MA_AGREE_TERM_OF_USED", true).commit();
                controller.get().findViewById(button).performClick();
                shown(screen(controller.get()), "SINGLE_TAG");
                ShadowLooper.idleMainLooper();
                ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
                if (button == R.id.facebook_login) {
                    assertEquals(FacebookActivity.class.getName(), signIn.intent.getComponent().getClassName());
                } else {
                    // For Google, the test checks the request code the sign-in is started with.
                    assertEquals(32500, signIn.requestCode);
                }
                // the screen is turned while the sign-in runs
                controller.recreate();
                MALoginActivity activity = controller.get();
                Fragment login = screen(activity);
                Fragment sns = shown(login, "SINGLE_TAG");
                shadowOf(activity).callOnActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
                if (button == R.id.google_login) {
                    Host.await(() -> shown(sns, "DIALOG_MESSAGE") != null);
                    dialog(sns, "DIALOG_MESSAGE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
                Host.await(() -> shown(login, "SINGLE_TAG") == null);
                // not logged in: the terms are asked again next time
                assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("MA_AGREE_TERM_OF_USED", true));
                assertFalse(AccountStore.getInstance(app).isLoggedIn());
            }
        }
    }

    @Test
    public void anAnswerAfterTheLoginScreenClosedIsDropped() throws Exception {
        SnsProvider.setAppContext(app);
        for (SnsType type : new SnsType[]{SnsType.FACEBOOK, SnsType.GOOGLE}) {
            ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup();
            controller.get().findViewById(type == SnsType.FACEBOOK ? R.id.facebook_login : R.id.google_login).performClick();
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult signIn = shadowOf(controller.get()).getNextStartedActivityForResult();
            controller.pause().stop().destroy();
            // Hands the cancel straight to the provider's login handler after the activity has
            // been destroyed, so nothing is left on screen to receive the answer.
            SnsProvider.getProvider(type).getLoginHandler().onActivityResult(signIn.requestCode, Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            // A zero time means no task is left queued on the main looper, so the late answer did
            // not schedule any UI work.
            assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        }
        // the server's answer to an e-mail login, likewise
        ActivityController<MALoginActivity> controller = Robolectric.buildActivity(MALoginActivity.class).setup();
        Fragment login = screen(controller.get());
        controller.get().findViewById(R.id.email).performClick();
        enter(login, "SINGLE_TAG", "carer@example.com");
        controller.get().findViewById(R.id.name).performClick();
        enter(login, "SINGLE_TAG", "secret1");
        // The submit and the destruction both happen while the test holds the server object's
        // lock. Any server code that locks the same object therefore waits until the screen is
        // gone.
        synchronized (server) {
            controller.get().findViewById(R.id.submit).performClick();
            controller.pause().stop().destroy();
        }
        // The login itself still completes and leaves a usable token. Only its UI follow-up is
        // expected to be dropped.
        Host.await(() -> NetAccessToken.getCurrent() != null && NetAccessToken.getCurrent().isUsable());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}

/*
 * Setup order matters here. Host.install resets singletons and grants permissions, then
 * startServer writes the server URL into preferences before MainActivity is built, so the app's
 * first requests reach the loopback server. The optional -Dscreen property picks a drawer entry by
 * its label in drawer_items before the app is left to run.
 */
package com.pelvador.icare;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.icare.ui.MainActivity;
import com.pelvador.ilib.AccountStore;
import com.pelvador.ilib.network.v2.ApiRequest2;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app on Robolectric as the launcher does, prints the text on the screen and writes
 * a picture of it to target/screen.png. Run by the README's start command, not by the tests.
 * The app talks to the server replacement (CareServer), started first on the loopback; with
 * -Dwearer=FILE it also plays a wearer's side, putting the carer, the wearer, the band, the pairing
 * and the band's records that FILE describes into the server's store (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private CareServer server;

    @Before
    public void startServer() throws Exception {
        Host.install();
        server = Host.startServer();
        System.out.println("server: " + server.getUrl());
        String wearer = System.getProperty("wearer");
        if (wearer != null) {
            // The file is read as UTF-8 JSON, and a missing or malformed file fails setup with its
            // exception.
            playWearer(new JSONObject(new String(Files.readAllBytes(Paths.get(wearer)), StandardCharsets.UTF_8)));
        }
    }

    @After
    public void stopServer() {
        // JUnit runs this even when the test fails, so the server is stopped after each run.
        server.stop();
    }

    private void playWearer(JSONObject side) throws Exception {
        JSONObject carer = side.getJSONObject("carer");
        JSONObject wearer = side.getJSONObject("wearer");
        // account and password are required and throw JSONException when absent, while optString
        // and optInt tolerate a missing user_name or capability.
        long carerUid = server.addAccount(carer.getString("account"), carer.getString("password"), carer.optString("user_name"));
        long wearerUid = server.addAccount(wearer.getString("account"), wearer.getString("password"), wearer.optString("user_name"));
        server.setBand(wearerUid, wearer.getString("qband_model"), wearer.getString("qband_bt_addr"), wearer.optInt("capability"));
        // The pairing is stored only after both uids exist, since it refers to them.
        server.pair(carerUid, wearerUid);
        JSONArray records = side.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            // Each record's file field is standard Base64 and is stored as raw bytes under its
            // time_anchor and type.
            server.putRecord(wearerUid, record.getLong("time_anchor"), record.getInt("type"),
                    Base64.getDecoder().decode(record.getString("file")));
        }
        System.out.println("wearer " + wearerUid + " with " + records.length() + " records, cared for by "
                + carer.getString("account") + " (uid " + carerUid + ")");

        // the app is logged in as the carer, as its login screen leaves it
        Thread login = new Thread(ApiRequest2.loginWithEncryptedPassword(carer.getString("account"),
                carer.getString("password"), null)::execute);
        // The login runs on its own thread and is joined, so the request finishes before the saved
        // account is edited.
        login.start();
        login.join();
        AccountStore account = AccountStore.load(RuntimeEnvironment.getApplication());
        // load reads what the login saved; uid, email and name are then overwritten with the
        // seeded carer's values and saved back.
        account.userId = String.valueOf(carerUid);
        account.email = carer.getString("account");
        account.userName = carer.optString("user_name");
        AccountStore.save(RuntimeEnvironment.getApplication(), account);
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Advances the main looper one second, running the work that activity setup posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String screen = System.getProperty("screen");
        if (screen != null) {
            ListView drawer = activity.findViewById(R.id.left_drawer);
            // indexOf gives -1 for a label not in drawer_items, and that -1 is passed on as the
            // clicked position.
            int position = Arrays.asList(activity.getResources().getStringArray(R.array.drawer_items)).indexOf(screen);
            drawer.performItemClick(null, position, position);
        }
        // the app runs a few seconds: loads, downloads, draws
        final long end = System.currentTimeMillis() + 5000;
        // Host.await starts pending services and idles the main looper every 20 ms, so background
        // work proceeds during these five seconds.
        Host.await(() -> System.currentTimeMillis() > end);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        View root = activity.getWindow().getDecorView();
        // 720 x 1280 pixels is the configured 360 x 640 dp at xhdpi, 2 pixels per dp.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("---- screen text ----");
        printText(root);
        System.out.println("---------------------");

        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: target/screen.png");
    }

    private static void printText(View view) {
        // A view with no visible area is skipped together with all its children.
        if (!view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}

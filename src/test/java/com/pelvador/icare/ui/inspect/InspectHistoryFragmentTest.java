/*
 * Tests of the history screen opened from MainActivity, reading what a user would see. screen
 * gathers text from text views and from the drawText calls of charts, and await idles the main
 * looper in 100 ms steps, redrawing each time, until a condition holds; on timeout it reports the
 * screen. The first test seeds daily summaries, a step chart and a walk, checks the day, week and
 * month pages, and checks that the history's worker threads end. The second starts a local
 * mosquitto broker and a CareServer, streams band frames over MQTT to the Live tab, delivers a
 * push reply, then recreates the activity.
 */
package com.pelvador.icare.ui.inspect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.icare.Host;
import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.inspecthistory.InspectHistoryFragment;
import com.pelvador.icare.ui.pals.FriendItem;
import com.pelvador.icare.ui.pals.FriendStore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.pelvador.ilib.MCare;
import com.pelvador.ilib.network.NetworkInit;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.server.CareServer;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.ilib.chart.WorkoutRecord;
import com.pelvador.utils.DateUtils;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InspectHistoryFragmentTest {
    /**
     * Uid of the wearer whose data the first test stores directly.
     */
    static final long WEARER = 77;
    static final String BAND = "00:18:8C:50:12:34";
    final Application app = RuntimeEnvironment.getApplication();

    /** The texts on the screen: those of the text views shown and those the charts draw. */
    static String screen(Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, final StringBuilder texts) {
        // Skips hidden or zero-sized views, so only visible text is gathered.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) return;
        if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        } else {
            // A view that is neither text nor group is drawn onto a canvas that records only what
            // reaches drawText(String, float, float, Paint); shapes and other drawText forms leave
            // nothing.
            view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override
                public void drawText(String text, float x, float y, Paint paint) {
                    texts.append(text).append('\n');
                }
            });
        }
    }

    /** The first view of the type shown in view. */
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children; a hidden view's descendants are not shown either,
        // so none of them matches.
        if (type.isInstance(view) && view.isShown()) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Lets time pass on the screen, as it is drawn, until done. */
    static void await(Activity activity, Callable<Boolean> done) throws Exception {
        try {
            Host.await(() -> {
                // Each poll advances the main looper 100 ms, and drawing through screen lets chart
                // animations advance too.
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                screen(activity);
                return done.call();
            });
        } catch (AssertionError e) {
            // Replaces the bare timeout with the screen's text, which shows what was displayed
            // instead.
            throw new AssertionError("timed out, the screen shows:\n" + screen(activity));
        }
    }

    static void putDay(long uid, int y, int m, int d, int steps) {
        DatabaseManager db = DatabaseManager.getInstance();
        // Looks up the day's summary through getDailyValue, then fills in its date and values
        // before saving.
        DailySummary summary = db.getDailySummaryById(db.getDailyValue(uid, DateUtils.dateToSeconds(y, m, d)));
        summary.setYear(y);
        summary.setMonth(m);
        summary.setDay(d);
        summary.setCompareSteps(steps);
        // Calories are 40 per step, so 4,321 steps give 172,840.
        summary.setCompareCalories(steps * 40L);
        db.saveDailySummary(uid, summary);
    }

    static ActivityController<MainActivity> startWithWearer(long wearer) {
        // Each call starts from an empty database.
        TestDatabase.fresh();
        // a friend as the friends' sync keeps it
        FriendItem friend = FriendStore.fromUser(new MCare.User(wearer, "Gran"));
        friend.thirdPartyId = friend.userPicUrl = friend.userLng = "";
        FriendStore friends = new FriendStore();
        friends.add(friend);
        FriendStore.save(RuntimeEnvironment.getApplication(), friends);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the screen a second of main-looper time after start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    @Test
    public void dayWeekAndMonthShowTheWearersSteps() throws Exception {
        Host.install();
        MainActivity activity = startWithWearer(WEARER).get();
        // Counts live threads named com.pelvador.inspect; the count taken before the history opens
        // is the baseline.
        Callable<Long> workers = () -> Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("com.pelvador.inspect")).count();
        long before = workers.call();
        // Midnight of 13 March 2024 in seconds, the day the step page opens on.
        long day = DateUtils.dateToSeconds(2024, 3, 13);
        putDay(WEARER, 2024, 3, 13, 4321);
        putDay(WEARER, 2024, 3, 11, 3000);
        putDay(WEARER, 2024, 3, 14, 2500);
        // The week total is 4,321 + 3,000 + 2,500 = 9,821; the month adds the 2nd's 1,000 for
        // 10,821.
        putDay(WEARER, 2024, 3, 2, 1000);
        // a walk of 30 minutes and 3,000 steps at 10:00 on the 13th, in the day's step chart
        ArrayList<ChartPoint> steps = new ArrayList<>();
        // Three points ten minutes apart from 10:00 (36,000 s after midnight), 1,000 steps each.
        for (int i = 0; i < 3; i++) steps.add(new ChartPoint(day + 36000 + i * 600, 1000));
        DatabaseManager.getInstance().replaceChartPoints(WEARER, 104, steps);
        WorkoutRecord walk = new WorkoutRecord();
        // Starts at 10:00 as well and lasts 1,800 s with 3,000 steps, matching the chart points.
        WorkoutRecord.fromJson(walk, "{\"rectm\": " + (day + 36000) + ", \"dur\": 1800, \"stp\": 3000}");
        DatabaseManager.getInstance().saveWorkout(WEARER, 0, walk, 1);

        // Opens the step page on the 13th, passing the date in milliseconds.
        activity.showFragment(InspectHistoryFragment.newInstance(0, InspectAttr.PageType.PAGE_STEP, day * 1000, 0));
        await(activity, () -> screen(activity).contains("4,321 steps"));
        // 4,321 of 10,000 is 43.21 %, shown as 43%.
        assertTrue(screen(activity).contains("43% of the goal of 10,000 steps"));

        // a tap on the walk's icon above the day chart shows its minutes
        TimeChartView chart = find(activity.getWindow().getDecorView(), TimeChartView.class);
        // Maps the walk's start time to the chart's x in pixels; the double is narrowed to float
        // for the event.
        float iconX = (float) (double) chart.convertValueInRange(day + 36000, false);
        long t0 = SystemClock.uptimeMillis();
        // Touches 5 px above the chart's top bound, where the walk's icon sits.
        chart.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, iconX, chart.getTopBound() - 5, 0));
        await(activity, () -> screen(activity).contains("30 min"));

        // a tap on the next day's bar of the summary (eight days from the 13th, left of them the
        // axis: 40 dp and two thirds of a bar's slot) moves the day shown there
        View bars = activity.findViewById(R.id.days_scroll);
        // 40 dp in pixels at this display's density.
        float left = 40 * activity.getResources().getDisplayMetrics().density;
        // (5/3) / (49/6) reduces to 10/49 of the width right of the axis, placing the tap in the
        // slot of the day after the 13th.
        float x = left + (bars.getWidth() - 1 - left) * (5f / 3) / (49f / 6);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time form the tap.
        bars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
        bars.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 100, 0));
        // The 14th's 2,500 steps give 25%.
        await(activity, () -> screen(activity).contains("25% of the goal of 10,000 steps"));

        activity.findViewById(R.id.ll_tab_week).performClick();
        await(activity, () -> screen(activity).contains("Total 9,821"));
        activity.findViewById(R.id.ll_tab_month).performClick();
        await(activity, () -> screen(activity).contains("Total 10,821"));

        // back on the dashboard, no worker thread of the history is left
        activity.onBackPressed();
        // Leaving the history must end its workers, so the count has to fall back to the baseline.
        Host.await(() -> workers.call() <= before);
    }

    @Test
    public void liveTabShowsTheBandsHeartRateAndTheMonitorsReply() throws Exception {
        Host.install();
        int port;
        // Binding port 0 yields a free port; the socket is closed again so mosquitto can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs mosquitto found on the PATH, listening on that port until it is destroyed in
        // finally.
        Process broker = new ProcessBuilder("mosquitto", "-p", String.valueOf(port)).start();
        CareServer server = new CareServer(0);
        CaredUserManager manager = CaredUserManager.getInstance();
        try {
            // commit writes synchronously, so the server URL and broker address are stored before
            // login.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(NetworkInit.KEY_SERVER_URL, server.getUrl())
                    .putString("mqtt_broker", "localhost:" + port).commit();
            Host.provideMqttService();
            long carer = server.addAccount("carer@example.com", "secret1", "Carer");
            long wearer = server.addAccount("gran@example.com", "secret2", "Gran");
            server.setBand(wearer, "Q66HR", BAND, 2);
            server.pair(carer, wearer);
            Host.logIn("carer@example.com", "secret1", carer);
            // the dashboard (style 4) names the cared person it holds active
            ActivityController<MainActivity> controller = startWithWearer(wearer);
            MainActivity activity = controller.get();
            await(activity, () -> "Gran".equals(((TextView) activity.findViewById(R.id.tv_friend)).getText().toString()));
            // the band's heart rate of this morning
            Calendar today = Calendar.getInstance();
            // A summary for today with 100 steps.
            putDay(wearer, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), 100);
            long morning = DateUtils.startOfDaySeconds(System.currentTimeMillis() / 1000) + 8 * 3600;
            for (int i = 0; i < 10; i++)
                DatabaseManager.getInstance().insertBlob(wearer, morning + i * 60, 1, new byte[] {0, 72}, false);

            // the heart-rate tile opens the history, whose History tab draws the heart-rate bands
            // of the day's samples, the top one at the maximum rate of 189
            activity.findViewById(R.id.dv_pulse).performClick();
            await(activity, () -> screen(activity).contains("189"));
            assertTrue(activity.findViewById(R.id.tab_heartRate).isShown());
            activity.findViewById(R.id.live_tab).performClick();
            // The frames below need the manager's connection, which waits until isConnected is
            // true.
            await(activity, manager::isConnected);

            // Publishes as the band would, straight to the broker, with in-memory persistence.
            MqttClient band = new MqttClient("tcp://localhost:" + port, "band", new MemoryPersistence());
            band.connect();
            byte[] frame = {0, 0, 2, 60, (byte) 0xD2, 4, 0, 0, 0x0A, 1, 5, 0, 0x20, 0x40, 72};
            for (final int rate : new int[] {72, 95}) {
                // Only the last byte changes between frames; the rest are sent as they stand.
                frame[14] = (byte) rate;
                await(activity, () -> {
                    // Republished on each poll: at QoS 0 and not retained, a frame sent before the
                    // app subscribes never reaches it.
                    band.publish("mcare/" + BAND + "/data", frame, 0, false);
                    return ((TextView) activity.findViewById(R.id.live_rate)).getText().toString().equals(String.valueOf(rate));
                });
            }
            band.disconnect();

            // the band acknowledges the request to stream its pulse wave
            MCare.Envelope reply = MCare.createEnvelope(wearer, 2, 0, 60);
            reply.status = 1;
            Map<String, String> push = new HashMap<>();
            push.put("topic", "@indicator/icu/mon");
            push.put("message", reply.toJson(null, null).toString());
            // Hands the push map to the app's messaging service as the messaging library would.
            FirebaseMessagingService.deliver(app, push);
            await(activity, () -> ((TextView) activity.findViewById(R.id.live_state)).getText().toString().equals("Starting"));

            // the phone turned over the Live tab, Back gives the dashboard its title and Gran
            MainActivity turned = controller.recreate().get();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            turned.onBackPressed();
            await(turned, () -> "Gran".equals(((TextView) turned.findViewById(R.id.tv_friend)).getText().toString()));
            // After Back from the history, the action bar title must read iCare again.
            assertEquals("iCare", turned.getSupportActionBar().getTitle().toString());
        } finally {
            // Cleanup runs even on failure: manager closed, server stopped, token cleared, broker
            // process ended.
            manager.close(true);
            server.stop();
            NetAccessToken.save(null);
            broker.destroy();
        }
    }
}

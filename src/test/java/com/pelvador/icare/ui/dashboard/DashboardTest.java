/*
 * End-to-end dashboard tests against a local CareServer. setUp creates a carer and a wearer with a
 * band, pairs them and logs the carer in; each test then sets a dashboard style, starts
 * MainActivity and waits for the cared person's name. One day of band records, built by putDay,
 * reaches the app either by download through the sync button or by insertion into the database
 * followed by the same processing a download runs. Tests then read tiles, circles, bars and the
 * event card, and tearDown waits for any sync to settle before closing the activity, the manager
 * and the server.
 */
package com.pelvador.icare.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvador.icare.Host;
import com.pelvador.icare.R;
import com.pelvador.icare.service.CaredUserManager;
import com.pelvador.icare.ui.MainActivity;
import com.pelvador.icare.ui.pals.FriendStore;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.chart.SyncRecord;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.ilib.network.v2.NetAccessToken;
import com.pelvador.ilib.query.RecordSync;
import com.pelvador.server.CareServer;
import com.pelvador.utils.DateUtils;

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

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Midnight of the current day in seconds, the day download stores records for.
     */
    private final long today = DateUtils.startOfDaySeconds(System.currentTimeMillis() / 1000);
    private CareServer server;
    private long carer, wearer;
    /**
     * Set by show; tearDown closes it only when a test got that far.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Host.install comes before database and server setup, and logIn needs the accounts the
        // server has just created.
        Host.install();
        TestDatabase.fresh();
        server = Host.startServer();
        carer = server.addAccount("carer@example.com", "secret1", "Carer");
        wearer = server.addAccount("gran@example.com", "secret2", "Gran");
        // Gives the wearer a band with a model, an address and a further value of 2.
        server.setBand(wearer, "Q66HR", "00:18:8C:50:12:34", 2);
        server.pair(carer, wearer);
        Host.logIn("carer@example.com", "secret1", carer);
    }

    @After
    public void tearDown() throws Exception {
        // a sync the dashboard started ends first
        Host.await(() -> CaredUserManager.getInstance().getSyncState() <= 1);
        if (controller != null) controller.close();
        CaredUserManager.getInstance().close(true);
        server.stop();
        NetAccessToken.save(null);
    }

    /** Where a band's record goes: the server, or the app's database. */
    private interface Records {
        /**
         * One record: its time in seconds, its type, and bytes already packed.
         */
        void put(long time, int type, byte[] data);
    }

    /**
     * The band's records of a day as the server keeps them: the day summary (of a woman of 70,
     * 60 kg, 160 cm, recorded for an hour, with 27 % of 100 minutes' sleep deep), 4,321 steps and
     * 60 kcal.
     */
    private void putDay(Records records, long day) throws Exception {
        // Calendar uses the default time zone to split day into the year, month and day fields set
        // below.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day * 1000);
        DailySummary diary = new DailySummary();
        diary.setDate(day);
        diary.setRecordTime(day + 3600);
        diary.setSex(0);
        diary.setAge(70);
        diary.setWeight(60);
        diary.setHeight(160);
        // 27 of 100 minutes deep gives the 27 % that the sleep circle and the sleep bar show.
        diary.setDeepSleepTime(27 * 60);
        diary.setTotalTime(100 * 60);
        diary.setYear(c.get(Calendar.YEAR));
        diary.setMonth(c.get(Calendar.MONTH) + 1);
        diary.setDay(c.get(Calendar.DAY_OF_MONTH));
        // Every record of the day is stamped one minute after midnight.
        records.put(day + 60, 3846, packed(day + 60, DailySummary.toJson(null, diary).getBytes()));
        // two step counts, ten minutes apart
        records.put(day + 60, 3842, packed(day + 60, ByteBuffer.allocate(8).put(new byte[] {0, 2, 0})
                .putShort((short) 3000).put((byte) 10).putShort((short) 1321).array()));
        // two minutes of 30 kcal
        records.put(day + 60, 3843, packed(day + 60, ByteBuffer.allocate(6).put(new byte[] {0, 0})
                .putShort((short) 30000).putShort((short) 30000).array()));
    }

    /** The band's records of a past day, unpacked into the database as a download does. */
    private void unpack(long day) throws Exception {
        DatabaseManager db = DatabaseManager.getInstance();
        // Stores each record as the wearer's blob, without going through the server.
        putDay((time, type, data) -> db.insertBlob(wearer, time, type, data, true), day);
        // Turns the stored blobs into the wearer's daily data on behalf of the carer, as a
        // download would.
        RecordSync.processServerData(wearer, carer, db, AppAccount.getInstance(app), 0, 0, System.currentTimeMillis() / 1000);
    }

    /** Today's records on the server, downloaded with the dashboard's sync button. */
    private void download(int syncButton) throws Exception {
        // Unlike unpack, the records go to the server for the app to fetch.
        putDay((time, type, data) -> server.putRecord(wearer, time, type, data), today);
        // The click comes only after getSyncState reports 1, a value tearDown also accepts as
        // settled.
        Host.await(() -> CaredUserManager.getInstance().getSyncState() == 1);
        click(syncButton);
    }

    private static byte[] packed(long time, byte[] data) {
        // A 12-byte header (the short 1, the time as a long, the data length as a short) then the
        // data; the 8-byte step record packs to 20 bytes.
        return ByteBuffer.allocate(12 + data.length).putShort((short) 1).putLong(time)
                .putShort((short) data.length).put(data).array();
    }

    /** MainActivity after its start, showing the dashboard of the style once the cared person is named. */
    private Fragment show(int style, int nameId) throws Exception {
        // Stored before the activity is built, since the dashboard is chosen at start.
        AppAccount.getInstance(RuntimeEnvironment.getApplication()).setStyle(style);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Covers the second after start that MainActivityTest notes before the first screen shows.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each style shows the name in a different view, so callers pass that view's id.
        Host.await(() -> "Gran".equals(text(nameId)));
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String text(int id) {
        View v = controller.get().findViewById(id);
        // Returning null for a missing or non-text view lets await conditions keep polling instead
        // of throwing.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    /** Runs the screen's animations to their end, as a second of drawing it does. */
    private void animate() {
        View screen = controller.get().getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // The first draw starts the animations, the idle lets 1.1 s pass, and the second draw
        // applies their end values.
        screen.draw(canvas);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        screen.draw(canvas);
    }

    /** A sleep alert of the cared person (135 minutes), as a download stores it and the push announces it. */
    private void putSleepAlert() throws Exception {
        SyncRecord event = new SyncRecord();
        event.setTime(System.currentTimeMillis() / 1000 - 60);
        event.setType(112);
        event.setDataLong(wearer);
        // A value of 135 minutes is expected as "Sleep: 2 hr 15 min" (2 × 60 + 15).
        event.setDataString(new JSONObject().put("result", 1).put("value", 135).toString());
        DatabaseManager.getInstance().saveSyncRecord(event);
        // Announces the stored record, as the push would.
        app.sendBroadcast(new Intent("com.pelvador.icare.UserEventListenReceiver"));
    }

    /** The text of the value tile of the given container. */
    private String text(int containerId, int id) {
        // Searches inside the container, since the same ids recur in several tiles.
        return ((TextView) controller.get().findViewById(containerId).findViewById(id)).getText().toString();
    }

    @Test
    public void firstStyleShowsTheDayTheSyncButtonDownloads() throws Exception {
        show(1, R.id.account);
        download(R.id.btnsync);
        // 4,321 is putDay's 3,000 and 1,321 steps added together.
        Host.await(() -> "4,321".equals(text(R.id.board_text_value)));
        // steps against the step goal, calories (kcal) against the calorie goal
        assertEquals("43%", text(R.id.board_text_percent));
        assertEquals("60", text(R.id.txt_value));
        // The percentages are asserted as shown; they depend on goals this test does not set.
        assertEquals("20%", text(R.id.txt_percent));
    }

    @Test
    public void calendarOfTheSecondStylePicksAPastDay() throws Exception {
        // 86,400 seconds before today's midnight is yesterday's midnight.
        long yesterday = today - 86400;
        unpack(yesterday);
        show(2, R.id.friend_name);

        click(R.id.date);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.calendar_container).getVisibility());
        ViewGroup grid = controller.get().findViewById(R.id.calendar_grid);
        // Day cells are tagged with their midnight in milliseconds, hence the × 1000.
        View day = grid.findViewWithTag(yesterday * 1000);
        if (day == null || !day.isEnabled()) {
            // yesterday is in the month before
            click(R.id.calendar_prev);
            day = grid.findViewWithTag(yesterday * 1000);
        }
        day.performClick();
        Host.await(() -> "4,321".equals(text(R.id.board_text_value)));
        assertEquals(controller.get().getString(R.string.yesterday), text(R.id.date));
        // the sleep circle sweeps 27 % of its round
        animate();
        // 27 % of a 360-degree round is 97.2, within 1 of 97.
        assertEquals(97, ((DashboardCircleView) controller.get().findViewById(R.id.circle_sleep)).getAngle(), 1);
    }

    @Test
    public void eventOfTheThirdStyleShowsOnTheCardAndLeavesFromTheList() throws Exception {
        Fragment dashboard = show(3, R.id.profile_name);
        download(R.id.done_button);
        // the sleep bar fills to 27 %
        Host.await(() -> "27%".equals(text(R.id.fragment_sleep_bar, R.id.txt_percent)));
        animate();
        // Progress is a fraction, 0.27 for 27 %, with a tolerance of half a percent.
        assertEquals(0.27, ((DashboardBarView) controller.get().findViewById(R.id.bar_sleep)).getProgressRate(), 0.005);

        putSleepAlert();
        Host.await(() -> "Sleep: 2 hr 15 min".equals(text(R.id.textText)));
        // Opens the event list as a child dialog fragment of the dashboard, tagged
        // DIALOG_EVENT_VIEW.
        click(R.id.close_icon);
        // Runs the pending show so findFragmentByTag finds the dialog.
        dashboard.getChildFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) dashboard.getChildFragmentManager()
                .findFragmentByTag("DIALOG_EVENT_VIEW")).getDialog();
        ListView list = dialog.getListView();
        assertEquals(1, list.getCount());
        // An item ends with the event text after a line break; the one sleep alert gives the list
        // its only item.
        assertTrue(list.getItemAtPosition(0).toString().endsWith("\nSleep: 2 hr 15 min"));
        list.performItemClick(list, 0, 0);
        // Picking the only event removes it, and the card falls back to msg_no_event.
        Host.await(() -> controller.get().getString(R.string.msg_no_event).equals(text(R.id.textText)));
    }

    @Test
    public void fourthStyleSwitchesToTheNextCaredPerson() throws Exception {
        long grandpa = server.addAccount("grandpa@example.com", "secret3", "Grandpa");
        server.pair(carer, grandpa);
        // Style 0 is the style whose tv_friend names the cared person.
        show(0, R.id.tv_friend);
        // Both cared people must be stored before a tap can move to the second.
        Host.await(() -> FriendStore.load(app).size() == 2);

        click(R.id.tv_friend);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Grandpa", text(R.id.tv_friend));
        // The switch updates three places: the label, the manager's active user and the stored
        // focused uid.
        assertEquals(grandpa, CaredUserManager.getInstance().getActiveUser().uid);
        assertEquals(grandpa, FriendStore.getFocusedUid(app));
    }

    @Test
    public void fourthStyleChargesTheBaseBurnOfTheDayShownAndShowsAlertsInHours() throws Exception {
        // Yesterday's records give button_prev a past day with data to show.
        unpack(today - 86400);
        show(0, R.id.tv_friend);
        download(R.id.bt_syn);
        // 60 kcal burnt today, 49 of them her base burn of the recorded hour (1,174 kcal a day)
        Host.await(() -> "60".equals(text(R.id.frg_steps, R.id.txt_value)));
        assertEquals("11", text(R.id.frg_steps, R.id.txt_value_no_bmr));
        // a past day is charged a whole day's base burn
        click(R.id.button_prev);
        // A whole day's 1,174 kcal exceeds the 60 burnt, and the tile shows 0 rather than a
        // negative number.
        Host.await(() -> "0".equals(text(R.id.frg_steps, R.id.txt_value_no_bmr)));
        assertEquals("60", text(R.id.frg_steps, R.id.txt_value));

        putSleepAlert();
        // Style 0's card shows the alert with the same hours-and-minutes text as style 3.
        Host.await(() -> "Sleep: 2 hr 15 min".equals(text(R.id.textText)));
    }
}

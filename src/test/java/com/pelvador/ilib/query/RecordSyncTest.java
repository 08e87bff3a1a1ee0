/*
 * Stores raw records for user 42 in the form they arrive from the server, runs RecordSync over
 * them, and reads the results back through DataStore. download inserts each blob with the true
 * flag. Most blobs are wrapped by packed in a header of record count, time and length, while the
 * two JSON-only types are stored unwrapped. sync always runs processServerData first and then
 * checkAll over the range from 0 to now. The test syncs twice, and the second pass must leave the
 * results unchanged.
 */
package com.pelvador.ilib.query;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.ChartPoint;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.DatabaseManager;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.utils.DateUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordSyncTest {
    /**
     * SERVER_ID is passed as processServerData's second argument and is also the care_0 of the
     * stored event.
     */
    static final long UID = 42, SERVER_ID = 7;
    final long now = System.currentTimeMillis() / 1000;
    /**
     * day is the start of yesterday in seconds, and all record times are offsets from it.
     */
    final long day = DateUtils.startOfDaySeconds(now) - 86400;
    DatabaseManager db;

    @Before
    public void openDatabase() {
        db = TestDatabase.fresh();
    }

    /** A server record as MCareDownload stores it. */
    void download(long time, int type, byte[] data) {
        db.insertBlob(UID, time, type, data, true);
    }

    /** The packed form of one device record: count, then time and length, then the data. */
    static byte[] packed(long time, byte[] data) {
        // The header is 12 bytes: a 2-byte count, an 8-byte time and a 2-byte length. For example,
        // 8 data bytes give a 20-byte array.
        return ByteBuffer.allocate(12 + data.length).putShort((short) 1).putLong(time)
                .putShort((short) data.length).put(data).array();
    }

    void sync() {
        Application app = RuntimeEnvironment.getApplication();
        RecordSync.processServerData(UID, SERVER_ID, db, AppAccount.getInstance(app), 0, 0, now);
        RecordSync.checkAll(UID, db, 0, now);
    }

    @Test
    public void downloadedRecordsReadBackAsDaySummaryPointsAndTheirDetails() throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day * 1000);
        DailySummary diary = new DailySummary();
        diary.setDate(day);
        diary.setYear(c.get(Calendar.YEAR));
        // Calendar.MONTH counts from 0, so 1 is added to store the month counted from 1.
        diary.setMonth(c.get(Calendar.MONTH) + 1);
        diary.setDay(c.get(Calendar.DAY_OF_MONTH));
        diary.setSteps(150);
        // steps: 100 at the hour, 50 ten minutes later
        download(day + 3600, 3842, packed(day + 3600, new byte[] {0, 2, 0, 0, 100, 10, 0, 50}));
        download(day + 3600, 3846, packed(day + 3600, DailySummary.toJson(null, diary).getBytes()));
        // The maxcnt of 144 is read back later through getSummary.
        download(day + 3600, 3849, packed(day + 3600, "{\"maxcnt\":144,\"cnt\":10,\"inttm\":600}".getBytes()));
        String workout = new JSONObject().put("rectm", day + 7200).put("dur", 1800).put("stp", 3000).toString();
        // The workout's 3000 steps are read back later as the first entry of getStats for the day.
        download(day + 7200, 3850, packed(day + 7200, workout.getBytes()));
        int dayId = DateUtils.daysSince2012(day);
        download(day + 100, 3852, ("{\"ver\":1,\"minDayID\":" + dayId + ",\"weight_g\":[60000]}").getBytes());
        // Two weight records share the same day id. The later one, 70000 at day + 200, is the one
        // getValueForTime returns.
        download(day + 200, 3852, ("{\"ver\":1,\"minDayID\":" + dayId + ",\"weight_g\":[70000]}").getBytes());
        String event = new JSONObject().put("db_key", 0).put("time", day + 300).put("type", 1000).toString();
        // One event of type 1000 is stored, and getAllItems later finds exactly that single item.
        download(day + 300, 3853, new JSONObject().put("evt_count", 1).put("evt_0", event)
                .put("usr_0", 3).put("care_0", SERVER_ID).toString().getBytes());
        sync();
        // a second sync finds the processed records gone
        sync();

        DataStore store = new DataStore(null);
        DailySummary summary = store.getRecord(UID, day + 3600, 1);
        assertEquals(150, summary.getSteps());
        List<ChartPoint> points = store.getRecords(UID, 104, day, day + 86399);
        // The two points come from the step record, 100 then 50, so the second point is 50.
        assertEquals(2, points.size());
        assertEquals(50, points.get(1).yValue);
        assertEquals(150, summary.getCompareSteps(store));
        assertEquals(144, store.getSummary(UID, summary.getRecordId()).maxCount);
        assertEquals(3000, store.getStats(UID, day, day + 86399).get(0).getSteps());
        // Clears DataStore's cache before the weight lookup that follows.
        DataStore.resetCache();
        assertEquals(70000, store.getValueForTime(UID, day));
        assertEquals(1, store.getAllItems().size());
        assertEquals(1000, store.getAllItems().get(0).getType());
    }
}

/*
 * Checks DataStore.getCorrectedValue against CombinedChartInfo rows written straight into the
 * app's SQLite file after a fresh open. Each user has one row inside the queried day, so the value
 * returned equals that row's Y value.
 */
package com.pelvador.ilib.query;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.TestDatabase;
import com.pelvador.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordQueryTest {
    @Test
    public void daysOfTheRecentStoreAddUpItsPoints() {
        TestDatabase.fresh();
        long day = DateUtils.startOfDaySeconds(System.currentTimeMillis() / 1000) - 86400;
        // Nothing in the app writes CombinedChartInfo: its rows come with an imported database.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("icareu_db_v01.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // User 42 gets one point 60 s into yesterday, with a value of 500.
        file.execSQL("INSERT INTO CombinedChartInfo (TargetUser, ChartType, XValue, YValue) VALUES (42, 104, ?, 500)", new Object[] {day + 60});
        // User 43 gets one point 60 s into the day before, with a value of 300, and the query for
        // user 43 covers that earlier day.
        file.execSQL("INSERT INTO CombinedChartInfo (TargetUser, ChartType, XValue, YValue) VALUES (43, 104, ?, 300)", new Object[] {day - 86400 + 60});
        file.close();

        assertEquals(500, new DataStore(null).getCorrectedValue(42, day, day + 86399, 104));
        // the second user's store starts a day earlier than the first user's
        assertEquals(300, new DataStore(null).getCorrectedValue(43, day - 86400, day - 1, 104));
    }
}

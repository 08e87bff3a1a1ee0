/*
 * Checks that a day with no stored summary takes its height from an earlier saved day: 170 is
 * saved for the day before yesterday, and yesterday's summary is then built for user 42.
 */
package com.pelvador.ilib.chart;

import static org.junit.Assert.assertEquals;

import com.pelvador.utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DailySummaryTest {
    @Test
    public void dayWithoutSummaryTakesTheHeightOfAnEarlierDay() {
        DatabaseManager db = TestDatabase.fresh();
        // day is the start of yesterday in seconds. The height is saved on the summary one day
        // before it.
        long day = DateUtils.startOfDaySeconds(System.currentTimeMillis() / 1000) - 86400;
        DailySummary before = db.getDailySummaryById(db.getDailyValue(42, day - 86400));
        before.setHeight(170);
        db.saveDailySummary(42, before);

        DailySummary summary = DailySummary.create(42, RuntimeEnvironment.getApplication(), null, day, day + 86399);
        assertEquals(170, summary.getHeight(), 0);
    }
}

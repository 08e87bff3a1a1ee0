/*
 * Checks DateUtils' day, week and month indexes counted from 1 January 2012, and their start and
 * end helpers, across month and year ends, the leap day and a summer-time change. The default zone
 * is pinned to Europe/Berlin around each test, so local midnights are the same on every machine.
 */
package com.pelvador.utils;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.TimeZone;

public class DateUtilsTest {
    private TimeZone saved;

    @Before
    public void setUp() {
        // Saved first so that tearDown can restore the JVM-wide default, which later tests share.
        saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(saved);
    }

    /**
     * Adds hour as elapsed seconds after the local midnight, so on 25 March 2012 hour 3 falls at
     * 04:00 Berlin summer time.
     */
    private static long at(int y, int m, int d, int hour) {
        return DateUtils.dateToSeconds(y, m, d) + hour * 3600L;
    }

    @Test
    public void dayIndexesCrossMonthAndYearEnds() {
        assertEquals(0, DateUtils.daysSince2012(at(2012, 1, 1, 0)));
        assertEquals(30, DateUtils.daysSince2012(at(2012, 1, 31, 23)));
        assertEquals(31, DateUtils.daysSince2012(at(2012, 2, 1, 0)));
        // 2012 is a leap year
        assertEquals(365, DateUtils.daysSince2012(at(2012, 12, 31, 12)));
        assertEquals(366, DateUtils.daysSince2012(at(2013, 1, 1, 0)));
        assertEquals(at(2013, 1, 1, 0), DateUtils.dayStartAt(366));
        // the day of the change to summer time has 23 hours
        assertEquals(1, DateUtils.daysBetween(at(2012, 3, 26, 0), at(2012, 3, 25, 0)));
        assertEquals(at(2013, 1, 1, 12), DateUtils.addDaysSeconds(1, at(2012, 12, 31, 12)));
        assertEquals(at(2012, 2, 29, 0), DateUtils.startOfDaySeconds(at(2012, 2, 29, 15)));
        assertEquals(at(2012, 3, 1, 0) - 1, DateUtils.endOfDaySeconds(at(2012, 2, 29, 15)));
    }

    @Test
    public void weeksRunFromSundayAcrossTheYearEnd() {
        // 1 January 2012 is a Sunday, so week 0 is 1 to 7 January, and 52 weeks of 7 days later,
        // day 364, is 30 December.
        assertEquals(0, DateUtils.weeksSince2012(at(2012, 1, 7, 23)));
        assertEquals(1, DateUtils.weeksSince2012(at(2012, 1, 8, 0)));
        // Sunday 30 December 2012 starts week 52, which holds 2 January 2013
        assertEquals(52, DateUtils.weeksSince2012(at(2013, 1, 2, 10)));
        assertEquals(at(2012, 12, 30, 0), DateUtils.weekStartAtOffset(52));
        assertEquals(at(2012, 12, 30, 0), DateUtils.toEpochSeconds(DateUtils.startOfWeek(DateUtils.toDate(at(2013, 1, 2, 10)))));
        // A week ends one second before the next Sunday's midnight, which here is 6 January 2013.
        assertEquals(at(2013, 1, 6, 0) - 1, DateUtils.toEpochSeconds(DateUtils.endOfWeek(DateUtils.toDate(at(2013, 1, 2, 10)))));
    }

    @Test
    public void monthsCrossTheYearEnd() {
        assertEquals(11, DateUtils.monthsSince2012(at(2012, 12, 31, 23)));
        assertEquals(12, DateUtils.monthsSince2012(at(2013, 1, 1, 0)));
        assertEquals(at(2013, 1, 1, 0), DateUtils.monthStartSeconds(12));
        assertEquals(at(2012, 3, 1, 0) - 1, DateUtils.toEpochSeconds(DateUtils.endOfMonth(DateUtils.toDate(at(2012, 2, 10, 8)))));
        assertEquals(at(2012, 2, 1, 0), DateUtils.toEpochSeconds(DateUtils.startOfMonth(DateUtils.toDate(at(2012, 2, 10, 8)))));
        // Months are numbered from 1: December gives 12.
        assertEquals(12, DateUtils.getMonth(DateUtils.toDate(at(2012, 12, 31, 23))));
    }
}

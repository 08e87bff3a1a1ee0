/*
 * Converts between epoch seconds, Dates and calendar indexes in the default time zone, with 1
 * January 2012 as day, week and month zero. Day counts go through dayNumber, which rewrites the
 * local calendar date as a UTC midnight, so a difference counts calendar days even across
 * daylight-saving shifts. Starts of days, weeks and months are built by zeroing the time fields
 * and stepping a Calendar. Ends are the last second before the next period begins.
 */
package com.pelvador.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Calendar arithmetic in the device's time zone. Times are epoch seconds; day, week and month
 * indexes count from 1 January 2012, a Sunday, so weeks run from Sunday to Saturday.
 */
public abstract class DateUtils {
  private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

  protected DateUtils() { }

  public static Date toDate(long sec) {
    return new Date(sec * 1000);
  }

  public static long toEpochSeconds(Date date) {
    return date.getTime() / 1000;
  }

  /** Seconds at the start of the day y-m-d, m counted from 1. */
  public static long dateToSeconds(int y, int m, int d) {
    Calendar c = Calendar.getInstance();
    // clear() zeroes the hour, minute, second and millisecond fields, so the result is local
    // midnight rather than the current time of day.
    c.clear();
    c.set(y, m - 1, d);
    return c.getTimeInMillis() / 1000;
  }

  public static long startOf2012() {
    return dateToSeconds(2012, 1, 1);
  }

  public static int daysSince2012(long sec) {
    return (int) (dayNumber(sec) - dayNumber(startOf2012()));
  }

  public static int weeksSince2012(long sec) {
    // floorDiv keeps days before 2012 in the earlier week: day -1 gives week -1, where plain
    // division would give 0.
    return Math.floorDiv(daysSince2012(sec), 7);
  }

  public static int monthsSince2012(long sec) {
    Calendar c = calendar(sec);
    // Calendar.MONTH counts from 0, so March 2013 gives 1 * 12 + 2 = 14.
    return (c.get(Calendar.YEAR) - 2012) * 12 + c.get(Calendar.MONTH);
  }

  public static long dayStartAt(int dayIndex) {
    return addDaysSeconds(dayIndex, startOf2012());
  }

  public static long weekStartAtOffset(int weekIndex) {
    // Day 0 is a Sunday, so every week index lands on a Sunday start.
    return dayStartAt(weekIndex * 7);
  }

  public static long monthStartSeconds(int monthIndex) {
    Calendar c = calendar(startOf2012());
    c.add(Calendar.MONTH, monthIndex);
    return c.getTimeInMillis() / 1000;
  }

  public static long addDaysSeconds(int days, long sec) {
    Calendar c = calendar(sec);
    // Adding calendar days keeps the local time of day across a daylight-saving change, where
    // adding 86400 seconds would not.
    c.add(Calendar.DAY_OF_MONTH, days);
    return c.getTimeInMillis() / 1000;
  }

  /** Calendar days from the day of earlier to the day of later. */
  public static int daysBetween(long later, long earlier) {
    return (int) (dayNumber(later) - dayNumber(earlier));
  }

  public static long startOfDaySeconds(long sec) {
    return toEpochSeconds(startOfDay(toDate(sec)));
  }

  public static long endOfDaySeconds(long sec) {
    return toEpochSeconds(endOfDay(toDate(sec)));
  }

  public static Date startOfDay(Date date) {
    Calendar c = dayStart(date);
    return c.getTime();
  }

  public static Date endOfDay(Date date) {
    Calendar c = dayStart(date);
    c.add(Calendar.DAY_OF_MONTH, 1);
    return lastSecondBefore(c);
  }

  public static Date startOfWeek(Date date) {
    Calendar c = dayStart(date);
    // DAY_OF_WEEK runs from SUNDAY = 1, so a Wednesday (4) steps back 3 days and a Sunday stays
    // put.
    c.add(Calendar.DAY_OF_MONTH, Calendar.SUNDAY - c.get(Calendar.DAY_OF_WEEK));
    return c.getTime();
  }

  public static Date endOfWeek(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(startOfWeek(date));
    c.add(Calendar.DAY_OF_MONTH, 7);
    return lastSecondBefore(c);
  }

  public static Date startOfMonth(Date date) {
    Calendar c = dayStart(date);
    c.set(Calendar.DAY_OF_MONTH, 1);
    return c.getTime();
  }

  public static Date endOfMonth(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(startOfMonth(date));
    c.add(Calendar.MONTH, 1);
    return lastSecondBefore(c);
  }

  /** 1 to 12. */
  public static int getMonth(Date date) {
    return calendar(date).get(Calendar.MONTH) + 1;
  }

  public static int getDayOfMonth(Date date) {
    return calendar(date).get(Calendar.DAY_OF_MONTH);
  }

  /** Calendar.SUNDAY (1) to Calendar.SATURDAY (7). */
  public static int getDayOfWeek(Date date) {
    return calendar(date).get(Calendar.DAY_OF_WEEK);
  }

  public static boolean isSameDay(Date a, Date b) {
    return dayNumber(toEpochSeconds(a)) == dayNumber(toEpochSeconds(b));
  }

  public static boolean isSameMonth(Date a, Date b) {
    // Month indexes carry the year as well, so the same month in different years does not match.
    return monthsSince2012(toEpochSeconds(a)) == monthsSince2012(toEpochSeconds(b));
  }

  public static String formatDateTime(long sec) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(toDate(sec));
  }

  private static Calendar calendar(long sec) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(sec * 1000);
    return c;
  }

  private static Calendar calendar(Date date) {
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    return c;
  }

  private static Calendar dayStart(Date date) {
    Calendar c = calendar(date);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  private static Date lastSecondBefore(Calendar c) {
    // The calendar holds the start of the next period, so one second back gives 23:59:59 of the
    // last day, with milliseconds at 0.
    c.add(Calendar.SECOND, -1);
    return c.getTime();
  }

  /** The local calendar day of sec, as days since 1970-01-01 on that calendar. */
  private static long dayNumber(long sec) {
    Calendar local = calendar(sec);
    // Rebuilding the same year, month and day at UTC midnight makes every day exactly DAY_MILLIS
    // long, so the division below is exact and ignores the local offset.
    Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    utc.clear();
    utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
    return Math.floorDiv(utc.getTimeInMillis(), DAY_MILLIS);
  }
}

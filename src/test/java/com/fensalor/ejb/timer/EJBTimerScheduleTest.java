/*
 * Builds ScheduleExpressions fixed to UTC, runs them through EJBTimerSchedule and compares the
 * next fire times as formatted text. The format includes the weekday, so day-of-week rules can be
 * read directly from the expected strings. next parses a start time, calls next(Calendar) and
 * formats the result, where null means no further time exists. The tests cover default values,
 * lists, ranges, increments, wrap-around, names, last and nth days, years, end and start bounds,
 * and the rejection of bad values.
 */
package com.fensalor.ejb.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.ejb.ScheduleExpression;

import org.junit.Test;

public class EJBTimerScheduleTest {

    /**
     * The weekday field makes each expected result show its day; UTC matches the zone of every
     * expression.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss EEE");
    static { FMT.setTimeZone(TimeZone.getTimeZone("UTC")); }

    /**
     * Fixing the zone keeps results independent of the machine's default time zone.
     */
    private static ScheduleExpression expr() {
        return new ScheduleExpression().timezone("UTC");
    }

    /** Next fire time at or after 'from' (UTC, "yyyy-MM-dd HH:mm:ss"). */
    private static String next(ScheduleExpression e, String from) throws Exception {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The pattern requires a weekday, so the input strings get one appended before parsing.
        c.setTime(FMT.parse(from + " Mon"));
        Calendar r = new EJBTimerSchedule(e).next(c);
        return r == null ? null : FMT.format(r.getTime());
    }

    @Test
    public void defaultsFireAtMidnight() throws Exception {
        // With the default expression a result lands on midnight and matching is inclusive: one
        // second past midnight moves to the next day, while midnight itself is returned as is.
        assertEquals("2030-01-02 00:00:00 Wed", next(expr(), "2030-01-01 00:00:01"));
        assertEquals("2030-01-01 00:00:00 Tue", next(expr(), "2030-01-01 00:00:00"));
    }

    @Test
    public void listsRangesAndIncrements() throws Exception {
        // Seconds 0, 15, 30 and 45, minutes 10 to 12, hours 8 and 17. From 08:10:31 the next
        // second in the list is 45. After 08:10:46 the minute rolls to 11 with second 0. After
        // 08:12:46 the minutes are exhausted, so the next hour, 17, applies.
        ScheduleExpression e = expr().second("*/15").minute("10-12").hour("8,17");
        assertEquals("2030-01-01 08:10:00 Tue", next(e, "2030-01-01 07:59:59"));
        assertEquals("2030-01-01 08:10:45 Tue", next(e, "2030-01-01 08:10:31"));
        assertEquals("2030-01-01 08:11:00 Tue", next(e, "2030-01-01 08:10:46"));
        assertEquals("2030-01-01 17:10:00 Tue", next(e, "2030-01-01 08:12:46"));
        assertEquals("2030-01-02 08:10:00 Wed", next(e, "2030-01-01 17:12:46"));
        // 50/20 starts at minute 50, and the next step, 70, lies past the hour, so only :50
        // matches.
        e = expr().minute("50/20").hour("*");
        assertEquals("2030-01-01 10:50:00 Tue", next(e, "2030-01-01 10:00:00"));
        e = expr().hour("22-2");   // wraps around midnight
        assertEquals("2030-01-01 22:00:00 Tue", next(e, "2030-01-01 03:00:00"));
        // The range 22-2 covers hours 22, 23, 0, 1 and 2, so past 23:00:00 the next match is
        // midnight.
        assertEquals("2030-01-02 00:00:00 Wed", next(e, "2030-01-01 23:00:01"));
        // 02:00:01 is past the last match of the range at 02:00:00, so the next match is 22:00 the
        // same day.
        assertEquals("2030-01-02 22:00:00 Wed", next(e, "2030-01-02 02:00:01"));
    }

    @Test
    public void daysOfWeekAndMonths() throws Exception {
        // 2030-01-01 is a Tuesday, so the first weekend day is Saturday the 5th.
        ScheduleExpression e = expr().dayOfWeek("Sat-Sun").hour("9");
        assertEquals("2030-01-05 09:00:00 Sat", next(e, "2030-01-01 00:00:00"));
        assertEquals("2030-01-06 09:00:00 Sun", next(e, "2030-01-05 09:00:01"));
        // The result shows that 7 names Sunday.
        assertEquals("2030-01-06 00:00:00 Sun", next(expr().dayOfWeek("7"), "2030-01-01 00:00:00"));
        e = expr().month("Feb,Nov").dayOfMonth("15");
        // Feb 15 is the first listed month and day after Jan 1; past Nov 15 the search moves on to
        // the next year.
        assertEquals("2030-02-15 00:00:00 Fri", next(e, "2030-01-01 00:00:00"));
        assertEquals("2030-11-15 00:00:00 Fri", next(e, "2030-02-15 00:00:01"));
        assertEquals("2031-02-15 00:00:00 Sat", next(e, "2030-11-15 00:00:01"));
        // both restricted: either one matches
        e = expr().dayOfMonth("20").dayOfWeek("Fri");
        // When both fields are restricted, Friday Jan 4 comes before the 20th. From Friday Jan 18
        // plus one second, Sunday the 20th precedes Friday the 25th.
        assertEquals("2030-01-04 00:00:00 Fri", next(e, "2030-01-01 00:00:00"));
        assertEquals("2030-01-20 00:00:00 Sun", next(e, "2030-01-18 00:00:01"));
    }

    @Test
    public void lastDaysOfMonth() throws Exception {
        // 2032 is a leap year, so the last day of February is the 29th.
        assertEquals("2032-02-29 00:00:00 Sun", next(expr().dayOfMonth("Last"), "2032-02-02 00:00:00"));
        // February 2030 has 28 days and -3 counts back from the last one: 28 - 3 = 25.
        assertEquals("2030-02-25 00:00:00 Mon", next(expr().dayOfMonth("-3"), "2030-02-02 00:00:00"));
        // The Fridays of January 2030 are the 4th, 11th, 18th and 25th; the Mondays are the 7th
        // and 14th, so 2nd Mon is the 14th.
        assertEquals("2030-01-25 00:00:00 Fri", next(expr().dayOfMonth("Last Fri"), "2030-01-01 00:00:00"));
        assertEquals("2030-01-14 00:00:00 Mon", next(expr().dayOfMonth("2nd Mon"), "2030-01-01 00:00:00"));
        // 31 exists in March, not in February or April
        assertEquals("2030-03-31 00:00:00 Sun", next(expr().dayOfMonth("31"), "2030-02-01 00:00:00"));
        // April has no 31st, so the search skips to May 31.
        assertEquals("2030-05-31 00:00:00 Fri", next(expr().dayOfMonth("31"), "2030-04-01 00:00:00"));
        // The start date already lies inside the range, so it matches; days 29 to 31 do not exist
        // in February.
        assertEquals("2030-02-26 00:00:00 Tue", next(expr().dayOfMonth("26-31"), "2030-02-26 00:00:00"));
    }

    @Test
    public void dayRangeAboveLastDaySkipsTheMonth() throws Exception {
        // Neither day of the range exists in February, so the first match is March 30.
        assertEquals("2030-03-30 00:00:00 Sat", next(expr().dayOfMonth("30-31"), "2030-02-01 00:00:00"));
    }

    @Test
    public void yearsAndEnd() throws Exception {
        ScheduleExpression e = expr().year("2035,2040-2041").month("Jun").dayOfMonth("1");
        // June 2030 has already passed, so the first listed year, 2035, applies; after June 1 2041
        // no listed year remains, which yields null.
        assertEquals("2035-06-01 00:00:00 Fri", next(e, "2030-07-01 00:00:00"));
        assertEquals("2040-06-01 00:00:00 Fri", next(e, "2035-06-01 00:00:01"));
        assertNull(next(e, "2041-06-01 00:00:01"));
        // Midnight of Jan 2 comes before the noon end and is returned; the following midnight lies
        // beyond the end, so the schedule is exhausted.
        e = expr().end(FMT.parse("2030-01-02 12:00:00 Wed"));
        assertEquals("2030-01-02 00:00:00 Wed", next(e, "2030-01-01 00:00:01"));
        assertNull(next(e, "2030-01-02 00:00:01"));
    }

    @Test
    public void startDateIsHonoured() throws Exception {
        Date start = FMT.parse("2099-03-10 10:00:00 Tue");
        // A start date in 2099 lies ahead of any current clock, so getNextTimeout() has to count
        // from the start date and not from now.
        Calendar c = new EJBTimerSchedule(expr().hour("*").minute("30").start(start)).getNextTimeout();
        assertEquals("2099-03-10 10:30:00 Tue", FMT.format(c.getTime()));
        // getNextTimeout(Date) counts from the given date inclusively, so 10:00:00 matches hour 10
        // itself.
        assertEquals("2099-03-10 10:00:00 Tue",
            FMT.format(new EJBTimerSchedule(expr().hour("10")).getNextTimeout(start).getTime()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void badValueRefused() {
        // Hours run from 0 to 23, and the constructor validates the values.
        new EJBTimerSchedule(expr().hour("25"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void badDayName() {
        new EJBTimerSchedule(expr().dayOfWeek("Funday"));
    }
}

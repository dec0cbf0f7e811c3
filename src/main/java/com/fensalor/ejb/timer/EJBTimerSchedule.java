/*
 * Computes the expirations of a calendar timer from a ScheduleExpression. The constructor parses
 * second, minute, hour, month and dayOfWeek into bit sets once. It keeps dayOfMonth items as
 * strings, because values such as Last or 2nd Mon depend on the month, and keeps years as
 * inclusive ranges. next walks a Calendar forward one field at a time, from year down to second.
 * Whenever a field misses, it jumps to the start of the next candidate and restarts the checks.
 */
package com.fensalor.ejb.timer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.ejb.ScheduleExpression;

/**
 * Computes the expirations of a calendar timer. Each attribute of the ScheduleExpression takes
 * "*", a value, a list "a,b", a range "a-b" (a range whose start is above its end wraps around)
 * and, for second, minute and hour, an increment "x/y". Months and days of week take English
 * three-letter names; dayOfMonth also takes "Last", "-n" (n days before the last day) and
 * "1st".."5th"/"Last" followed by a day name. When both dayOfMonth and dayOfWeek are restricted,
 * a day matching either one qualifies.
 */
public class EJBTimerSchedule {

    private static final String[] MONTHS =
        {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    private static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    private static final String[] ORDINALS = {"1st", "2nd", "3rd", "4th", "5th"};
    private static final int MAX_YEAR = 9999;

    private final ScheduleExpression expr;
    private final TimeZone timeZone;
    private final BitSet seconds, minutes, hours, months, daysOfWeek;
    private final String[] daysOfMonth;  // null: any day of month
    private final List<int[]> years;     // null: any year

    public EJBTimerSchedule(ScheduleExpression expr) {
        this.expr = expr;
        String tz = expr.getTimezone();
        // A null or blank timezone falls back to the JVM default; timeZone must be set before the
        // dayOfMonth check below, since ordinal items call firstWeekday.
        timeZone = (tz == null || tz.trim().length() == 0) ? TimeZone.getDefault() : TimeZone.getTimeZone(tz.trim());
        seconds = parse(expr.getSecond(), 0, 59, null, true);
        minutes = parse(expr.getMinute(), 0, 59, null, true);
        hours = parse(expr.getHour(), 0, 23, null, true);
        months = parse(expr.getMonth(), 1, 12, MONTHS, false);
        String dow = expr.getDayOfWeek();
        if (isWild(dow)) {
            daysOfWeek = null;
        } else {
            // Both 0 and 7 mean Sunday: bit 7 is folded into bit 0 and cleared, so days() only
            // looks up bits 0 to 6.
            daysOfWeek = parse(dow, 0, 7, DAYS, false);
            if (daysOfWeek.get(7))
                daysOfWeek.set(0);
            daysOfWeek.clear(7);
        }
        String dom = expr.getDayOfMonth();
        // Items are evaluated per month in days(); each is run once here against a 31-day January
        // 2000 so that a bad item throws at construction.
        daysOfMonth = isWild(dom) ? null : dom.split(",");
        if (daysOfMonth != null) {
            for (String item : daysOfMonth)   // check the syntax once
                addDays(new BitSet(), item.trim(), 2000, 1, 31);
        }
        String year = expr.getYear();
        if (isWild(year)) {
            years = null;
        } else {
            years = new ArrayList<int[]>();
            for (String item : year.split(",")) {
                item = item.trim();
                // Searching from index 1 keeps a leading sign from being read as a range;
                // "2025-2027" gives {2025, 2027} and "2030" gives {2030, 2030}.
                int dash = item.indexOf('-', 1);
                int lo = Integer.parseInt((dash < 0 ? item : item.substring(0, dash)).trim());
                int hi = dash < 0 ? lo : Integer.parseInt(item.substring(dash + 1).trim());
                years.add(new int[] {lo, hi});
            }
        }
    }

    /**
     * Returns the next expiration after now, not before the start of the schedule.
     */
    public Calendar getNextTimeout() {
        return getNextTimeout(expr.getStart());
    }

    /**
     * Returns the next expiration after now and not before the given start, or null if the
     * schedule has no such expiration before its end.
     */
    public Calendar getNextTimeout(Date start) {
        // The first whole second strictly after now: at 12345 ms this is 13000. A later start is
        // rounded up, so 20001 becomes 21000 while 20000 stays.
        long from = (System.currentTimeMillis() / 1000 + 1) * 1000;
        if (start != null && start.getTime() > from)
            from = (start.getTime() + 999) / 1000 * 1000;
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(from);
        return next(c);
    }

    /**
     * Returns the first expiration at or after the given time (taken at whole seconds), or null.
     */
    Calendar next(Calendar from) {
        Calendar c = (Calendar) from.clone();
        c.setTimeZone(timeZone);
        c.set(Calendar.MILLISECOND, 0);
        while (true) {
            int y = c.get(Calendar.YEAR);
            // Each step either accepts the current field or moves c to the first instant of a
            // later candidate and continues, so checks always restart from the year.
            int ny = nextYear(y);
            if (ny < 0)
                return null;
            if (ny != y) {
                setDay(c, ny, 0, 1);
                continue;
            }
            int m = c.get(Calendar.MONTH) + 1;
            // m is 1-based while Calendar months are 0-based; with no later month this year, the
            // search moves to January 1 of the next year.
            int nm = months.nextSetBit(m);
            if (nm != m) {
                if (nm < 0) setDay(c, y + 1, 0, 1);
                else setDay(c, y, nm - 1, 1);
                continue;
            }
            int d = c.get(Calendar.DAY_OF_MONTH);
            int nd = days(y, m, c.getActualMaximum(Calendar.DAY_OF_MONTH)).nextSetBit(d);
            if (nd != d) {
                // setDay takes a 0-based month, so passing the 1-based m lands on the first of the
                // following month; for m = 12 the lenient Calendar rolls into next January.
                if (nd < 0) setDay(c, y, m, 1);   // the first day of the next month
                else setDay(c, y, m - 1, nd);
                continue;
            }
            int h = c.get(Calendar.HOUR_OF_DAY);
            int mi = c.get(Calendar.MINUTE);
            int s = c.get(Calendar.SECOND);
            int nh = hours.nextSetBit(h);
            if (nh != h) {
                // d + 1 may pass the month's end and is carried over by the lenient Calendar;
                // otherwise the added seconds reach nh:00:00, e.g. 10:30:15 to 14 adds 14400 -
                // 1800 - 15 = 12585.
                if (nh < 0) setDay(c, y, m - 1, d + 1);
                else c.add(Calendar.SECOND, (nh - h) * 3600 - mi * 60 - s);
                continue;
            }
            int nmi = minutes.nextSetBit(mi);
            if (nmi != mi) {
                // With no later minute this hour, it moves to the next hour's top: mi = 50, s = 20
                // adds 600 - 20 = 580 seconds.
                c.add(Calendar.SECOND, ((nmi < 0 ? 60 : nmi) - mi) * 60 - s);
                continue;
            }
            int ns = seconds.nextSetBit(s);
            if (ns != s) {
                c.add(Calendar.SECOND, (ns < 0 ? 60 : ns) - s);
                continue;
            }
            Date end = expr.getEnd();
            return (end != null && c.getTimeInMillis() > end.getTime()) ? null : c;
        }
    }

    private static void setDay(Calendar c, int year, int month, int day) {
        c.clear();
        c.set(year, month, day, 0, 0, 0);
    }

    /**
     * Returns y when any year or a listed range covers it, else the lowest later listed year, or
     * -1 past MAX_YEAR; with "2030, 2025-2027" and y = 2028 the result is 2030.
     */
    private int nextYear(int y) {
        if (y > MAX_YEAR)
            return -1;
        if (years == null)
            return y;
        int best = -1;
        for (int[] r : years) {
            if (r[1] >= y && r[0] <= r[1]) {
                int v = Math.max(r[0], y);
                if (best < 0 || v < best)
                    best = v;
            }
        }
        return best > MAX_YEAR ? -1 : best;
    }

    /** The days (1..last) of the given month that match dayOfMonth or dayOfWeek. */
    private BitSet days(int year, int month, int last) {
        BitSet set = new BitSet();
        if (daysOfMonth == null && daysOfWeek == null) {
            set.set(1, last + 1);
            return set;
        }
        if (daysOfMonth != null) {
            for (String item : daysOfMonth)
                addDays(set, item.trim(), year, month, last);
        }
        if (daysOfWeek != null) {
            int dow = firstWeekday(year, month);
            for (int d = 1; d <= last; d++) {
                // The weekday of day d: if the 1st is a Wednesday (3), day 6 gives (3 + 5) % 7 =
                // 1, Monday.
                if (daysOfWeek.get((dow + d - 1) % 7))
                    set.set(d);
            }
        }
        return set;
    }

    /** Day of week (0 = Sunday) of the first day of the month. */
    private int firstWeekday(int year, int month) {
        Calendar c = Calendar.getInstance(timeZone);
        setDay(c, year, month - 1, 1);
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    private void addDays(BitSet set, String item, int year, int month, int last) {
        int dash = item.indexOf('-', 1);
        if (dash < 0) {
            int d = dayValue(item, year, month, last);
            if (d >= 1 && d <= last)
                set.set(d);
            return;
        }
        int lo = dayValue(item.substring(0, dash).trim(), year, month, last);
        int hi = dayValue(item.substring(dash + 1).trim(), year, month, last);
        // A normal range is clipped to 1..last; a range whose start is above its end wraps, so
        // "25-5" in a 30-day month sets days 1-5 and 25-30.
        if (lo <= hi) {
            if (lo <= last)
                set.set(Math.max(lo, 1), Math.min(hi, last) + 1);
        } else {
            set.set(1, Math.min(hi, last) + 1);
            if (lo <= last)
                set.set(lo, last + 1);
        }
    }

    /** A dayOfMonth value in the given month; plain numbers may exceed the month's last day. */
    private int dayValue(String s, int year, int month, int last) {
        String v = s.toLowerCase();
        if (v.equals("last"))
            return last;
        if (v.startsWith("-")) {
            int n = Integer.parseInt(v.substring(1).trim());
            if (n < 1 || n > 7)
                throw new IllegalArgumentException("Invalid dayOfMonth: " + s);
            return last - n;
        }
        int sp = v.indexOf(' ');
        if (sp > 0) {
            String ord = v.substring(0, sp);
            int wd = indexOf(DAYS, v.substring(sp + 1).trim());
            int n = indexOf(ORDINALS, ord);
            if (wd < 0 || (n < 0 && !ord.equals("last")))
                throw new IllegalArgumentException("Invalid dayOfMonth: " + s);
            // The date of the first such weekday: a month starting on Wednesday (3) gives Monday 1
            // + (1 - 3 + 7) % 7 = 6, so 2nd Mon is 13.
            int first = 1 + (wd - firstWeekday(year, month) + 7) % 7;
            if (n >= 0)
                return first + 7 * n;   // may lie beyond the last day: no such day this month
            // For Last, whole weeks after first that stay in the month: first = 6, last = 31 gives
            // 6 + 25 / 7 * 7 = 27.
            return first + (last - first) / 7 * 7;
        }
        // Plain numbers are checked only against 1..31, so 30 passes and is then dropped in
        // February by addDays.
        int d = Integer.parseInt(v);
        if (d < 1 || d > 31)
            throw new IllegalArgumentException("Invalid dayOfMonth: " + s);
        return d;
    }

    private static boolean isWild(String attr) {
        return attr == null || attr.trim().equals("*");
    }

    private static BitSet parse(String attr, int min, int max, String[] names, boolean increments) {
        BitSet set = new BitSet();
        if (attr == null)
            throw new IllegalArgumentException("Missing schedule attribute");
        for (String item : attr.split(",")) {
            item = item.trim();
            int slash = item.indexOf('/');
            int dash = item.indexOf('-', 1);
            if (item.equals("*")) {
                set.set(min, max + 1);
            } else if (slash > 0 && increments) {
                String x = item.substring(0, slash).trim();
                int first = x.equals("*") ? min : value(x, min, max, names);
                int step = Integer.parseInt(item.substring(slash + 1).trim());
                if (step <= 0)
                    throw new IllegalArgumentException("Invalid increment: " + item);
                for (int v = first; v <= max; v += step)
                    set.set(v);
            } else if (dash > 0) {
                int lo = value(item.substring(0, dash), min, max, names);
                int hi = value(item.substring(dash + 1), min, max, names);
                if (lo <= hi) {
                    set.set(lo, hi + 1);
                } else {
                    // Hours "22-2" sets 22, 23, 0, 1 and 2.
                    set.set(lo, max + 1);
                    set.set(min, hi + 1);
                }
            } else {
                set.set(value(item, min, max, names));
            }
        }
        return set;
    }

    private static int value(String s, int min, int max, String[] names) {
        s = s.trim();
        int v;
        int i = names == null ? -1 : indexOf(names, s.toLowerCase());
        if (i >= 0) {
            // Month names map to 1..12, day names to 0..6, matched case-insensitively.
            v = i + (names == MONTHS ? 1 : 0);
        } else {
            try {
                v = Integer.parseInt(s);
            } catch (NumberFormatException ex) {
                throw new IllegalArgumentException("Invalid schedule value: " + s);
            }
        }
        // Names and numbers are both range-checked; for dayOfWeek, 7 passes and is folded into
        // Sunday.
        if (v < min || v > max)
            throw new IllegalArgumentException("Schedule value out of range: " + s);
        return v;
    }

    private static int indexOf(String[] a, String s) {
        for (int i = 0; i < a.length; i++)
            if (a[i].equals(s))
                return i;
        return -1;
    }
}

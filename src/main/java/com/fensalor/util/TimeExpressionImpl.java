/*
 * Parses a space-separated schedule of second, minute, hour, day, month, year and weekday, where
 * "*" matches any value, and yields successive matching instants. The constructor checks each
 * field's range and the day/month pairing. getNextTime keeps one Calendar: the first call builds a
 * start time from the clock, and later calls step that Calendar forward. Both paths use rollUp to
 * raise a "*" field and carry into the next "*" field above it. adjustDayFlowOver re-pins a fixed
 * day and adjustWeek moves to a fixed weekday. A null result means no time can be produced.
 */
package com.fensalor.util;

import java.util.Calendar;
import java.util.Date;

/**
 * TimeExpression的实现。
 */

public class TimeExpressionImpl implements TimeExpression {

    //索引从0开始也就是在数组中表示对应的field
    final public static int SECOND = 0; //秒域
    final public static int MINUTES = 1; //分钟
    final public static int HOUR = 2; //小时
    final public static int DAY = 3; //日域
    final public static int MONTH = 4; //月域
    final public static int YEAR = 5; //年域
    final public static int WEEK = 6; //week域

    //各月
    final public static int JANUARY = 1;
    final public static int FEBRUARY = 2;
    final public static int MARCH = 3;
    final public static int APRIL = 4;
    final public static int MAY = 5;
    final public static int JUNE = 6;
    final public static int JULY = 7;
    final public static int AUGUST = 8;
    final public static int SEPTEMBER = 9;
    final public static int OCTOBER = 10;
    final public static int NOVEMBER = 11;
    final public static int DECEMBER = 12;

    //用于标志当前的日期和月份是否需要bissextile，如月份为2日期为29时就需要判断是否是闰年，并在每次循环时都进行判断
    private boolean isNeedBissextile = false;

    //存放表达式中各个域
    private String[] timeFields = {"*", "*", "*", "*", "*", "*", "*"};

    //存放当前的时间
    private Calendar currentTime = null;

    /**
     * Fields are taken in index order; any trailing fields that are not given stay "*", and more
     * than seven fields make setField throw.
     */
    public TimeExpressionImpl(String expression)
            throws TimeExpressionParseException {

        //以" "分割表达式
        String[] fields = expression.split(" ");

        if (fields.length > 0) {
            for (int i = 0; i < fields.length; i++) {
                // A non-numeric field makes Integer.parseInt in setField throw
                // NumberFormatException rather than TimeExpressionParseException.
                setField(i, fields[i]);
            }
            //设置了周域的时候，日域无效，置为*
            if (!getField(WEEK).equals("*")) {
                setField(DAY, "*");
            }
            //判断日和月是否需要考虑和闰年的关系
            checkDayAndMonth();
        }
    }

    /**
     * 判断日和月是否需要考虑和闰年的关系
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private void checkDayAndMonth() throws TimeExpressionParseException {
        //如果日域或者月域是非固定域，则不需要判断是否是闰年以及日期和月份是否合法
        if (isVariable(DAY) || isVariable(MONTH)) {
        } else {
            //月份是2的时候需要判断
            if (Integer.parseInt(getField(MONTH)) == FEBRUARY &&
                    Integer.parseInt(getField(DAY)) == 29) {
                // Feb 29 is accepted here without a length check. The flag makes generateFirstTime
                // and rollUp move the year only to leap years.
                isNeedBissextile = true;
            } else {
                // February counts as 28 days here, so for example day 30 with month 2 throws, and
                // so does day 31 with month 4 (30 days).
                if (Integer.parseInt(getField(DAY)) > getMaxDaysOfMonth(Integer.parseInt(getField(MONTH)))) { //判断一个月的某天是否合法
                    throw new TimeExpressionParseException(
                            "the field \"" + getFieldName(DAY) +
                                    "\" is out of range.");
                }
            }
        }
    }

    /**
     * return month's maximum days
     * @param month
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private int getMaxDaysOfMonth(int month)
            throws TimeExpressionParseException {
        // Only fixed months that setField has already limited to 1..12 reach this method, so the
        // default branch is not taken from the constructor.
        switch (month) {
            case JANUARY:
            case MARCH:
            case MAY:
            case JULY:
            case AUGUST:
            case OCTOBER:
            case DECEMBER:
                return 31;
            case FEBRUARY:
                return 28;
            case APRIL:
            case JUNE:
            case SEPTEMBER:
            case NOVEMBER:
                return 30;
            default:
                throw new TimeExpressionParseException("Unkown month.");
        }
    }

    /**
     * 根据field值返回字段名
     * @param field 字段值
     * @return String 表示指定字段字段名，如秒、分钟等
     */
    public String getFieldName(int field) {
        // Used only to build the text of parse-error messages.
        switch (field) {
            case SECOND:
                return "second";
            case MINUTES:
                return "minutes";
            case HOUR:
                return "hour";
            case DAY:
                return "day";
            case MONTH:
                return "month";
            case YEAR:
                return "year";
            case WEEK:
                return "week";
            default:
                return "unknow";
        }
    }

    /**
     * 给指定的field设置域值，value为"*"表示此域为非固定域，否则为固定域
     * @param field 要设置的域
     * @param value 要设置的域值
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private void setField(int field, String value)
            throws TimeExpressionParseException {
        // An index outside 0..6 is rejected. A "*" value skips the range checks and is stored as
        // is.
        if (field >= SECOND && field < timeFields.length) { //各个域的数值范围需要检查
            if (!value.equals("*")) {
                int intValue = Integer.parseInt(value);
                boolean error = false;
                switch (field) {
                    case SECOND:
                    case MINUTES:
                        if (intValue < 0 || intValue > 59) {
                            error = true;
                        }
                        break;
                    case HOUR:
                        if (intValue < 0 || intValue > 23) {
                            error = true;
                        }
                        break;
                    case DAY:
                        if (intValue < 1 || intValue > 31) {
                            error = true;
                        }
                        break;
                    case MONTH:
                        if (intValue < 1 || intValue > 12) {
                            error = true;
                        }
                        break;
                    case YEAR:

                        //如果时间少于现在的时间，应该报错
                        if (intValue < Calendar.getInstance().get(Calendar.YEAR)) {
                            error = true;
                        }
                        break;
                    case WEEK:
                        // Weekday 1 is Monday and 7 is Sunday, matching the mapping in
                        // getCalendarValueByField.
                        if (intValue < 1 || intValue > 7) {
                            error = true;
                        }
                    default:
                        break;
                }
                if (error) {
                    throw new TimeExpressionParseException("the field \"" +
                            getFieldName(field) +
                            "\" is out of range");
                }
            }
            timeFields[field] = value; //域值设置
        } else {
            throw new TimeExpressionParseException("the field is unkown");
        }
    }

    /**
     * 返回指定的域值
     * @param field 指定的域
     * @return String
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    public String getField(int field) throws TimeExpressionParseException {
        if (field >= 0 && field < timeFields.length) {
            return timeFields[field];
        } else {
            throw new TimeExpressionParseException("the field is unkown");
        }
    }

    /**
     * 根据传入的索引值，返回第index个非固定域(值为"*"的域)的索引值。
     * @param index 在所有非固定域中的索引值，从1开始
     * @return 相应非固定域的索引值，没有则返回-1
     */
    private int getVariableFieldByIndex(int index) {
        if (index < 1 || index >= timeFields.length) {
            return -1;
        } else {
            int count = 0;
            for (int i = 0; i < timeFields.length; i++) {
                if (timeFields[i].equals("*")) {
                    count++;
                    if (count == index) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * 判断给定的域是否为非固定域
     * @param field 要判断的域
     * @return 如果是非固定域返回真，否者为否
     */
    private boolean isVariable(int field) {
        // An index outside the array counts as fixed.
        if (field >= SECOND && field < timeFields.length) {
            return timeFields[field].equals("*");
        } else {
            return false;
        }
    }

    /**
     * 依据给定的timeFields填充Calendar对象
     * @param c
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private void fillCalendar(Calendar c)
            throws TimeExpressionParseException {
        // Runs from YEAR down to SECOND, so the weekday index (6) is never written here;
        // adjustWeek handles it afterwards.
        for (int i = YEAR; i >= SECOND; i--) {
            if (!timeFields[i].equals("*")) {
                int value = Integer.parseInt(timeFields[i]);
                setCalendarValueByField(c, i, value);
            }
        }
    }

    /**
     * 根据给定的field返回Calendar的相应值
     * @param c
     * @param field
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private int getCalendarValueByField(Calendar c, int field)
            throws TimeExpressionParseException {
        switch (field) {
            case SECOND:
                return c.get(Calendar.SECOND);
            case MINUTES:
                return c.get(Calendar.MINUTE);
            case HOUR:
                return c.get(Calendar.HOUR_OF_DAY);
            case DAY:
                return c.get(Calendar.DAY_OF_MONTH);
            case MONTH:
                return c.get(Calendar.MONTH) + 1; //月从0开始，所以要加1
            case YEAR:
                return c.get(Calendar.YEAR);
            case WEEK:
                // Calendar numbers Sunday 1 through Saturday 7. Subtracting 1 gives Monday 1
                // through Saturday 6, and Sunday's 0 becomes 7.
                int week = c.get(Calendar.DAY_OF_WEEK) - 1;
                if (week == 0) {
                    week = 7; //星期日在此表示为7，设置时再改回来
                }
                return week;
            default:
                throw new TimeExpressionParseException("the field is unkown");
        }
    }

    /**
     * 根据给定的field设置Calendar的值
     * @param c
     * @param field 域
     * @param value
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private void setCalendarValueByField(Calendar c,
                                         int field,
                                         int value)
            throws TimeExpressionParseException {
        switch (field) {
            case SECOND:
                c.set(Calendar.SECOND, value);
                break;
            case MINUTES:
                c.set(Calendar.MINUTE, value);
                break;
            case HOUR:
                c.set(Calendar.HOUR_OF_DAY, value);
                break;
            case DAY:
                // A default Calendar is lenient, so a day past the month's end rolls into the next
                // month. adjustDayFlowOver depends on this.
                c.set(Calendar.DATE, value);
                break;
            case MONTH:
                c.set(Calendar.MONTH, value - 1); //月从0开始，所以要减1
                break;
            case YEAR:
                c.set(Calendar.YEAR, value);
                break;
            case WEEK:
                // This reverses the weekday mapping: 7 (Sunday) becomes 8 and then 1, which is
                // Calendar.SUNDAY, and 1 (Monday) becomes 2, which is Calendar.MONDAY.
                value++;

                if (value > 7) {
                    value = 1;
                }
                c.set(Calendar.DAY_OF_WEEK, value);
                break;
            default:
                throw new TimeExpressionParseException("the field is unkown");
        }
    }

    /**
     * 根据给定的Calendar调整周域的值，使其不违背于表达式
     * @param c
     * @return true：已经处理完毕，否则返回false
     */
    private boolean adjustWeek(Calendar c) throws TimeExpressionParseException {
        //不需要调整，所给的Calendar已经符合规划
        int weekOfCalendar = getCalendarValueByField(c, WEEK);
        // Called only when the weekday field is fixed.
        int weekOfExpression = Integer.parseInt(getField(WEEK));
        if (weekOfCalendar == weekOfExpression) {
            return true;
        }

        //计算与目标周的偏差天数
        int intervalDays = (getMaxValue(c, WEEK) - weekOfCalendar +
                weekOfExpression) %
                getMaxValue(c, WEEK);

        //计算新的日期
        int newDay = getCalendarValueByField(c, DAY) + intervalDays;

        // The gap in days is (7 - current + target) % 7. For example, from Thursday (4) to Monday
        // (1) it is (7-4+1)%7 = 4. If the current day plus that gap passes the month's last day,
        // the move must cross into a later month.
        if (newDay > getMaxValue(c, DAY)) { //判断新的日期是否是超出日期范围
            // The candidates are MONTH and then YEAR, because getHighVariableField never returns
            // the weekday index.
            int higherField = getHighVariableField(DAY);

            // When the carry succeeds, the day goes back to 1 and the weekday match is tried again
            // by a recursive call, starting from the first of the new month.
            if (higherField == -1 ||
                    !rollUp(c, higherField)) { // 给高位的非固定域作进位处理，因为已经加到了最大值
                return false; //进位处理失败
            } else {
                //设置日期为当前月的最小值
                setCalendarValueByField(c, DAY, getMinValue(c, DAY));

                //在高位域进位的情况下，设置的DAY之后，按照月发生了变化，要对新的月份
                //进行重新的匹配，此处为递归调用
                return adjustWeek(c);
            }
        } else {
            setCalendarValueByField(c, DAY, newDay); //所得到的日期不越界，直接设置好了
        }

        return true;
    }

    /**
     * 返回给定域之上的高位的非固定域
     * @param field
     * @return 高位的非固定域的索引值，如果没有则返回-1
     */
    private int getHighVariableField(int field) {
        // The bound length - 1 leaves out the weekday field, so only second through year can
        // receive a carry.
        for (int i = field + 1; i < timeFields.length - 1; i++) {
            if (isVariable(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 判断给定的年份是否是闰年
     * @param year
     * @return boolean
     */
    private boolean checkBissextile(int year) {
        // Gregorian rule: a year divisible by 4 is leap unless it is divisible by 100, and a year
        // divisible by 400 is leap again.
        if ((year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)) {
            return true;
        }
        return false;
    }

    /**
     * 给定的年份，计算从该年份开始的第一个闰年
     * @param year
     * @return int
     */
    private int findFirstBissextileYearFrom(int year) {
        int i;
        if (checkBissextile(year)) {
            return year;
        }
        // Checks at most the next four years and returns the first leap year among them.
        for (i = 1; i <= 4; i++) {
            if (checkBissextile(year + i)) {
                break;
            }
        }
        assert (i <= 4);
        return year + i;
    }

    /**
     * 把给定域的值增加一个单位，超出最大值时向高位的非固定域进位，成功则返回true
     * @param c
     * @param field
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private boolean rollUp(Calendar c, int field)
            throws TimeExpressionParseException {
        // Works on the value the Calendar holds now, not on the expression's field.
        int oldValue = getCalendarValueByField(c, field);
        int newValue;

        //如果是年并且需要考虑闰年，那么必须滚动到闰年
        if (field == YEAR && isNeedBissextile) {
            // If the current year is leap, it jumps four years; otherwise it goes to the first
            // leap year after it.
            if (checkBissextile(oldValue)) {
                newValue = oldValue + 4;
            } else {
                newValue = findFirstBissextileYearFrom(oldValue);
            }
        } else {
            newValue = oldValue + 1;
        }

        // For example, a second of 59 becomes 60, which exceeds 59, so the next "*" field above is
        // raised and the second goes back to 0. For DAY the limit depends on the Calendar's month.
        if (newValue > getMaxValue(c, field)) {
            int higherField = getHighVariableField(field);

            // The field above is incremented first, and recursion carries further up if that field
            // overflows too. If there is no "*" field above, or the carry fails, the whole step
            // fails.
            if (higherField == -1 || !rollUp(c, higherField)) {
                return false;
            } else {
                setCalendarValueByField(c, field, getMinValue(c, field));
            }
        } else {
            setCalendarValueByField(c, field, newValue);
        }

        return true;
    }

    /**
     * 重置给定域之下的所有非固定域的值为最小值
     * @param c
     * @param field
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private void resetLowVariableField(Calendar c, int field)
            throws TimeExpressionParseException {
        // Only "*" fields below the given index are set to their minimum; fixed fields keep the
        // values that fillCalendar wrote.
        for (int i = field - 1; i >= 0; i--) {
            if (isVariable(i)) {
                int value = getMinValue(c, i);
                setCalendarValueByField(c, i, value);
            }
        }
    }

    /**
     * 返回给定域在给定时间下的最大值，日域的最大值随月份不同而不同，
     * 所以此函数的返回值一般用来进行比较，要注意比较的场合。
     * @param c     时间计算类
     * @param field 给定的域
     * @return 给定域可能的最大值
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    public int getMaxValue(Calendar c, int field)
            throws TimeExpressionParseException {
        // Depends on the Calendar's state only for DAY (the current month's length, for example 29
        // in a leap-year February) and for YEAR.
        switch (field) {
            case SECOND:
                return 59;
            case MINUTES:
                return 59;
            case HOUR:
                return 23;
            case DAY:
                return c.getActualMaximum(Calendar.DATE);
            case MONTH:
                return 12;
            case YEAR:
                return c.getActualMaximum(Calendar.YEAR);
            case WEEK:
                return 7;
            default:
                throw new TimeExpressionParseException("the field is unkown");
        }
    }

    /**
     * For YEAR the minimum is the Calendar's own year, so a reset never moves the year.
     */
    public int getMinValue(Calendar c, int field)
            throws TimeExpressionParseException {
        switch (field) {
            case SECOND:
                return 0;
            case MINUTES:
                return 0;
            case HOUR:
                return 0;
            case DAY:
                return 1;
            case MONTH:
                return 1;
            case YEAR:
                return c.get(Calendar.YEAR);
            case WEEK:
                return 1;
            default:
                throw new TimeExpressionParseException("the field is unkown");
        }
    }

    /**
     * 日域为固定域时，若进位后日期与表达式不一致（如该月天数不足），反复设置日期直到与表达式一致
     * @param c
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private void adjustDayFlowOver(Calendar c)
            throws TimeExpressionParseException {
        //如果日是非固定域，那么表示需要有效日内的所有日期
        if (isVariable(DAY)) {
            return;
        }
        // With day 31 fixed and the Calendar in a 30-day month, setting 31 gives the 1st of the
        // next month. Since 1 is not 31, the day is set to 31 again in that month, and the loop
        // stops once the month has 31 days.
        int dayValue = Integer.parseInt(getField(DAY));
        while (getCalendarValueByField(c, DAY) != dayValue) {
            setCalendarValueByField(c, DAY, dayValue);
        }
    }

    /**
     * 根据当前时间和timeFields生成一个初始时间，如表达式为：* 5 * * * * * 其表示每小时的第5分钟。
     * 如果当前小时的第5分钟已经是过去的时间了，则返回下一个小时的第5分钟。
     *
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private Calendar generateFirstTime() throws TimeExpressionParseException {

        // Read once per first-time computation; it is changed in place and returned.
        Calendar now = Calendar.getInstance(); //获得服务器的当前时间

        // The weekday index is not scanned. The highest fixed field whose value differs from now
        // decides how the start time is built.
        for (int i = YEAR; i >= 0; i--) { //从年域开始为最高位进行判断
            //表达式中的当前固定域的值
            if (!isVariable(i)) {
                int expressionValue =
                        Integer.parseInt(getField(i));
                int nowValue = getCalendarValueByField(now, i);

                //如果不相等表示在比较时发现了未来时间，或者已经来到了过去时间
                if (expressionValue != nowValue) {
                    // No copy is made, so all later adjustments change now directly.
                    Calendar firstTime = now; //在原当前时间上进行偏移
                    boolean isAlreadyAdjust = false; //标志表示已经调整过年份
                    if (isNeedBissextile &&
                            !checkBissextile(getCalendarValueByField(firstTime,
                                    YEAR))) {
                        //需要考虑闰年并且当前时间的年份不是闰年，那么后续执行fillCalendar函数时，有可能会在月份为2月的
                        //情况下，日期域值为29，而导致无效，所以需要先把年份调整为闰年
                        if (!isVariable(YEAR)) {

                            //表达式中设置的年份不是闰年，又不能进行调整
                            return null;
                        }
                        // For a non-leap year whose remainder mod 4 is 3, this picks the next
                        // year, as long as that year is not a century year.
                        int year =
                                findFirstBissextileYearFrom(getCalendarValueByField(firstTime,
                                        YEAR)); //找到从现在年份开始的第一个闰年
                        setCalendarValueByField(firstTime, YEAR,
                                year);
                        isAlreadyAdjust = true;
                    }

                    // Writes every fixed field (except the weekday) over now's values.
                    fillCalendar(firstTime); //首先需要把已知的时间给填上，再进行下一步处理

                    // For example, if minute i is fixed, a "*" second drops to 0 so the start
                    // falls at the beginning of that minute.
                    resetLowVariableField(firstTime,
                            i); //重置所有低于当前级(不包括)的非固定域

                    //如果表达式的值小于当前时间的值，则需要对高位的非固定域进位
                    if (isAlreadyAdjust || expressionValue >= nowValue) {
                        //已经比当前时间大，或者已经给年份做了调整，在此不需要调用进位函数
                    } else {
                        //设置的第i级的值小于现在时间的第i级的值,则需要对本循环的时间的进位处理
                        int field = getHighVariableField(i);
                        // For example, with "0 5 * * * * *" at minute 10, 5 < 10, so the hour (the
                        // next "*" field above minutes) is raised, giving minute 5 of the next
                        // hour.
                        if (field == -1 || !rollUp(firstTime, field)) {
                            //指定的i域没有非固定高位域，或者不能进位，则本次循环不能获得初始值
                            return null;
                        }
                    }
                    // Raising the month can push a fixed day into the following month, so the day
                    // is pinned again before the weekday is checked.
                    adjustDayFlowOver(firstTime); //日期域进位越过了表达式制定的值
                    if (!getField(WEEK).equals("*")) {
                        if (!adjustWeek(firstTime)) {
                            //周域固定时，调整其日域至合适的天数
                            return null;
                        }
                    }

                    // Returned even when the chosen fixed field is greater than now's, because
                    // fillCalendar has already moved the Calendar forward.
                    return firstTime;
                }
            }
        }

        //表达式的所有固定域都与现在的时间相符，因而不需要进行重置以及调整，直接返回
        return now;
    }

    /**
     * 获得第一个非固定域的索引值，如果都为固定域，则返回-1
     * @return int
     */
    private int getFirstVariableField() {
        //周域不参与查找
        for (int i = 0; i < WEEK; i++) {
            // Stops before WEEK, so a "*" weekday on its own never counts as a field to step.
            if (isVariable(i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 在给定的当前时间基础上，计算下一个可能得时间
     * @param current
     * @throws com.fensalor.util.TimeExpressionParseException
     */
    private Calendar generateNextTime(Calendar current)
            throws TimeExpressionParseException {
        // Each step adds one unit to the lowest variable field. For example, "0 5 * * * * *"
        // advances one hour per call.
        int firstVariableField = getFirstVariableField(); //获得最低位非固定域

        // With no "*" field below the weekday, there is nothing to step, so after the first time
        // every later call gives null.
        if (firstVariableField != -1) { //需要增长最小非固定域的值
            // Fails once the carry chain runs out of "*" fields above, for example when every
            // field above the lowest "*" field is fixed.
            if (!rollUp(current, firstVariableField)) {
                return null;
            }
            // A carry into MONTH may leave a fixed day outside the month, so the day is re-pinned.
            adjustDayFlowOver(current); //日期发生了进位溢出

            //周域固定时必须调整日期
            if (!getField(WEEK).equals("*")) {
                if (!adjustWeek(current)) {
                    //周域固定时，调整其日域至合适的天数
                    return null;
                }
            }
            return current;
        } else {
            return null;
        }

    }

    @Override
    public Date getNextTime() throws TimeExpressionParseException {
        // currentTime is null both before the first call and after a step has failed, so the next
        // call starts again from the clock.
        if (currentTime == null) {
            currentTime = generateFirstTime();
        } else {
            currentTime = generateNextTime(currentTime);
        }

        if (currentTime != null) {
            // Calendar.getTime returns a new Date, while the stored Calendar keeps being changed
            // by later calls.
            return currentTime.getTime();
        } else {
            return null;
        }
    }
}

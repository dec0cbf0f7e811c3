package com.fensalor.web.http;

import com.fensalor.util.ConcurrentDateFormat;

public class MimeHeaderOldaas {
    /**
     * 产生时间格式串的格式器
     */
    private static final ConcurrentDateFormat dateFormat = new ConcurrentDateFormat();

    /**
     * Header名
     */
    private String name;

    /**
     * Header值
     */
    private String value;

    /**
     * 构造方法，按指定的字符串构造一個HTTP头部
     * @param headerLine 头部串
     */
    public MimeHeaderOldaas(String headerLine) {
        // Only the first colon splits, so "Host: a:80" gives name "Host" and value "a:80". A line
        // without a colon gets a null name and the whole trimmed line as value.
        int pos = headerLine.indexOf(':');
        if (pos < 0) {
            name = null;
            value = headerLine.trim();
        } else {
            name = headerLine.substring(0, pos).trim();
            value = headerLine.substring(pos + 1).trim();
        }
    }

    /**
     * 构造方法，按指定的头部名和值构造HTTP头部
     * @param name 头部名
     * @param value 头部值
     */
    public MimeHeaderOldaas(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * 构造方法，按指定的头部名构造HTTP头部
     * @param name 头部名
     * @param intValue 头部值
     */
    public MimeHeaderOldaas(String name, int intValue) {
        this.name = name;
        setIntValue(intValue);
    }

    /**
     * 构造方法，按指定的头部名构造HTTP头部
     * @param name 头部名
     * @param dateValue 头部值
     */
    public MimeHeaderOldaas(String name, long dateValue) {
        this.name = name;
        setDateValue(dateValue);
    }

    /**
     * 返回Header的名字
     * @return Header的名字
     */
    public String getName() {
        return name;
    }

    /**
     * 返回Header的值
     * @return Header的值
     */
    public String getValue() {
        return value;
    }

    /**
     * 设置Header的值
     * @param value Header的值
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * 返回Header的int值
     * @return Header的int值
     */
    public int getIntValue() {
        // Throws NumberFormatException for a null or non-numeric value; getLongValue does the
        // same.
        return Integer.parseInt(value);
    }

    /**
     * 设置Header的int值
     * @param intValue Header的int值
     */
    public void setIntValue(int intValue) {
        value = String.valueOf(intValue);
    }

    /**
     * 返回Header的long值
     * @return Header的long值
     */
    public long getLongValue() {
        return Long.parseLong(value);
    }

    /**
     * 设置Header的long值
     * @param longValue Header的long值
     */
    public void setLongValue(long longValue) {
        value = String.valueOf(longValue);
    }

    /**
     * 返回Header应该解释成的日期的毫秒表示
     * @return Header应该解释成的日期的毫秒表示
     */
    public long getDateValue() {
        return FastHttpDateFormat.parseDate(value, null);
    }

    /**
     * 设置Header应该解释成的日期
     * @param dateValue Header应该解释成的日期
     */
    public void setDateValue(long dateValue) {
        // The shared formatter is given the HTTP date pattern holder on each call.
        value = dateFormat.format(dateValue, ConcurrentDateFormat.HTTP_DATE_FORMAT_HOLDER.get());
    }

    /**
     * 产生HTTP头部串
     * @return 所产生的HTTP头部串
     */
    public String toString() {
        // A null name prints as "null: value".
        return name + ": " + value;
    }
}

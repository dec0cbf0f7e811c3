/*
 * Reads one timer element into a ScheduleExpression, the timeout method, a persistence flag and an
 * info string. readXml expects the reader at the timer start and consumes through its end.
 * Schedule fields that are left out keep the ScheduleExpression defaults.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.xml.reader.ScanException;
import com.fensalor.xml.reader.XmlReader;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ejb.ScheduleExpression;

/**
 * An automatic timer from a timer element of the descriptor.
 */
public class Timer {
    private ScheduleExpression expr = new ScheduleExpression();
    private EJBMethod method;
    /**
     * Stays true unless a persistent element is present.
     */
    private boolean persistent = true;
    private Serializable info;

    public ScheduleExpression getExpr() {
        return expr;
    }

    public EJBMethod getMethod() {
        return method;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public Serializable getInfo() {
        return info;
    }

    public void readXml(XmlReader in) throws IOException, ScanException {
        in.takeStart("timer");
        Descriptor.skipDescription(in);
        // The schedule element is required; its seven fields, second to year, are each optional
        // but must appear in this order.
        in.takeStart("schedule");
        String s;
        if ((s = in.peekLeaf("second")) != null) expr.second(s);
        if ((s = in.peekLeaf("minute")) != null) expr.minute(s);
        if ((s = in.peekLeaf("hour")) != null) expr.hour(s);
        if ((s = in.peekLeaf("day-of-month")) != null) expr.dayOfMonth(s);
        if ((s = in.peekLeaf("month")) != null) expr.month(s);
        if ((s = in.peekLeaf("day-of-week")) != null) expr.dayOfWeek(s);
        if ((s = in.peekLeaf("year")) != null) expr.year(s);
        in.takeEnd("schedule");
        // start and end come after schedule; a value that does not parse raises ScanException at
        // the reader's current location.
        if ((s = in.peekLeaf("start")) != null) expr.start(parseDate(s, in));
        if ((s = in.peekLeaf("end")) != null) expr.end(parseDate(s, in));
        in.takeStart("timeout-method");
        method = new EJBMethod();
        method.readNamedMethod(in);
        in.takeEnd("timeout-method");
        // Boolean.parseBoolean treats anything but "true" (any case) as false, so "yes" makes the
        // timer non-persistent.
        if ((s = in.peekLeaf("persistent")) != null) persistent = Boolean.parseBoolean(s);
        if ((s = in.peekLeaf("timezone")) != null) expr.timezone(s);
        // info is kept as the raw string.
        if ((s = in.peekLeaf("info")) != null) info = s;
        in.takeEnd("timer");
    }

    /**
     * xsd:dateTime without a zone, e.g. "2012-01-31T08:00:00".
     */
    private static Date parseDate(String s, XmlReader in) throws ScanException {
        try {
            // Parsed in the JVM's default time zone, so "2012-01-31T08:00:00" is 8 a.m. local
            // time. The format is lenient and text after the seconds is ignored, so
            // "2012-02-30T00:00:00" rolls over to March 1.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(s);
        } catch (ParseException ex) {
            throw new ScanException("Invalid date: " + s, in.getLocator());
        }
    }
}

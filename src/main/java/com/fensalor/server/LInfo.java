/*
 * Immutable holder of licence terms; the constructor sets every value once and the getters return
 * them with no checks.
 */
package com.fensalor.server;

import java.util.Date;

/**
 * The licence values the server reports: edition, licensee, start date, CPU and connection
 * limits, licence version and duration in days (0 = no end).
 */
public class LInfo {
    private final String edition;
    private final String licensee;
    /**
     * The Date is stored and returned as given, so a caller that changes it changes this start
     * date too.
     */
    private final Date datefrom;
    private final int cpus;
    private final int version;
    private final int connections;
    private final int durationDays;

    public LInfo(String edition, String licensee, Date datefrom, int cpus,
                 int version, int connections, int durationDays) {
        this.edition = edition;
        this.licensee = licensee;
        this.datefrom = datefrom;
        this.cpus = cpus;
        this.version = version;
        this.connections = connections;
        this.durationDays = durationDays;
    }

    public String getEdition() {
        return edition;
    }

    public String getLicensee() {
        return licensee;
    }

    public Date getDatefrom() {
        return datefrom;
    }

    public int getCPUs() {
        return cpus;
    }

    public int getVersion() {
        return version;
    }

    public int getConnections() {
        return connections;
    }

    public int getDurationDays() {
        return durationDays;
    }
}

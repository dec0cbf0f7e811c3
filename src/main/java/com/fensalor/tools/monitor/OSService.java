/*
 * Start, stop and status-query operations on one named operating-system service.
 */
package com.fensalor.tools.monitor;

public interface OSService {
    public Process start();
    public Process stop();
    public ServiceState query();
}

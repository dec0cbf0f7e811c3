/*
 * Abstract factory for the platform's process killer, netstat reader and service controller.
 */
package com.fensalor.tools.monitor;

public interface OSUtil
{
    public Killer createKiller();
    public Netstat createNetstat();
    public OSService createOSService(String serviceName);
}

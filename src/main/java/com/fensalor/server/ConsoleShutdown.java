/*
 * Runs as a service that watches standard input on its own thread and shuts the server down on
 * command. Lines are read until a stop word or end of input, then the J2EEServer MBean's shutdown
 * operation is invoked through the MBean server; a failing invocation is logged, not thrown.
 */
package com.fensalor.server;

import com.fensalor.service.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class ConsoleShutdown extends Service implements Runnable
{
    public static final String SERVICE_NAME = "ConsoleShutdown";
    public static final ObjectName OBJECT_NAME = createServiceName(SERVICE_NAME);

    private Thread thread;

    public ConsoleShutdown()
    {
        super(SERVICE_NAME);
    }

    protected ObjectName getObjectName(MBeanServer server, ObjectName name)
    {
        return OBJECT_NAME;
    }

    protected void startService()
    {
        thread = new Thread(this, SERVICE_NAME);
        thread.start();
    }

    protected void stopService()
    {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    public void run() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            String str;
            do {
                str = reader.readLine();
            } while (str != null && !str.equals("exit") && !str.equals("quit"));
            shutdownServer();
        } catch (IOException ex) {
            // The console stream could not be read
        }
    }

    void shutdownServer()
    {
        try {
            MBeanServer mbs = getMBeanServer();
            mbs.invoke(J2EEServer.OBJECT_NAME, "shutdown", new Object[0], new String[0]);
        } catch (Exception ex) {
            log.error("shutdown failed", ex);
        }
    }
}

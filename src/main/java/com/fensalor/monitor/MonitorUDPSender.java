/*
 * Sends each message as one UTF-8 UDP datagram to a server address and port resolved once in the
 * constructor. Failures while constructing or sending are only logged and never thrown to the
 * caller.
 */
package com.fensalor.monitor;

import com.fensalor.logging.Level2;
import com.fensalor.logging.Logger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class MonitorUDPSender implements MonitorSender {
    private InetAddress sip = null;
    private int port = 0;
    private DatagramSocket socket;
    protected Logger log = Logger.getLogger("service.MonitorUDPSender");

    public MonitorUDPSender(String ip, int port){
        this.port = port;

        // If resolution or socket creation fails, the sender is still built; send reopens a
        // missing or closed socket.
        try {
            this.sip = InetAddress.getByName(ip);
            this.socket= new DatagramSocket();
        } catch (Exception e) {
            if(log.isLoggable(Level2.ERROR))
                log.error("", e);
        }

    }

    @Override
    public void send(String infos) {
        try {
            // Packet length is the encoded byte count, so a two-byte character such as é adds two.
            byte[] outputData = infos.getBytes("UTF-8");
            DatagramPacket outputPacket =
                    new DatagramPacket(outputData, outputData.length,sip, this.port);
            if (socket==null||socket.isClosed()){
                socket= new DatagramSocket();
            }
            socket.send(outputPacket);
            if(log.isDebugable()){
                log.debug(infos);
            }
        } catch (Exception ex) {
            if(log.isLoggable(Level2.ERROR))
                log.error("", ex);
        }
    }
}

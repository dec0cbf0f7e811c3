/*
 * Small TCP probes used by the monitor. telnet reports whether a connection to a host and port
 * opens. getReply sends a request and collects everything the peer writes until it closes. Both
 * use one shared socket read timeout.
 */
package com.fensalor.tools.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * tcp 工具类
 */
public class TCPUtil
{

    public static final int PORT_80 = 80;
    /**
     * Read timeout in milliseconds, set once at class load from tcputil.sotimeout (default 2000);
     * a non-numeric value makes class initialization fail.
     */
    private static final int soTimeout ;
    
    static {
        String soTimeOutString = System.getProperty("tcputil.sotimeout","2000");
        soTimeout = Integer.parseInt(soTimeOutString);
    }
    
    public static boolean telnet(String ip,int port)
    {
        try (Socket socket = new Socket())
        {
            socket.setSoTimeout(soTimeout);
            // connect gets no timeout of its own here, so soTimeout does not bound it;
            // try-with-resources closes the socket right after a successful connect.
            socket.connect(new InetSocketAddress(ip,port));
            return true;
        } catch (IOException e)
        {
            return false;
        }
    }
    
    public static boolean telnet(int port)
    {
        return telnet("127.0.0.1", port);
    }
	
	public static String getReply(int port, String requestText) {
		return getReply("127.0.0.1",port,requestText);
	}

    /**
     * 得到ip端口的回应
     * @param ip
     * @param port
     * @param requestText
     * @return
     */
    public static String getReply(String ip,int port, String requestText){
        Socket socket = new Socket();
        try
        {
            socket.setSoTimeout(soTimeout);
            socket.connect(new InetSocketAddress(ip, port));
            OutputStream out = null;
            InputStream in = null;
            out = socket.getOutputStream();
            in = socket.getInputStream();
            byte[] bytes = requestText.getBytes();
            out.write(bytes);
            out.flush();
            int c;
            StringBuffer replyBuf = new StringBuffer();
            // Reading stops only at end of stream, so the peer must close the connection. If the
            // peer stays silent past soTimeout, the read throws and even a partial reply is lost
            // as null. Each byte becomes one char.
            while ((c = in.read()) != -1) {
                replyBuf.append((char) c);
            }
            return replyBuf.toString();
        } catch (IOException e)
        {
            // 返回空,不要打印错误
            return null;
        } finally {
            try
            {
                socket.close();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}

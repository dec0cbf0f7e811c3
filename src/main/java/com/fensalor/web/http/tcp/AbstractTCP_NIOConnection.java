package com.fensalor.web.http.tcp;

import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpParserException;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServerConfig;
import com.fensalor.web.http.ReactorHandler;
import com.fensalor.web.http.Server;
import com.fensalor.web.http.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;

/**
 * The connection based on synchronous non-blocking NIO
 *
 */
public abstract class AbstractTCP_NIOConnection extends TCPConnection implements NioConnection
{
    private static final Logger log = Logger.getLogger("web.TCP_NIOConnection");

    /**
     * Closing goes through the selector thread only when the file separator is a backslash, which
     * means on Windows.
     */
    private static boolean enableCloseBySelector = File.separatorChar == '\\';

    /* The nio connection. */
    protected NioConnectionImpl nioCon;
    /* The channel of the connection. */
    protected SocketChannel channel;
    /* The socket adaptor of the connection. */
    protected SocketAdaptor socketAdaptor;
    /* http protocol. */
    protected HttpProtocol http;
    /* The keep-alive timeout of the connection in milliseconds. */
    private long keepAliveTimeout;

    /**
     * Keep-alive queue factor. It is used as a power-of-two mask, so only values such as 1, 2, 4
     * or 8 give an even spread of queued requests.
     */
    private int keepAliveNioRequestQueueFactor;

    /**
     * Constructor
     *
     * @param	endpoint the connection endpoint
     */
    protected AbstractTCP_NIOConnection(Endpoint endpoint, SocketAdaptor socketAdaptor) {
        super(endpoint);
        commonInit(socketAdaptor);
        nioCon = new NioConnectionImpl(socketAdaptor);
        // The connection manager gives the keep-alive timeout in seconds. The long literal makes
        // the product a long, so 30 becomes 30000 ms with no int overflow.
        keepAliveTimeout = endpoint.getServer().getConnectionManager().getKeepAliveTimeout() * 1000l;
        ServerConfig conf = endpoint.getServer().getServerConfig();
        keepAliveNioRequestQueueFactor = conf instanceof HttpServerConfig ?
                ((HttpServerConfig) conf).getKeepAliveNioRequestQueueFactor() : 0;
    }



    /**
     * Re-initialises a pooled connection for a new socket. It mirrors what the constructor does,
     * but keeps the existing NioConnectionImpl instead of making a new one.
     */
    protected void init(Endpoint endpoint, SocketAdaptor socketAdaptor){
        init(endpoint);
        commonInit(socketAdaptor);
        nioCon.init(socketAdaptor);
    }

    private void commonInit(SocketAdaptor socketAdaptor){
        this.socketAdaptor = socketAdaptor;
        channel = socketAdaptor.getChannel();
    }


    /**
     * Read bytes from the socket.
     *
     * @return true if read some bytes from the socket
     *
     * @exception IOException if a network I/O error occurs
     */
    protected abstract boolean read() throws IOException;

    /**
     * Returns the last access time in milliseconds.
     *
     * @return  the last access time in milleseconds
     */
    public long getLastAccess() {
        return nioCon.getLastAccess();
    }

    /**
     * Marks a request served.
     */
    public void access() {
        nioCon.access();
    }

    /**
     * Returns the timeout for the current operation. 
     * Timeout is in milliseconds. Zero means no
     * timeout.
     *
     * @return	the timeout for the current operation. Timeout is in milliseconds. Zero means no timeout.
     */
    public long getTimeout() {
        return nioCon.getTimeout();
    }

    /**
     * Sets the timeout for the current operation.
     *
     * @param	timeout set the timeout for the current operation. Timeout is in milliseconds. Zero means no timeout.
     */
    public void setTimeout(long timeout) {
        nioCon.setTimeout(timeout);
    }

    /**
     * Sets reactor handler
     *
     * @param rh set the reactor handler
     */
    public void setReactorHandler(ReactorHandler rh) {
        nioCon.setReactorHandler(rh);
    }

    /**
     * Returns the reactor handler of this connection.
     *
     * @return  the reactor handler of this connection.
     */
    public ReactorHandler getReactorHandler() {
        return nioCon.getReactorHandler();
    }


    /**
     * Closes the connection and recycles it. Calling it again is a no-op, because recycle sets the
     * channel to null.
     */
    public void abort() {
        if(channel == null){
            return;
        }
        ReactorHandler reactorHandler = getReactorHandler();
        // While the channel is registered, a close from outside the reactor loop is handed to the
        // selector thread and this call returns. If a close is already registered, it falls
        // through and does nothing.
        if(enableCloseBySelector){
            if (reactorHandler != null && reactorHandler.isRegister()) {
                if (reactorHandler.inReactorLoop()){
                    innerAbort();
                }else if(!reactorHandler.isRegisterClose()){
                    reactorHandler.registerClose();
                    return;
                }
            }else{
                innerAbort();
            }
        }else{
            innerAbort();
        }
    }

    /**
     * Exceptions raised while closing are swallowed. The finally block still recycles the
     * connection, so the state is reset even when the close fails.
     */
    private void innerAbort(){
        try {
            releaseOutputStream();
            channel.close();
        }catch(Throwable ex){
            return;
        }finally {
            recycle();
        }

    }


    /**
     * Requires the reactor handler and http to be set, otherwise this throws a
     * NullPointerException. Nulling the channel makes later abort calls return early.
     */
    public void recycle() {
        super.recycle();

        getReactorHandler().recycle();
        http.recycle();

        socketAdaptor = null;
        channel       = null;
    }

    /**
     * Returns the channel of the connection.
     *
     * @return	the channel of the connection
     */
    public SocketChannel getChannel() {
        return channel;
    }

    public SocketAdaptor getSocketAdaptor(){
        return socketAdaptor;
    }


    /**
     * Returns the underlying socket of the connection.
     *
     * @return the underlying socket of the connection
     */
    public Socket getSocket() {
        if(channel == null){
            return null;
        }
        return channel.socket();
    }

    /**
     * Releases the input stream of the connection.
     *
     * @exception IOException if a network I/O error occurs
     */
    public void releaseInputStream() throws IOException {
    }

    /**
     * Returns the output stream of the connection.
     *
     * @return	the output stream of the connection
     *
     * @exception IOException if a network I/O error occurs
     */
    public OutputStream getOutputStream() throws IOException {
        return nioCon.getOutputStream();
    }

    /**
     * Releases the output stream of the connection.
     *
     * @exception IOException if a network I/O error occurs
     */
    public void releaseOutputStream() throws IOException {
    }
    
    /**
     * Returns request http protocol after block for some milliseconds
     *
     * @param milliseconds wait some milliseconds to the input stream
     *
     * @return request http protocol
     *
     * @exception IOException if a network I/O error occurs
     */
    public HttpProtocol getNextRequest(int milliseconds) throws IOException {
        return http;
    }
    
    /**
     * Releases a complete request.
     *
     * @param keepAlive true if keep alive is enabled
     *
     * @exception IOException if a network I/O error occurs
     */
    public boolean releaseRequest(boolean keepAlive) throws IOException {
        // A pending sendfile takes priority over keep-alive handling for the finished request.
        if(getReactorHandler().getSendFileData() != null){
            return processSendFile(keepAlive, false);
        }
        if(keepAlive){
            http.recycleForNextRequest();
            nioCon.setTimeout(keepAliveTimeout);
            int queueFactor = keepAliveNioRequestQueueFactor;
            boolean getTaskFromQueue = false;
            if(queueFactor > 0){
                // Every queueFactor-th request is passed to the queue rather than handled inline.
                // For example, with factor 4 the requests with counts 0, 4, 8 and so on are
                // queued. A factor of 0 or less never queues.
                getTaskFromQueue = (getProcessedCount() & (queueFactor-1)) == 0 ? true : false;
            }
            boolean processNextRequest = processInput(getTaskFromQueue);
            // When the task was queued, false is returned so the caller does not handle the next
            // request on this thread as well.
            return getTaskFromQueue ? false : processNextRequest;
        }else{
            abort();
            return false;
        }
    }


    public boolean prepareSendFile(){
        return nioCon.prepareSendFile(http.request);
    }

    /**
     * Opens the file channel on first use, then sends as much as the socket accepts right now.
     */
    public boolean processSendFile(boolean keepAlive, boolean sched)throws IOException{
        // We processing sendfile data
        ReactorHandler reactorHandler = getReactorHandler();
        ReactorHandler.SendfileData sd = reactorHandler.getSendFileData();
        nioCon.prepareFileChannel(keepAlive, sd);
        return doSendFile(reactorHandler, sched);
    }

    /**
     * Returns true only when the whole file was sent and the next keep-alive request was read and
     * handled. A partial send waits for OP_WRITE and returns false.
     */
    public boolean doSendFile(ReactorHandler reactorHandler, boolean sched) throws IOException{
        ReactorHandler.SendfileData sd = reactorHandler.getSendFileData();
        boolean complete = nioCon.doSendFile(reactorHandler, sd);
        if(complete){
            if(sd.keepAlive){
                if(log.isLoggable(Level.FINE)){
                    log.log(Level.FINE, "connection for send file is keep alive");
                }
                http.recycleForNextRequest();
                return processInput(sched);
            }
            else{
                abort();
            }
        }
        return false;
    }

    /**
     * Closes the connection.
     *
     * @exception IOException if a network I/O error occurs
     */
    public void close() throws IOException {
    }


    /**
     * Reads a request from the socket and scheds for processing.
     *
     * @param sched true if the request is schedulable
     *
     * @return true if successfully read a request from the socket
     *
     * @exception IOException if a network I/O error occurs
     */
    public boolean processInput(boolean sched) throws IOException {
        // The channel must be non-blocking before it is read or registered with a selector.
        channel.configureBlocking(false);

        try{
            ReactorHandler rh = getReactorHandler();
            // Attempt to read some input. If unsuccessful, register the channel for read and return.
            if (!read()) {
                // A partly read request gets the socket read timeout. An idle keep-alive
                // connection gets the keep-alive timeout.
                if (isReadSomeForRequest()){
                    nioCon.setTimeout(socketAdaptor.getSoTimeout());
                }else{
                    nioCon.setTimeout(keepAliveTimeout);
                }

                rh.setMindTimeoutForMe(true);
                rh.registerRead();
                return false;
            }else{
                rh.setMindTimeoutForMe(false);
            }

            // Schedule the request for processing if message is received entirely
            if (sched) {
                Server server = getEndpoint().getServer();
                if (server != null && server.isStarted()) {
                    server.handleConnection(this);
                } else {
                    abort();
                }
            }
            return true;
        }catch(HttpParserException ex){
            ConnectionHandler.processHttpParserException(ex, this);
            // The parser error is reported through the connection handler first and is still
            // rethrown to the caller.
            throw ex;
        }
    }

    /**
     * In case of keep-alived connection, we should judge whether the server has read a complete request. Otherwise,
     * SO_TIMEOUT of server may not worked properly. Subclass is need to implement the judgment of this.
     *
     * @return true if some bytes of the current request have been read
     */
    protected abstract boolean isReadSomeForRequest();

    /**
     *
     * @param inputBuffer
     * @param readTimeout
     * @param block
     * @return the number of bytes read, or -1 at end of stream
     * @throws IOException
     */
    public int readSocket(ByteBuffer inputBuffer, long readTimeout, boolean block) throws IOException {
        return nioCon.readSocket(inputBuffer, readTimeout, block);
    }

    public int writeSocket(ByteBuffer outputBuffer, long writeTimeout, boolean block) throws IOException{
        return nioCon.writeSocket(outputBuffer, writeTimeout, block);
    }
}

package com.fensalor.web.http.tcp;

import com.fensalor.logging.Logger;
import com.fensalor.net.SocketAdaptor;
import com.fensalor.server.VMOptions;
import com.fensalor.web.container.Request;
import com.fensalor.web.http.ConnectionHandler;
import com.fensalor.web.http.Endpoint;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.ReactorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.ReadListener;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpUpgradeHandler;

public class NioConnectionImpl implements NioConnection
{
    private static final Logger log = Logger.getLogger("web.NioConnectionImpl");

    /**
     * These are read once when the class loads, so a change to the options needs a restart.
     */
    private static final boolean __SLOW_WRITE_DETECT_ENABLE = VMOptions.isSlowWriteDetectEnable();
    private static final int __SLOW_WRITE_DETECT_CONTINUE_COUNT = VMOptions.getSlowWriteDetectContinueCount();
    private static final int __SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN = VMOptions.getSlowWriteDetectPerWriteBytesMin();

    /* The socket adaptor of the connection. */
    private SocketAdaptor socketAdaptor;
    
    /* The channel of the connection. */
    private SocketChannel channel;

    /* Reactor handler. All the stuff (like reading
     * and parsing) associated with this connector is
     * done by this handler.
     */
    private ReactorHandler reactorHandler;

    /* The last access time in milliseconds. */
    private volatile long lastAccess = System.currentTimeMillis();

    /* The timeout for the current operation.
     * Timeout is in milliseconds. Zero means no
     * timeout.
     */
    private volatile long timeout = -1;

    private	OutputStream	outStream;
	private InputStream		inStream;

    private NioSelectorPool selectorPool;

    public NioConnectionImpl(SocketAdaptor socketAdaptor){
        init(socketAdaptor);
    }

    public void init(SocketAdaptor socketAdaptor){
        this.socketAdaptor = socketAdaptor;
        channel = socketAdaptor.getChannel();
        this.selectorPool = NioSelectorPool.getInstance();
    }

    /**
     * Sets reactor handler
     *
     * @param rh set the reactor handler
     */
    public void setReactorHandler(ReactorHandler rh) {
        this.reactorHandler = rh;
    }

    /**
     * Returns the reactor handler of this connection.
     *
     * @return  the reactor handler of this connection.
     */
    public ReactorHandler getReactorHandler() {
        return reactorHandler;
    }

    /**
     * Returns the last access time in milliseconds.
     *
     * @return  the last access time in milleseconds
     */
    public long getLastAccess() {
        return this.lastAccess;
    }

    public void access() {
        lastAccess = System.currentTimeMillis();
    }

    /**
     * Sets the timeout for the current operation.
     *
     * @param	timeout the timeout for the current operation. Timeout is in milliseconds. Zero means no timeout.
     */
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the timeout for the current operation.
     *
     * @return	the timeout for the current operation.
     */
    public long getTimeout() {
        return this.timeout;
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
     * Reads first without a selector. A temporary pooled selector is used only when a blocking
     * read gets nothing yet. A timeout of 0 or less means one select with no time limit.
     */
    public int readSocket(ByteBuffer inputBuffer, long readTimeout, boolean block) throws IOException {
        Selector selector = null;
        SelectionKey key = null;
        int read = 0;
        long remainingTimeout = readTimeout;

        int keycount = 1;
        long time = System.currentTimeMillis();
        try{
            while(remainingTimeout >= 0 ) {
                int cnt = 0;
                if ( keycount > 0 ) { //only read if we were registered for a read
                    cnt = this.socketAdaptor.read(inputBuffer);
                    if (cnt == -1) {
                        if (read == 0) {
                            read = -1;
                        }
                        break;
                    }
                    read+=cnt;
                    if (inputBuffer.hasRemaining()) {
                        // With data already read, or in non-blocking mode, an empty read ends the
                        // call rather than waiting.
                        if ((cnt == 0) && (read > 0 || !block) ) {
                            break;  //we are completed
                        } else if(cnt > 0) {
                            continue; //we did not supply the buffer fast enough, but we did read some data
                        }
                    } else {
                        break; //done reading, no more room in the buffer
                    }
                }
                //we don't have a selector yet
                if ( selector == null ) selector = selectorPool.poll();
                if ( key == null ) key = channel.register(selector,SelectionKey.OP_READ);
                keycount = selector.select(remainingTimeout);
                if ( keycount > 0 ) { //only read if we were registered for a read
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                // The timeout is checked only after a select that returned nothing. Each wait
                // counts from the start of the call, because reads do not reset time.
                if ( readTimeout > 0 && keycount==0) {
                    remainingTimeout = readTimeout - (System.currentTimeMillis()-time);
                    if ( remainingTimeout <=0 ) {
                        throw new SocketTimeoutException();
                    }
                }
            }
        }finally {
            // The key is cancelled and selectNow is called so the channel is deregistered before
            // the selector goes back to the pool. Otherwise the next user of that selector would
            // see a stale registration.
            if ( key != null ) key.cancel();
            if ( selector != null ) {
                selector.selectNow();
                selectorPool.offer(selector);
            }
        }
        access();
        return read;
    }

    public int writeSocket(ByteBuffer outputBuffer, long writeTimeout, boolean block) throws IOException{
        if(__SLOW_WRITE_DETECT_ENABLE){
            return writeSocketDetectSlowWrite(outputBuffer, writeTimeout, block);
        }else{
            return writeSocketNormal(outputBuffer, writeTimeout, block);
        }
    }

    /**
     * Same selector pattern as readSocket, but each write of at least one byte resets the timeout
     * clock. The timeout therefore limits stalls, not the whole transfer.
     */
    public int writeSocketNormal(ByteBuffer outputBuffer, long writeTimeout, boolean block) throws IOException {
        Selector selector = null;
        SelectionKey key = null;
        int written = 0;
        long remainingTimeout = writeTimeout;

        int keycount = 1;
        long time = System.currentTimeMillis();
        try{
            while(remainingTimeout >= 0 && outputBuffer.hasRemaining() ) {
                int cnt = 0;
                if ( keycount > 0 ) { //only write if we were registered for a write
                    cnt = this.channel.write(outputBuffer); //write the data
                    written += cnt;
                    if (!outputBuffer.hasRemaining() || (cnt == 0 && !block) ) {
                        return written; //done writing
                    } else{
                        if (cnt > 0 ){
                            time = System.currentTimeMillis(); //wrote atleast one byte, extend timeout.
                            continue; //did not write all, but wrote some
                        }
                    }
                }
                //we don't have a selector yet
                if ( selector == null ) selector = selectorPool.poll();
                if ( key == null ) key = channel.register(selector,SelectionKey.OP_WRITE);
                keycount = selector.select(remainingTimeout);
                if ( keycount > 0 ) { //only write if we were registered for a write
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                if ( writeTimeout > 0 && keycount == 0) {
                    remainingTimeout = writeTimeout - (System.currentTimeMillis()-time);
                    if ( remainingTimeout <=0 ) {
                        throw new SocketTimeoutException();
                    }
                }
            }
        }finally {
            if ( key != null ) {
                key.cancel();
            }
            if ( selector != null ) {
                selector.selectNow();
                selectorPool.offer(selector);
            }
        }
        return written;
    }

    /**
     * Throws SocketTimeoutException once __SLOW_WRITE_DETECT_CONTINUE_COUNT writes in a row each
     * move no more than __SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN bytes. A zero-byte write also
     * counts toward this.
     */
    public int writeSocketDetectSlowWrite(ByteBuffer outputBuffer, long writeTimeout, boolean block) throws IOException {
        Selector selector = null;
        SelectionKey key = null;
        int written = 0;
        long remainingTimeout = writeTimeout;

        int keycount = 1;
        long time = System.currentTimeMillis();

        int slowWriteContinueCount = 0;

        try{
            while(remainingTimeout >= 0 && outputBuffer.hasRemaining() ) {
                int cnt = 0;
                if ( keycount > 0 ) { //only write if we were registered for a write
                    cnt = this.channel.write(outputBuffer); //write the data
                    written += cnt;
                    if (!outputBuffer.hasRemaining() || (cnt == 0 && !block) ) {
                        return written; //done writing
                    } else{

                        // -----------------------------------------------------------
                        // For slow wirte detecting
                        // -----------------------------------------------------------

                        if(cnt <= __SLOW_WRITE_DETECT_PER_WRITE_BYTES_MIN){
                            slowWriteContinueCount ++;
                        }else{
                            slowWriteContinueCount = 0;
                        }

                        if(slowWriteContinueCount >= __SLOW_WRITE_DETECT_CONTINUE_COUNT){
                            throw new SocketTimeoutException();
                        }
                        // -----------------------------------------------------------

                        if (cnt > 0 ){
                            time = System.currentTimeMillis(); //wrote atleast one byte, extend timeout.
                            continue; //did not write all, but wrote some
                        }
                    }
                }
                //we don't have a selector yet
                if ( selector == null ) selector = selectorPool.poll();
                if ( key == null ) key = channel.register(selector,SelectionKey.OP_WRITE);
                keycount = selector.select(remainingTimeout);
                if ( keycount > 0 ) { //only write if we were registered for a write
                    Iterator<SelectionKey> iterator = selector.selectedKeys().iterator();
                    while (iterator.hasNext()) {
                        iterator.next();
                        iterator.remove();
                    }
                }
                if ( writeTimeout > 0 && keycount == 0) {
                    remainingTimeout = writeTimeout - (System.currentTimeMillis()-time);
                    if ( remainingTimeout <=0 ) {
                        throw new SocketTimeoutException();
                    }
                }
            }
        }finally {
            if ( key != null ) {
                key.cancel();
            }
            if ( selector != null ) {
                selector.selectNow();
                selectorPool.offer(selector);
            }
        }
        return written;
    }

    /**
     * Sends one chunk with transferTo and moves pos and length forward. If bytes remain, it waits
     * for OP_WRITE and returns false.
     */
    public boolean doSendFile(ReactorHandler reactorHandler, ReactorHandler.SendfileData sd) throws IOException {
        long written = sd.fchannel.transferTo(sd.pos, sd.length, channel);
        if (written > 0) {
            sd.pos += written;
            sd.length -= written;
        } else {
            // Unusual not to be able to transfer any bytes
            // Check the length was set correctly
            if (sd.length > 0 && sd.fchannel.size() <= sd.pos) {
                throw new IOException(
                        "Sendfile configured to send more data than was available");
            }
        }

        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, "Send file : " + sd.fileName
                    + ",pos = " + sd.pos + ",current writes = "+ written);
        }

        if (sd.length > 0) {
            if (!reactorHandler.isMindTimeoutForMe()) {
                // Watch the timeout while waiting for the channel to become writable
                setTimeout(channel.socket().getSoTimeout());
                reactorHandler.setMindTimeoutForMe(true);
            }
            reactorHandler.registerOPS(SelectionKey.OP_WRITE);

            return false;
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, "Send file complete for: "
                        + sd.fileName);
            }
            // The sendfile data is cleared before returning true, so releaseRequest will not
            // resend the file.
            reactorHandler.setSendFileData(null);
            try {
                sd.fchannel.close();
            } catch (Exception ignore) {
            }
            return true;
        }
    }

    public void prepareFileChannel(boolean keepAlive, ReactorHandler.SendfileData sd)
                        throws IOException,FileNotFoundException {
        // Runs only once per file. Later calls keep the channel and the keepAlive flag that were
        // first set.
        if(sd.fchannel == null){
            File f = new File(sd.fileName);
            if(!f.exists()){
                throw new IOException(sd.fileName + "not found!");
            }
            FileInputStream fis = new FileInputStream(f);
            sd.fchannel = fis.getChannel();
            sd.keepAlive = keepAlive;
        }
    }


    /**
     * The start and end request attributes must be set as Long values when the file name is set,
     * otherwise unboxing throws. The length is end minus start, so start 100 and end 1100 send
     * 1000 bytes.
     */
    public boolean prepareSendFile(Request request){
        String fileName = (String) request.getAttribute(
                "fensalor.send.file.name");
        if(fileName != null){
            ReactorHandler.SendfileData sendfileData = new ReactorHandler.SendfileData();
            sendfileData.fileName = fileName;
            sendfileData.pos = (Long) request.getAttribute(
                    "fensalor.send.file.start");
            sendfileData.length = (Long) request
                    .getAttribute("fensalor.send.file.end") - sendfileData.pos;
            getReactorHandler().setSendFileData(sendfileData);

            return true;
        }
        return false;
    }


    public void abort() {
    }

    public int getProcessedCount() {
        return 0;
    }

    public int incrementProcessedCount(){
        return 0;
    }

    public Endpoint getEndpoint() {
        return null;
    }

    public ConnectionHandler getConnectionHandler() {
        return null;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler){

    }
    
    public void setAsync(boolean async) {
    }

    

    public boolean isAsync() {
        return false;
    }

    /**
     * Returns the input stream of the connection.
     *
     * @return	the input stream of the connection
     *
     * @exception IOException if a network I/O error occurs
     */
    public InputStream getInputStream() throws IOException {
        if(inStream == null){
            inStream = new NioInputStream(this);
        }
        return inStream;
    }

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
        if(outStream == null){
            outStream = new NioOutputStream(this);
        }
        return outStream;
    }

    public void releaseOutputStream() throws IOException {

    }

    public HttpProtocol getNextRequest(int milliseconds) throws IOException {
        return null;
    }

    public boolean releaseRequest(boolean keepAlive) throws IOException {
        return false;
    }

    public void close() throws IOException {

    }

    @Override
    public void recycle() {
        socketAdaptor = null;
        channel = null;
        reactorHandler = null;
    }

    // 非阻塞调用 这边用不上
    @Override
    public ReadListener getReadListener() {
        return null;
    }

    @Override
    public void setReadListener(ReadListener readListener) {

    }

    @Override
    public WriteListener getWriteListener() {
        return null;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {

    }

    @Override
    public boolean isReadReady() {
        return false;
    }

    @Override
    public void setReadReady(boolean b) {

    }

    @Override
    public boolean isReadFinished() {
        return false;
    }

    @Override
    public void setReadFinished(boolean b) {

    }

    @Override
    public boolean isWriteReady() {
        return false;
    }

    @Override
    public void setWriteReady(boolean b) {

    }

    @Override
    public HttpUpgradeHandler getHttpUpgradeHandler() {
        return null;
    }

    @Override
    public void setHttpUpgradeHandler(HttpUpgradeHandler httpUpgradeHandler) {

    }

    @Override
    public ClassLoader getApplicationClassLoader() {
        return null;
    }

    @Override
    public void setApplicationClassLoader(ClassLoader loader) {
    }

    @Override
    public boolean prepareSendFile() {
        return false;
    }
}

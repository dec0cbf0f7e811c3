package com.fensalor.web.http;

import com.fensalor.logging.Logger;
import com.fensalor.web.http.tcp.KeyAttachment;
import com.fensalor.web.http.tcp.NioConnection;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Reactor处理类，负责处理各种NIO事件。其实就是对{@link java.nio.channels.SelectionKey SelectionKey}的封装。
 */
public abstract class ReactorHandler {
	private static Logger log = Logger.getLogger("web.ReactorHandler");
    private SocketChannel channel;
	private SelectionKey sk;
    private Selector selector;
	private HttpReactorManager.Reactor reactor;
	private NioConnection connection;
    private int interestOps=0;
	private boolean registerClose;
    private volatile boolean mindTimeoutForMe=false;
    
    /**
     * Constructs a handler for the given connection.
     * @param connection to be handled
     */
    public ReactorHandler(NioConnection connection){
    	this.connection = connection;
    	// Links the connection back to this handler before init runs, because subclasses may
    	// override init.
    	connection.setReactorHandler(this);
    	init(connection);
	}
    public void init(NioConnection connection ){
    	this.channel=connection.getChannel();
	}
    
    /**
     * Sets the reactor and registers for OP_READ.
     * @param reactor the reactor
     */
    public void setReactor(HttpReactorManager.Reactor reactor) {
    	setReactor(reactor, true);
    }

    /**
     * Sets the reactor, optionally registering for OP_READ.
     * @param reactor the reactor
     * @param registerRead true to register for OP_READ
     */
    public void setReactor(HttpReactorManager.Reactor reactor, boolean registerRead) {
        this.reactor = reactor;
        this.selector=reactor.getSelector();
        if (registerRead) {
            registerRead();
        }
    }

    /**
     * Registers this handler for OP_READ.
     */
    public void registerRead() {
    	registerOPS(SelectionKey.OP_READ);
    }
    
    /**
     * Registers this handler for the specified op mask.
     * 只记录interestOps并把本handler注册到Reactor中，真正的register或修改interestOps在processEvent中由Reactor线程完成。
     * 
     * @param ops the default ops for registering
     */
    public void registerOPS(int ops) {
        // Only records the mask; the key is created or updated later in processEvent on the
        // reactor thread. A second call before then overwrites the first mask.
        this.interestOps = ops;
        reactor.registerHandler(this);
    }

    /**
     * Registers this handler for closing; once registered, isRegisterClose returns {@code true}
     * and the connection is aborted when the reactor processes this handler.
     */
    public void registerClose() {
        // Idempotent: only the first call queues this handler, so repeated closes do not enqueue
        // it twice.
        if (!registerClose) {
        	registerClose = true;
            reactor.registerHandler(this);
        }
    }
	
    public boolean inReactorLoop() {
    	return reactor.inLoop();
    }
	/**
	 * reactor线程中处理
	 */
	void processEvent() {
        // Runs on the reactor thread only. A queued close wins over any pending op change, and any
        // failure aborts the connection rather than leaving it half-registered.
        try{
            if (registerClose) {
                connection.abort();
            } else if(sk==null) {
                // The channel must be non-blocking before register, or register throws
                // IllegalBlockingModeException.
                channel.configureBlocking(false);
                // Register and attach the SelectionHandler to the resulting key
                sk=channel.register(selector, interestOps, new KeyAttachment(this));
            }else{
                // The key is touched only when the recorded ops differ from its current ops.
                if (sk.interestOps()!=interestOps) {
                    sk.interestOps(interestOps);
                }
            }
        } catch (Throwable e){
            if (connection != null) {
                connection.abort();
            }
            if (log.isDebugable()) { 
                log.debug("happen exception when doRegister for channel ", e);
            }
        }
	}

	/**
	 * Returns the connection handled by this handler.
	 * @return the connection
	 */
	public NioConnection getNioConnection() {
        return connection;
    }

	/**
	 * Returns the SelectionKey for this handler.
	 * @return the key
	 */
    public SelectionKey getSelectionKey() {
        return sk;
    }
	/**
	 * 直接修改sk的interestOps，然后唤醒Reactor线程。
	 * 
	 * @param ops
	 */
	public void interestOps(int ops){
	    // Needs a key already created by processEvent, or this throws NullPointerException. It
	    // does not update the recorded interestOps, so a later processEvent can set the key back
	    // to the recorded mask.
	    this.sk.interestOps(ops);
	    wakeupReactor();
	}

	/**
	 * 唤醒Reactor线程。
	 */
	public void wakeupReactor() {
		reactor.wakeup();
	}

	/**
	 * Processes a read or write event on the connection.
	 */
	public abstract void handle();

    public boolean isMindTimeoutForMe() {
        return mindTimeoutForMe;
    }

    public void setMindTimeoutForMe(boolean b) {
        mindTimeoutForMe = b;
    }
	public static class SendfileData{
		public volatile String fileName;
        public volatile FileChannel fchannel;
        public volatile long pos;
        public volatile long length;
        public volatile boolean keepAlive;
        /**
         * Unlike the other fields, begin is not volatile.
         */
        public long begin;
    }
    protected SendfileData sendfileData;
    public void setSendFileData(SendfileData sendfileData){
    	this.sendfileData=sendfileData;
    }
    public SendfileData getSendFileData(){
    	return sendfileData;
    }
    /**
     * Resets per-connection state so the handler can be reused. Close errors on the file channel
     * are ignored so the reset always completes. The connection field is kept.
     */
    public void recycle() {
    	if (sendfileData != null) {
    	    FileChannel fileChannel = sendfileData.fchannel;
    	    if (fileChannel != null) {
    	        try {
                    fileChannel.close();
                } catch (IOException ignore) {}
    	    }
            sendfileData = null;
    	}
    	this.interestOps = 0;
    	this.mindTimeoutForMe = false;
        this.registerClose = false;
        this.channel = null;
        this.sk =  null;
        this.selector = null;
        this.reactor = null;
    }
	public void removeAllOpsImmediately() {
		// Does nothing before the channel is registered.
		if (sk != null) {
			reactor.removeAllOpsImmediately(sk);
		}
	}
	public boolean isRegisterClose() {
		return registerClose;
	}
	public boolean isRegister() {
		return this.sk != null;
	}
}

/*
 * Joins a JGroups channel for a named cluster and builds a small remote-call and state-transfer
 * layer on top of it. Each call is serialized into a byte buffer whose first byte picks how it is
 * dispatched. METHOD_CALL reaches a handler registered under an object name, and METHOD_LOCAL_CALL
 * invokes a public method on this manager itself. The MessageDispatcher carries these buffers, and
 * handle() decodes them on the receiving member. State transfer packs the bytes of every
 * registered StateTransferHandler into one deflated stream; on receipt, each entry goes to its
 * handler or is held until one registers. View callbacks track membership and, in point-to-point
 * mode, keep a paired peer (bindEndpoint) whose state is pulled when the pair changes; init must
 * run first because it creates the channel, dispatcher and services.
 */
package com.fensalor.cluster.impl;

import com.fensalor.cluster.ClusterService;
import com.fensalor.cluster.spi.CallMode;
import com.fensalor.cluster.spi.ClusterException;
import com.fensalor.cluster.spi.ClusterManager;
import com.fensalor.cluster.spi.MembershipListener;
import com.fensalor.cluster.spi.ReplicantManager;
import com.fensalor.cluster.spi.StateTransferHandler;
import com.fensalor.logging.Logger;
import com.fensalor.org.jgroups.Address;
import com.fensalor.org.jgroups.Channel;
import com.fensalor.org.jgroups.ChannelListener;
import com.fensalor.org.jgroups.JChannel;
import com.fensalor.org.jgroups.MergeView;
import com.fensalor.org.jgroups.Message;
import com.fensalor.org.jgroups.ReceiverAdapter;
import com.fensalor.org.jgroups.View;
import com.fensalor.org.jgroups.blocks.MessageDispatcher;
import com.fensalor.org.jgroups.blocks.RequestHandler;
import com.fensalor.org.jgroups.blocks.RequestOptions;
import com.fensalor.org.jgroups.blocks.ResponseMode;
import com.fensalor.org.jgroups.util.FutureListener;
import com.fensalor.org.jgroups.util.Rsp;
import com.fensalor.org.jgroups.util.RspList;
import com.fensalor.org.jgroups.util.UUID;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.management.Notification;

public class ClusterManagerImpl extends ReceiverAdapter implements ClusterManager,RequestHandler,ChannelListener {
	protected String clusterName;
	protected JChannel channel;
	protected Address localEndpoint;
	protected View currentView;
    protected Address bindEndpoint;
	
    // 数据传输超时时间，默认采用60秒
    protected long requestTimeout = 60 * 1000; 
    
    /**
     * Used as the channel's logical name inside init, so it must be set before init to take effect
     * there.
     */
    private String serverName = null;
    // 日志服务对象
    protected Logger log = Logger.getLogger("Service.Cluster");
    
    // 分布式状态服务
    private DistributedStateService dsService;
    
    //复制服务
    private ReplicantService repService;
    
    /**
     * Copy-on-write so viewAccepted can iterate while other threads register or unregister;
     * addIfAbsent keeps each listener at most once.
     */
    private CopyOnWriteArrayList<MembershipListener> listeners = new CopyOnWriteArrayList<MembershipListener>();
    
	/**
     * 成员间的消息传输器
     */
	private MessageDispatcher dispatcher;
	/**
	 * Keyed by the object name carried in a METHOD_CALL buffer; handleMethodCall looks the target
	 * up here.
	 */
	private ConcurrentMap<String, Object> rpcHandlers = new ConcurrentHashMap<String, Object>();
	/**
	 * Every entry contributes one record to getState, and setState routes incoming records here by
	 * the same key.
	 */
	private ConcurrentMap<String, StateTransferHandler> stateHandlers = new ConcurrentHashMap<String,StateTransferHandler>();
    /**
     * State that arrived before any handler existed for its key; registerStateTransferHandler
     * removes and applies it, so it is delivered once.
     */
    private ConcurrentMap<String, byte[]> savedStates = new ConcurrentHashMap<String, byte[]>();
    private static StringManager sm = StringManager.getManager();
    
    // 配对的成员进程名
    private String slaveServerName = null;
    
    // 集群服务，在init中赋值
    private ClusterService clusterService = null;
    // 是否采用点对点的配置
    private boolean useP2P = true;
	
    public ClusterManagerImpl(String clusterName){
    	this.clusterName = clusterName;
    }
    
    // channel是否已关闭
    private volatile boolean isChannelClosed = false;
    
    //状态传输时的结束符
    private static final String END_MARKER = "<end>";
    
    //远程方法调用
    static final int METHOD_CALL = 0x10;
    
    //对本对象的方法调用
    static final int METHOD_LOCAL_CALL = 0x20;
    
    /**
     * 初始化本地机器连接到集群
     * 
     */
	public void init(ClusterService service,File properties) throws ClusterException{
		try {
			clusterService = service;
			channel = new JChannel(properties);
			// Receiver and channel listener are attached before connect so the first view and
			// connect callbacks already reach this object.
			channel.setReceiver(this);
			channel.addChannelListener(this);
			channel.setName(serverName);
			channel.connect(clusterName);
			isChannelClosed = false;
			
			// This object serves as request handler and as message and membership listener for the
			// dispatcher, which is why incoming calls arrive in handle().
			dispatcher = new MessageDispatcher(channel, this, this, this);
			
			dsService = new DistributedStateService(this);
			repService = new ReplicantService(this);
			log.info(sm.get("current.node.name",serverName));
			if (useP2P) {
				// 采用点对点配置时，从配对服务器获取状态
				log.info(sm.get("paired.policy"));
				// With no pair yet, for example as the only member, no state is requested.
				if (bindEndpoint!=null) {
					log.info(sm.get("paired.info",serverName , getPairedServerName()));
					// Makes the peer run getState(OutputStream) and feeds its output into this
					// node's setState(InputStream), blocking up to requestTimeout.
					channel.getState(bindEndpoint, requestTimeout);
				}
			}else {
				// 采用多播式拓扑结构时，从Coordinator获取状态
				log.info(sm.get("multi.policy"));
				// A null target asks the current coordinator for state.
				channel.getState(null, requestTimeout);
			}
		}catch(Exception ex) {
			throw new ClusterException(ex);
		}
		
	}
	
	public void clusterStop() throws ClusterException {
		try {
			// Raised first so invokeCluster returns early, or swallows errors, while the shutdown
			// below is in progress.
			isChannelClosed = true;
			if (repService!=null) {
				repService.destroy();
			}
			// Order matters: replication is torn down, then the dispatcher stops, and only then is
			// the channel closed beneath it.
			if (dispatcher!=null) {
				// 在关闭channel之前停止消息调度器
				dispatcher.stop();
			}
			if (channel!=null) {
				channel.close();
			}
		}catch(Exception ex) {
			throw new ClusterException(ex);
		}
	}

	public long getRequestTimeout() {
		return requestTimeout;
	}

	public void setRequestTimeout(long requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/**
	 * Writes, per handler, a UTF key, an int length (-1 for a null state) and the bytes, then
	 * END_MARKER as a final key, all through a deflater. Example: handler "a" with 3 bytes yields
	 * writeUTF("a"), writeInt(3) and the 3 bytes before the marker. Handler names must differ from
	 * END_MARKER, because the reader stops at the first key equal to it.
	 */
	public void getState(OutputStream output) throws Exception {
		Deflater deflater = new Deflater();
        DeflaterOutputStream deflaterOutputStream = new DeflaterOutputStream(output, deflater);
        DataOutputStream dataOutputStream = new DataOutputStream(deflaterOutputStream);
        for (Map.Entry<String, StateTransferHandler> e : stateHandlers.entrySet()) {
			String key = e.getKey();
			byte[] state = e.getValue().getCurrentState();
			
			dataOutputStream.writeUTF(key);
			if (state==null) {
				dataOutputStream.writeInt(-1);
			}else {
				dataOutputStream.writeInt(state.length);
				dataOutputStream.write(state);
			}
		}
        dataOutputStream.writeUTF(END_MARKER);
        dataOutputStream.flush();
        // finish flushes the remaining compressed data without closing the caller's stream, and
        // end then frees the deflater's native memory.
        deflaterOutputStream.finish();
        deflater.end();
	}
	

	/**
	 * Reads records until END_MARKER; a stream that ends before the marker raises an EOFException
	 * out of this method.
	 */
	public void setState(InputStream input) throws Exception {
		if (input==null) {
			return;
		}
		long st = System.currentTimeMillis();
		Inflater inflater = new Inflater();
		InflaterInputStream zin = new InflaterInputStream(input,inflater);
		DataInputStream in = new DataInputStream(zin);
		
		while(true) {
			String key = in.readUTF();
			if (key.equals(END_MARKER)) {
				break;
			}
		
			byte[] state = null;
			int len = in.readInt();
			// A length of -1 leaves state null, matching what getState writes for a handler
			// without state.
			if (len>=0) {
				state = new byte[len];
				in.readFully(state);
			}
			StateTransferHandler handler = stateHandlers.get(key);
			// A known handler receives the value even when it is null; with no handler, only
			// non-null state is kept for later registration, and null is dropped.
			if (handler!=null) {
				handler.setCurrentState(state);
			}else if (state!=null) {
				savedStates.put(key, state);
			}
		}
		long et = System.currentTimeMillis();
		log.info("setState cost " + (et-st) + " ms");
	}
	
	public void receive(Message msg) {
	}
	
	/**
     * 处理视图变化：合并分区、更新配对节点、记录成员加入或失效，并通知监听器
     */
	public void viewAccepted(View view) {
		// Refreshed first because getBindPair and the view-creator check below compare against
		// localEndpoint.
		updateLocalAddress();
		
		if (view instanceof MergeView) {
			log.info("Handle the Merge Event....");
			MergeView merge = (MergeView)view;
			List<View> subViews = merge.getSubgroups();
			View largestSubView = null;
			// The loop keeps the first subgroup on ties because it only replaces on a strictly
			// larger size.
			int maxNumOfMembers = -1;
			for (View subView : subViews) {
				if (subView.size()>maxNumOfMembers) {
					maxNumOfMembers = subView.size();
					largestSubView = subView;
				}
			}
			if (largestSubView!=null) {
				// Only members outside the largest partition reload state, taken from that
				// partition's first member. Example: subgroups of 3 and 2 members make the
				// two-member side pull from the first member of the three-member side.
				if (!largestSubView.containsMember(channel.getAddress())) {
					final View maxSubView = largestSubView;
					// Runs on its own thread so viewAccepted returns without waiting up to
					// requestTimeout for the transfer.
					Thread mergeStateThread = new Thread("mergeStateThread") {
						public void run() {
							List<Address> members = maxSubView.getMembers();
							Address coordAddr = members.get(0);
							try {
								channel.getState(coordAddr, requestTimeout);
							}catch(Exception ex) {
								//此处异常不考虑
							}
						}
					};
					mergeStateThread.start();
				}
				
			}
		}
		
		// The previous view is captured before being replaced so joins, departures and the dead
		// pair can be computed from both.
		View oldView = currentView;
		View newView = view;
		
		currentView = newView;
		
		if(useP2P) {		
			// The first view in point-to-point mode only picks a pair; later views re-pair solely
			// when the old pair is among the departed members.
			if (bindEndpoint==null) {
				bindEndpoint = getBindPair();
			}else if (oldView != null) {
				Set<Address> deadMembers = getDeadMembers(oldView,newView);
				if (deadMembers.size()>0 && deadMembers.contains(bindEndpoint)) {
					bindEndpoint = getBindPair();
					try {
						if (bindEndpoint!=null) {
							log.info(sm.get("paired.info",serverName , UUID.get(bindEndpoint)));
							// The node that created the new view does not pull state from its new
							// pair.
							if (!localEndpoint.equals(newView.getCreator())) {
								synchronizeState();
							}
						}												
					}catch(ClusterException e) {
						log.error("", e);
					}					
				}
			}
			
			// Sent for every view in point-to-point mode, whether or not the pair changed.
			if (clusterService != null) {
				clusterService.sendMemberChangedNotification(new Notification(
							"member changed", clusterService, 0L));
			}
		}
		
		for (Address ep : newView.getMembers()) {
			// On the first view oldView is null, so every member is logged as joining.
			if (oldView == null || !oldView.containsMember(ep)) {
				log.info(sm.get("member.join", ep));//加入集群
			}
		}
		
		if (oldView != null) {
			for (Address ep : oldView.getMembers()) {
				if (!newView.containsMember(ep)) {
					log.info(sm.get("member.dead", ep));//成员失效
				}
			}
		}
		// Listeners receive a null old view on the first callback.
		for (MembershipListener listener : listeners ) {
			listener.viewAccepted(oldView, newView);
		}
	}

	private void updateLocalAddress() {
		localEndpoint = channel.getAddress();
	}
	
	public void suspect(Address suspected_mbr) {
		//输出可疑成员
		log.info("Member suspected: " + suspected_mbr);
	}

	public void block() {
	}
	
	/**
     * channel连接时，清除关闭标志
     */
	public void channelConnected(Channel channel) {
		isChannelClosed = false;
	}

	public void channelDisconnected(Channel channel) {
	}
	
	public void channelClosed(Channel channel) {
	}
	
	public String getClusterName() {
		return clusterName;
	}

	public Address getLocalAddress() {
		return localEndpoint;
	}

	public Address getBindAddress() {
		return bindEndpoint;
	}

	public View getView() {
		return currentView;
	}

	public Map getDistributedState(String category) {
		// Defaults to a synchronous fetch.
		return dsService.getDistributedState(category, CallMode.SYNCHRONOUS);
	}

	public Map getDistributedState(String category, CallMode mode) {
		return dsService.getDistributedState(category, mode);
	}
	
	public ReplicantManager getReplicantManager(String serviceName) {
		return repService.getReplicantManager(serviceName);
	}

	public void registerMembershipListener(MembershipListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void unregisterMembershipListener(MembershipListener listener) {
		listeners.remove(listener);
	}

	public void registerStateTransferHandler(String objectName, StateTransferHandler handler) {
		stateHandlers.put(objectName, handler);
		
		byte[] state = savedStates.remove(objectName);
		if (state!=null) {
			handler.setCurrentState(state);
		}
	}

	public void unregisterStateTransferHandler(String objectName, StateTransferHandler handler) {
		// Two-argument remove deletes the entry only while it still maps to this handler, so a
		// replacement registered under the same name survives.
		stateHandlers.remove(objectName, handler);
		
	}
	
	public void registerRPCHandler(String objectName, Object handler) {
		rpcHandlers.put(objectName, handler);
	}

	public void unregisterRPCHandler(String objectName, Object handler) {
		// Same conditional removal as for state handlers.
		rpcHandlers.remove(objectName, handler);
	}

	public Object[] invokeCluster(String objectName, String methodName, Object[] args, Class[] types,
			CallMode mode,boolean noLocal,boolean anycasting) throws ClusterException {
		if (isChannelClosed) {
			if (log.isDebugable()) {
				log.debug("channel is closed");
			}
			// A closed channel yields an empty array, not null, for every mode.
			return new Object[0];
		}
		// ASYNCHRONOUS uses ASYNC and other modes SYNC; SYNCHRONOUS_RETURN_FIRST is then replaced
		// with GET_FIRST, and the timeout is applied to whichever options were chosen.
		RequestOptions requestOptions= mode==CallMode.ASYNCHRONOUS?
				RequestOptions.ASYNC():RequestOptions.SYNC();
		if (mode==CallMode.SYNCHRONOUS_RETURN_FIRST) {
			requestOptions = new RequestOptions(ResponseMode.GET_FIRST, requestTimeout);
		}
		
		requestOptions.setTimeout(requestTimeout);
		
		// Excludes this member so only the others run the call.
		if (noLocal) {
			Address localAddress = channel.getAddress();
			requestOptions.setExclusionList(new Address[]{localAddress});
		}
		
		RspList rspList;
		try {
			byte[] buf = encodeMessage(objectName, methodName, args, types, METHOD_CALL);
			// A null destination sends the buffer to every member of the view.
			Message req = new Message(null, null, buf);
			// Asynchronous calls return null, unlike the array of the other modes; the listener
			// only logs members whose response never arrived.
			if(mode==CallMode.ASYNCHRONOUS) {
				dispatcher.castMessageWithFuture(null, req, requestOptions,	new FutureListener() {
					public void futureDone(Future future) {
						try {
							RspList rsps = (RspList) future.get();
							Iterator<Rsp> iterator = rsps.iterator();
							while(iterator.hasNext()) {
								Rsp next = iterator.next();
								if (!next.wasReceived()) {
									log.error(next.toString());
								}
							}
						} catch (Exception e) {
							log.error(null, e);
						}	
					}						
				});
				return null;
			}
			rspList = dispatcher.castMessage(null,req,requestOptions);
		}catch(Exception ex) {
			// A failure after shutdown has begun becomes an empty response list instead of an
			// exception.
			if (!isChannelClosed) {
				throw new ClusterException(ex);
			}else {
				rspList = new RspList();
				if (log.isDebugable()) {
					log.debug("channel is closed",ex);
				}
			}
		}
		// Only received responses are kept, so the array can be shorter than the view. A value may
		// be a Throwable, because handle() returns a remote failure as its response.
		List<Object> resultList = Utils.newList();
		for (Iterator iterator = rspList.iterator();iterator.hasNext();) {
			Rsp rsp=(Rsp)iterator.next();
			if (rsp.wasReceived()) {
				resultList.add(rsp.getValue());
			}
		}
		
		return resultList.toArray();
	}

	public Object[] invokeCluster(String objectName, String methodName, Object[] args, Class[] types,
			CallMode mode,boolean noLocal) throws ClusterException {
		// Passes true for the anycasting flag.
		return invokeCluster(objectName, methodName, args, types, mode, noLocal, true);
	}

	public Object invokeSessionCluster(String objectName, String methodName, Object[] args, Class[] types,
			CallMode mode,boolean noLocal) throws ClusterException {
		try {
			// 仅在存在配对节点时调用配对节点
			if (bindEndpoint!=null) {
				return invoke(bindEndpoint, objectName, methodName, args, types, mode);
			}else {
				return new Object();
			}
		}catch(Exception ex) {
			throw new ClusterException(ex);
		}
	}

	public Object invoke(Address endpoint, String objectName, String methodName, Object[] args, Class[] types,
			CallMode mode) throws ClusterException {
		// Needs a view from init; a target outside the current view yields null with nothing sent.
		if (!currentView.containsMember(endpoint)) {
			return null;
		}
		RequestOptions requestOptions = mode == CallMode.ASYNCHRONOUS?
				RequestOptions.ASYNC():new RequestOptions(ResponseMode.GET_FIRST, requestTimeout);
		try {
			byte[] buf = encodeMessage(objectName, methodName, args, types, METHOD_CALL);
			Message req = new Message(endpoint, null, buf);
			return dispatcher.sendMessage(req, requestOptions);
		}catch(Exception ex) {
			throw new ClusterException(ex);
		}
	}
	
	
	public Object handle(Message req) {
		// An empty or missing request yields null without decoding.
		if (req == null || req.getLength() == 0)
				return null;
		byte[] msgbuf = req.getBuffer();
		try {
			// The first byte, written by encodeMessage, selects the dispatch; unknown values are
			// logged and answered with null.
			switch(msgbuf[0]) {
				case METHOD_CALL:
					return handleMethodCall(msgbuf);
				case METHOD_LOCAL_CALL:
					return handleLocalMethodCall(msgbuf);
				default:
					log.warning("received unexpected message: " + msgbuf[0]);
			}
		}catch(Throwable ex) {
			log.error("handle request failed", ex);
			// The Throwable is returned as the response value, so the caller sees it among the
			// results instead of a remote exception.
			return ex;
		}
		return null;
	}

	private Object handleMethodCall(byte[] buf) throws Throwable {
		MethodCall call = decodeMessage(buf, METHOD_CALL);
		Object handler = rpcHandlers.get(call.getObjectName());
		// Calls for names with no registered handler are dropped with a warning and answered with
		// null.
		if (handler==null) {
			log.warning("discard message for unregistered handler: " + call.getObjectName());	
			return null;
		}
		try {
			return call.invoke(handler);
		}catch(InvocationTargetException ex) {
			// Unwraps reflection's wrapper so the caller receives the invoked method's own
			// exception.
			throw ex.getTargetException();
		}
	}
	
	private Object handleLocalMethodCall(byte[] buf) throws Throwable {
		MethodCall call = decodeMessage(buf, METHOD_LOCAL_CALL);
		try {
			// Targets public methods of this manager by name, such as _getLocalVsBind and
			// _setBindInfo.
			return call.invoke(this);
		}catch(InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}
	
	private byte[] encodeMessage(String objectName, String methodName, Object[] args, Class[] types,
			int methodcall) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The type byte is written raw before the ObjectOutputStream header, which is why
		// decodeMessage starts reading at offset 1.
		bout.write(methodcall);
		ObjectOutputStream out = new ObjectOutputStream(bout);
		out.writeUTF(objectName);
		out.writeUTF(methodName);
		writeArray(out, args);
		writeArray(out, types);
		// ObjectOutputStream buffers block data; without the flush, toByteArray could miss the
		// trailing fields.
		out.flush();
		return bout.toByteArray();
	}
	
	private MethodCall decodeMessage(byte[] buf, int methodcall) throws IOException, ClassNotFoundException {
		// Only checked when assertions are enabled; otherwise the byte is assumed to match.
		assert buf[0]==methodcall;
		ByteArrayInputStream bin = new ByteArrayInputStream(buf,1,buf.length-1);
		ObjectInputStream in = new ObjectInputStream(bin);
		String objectName = in.readUTF();
		String methodName = in.readUTF();
		Object[] args = readArray(in, Object.class);
		Class[] types = readArray(in, Class.class);
		return new MethodCall(objectName, methodName, args, types);
	}
	
	// 长度标记：0xFF表示null，0xFE表示后跟无符号短整型长度，否则为长度本身
	private static void writeArray(ObjectOutputStream out, Object[] array) throws IOException {
		if (array==null) {
			out.writeByte(0xFF);
		}else {
			int len = array.length;
			// Lengths 254 and 255 take the long form, so a short length byte never collides with
			// the markers. Example: 3 elements write the byte 3, and 300 elements write 0xFE then
			// the short 300.
			if (len>=0xFE) {
				out.writeByte(0xFE);
				out.writeShort(len);
			}else {
				out.writeByte(len);
			}
			for (int i = 0; i < len; i++) {
				out.writeObject(array[i]);
			}
		}
	}
	
	 @SuppressWarnings("unchecked")
	private static <T> T[] readArray(ObjectInputStream in, Class<T> aType) 
				throws IOException,ClassNotFoundException {
		// Mirrors writeArray: 0xFF means null, and 0xFE is followed by an unsigned short length.
		// The array is created with the element class, so types come back as a real Class[].
		int marker = in.readUnsignedByte();
		if (marker==0xFF) {
			return null;
		}
		int len;
		if (marker==0xFE) {
			len = in.readUnsignedShort();
		}else {
			len = marker;
		}
		T[] array = (T[])Array.newInstance(aType, len);
		for (int i = 0; i < len; i++) {
			array[i] = (T)in.readObject();
		}
		return array;
	}
   /**
    * 返回配对节点的地址信息
    */
	private Address getBindPair() {
		List<Address> endpoints = currentView.getMembers();
		// A single-member view has no one to pair with.
		if (endpoints.size() == 1) {
			return null;
		}
		// Preference order: the configured slave name if the UUID cache resolves it, then the
		// current pair if still present, then a positional choice.
		if (slaveServerName != null && UUID.getByName(slaveServerName) != null) {
			return UUID.getByName(slaveServerName);
		}else if (bindEndpoint!=null && currentView.containsMember(bindEndpoint)) {
			return bindEndpoint;			
		}
		// 取视图中的前一个成员，首个成员取最后一个成员
		int index = endpoints.indexOf(localEndpoint);
		if (index==0) {
			return endpoints.get(endpoints.size()-1);
		}else {
			return endpoints.get(index-1);
		}
	}

	
	public Map fetchBindInfoMap() throws ClusterException{
		byte[] buf = null;
		try {
			// A null argument and type array are encoded with the 0xFF marker, so the remote side
			// invokes the no-argument _getLocalVsBind.
			buf = encodeMessage("Cluster", "_getLocalVsBind",(Object[]) null,(Class[]) null, METHOD_LOCAL_CALL);
		}catch(IOException e) {
			throw new ClusterException(e);
		}
		Message msg = new Message(null,null,buf);
		// GET_ALL waits for every member, this one included, because nothing is excluded.
		RequestOptions requestOptions = new RequestOptions(ResponseMode.GET_ALL, requestTimeout);
		RspList rsplist = null;
		try {
			rsplist = dispatcher.castMessage(null, msg, requestOptions);
		}catch(Exception e) {
			throw new ClusterException(null,e);
		}
		Map hashMap = new HashMap();
		// Each result is a [name, pairedName] list, producing a map from server name to paired
		// server name; a repeated name keeps the last entry.
		for (Object object : rsplist.getResults()) {
			List<String> value = (List<String>) object;
			hashMap.put(value.get(0), value.get(1));
		}
		return hashMap;
	}
    
	public List<String> _getLocalVsBind() {
		// Element 0 is this node's name and element 1 its pair's name, or null when it has no
		// pair.
		List<String> retVal = new ArrayList<>(2);
		retVal.add(serverName);
		retVal.add(getPairedServerName());
		return retVal;
	}
	
	public void _setBindInfo(Map map) {
		// Reads only this node's own entry, which names its desired pair.
		Object obj = map.get(serverName);
		if (obj!=null) {
			Address bind = UUID.getByName((String)obj);
			if (bind!=null) {
				// Only a resolvable name different from the current pair triggers re-pairing,
				// recording of the slave name and a state pull.
				if (!bind.equals(bindEndpoint)) {
					slaveServerName = obj.toString();
					clusterService.setSlaveServerName(slaveServerName);
					bindEndpoint = bind;
					log.info(sm.get("paired.info", serverName , getPairedServerName()));
					try {
						synchronizeState();
					}catch(ClusterException e) {
						log.error(null, e);
					}
				}
			}
		}
		
		// Sent whether or not the pair changed.
		if (clusterService!=null) {
			clusterService.sendMemberChangedNotification(new Notification(
						"member changed", clusterService, 0L));
		}
	}
	
	
	public void setBindInfoMap(Map map) throws ClusterException{
		byte[] buf = null;
		try {
			// Expects the same shape that fetchBindInfoMap returns, server name to paired server
			// name; every member receives it and applies only its own entry.
			buf = encodeMessage("Cluster", "_setBindInfo", new Object[]{map},new Class[]{Map.class}, METHOD_LOCAL_CALL);
		}catch(IOException e) {
			throw new ClusterException(e);
		}
		Message msg = new Message(null,null,buf);
		RequestOptions requestOptions = RequestOptions.ASYNC();
		requestOptions.setTimeout(requestTimeout);
		try {
			// Fire-and-forget, so failures are only logged and nothing waits for members to apply
			// the map.
			dispatcher.castMessage(null, msg, requestOptions);
		}catch(Exception e) {
			log.error(null,e);
		}
	}
	
	
	public void synchronizeState() throws ClusterException {
		if (bindEndpoint != null) {
			//在新线程中从配对节点获取状态
			Thread thread = new Thread() {
				public void run() {
					try {
						channel.getState(bindEndpoint, requestTimeout);
					}catch(Exception e) {
						log.error(null,e);
					}
				}
			};
			thread.start();
		}
	}
	
	/**
	 * 设置本地节点的名字
	 * @param name
	 */
	public void setServerName(String name) {
		this.serverName = name;
	}
	
	public void distributeMemberNameChanged(String name) throws ClusterException{
		// Accepted only when the channel reports OPEN or CLOSED; otherwise it throws. The field
		// alone changes, and the channel takes the name at the next init.
		if (!channel.getState().equals("OPEN") && !channel.getState().equals("CLOSED")) {
			throw new ClusterException("name cannot be set if channel is connected (should be done before)");
		}
		setServerName(name);
	}
	
	private Set<Address> getDeadMembers(View oldView, View newView) {
		// Computes the set difference old minus new. Example: old {A, B, C} and new {A, C} give
		// {B}.
		Set<Address> deadMembers = Utils.newSet();
		
		for (Address ep : oldView.getMembers()) {
			deadMembers.add(ep);
		}
		
		for (Address ep : newView.getMembers()) {
			deadMembers.remove(ep);
		}
		return deadMembers;
	}
	
    
	
	/** 
	 * 返回配对的节点名
	 */
	public String getPairedServerName() {
		if (bindEndpoint==null) {
			return null;
		}else {
			// Resolves the logical name through the UUID name cache.
			return UUID.get(bindEndpoint);
		}
	}

	public Address getAddress(String serverName) {
		return UUID.getByName(serverName);
	}

	public String getServerName() {
		return serverName;
	}

	public void setSlaveServerName(String name) {
		slaveServerName = name;
	}
	
	public boolean isUseP2P() {
		return useP2P;
	}

	public void setUseP2P(boolean useP2P) {
		this.useP2P = useP2P;
	}

	public boolean isServerNameExist(String serverName) {
		// Checks the UUID name cache, not membership in the current view.
		return UUID.getByName(serverName)!=null;
	}

}

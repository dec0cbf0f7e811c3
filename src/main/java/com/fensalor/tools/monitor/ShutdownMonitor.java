/*
 * Watches one domain folder and restarts the domain when it stops answering. run reads the Muxer
 * address and port from the config file once. After that it calls needtoStart every interval
 * milliseconds, which treats the domain as down only if the flag file in bin exists and three "MUX
 * ping" requests get no reply. A restart first kills whatever still holds the port. startDomain
 * then launches the start script, and waitForRun polls getState each second until the reply
 * contains "running", the process ends, or time runs out.
 */
package com.fensalor.tools.monitor;

import com.fensalor.net.Muxer;
import com.fensalor.service.ServiceConfig;
import com.fensalor.service.ServiceConfigParser;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 定时检测domain状态
 */
public class ShutdownMonitor implements Runnable {

	public static final int STOPPED = 0x1;
	public static final int STARTING = 0x2;
	public static final int STOPPING = 0x3;
	public static final int RUNNING = 0x4;
	public static final int INVALID = 0x5;

	/**
	 * Start timeout in milliseconds, used when no positive startTimeout was given; with 1000 ms
	 * checks it allows 100 polls.
	 */
	private static final int MAX_WAIT_TIME = 100000;

	private static final int CHECK_INTERVAL = 1000;
	/**
	 * the monitor check interval time
	 */
	private static final int MONITOR_INTERVAL = 30000;

	private int interval = MONITOR_INTERVAL;

	/**
	 * Without this file, needtoStart returns false and getState returns STOPPED.
	 */
	private File flagFile;

	/**
	 * Defaults used when fensalor.conf gives no Muxer address or port.
	 */
	private int port = 6888;

	private String domainName;

	private File startCommand;

	private String ip = "127.0.0.1";

	private String startMode = "";

	private int startTimeout = 0;
	protected Logger log;

	private File domainFolder;

	/**
	 * Derives every path from domainHome: the flag file and the start script (the .cmd variant on
	 * Windows) are in its bin folder, and the domain name is the folder's last path element. A
	 * null mode or a nonpositive timeout or interval keeps the default.
	 */
	public ShutdownMonitor(String domainHome, String _startMode, int timeout, int monitorIval) {
		domainFolder = new File(domainHome);
		flagFile = new File(domainFolder, "bin" + File.separator
				+ "port.fensalor");
		startCommand = new File(domainFolder, "bin" + File.separator
				+ (SystemProperties.getInstance().isWindows() ? "startfensalor.cmd" : "startfensalor"));
		domainName = domainFolder.getName();
        if(_startMode != null){
            startMode = _startMode;
        }
        
        if(timeout > 0){
            startTimeout = timeout;
        }
        
        if(monitorIval > 0){
            interval = monitorIval;
        }
		log = Logger.getLogger("service.ShutdownMonitor");
	}

	/**
	 * the thread run loop
	 */
	@Override
	public void run() {
		log.info("start Monitor Domain " + domainName);
		// 第一次时获取ip和端口
		getIPAndPort();
		while (true) {
			boolean need = needtoStart();
			if (need) {
				try {
					log.info("domain " + domainName
							+ " has unexpectedly exited ,shutdownMonitor thread will restart it. ");
					// A port that still accepts connections while ping gets no answer is held by
					// an unresponsive process. That process is killed because startDomain refuses
					// to start while the port is taken.
					if (TCPUtil.telnet(ip, port)) {
						ProcessUtil.killProcess(port);
					}
					startDomain();
				} catch (Exception e) {
					log.log(Level.SEVERE,
							"shutdownMonitor thread restart domain "
									+ domainName + " exception ", e);
				}
			}
			// Sleeping after every check also spaces out repeated failed restarts; an interrupt is
			// printed and the loop continues.
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从fensalor.conf中读取Muxer的地址和端口
	 */
	private void getIPAndPort() {
		File conf = new File(domainFolder, "config" + File.separator
				+ "fensalor.conf");
		List<ServiceConfig> servicesConfig = null;
		try {
			ServiceConfigParser parser = new ServiceConfigParser();
			servicesConfig = parser.parse(conf.toURL());
			if (servicesConfig == null || servicesConfig.size() == 0) {
				//不处理
				log.info("monitor " + ip + " " + port);
				return;
			}
		} catch (Exception ex) {
			log.log(Level.SEVERE,"getIPAndPort:",ex);
			return;
		}
		// Only the first service whose class is Muxer is read; the loop stops there even if that
		// service has no attributes.
		for (int i = 0, j = servicesConfig.size(); i < j; i++) {
			ServiceConfig srvConf = servicesConfig.get(i);
			if (Muxer.class.getName().equals(srvConf.getClassName())) {
				Map<String, String> attrs = srvConf.getAttributes();
				// maybe null
				if (attrs != null && attrs.size() != 0) {
					String ipAddr = attrs.get("Address");
					if (ipAddr != null) {
						ip = ipAddr;
					}
					String portStr = attrs.get("Port");
					// A missing or non-numeric Port keeps the default port.
					try {
						port = Integer.parseInt(portStr);
					} catch (NumberFormatException e) {
						log.warning("invalid Muxer Port " + portStr + ", monitor " + ip + " " + port);
					}
				}
				break;
			}
		}
	}

	/**
	 * the domain need restart or not
	 * 
	 * 多次确认无响应才认为是domain真的需要启动
	 * 
	 * @return
	 */
	private boolean needtoStart() {
		if (!flagFile.exists()) {
			//标志文件不存在,不需要启动
			return false;
		} else {
			// One ping plus at most two retries: the domain is declared down only when all three
			// replies are null or blank.
			String muxReply = TCPUtil.getReply(ip, port, "MUX ping\r\n");
			int count=2;
			while(isEmpty(muxReply) && count >0){
			    muxReply = TCPUtil.getReply(ip, port, "MUX ping\r\n");
			    count--;
			}
			if (isEmpty(muxReply)) {
				//状态不对,需要重新拉起
				return true;
			}
		}
		return false;
	}

	private boolean isEmpty(String s) {
		return s == null || "".equals(s.trim());
	}

	private void startDomain() throws Exception {
		// Also trips when a killed process has not yet released the port.
		if (TCPUtil.telnet(ip, port)) {
			throw new Exception("port " + port + " is used.");
		}
		String cmd = startCommand.getAbsolutePath();
		// For example, startMode "debug" gives "<absolute script path> debug"; the command runs
		// with bin as its working directory.
		if (startMode != null && !startMode.trim().equals("")) {
			cmd += " " + startMode;
		}
		try {
			log.fine("ShutdownMonitor will start domain: " + domainName
					+ " the cmd is " + cmd);
            CommandUtil util = CommandUtil.newInstanceWithPrint();
            util.setPrintResult(false);
			Process pro = util.execute(cmd,null,startCommand.getParentFile(),true,new DomainCommandExecListener());
			log.info("ShutdownMonitor is starting domain: " + domainName);
			waitForRun(pro, RUNNING, startTimeout);
			// 所有服务都启动完毕 (有一定的偏差)
			Thread.sleep(3000);
			log.info("domain: " + domainName + " is started by ShutdownMonitor");
		} catch (Exception e) {
			// The state probed at failure time is logged, and the cause is wrapped so that run
			// logs it again.
			int state = getState();
			log.log(Level.SEVERE,
					"start domain " + domainName + "  fail,the domain state is "
							+ state, e);
			throw new Exception("start domain " + domainName
					+ " exception,start domain fail ", e);
		} 
	}

	private void waitForRun(Process pro, int finishState, long timeout)
			throws Exception {
		// For example, a timeout of 5000 allows five one-second checks; the fifth subtraction
		// reaches 0, and the process is destroyed before the throw. If the state already equals
		// finishState, the method returns at once.
		long maxTime =  timeout>0?timeout:MAX_WAIT_TIME;
		while (getState() != finishState) {
			Thread.sleep(CHECK_INTERVAL);
			// The start process must keep running while the domain boots; if it ends before the
			// state is reached, the start counts as failed.
			if (CommandUtil.isProcessTerminate(pro)) {
				throw new Exception("start domain fail,the process is terminated.");
			}
			maxTime -= CHECK_INTERVAL;
			if (maxTime <= 0) {
				if (!CommandUtil.isProcessTerminate(pro)) {
					pro.destroy();
				}
				throw new Exception("timeout:" + pro.toString());
			}
		}

	}

	private int getState() {
		if (!flagFile.exists()) {
			return STOPPED;
		} else {
			String muxReply = TCPUtil.getReply(ip, port, "MUX ping\r\n");
            int count=2;
            while(isEmpty(muxReply) && count >0){
                muxReply = TCPUtil.getReply(ip, port, "MUX ping\r\n");
                count--;
            }
			// Substrings are tested in the order starting, stopping, running, so a reply
			// containing several of them takes the first match; a non-empty reply with none of
			// them gives INVALID.
			if (isEmpty(muxReply)) {
				return STOPPED;
			} else if (muxReply.indexOf("starting") != -1) {
				return STARTING;
			} else if (muxReply.indexOf("stopping") != -1) {
				return STOPPING;
			} else if (muxReply.indexOf("running") != -1) {
				return RUNNING;
			}
		}
		return INVALID;
	}

	/**
	 * Routes the start command's output into the monitor log: error lines at SEVERE, standard
	 * output lines at FINE.
	 */
	class DomainCommandExecListener implements CommandExecListener {

		@Override
		public void errorStreamEnd() {
		}

		@Override
		public void newErrorStreamLine(String arg0) {
			log.log(Level.SEVERE, arg0);
		}

		@Override
		public void inputStreamEnd() {
		}

		@Override
		public void newInputStreamLine(String arg0) {
			log.fine(arg0);
		}

	}

	/**
	 * 读取系统参数
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		// The domain home property must be set, since new File(null) throws NullPointerException.
		// startTimeout and monitorInterval, when present, must be integers or parseInt throws.
		String domainHomeStr = System.getProperty("com.fensalor.domain.home");

		String startMode = System.getProperty("startMode");

		String startT = System.getProperty("startTimeout");
		
        String monitorInterval = System.getProperty("monitorInterval");

		ShutdownMonitor shm = new ShutdownMonitor(
				domainHomeStr,
				startMode,
				(startT != null ? Integer.parseInt(startT) : 0),
				(monitorInterval != null ? Integer.parseInt(monitorInterval) : 0));
		shm.run();
	}

}

package com.fensalor.tools.monitor;

import java.util.logging.Logger;

/**
 * 操作进程的工具类
 * 通过关闭进程
 */
public class ProcessUtil {

    static private Logger log = Logger.getLogger(ProcessUtil.class.getName());

    /**
     * 通过端口杀进程
     * @param port
     */
    public static void killProcess(int port){
		// Does nothing when no pid is found for the port.
		Netstat netstate = OSUtilFactory.createOSUtil().createNetstat();
		// 1.获取进程pid
		String asPid = netstate.getPidByPort(port);
		log.info("kill porocecc by port , port:"+port + "  pid:"+asPid);
		Killer killer = OSUtilFactory.createOSUtil().createKiller();
		if(asPid!=null){
			killer.kill(asPid);
		}
    }

	/**
	 * 等待端口被释放
	 * @param port
	 * @return 端口在等待时间内被释放则返回true
	 */
    public static boolean waitForReleasePort(int port) {
		// 1.create netStat
		Netstat netstate = OSUtilFactory.createOSUtil().createNetstat();
		// 2.check port is use?
		// 3.wait the process exit (wait for 50 seconds , check per 5 second)
		// 4.check port release?
		int count = 10;
		// At most 10 sleeps of 5 s each, about 50 s in total; the method returns false as soon as
		// the last sleep finds the port still in use.
		while (count > 0 && netstate.isUsing(port)) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (--count == 0) {
				return false;
			}
		}
		return true;
	}

}

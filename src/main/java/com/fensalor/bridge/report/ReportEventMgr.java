/*
 * Reports this server's lifecycle to a remote endpoint and fetches license files from it, using
 * hand-built HTTP/1.1 requests over plain sockets. The static initializer loads the endpoint and
 * reporting settings once, from a properties file or from environment variables. startReport then
 * fills a cached request object and activates the installation if the stored encrypted ID does not
 * decode. After that it schedules a STARTUP report followed by periodic HEARTBEATs. Each exchange
 * opens a fresh socket; activation and license calls read the whole reply and take its body by
 * Content-Length. Results are written back to the properties file only when the settings came from
 * that file.
 */
package com.fensalor.bridge.report;

import com.fensalor.server.Config;
import com.fensalor.server.VMOptions;
import com.fensalor.server.Version;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
* 
* 通过HTTP上报服务器事件并获取许可证;
*
*/

public class ReportEventMgr {
	
	private static final String REPORT_MODE_FULL = "full";
	private static final int REPORT_INTERVAL_MINUTES = 60;
	private static final int REPORT_TIMEOUT_SECONDS = 5;
	
	private static final String CONFIG_FILE_NAME = "reportServer";
	
	/**
	 * Property keys built from the server name in init, for example a server named "srv1" gives
	 * "srv1_id" and "srv1_EncrypID"; the environment-variable branch adds the "fensalor_report_"
	 * prefix.
	 */
	private static String ID_NAME = "";
	private static String EncrypID_NAME = "";
	
	private static String IP;
	private static int PORT;
	private static String URLCTX;
	
	private static String ID;
	
	private static String ENCRYPID;

	/**
	 * When the mode is "full", each event sends toJson, otherwise toSimpleJson; ACTIVE requests
	 * always send the full form.
	 */
	private static String REPORT_MODE = REPORT_MODE_FULL;	
	private static int REPORT_TIMEOUT = REPORT_TIMEOUT_SECONDS;
	private static int REPORT_INTERVAL = REPORT_INTERVAL_MINUTES;	
	/**
	 * Set at class load, so survival time in every report is measured from when this class was
	 * first used.
	 */
	private static long STARTTIME = System.currentTimeMillis();

	/**
	 * Becomes true only when an Ip value was found, in the file or the environment; hasServer
	 * exposes it.
	 */
	private static boolean hasInit = false;
	
	private static String LICVERSION = null;
	private static boolean LICGET = false;

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		

	
	private static Properties pro = new Properties();
	private static ScheduledExecutorService ses = Executors.newScheduledThreadPool(1);
	
   /**
    * Built once by initReportRequest and then reused, with createReportRequest overwriting ID,
    * event type and times on each send.
    */
   private static ReportRequestDTO reportRequestVO = null;	//report cache init body
   
   /**
    * Stays true unless settings came from the environment; together with PROFILE it decides
    * whether activation and license results are saved back to disk.
    */
   private static boolean FROMFILE = true;
   private static File PROFILE = null;

	static{
		init();
	}
	
	public static boolean hasServer(){
		return hasInit;
	}
	
	public static void startReport(){
		// Without a configured server, only the edition "Subscribe Edition" goes on (after logging
		// an error); every other edition skips reporting silently.
		if(!hasServer() ){
			if(!Config.getLInfo().getEdition().equals("Subscribe Edition"))
				return ;
			error("no report IP");
		}
		// Must run before reportActive, because createReportRequest writes into reportRequestVO
		// and would fail on null.
		initReportRequest();
		if ( !reportActive()){
			error("Active Error");
			// A failed activation stops the whole JVM with status 1.
			System.exit(1);
		}
		reportStartup();
		reportHeartBeat();
	}

	public static void reportShutDown(){
		if(hasServer())
			reportEvent(ReportEventType.SHUTDOWN);
		ses.shutdownNow();
	}
	
	public static boolean getLicense(boolean mustbenew,String licV,String edition,File file){
		// Fetches only when a server is configured and either the caller demands a new license or
		// licGet was set in the configuration.
		if (hasServer() && (mustbenew || LICGET)){
			// A licVersion from the configuration overrides licV; with neither given (licV "0"),
			// nothing is fetched. Every path returns true, whatever reportLicense reports.
			if(LICVERSION == null && "0".equals(licV)){
				error("no LicenseVersion,please set LicenseVerion");
				return true;
			}
			
			reportLicense(LICVERSION == null? licV : LICVERSION,edition,file);
		}
		 return  true;
	}
	
	private static void init(){
		//read file first
		String home = System.getProperty("com.fensalor.home");
		// Lookup order is com.fensalor.home, then the working directory, then environment
		// variables.
		File file = new File(home, CONFIG_FILE_NAME);
		if(!file.exists()){
			file = new File(System.getProperty("user.dir"),CONFIG_FILE_NAME);
		}
		ID_NAME = Config.getServerName()+"_id";
		EncrypID_NAME = Config.getServerName()+"_EncrypID";
		
		if(file.exists()){
			 PROFILE = file;
			InputStream inStream = null;
			try{
			 	inStream = new FileInputStream(file);
				pro.load(inStream);
				
				IP = pro.getProperty("Ip");
				// Integer.parseInt throws on a missing Port; the catch below logs it, and hasInit
				// stays false because that assignment comes later.
				PORT = Integer.parseInt(pro.getProperty("Port"));
				URLCTX = pro.getProperty("Url");
				ID = pro.getProperty(ID_NAME);
				ENCRYPID = pro.getProperty(EncrypID_NAME);
				String md = pro.getProperty("mode");
				if(md != null){
					REPORT_MODE = md;
				}
				String to = pro.getProperty("timeout");
				if(to != null){
					REPORT_TIMEOUT = Integer.parseInt(to);
				}
				String it = pro.getProperty("interval");
				if(it != null){
					REPORT_INTERVAL = Integer.parseInt(it);
					// Values outside 10..720 minutes become 720, so "5" and "1000" both give 720
					// while "30" stays 30.
					if(REPORT_INTERVAL > 720 || REPORT_INTERVAL < 10){
						REPORT_INTERVAL = 720;
					}
				}
				if(IP != null){
					hasInit = true;
				}
				
				LICVERSION = pro.getProperty("licVersion");
				String lg = pro.getProperty("licGet");			
				LICGET = Boolean.parseBoolean(lg);
			}catch(Exception ex){		
				error("init error:"+ex.getMessage());
			}finally{
				if(inStream != null){
					try{
						inStream.close();			
					}catch(IOException e){
						
					}
				}
			}
		}else{
			IP = System.getenv("fensalor_report_Ip");
			// Without an Ip variable nothing else is read, hasInit stays false and FROMFILE stays
			// true.
			if(IP == null)
				return;
			PORT = Integer.parseInt(System.getenv("fensalor_report_Port"));
			URLCTX = System.getenv("fensalor_report_Url");
			ID = System.getenv("fensalor_report_"+ID_NAME);
			ENCRYPID = System.getenv("fensalor_report_"+EncrypID_NAME);
			
			String md = System.getenv("fensalor_report_mode");
			if(md != null){
				REPORT_MODE = md;
			}
			String to = System.getenv("fensalor_report_timeout");
			if(to != null){
				REPORT_TIMEOUT = Integer.parseInt(to);
			}
			String it = System.getenv("fensalor_report_interval");
			if(it != null){
				REPORT_INTERVAL = Integer.parseInt(it);
				if(REPORT_INTERVAL > 720 || REPORT_INTERVAL < 10){
					REPORT_INTERVAL = 720;
				}
			}
			if(IP != null){
				hasInit = true;
			}
			
			LICVERSION = System.getenv("fensalor_report_licVersion");
			String lg = System.getenv("fensalor_report_licGet");			
			LICGET = Boolean.parseBoolean(lg);
			FROMFILE = false;
		}
	}
	
	private static void initReportRequest(){
		reportRequestVO = ReportRequestDTO.createInitInstance();
		reportRequestVO.setProductID(ID);
		reportRequestVO.setProductName(Version.PRODUCT);
		reportRequestVO.setProductVersionNumber(Version.VERSION);
		reportRequestVO.setProductVersion(Config.getLInfo().getEdition());
		reportRequestVO.setProductBuildVersion(Version.BUILD_VERSION +"/"+Version.BUILD_TIME);
		// Backslashes become forward slashes, so a path like C:\srv\domain is reported as
		// C:/srv/domain.
		reportRequestVO.setProductDeployPath(System.getProperty("com.fensalor.domain.home").replace('\\','/'));
		
		reportRequestVO.setLicenseUser(Config.getLInfo().getLicensee());
		reportRequestVO.setLicenseDateFrom(sdf.format(Config.getLInfo().getDatefrom()));
		reportRequestVO.setLicenseCPUs(Config.getLInfo().getCPUs());
		reportRequestVO.setLicneseVer(String.valueOf(Config.getLInfo().getVersion()));
		reportRequestVO.setLicenseConnection(Config.getLInfo().getConnections());
		
		reportRequestVO.setHostIP(getIPs());
		
		reportRequestVO.setMonitorPort(System.getProperty("muxer.port"));
		reportRequestVO.setBusinessPort(System.getProperty("muxer.port"));		
		reportRequestVO.setHttpsBusinessPort(System.getProperty("muxer.securePort"));
		
		// Zero duration days means no expiration is set. Otherwise days are turned into
		// milliseconds with long arithmetic and added to the start date, for example 30 days adds
		// 2,592,000,000 ms.
		if(Config.getLInfo().getDurationDays() != 0){
			Long tmp = Config.getLInfo().getDurationDays()*86400L*1000L + Config.getLInfo().getDatefrom().getTime();
			reportRequestVO.setLicenseExpiration(sdf.format(new Date(tmp)));
		}
	}
	
	private static void log(String mess){
		System.out.println(mess);
	}
	
	private static void error(String mess){
		System.err.println(mess);
	}
	
	///active	
	private static boolean reportActive(){
		
		boolean needActive = true;
		try{
			// If the stored encrypted ID decodes without an exception, the installation counts as
			// already active and no network call is made.
			AESUtils.decodeAesBase64ToString(ENCRYPID);//test isactive or not
			needActive = false;
		}catch(Exception e){
			needActive = true;
		}
		
		if(!needActive)
			return true;
		
		
		String result = createReportRequest(ReportEventType.ACTIVE,true);
		OutputStream outStream = null;
		Socket socket = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		String encrypID = null;
		
		try{
			log("activate starting...");						
			if (VMOptions.getDebug())
				log(result);
			
			// The read loop below ends only at end of stream; the request's Connection: close
			// header and the socket read timeout bound how long it waits.
			socket = buildSocket(REPORT_TIMEOUT);			
			out = new BufferedOutputStream(socket.getOutputStream());
			
			in = new BufferedInputStream(socket.getInputStream());
            out.write(result.getBytes());
            out.flush();
           
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();  
            byte[] buffer = new byte[1000];  
            int len = -1;  
            while ((len = in.read(buffer)) != -1) {  
            	bytesOut.write(buffer, 0, len);
            }  
            byte[] response = bytesOut.toByteArray();
            byte[] respBuffer0 = analyseAgentResponse(response);
            // The response body is the new encrypted ID; decoding it gives the plain ID, and both
            // replace the in-memory values used by later reports.
            encrypID = new String(respBuffer0);
            
            
            String id = AESUtils.decodeAesBase64ToString(encrypID);
            ID = id;
            ENCRYPID = encrypID;
            // Persisting both keys lets the next start pass the decode check above and skip
            // activation.
            if(FROMFILE && PROFILE!=null){
            	outStream = new FileOutputStream(PROFILE);
				pro.setProperty(ID_NAME,id);
				pro.setProperty(EncrypID_NAME, encrypID);
            	pro.store(outStream, "");
            }
            
            log("activate finish...");		
            return true;			
            
		}catch(IOException io){
			
            // Any I/O failure, from connecting through saving the properties file, ends up here
            // and leads to false.
            log("activate error...server maybe not started:"+IP+":"+PORT+URLCTX);
		}catch(Exception ex){
			if(encrypID != null)
				error("activate error..."+encrypID);
			else
				error("activate error..."+ex.getMessage());
		}finally{
			if(in != null){
				try{
					in.close();	
					}catch(IOException e){
					}
			}

			if(out != null){
				try{out.close();	}catch(IOException e){
				}
			}
			
			if(socket != null){
				try{socket.close();	}catch(IOException e){
				}
			}
			
			if(outStream != null){
				try{
					outStream.close();	}catch(IOException e){
				}
			}
		}
		
		return false;
	}
	
	
	/*
	 * get report license
	 */
	private static boolean reportLicense(String licV,String edition,File file){
		
		String result = createGetLicenseRequest(licV,edition,file);
		OutputStream outStream = null;
		Socket socket = null;
		BufferedOutputStream out = null;
		BufferedInputStream in = null;
		
		try{
			log("getLicense starting...");						
			if (VMOptions.getDebug())
				log(result);
			
			socket = buildSocket(REPORT_TIMEOUT);			
			out = new BufferedOutputStream(socket.getOutputStream());
			in = new BufferedInputStream(socket.getInputStream());
            out.write(result.getBytes());
            out.flush();
           
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();  
            // Larger buffer than in reportActive; the loop still collects the whole reply, so size
            // affects only the number of reads.
            byte[] buffer = new byte[8192];  
            int len = -1;  
            while ((len = in.read(buffer)) != -1) {  
            	bytesOut.write(buffer, 0, len);
            }  
            byte[] response = bytesOut.toByteArray();
            byte[] respBuffer0 = analyseAgentResponse(response);
            String licContent = new String(respBuffer0);
            
            String content = AESUtils.decodeAesBase64ToString(licContent);
            
            // Target file choice: an existing given file is used as is; otherwise, if a config
            // file is known, the given file name (or license.xml) goes in its directory. Otherwise
            // an absolute given path is used, or else the name goes in com.fensalor.home.
            if(file!= null && file.exists()){
           	 ;
            }else if(PROFILE!=null){
            	file = new File(PROFILE.getParentFile(),file==null?"license.xml":file.getName());
            }else if(file!= null && file.isAbsolute()){
            	 ;
            }else{
            	String home = System.getProperty("com.fensalor.home");
            	file = new File(home, file==null?"license.xml":file.getName());
            }

            outStream = new FileOutputStream(file);
            outStream.write(content.getBytes("UTF-8"));
			outStream.close();
			
            // Writes licGet=false to the config file so a later start does not fetch again; the
            // in-memory LICGET flag is left unchanged.
            if(FROMFILE  && PROFILE!=null &&  LICGET){
            	outStream = new FileOutputStream(PROFILE);
            	pro.setProperty("licGet", "false");
            	pro.store(outStream, "");
            }
            
            log("getLicense finish...");		
            return true;			
		}catch(IOException io){
			
            log("getLicense error...server maybe not started:"+IP+":"+PORT+URLCTX);
		}catch(Exception ex){
			error("getLicense error..."+ex.getMessage());
		}finally{
			if(in != null){
				try{in.close();	}catch(IOException e){
				}
			}

			if(out != null){
				try{out.close();	}catch(IOException e){
				}
			}
			
			if(socket != null){
				try{socket.close();	}catch(IOException e){
				}
			}
			
			if(outStream != null){
				try{outStream.close();	}catch(IOException e){
				}
			}
		}
		
		return false;
		
		
		
	}
	
	////report start
	private static void reportStartup(){	
	}
	
	private static void reportHeartBeat(){		
		// reportStart is read only by this task, which runs on the single scheduler thread, so the
		// first run sends STARTUP and every later run sends HEARTBEAT.
		Runnable command = new Runnable(){
			boolean reportStart = true;
			public void run() {
				if (reportStart) {
					reportEvent(ReportEventType.STARTUP);
					reportStart = false;
				} else {
					reportEvent(ReportEventType.HEARTBEAT);
				}
			}
		};
		
		// Zero initial delay sends STARTUP at once; heartbeats then follow every REPORT_INTERVAL
		// minutes until reportShutDown stops the executor.
		ses.scheduleAtFixedRate(command,0,REPORT_INTERVAL,TimeUnit.MINUTES);
	}
	
	/**
	 * Sends and closes without reading any reply; failures are only logged, so a missing server
	 * never interrupts the caller.
	 */
	private static void reportEvent(ReportEventType eventType){
		String result = createReportRequest(eventType,false);
		Socket socket = null;
		BufferedOutputStream out = null;
		
		
		try{
			
			if (VMOptions.getDebug())
				log(result);
			
			socket = buildSocket(REPORT_TIMEOUT);			
			out = new BufferedOutputStream(socket.getOutputStream());
            out.write(result.getBytes());
            out.flush();
		}catch(Exception ex){
			error("reportEvent error:"+ex.getMessage());
		}finally{
			if(out != null){
				try{out.close();	}catch(IOException e){
				}
			}
			
			if(socket != null){
				try{socket.close();	}catch(IOException e){
				}
			}
		}
	}
	
	
	private static Socket buildSocket(int timeout) throws IOException {
		Socket socket = new Socket();
		InetSocketAddress address = new InetSocketAddress(IP,PORT);
		// The timeout is in seconds and is used for both connect and read, for example 5 gives
		// 5000 ms each.
		socket.connect(address,timeout*1000);
		socket.setSoTimeout(timeout*1000);
		
		return socket;
	}
	
	private static String createGetLicenseRequest(String licV,String edition,File file) {
		String encry_reqData = "";
		try {
			// Each field is encoded separately with AESUtils; edition and EncrypID are left out
			// when null. If encoding throws, the body stays empty but the request is still built
			// and sent.
			StringBuffer  reqData  = new StringBuffer("licenseVer=").append(AESUtils.encodeToAesBase64(licV))
					.append(edition!=null?"&edition="+ AESUtils.encodeToAesBase64(edition):"")
					.append(ENCRYPID!=null?"&EncrypID="+ AESUtils.encodeToAesBase64(ENCRYPID):"");
			
			
			encry_reqData = reqData.toString();
		}catch(Exception e){
			error(e.getMessage());
		}
		String result = makeHttpMessage(ReportEventType.GETLICENSE.getURL(),encry_reqData,"x-www-form-urlencoded");
		return result;
	}
	
	private static String createReportRequest(ReportEventType eventType,boolean all) {
		reportRequestVO.setProductID(ID);
		reportRequestVO.setEventType(eventType.getName());
		reportRequestVO.setEventTime(System.currentTimeMillis());
		reportRequestVO.setSurvivalTime(System.currentTimeMillis()-STARTTIME);
		
		String reqData = "";
		if(REPORT_MODE.equals(REPORT_MODE_FULL) || all){
			reqData = reportRequestVO.toJson();
		}else{
			reqData = reportRequestVO.toSimpleJson();
		}
		
		String encry_reqData = "";
		try{
			encry_reqData = AESUtils.encodeToAesBase64(reqData);
		}catch(Exception e){
			error(e.getMessage());
		}
		// The encoded payload is wrapped in quotes so the JSON body is a single string literal; if
		// encoding failed, the body is just "".
		String result = makeHttpMessage(eventType.getURL(),"\""+encry_reqData+"\"","json");
		return result;
	}
	
	private static String makeHttpMessage(String action,String content,String contentType){
		StringBuilder reqMsg = new StringBuilder();		
		// URLCTX is the path prefix, for example URLCTX "/svc" and action "/report" give "POST
		// /svc/report HTTP/1.1".
		reqMsg.append("POST ").append(URLCTX+action).append(" HTTP/1.1").append("\r\n");
		reqMsg.append("Cache-Control: no-cache").append("\r\n");
		reqMsg.append("Pragma: no-cache").append("\r\n");
		reqMsg.append("User-Agent: JavaSocket/Fensalor").append("\r\n");
		reqMsg.append("Host: ").append(IP).append(":").append(PORT).append("\r\n");
		reqMsg.append("Accept: text/html").append("\r\n");
		// Asks the server to close the connection after replying, which lets the read loops in
		// reportActive and reportLicense end at end of stream.
		reqMsg.append("Connection: close").append("\r\n");
		reqMsg.append("Content-Type: application/").append(contentType).append("; charset=").append("UTF-8").append("\r\n");
		// Counted in bytes of the default-charset encoding, matching how the body is written by
		// result.getBytes().
		reqMsg.append("Content-Length: ").append(content.getBytes().length).append("\r\n");
		reqMsg.append("\r\n");
		reqMsg.append(content);
		return reqMsg.toString();
	}
	
	private static byte[] analyseAgentResponse(byte[] buffers) {
				
		int count = buffers.length;
		int resLen = 0;
		String str = "";
		
		
		int pos = 0;
		int len = 0;
		int off = pos;
		// Scans header lines ended by CRLF or a bare LF, building each line from bytes
		// off..off+len. It stops right after the first empty line, leaving pos at the start of the
		// body.
		while (pos < count) {
			
			if (buffers[pos] == 13 ) {
				
				if ((pos + 1 < count) && (buffers[pos + 1] == 10))
					pos++;
				
				pos++;
				str = new String(buffers, 0, off, len);
				
				if(str.indexOf("Content-Length:") > -1 ){
					// "Content-Length:" has 15 characters, so a line "Content-Length: 12" gives "
					// 12", trimmed to 12.
					resLen = Integer.parseInt(str.substring(15).trim());
				}
					
				off = pos;
				len = 0;
				
				//empty line
				if("".equals(str))
					break;
				
			}else if(buffers[pos] == 10){
				pos++;
			// "\n" only		
				str = new String(buffers, 0, off, len);
				
				if(str.indexOf("Content-Length:") > -1 )
					resLen = Integer.parseInt(str.substring(15).trim());
					
				off = pos;
				len = 0;
				
				//empty line
				if("".equals(str))
					break;
			}else{
				pos++;
				len++;
			}
		}
		
		// Rejects a length larger than the bytes after the headers; with no Content-Length header
		// resLen stays 0 and an empty body is returned.
		if (resLen < 0 || resLen > count - pos) {
			throw new IllegalStateException("invalid Content-Length: " + resLen);
		}
		byte[] respBuffer = new byte[resLen];
		System.arraycopy(buffers,pos,respBuffer,0,resLen);
		return respBuffer;
	}
		
	private static String getIPs(){
		StringBuffer ipList = new StringBuffer();
		try{
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			boolean first = true;
			while(all.hasMoreElements()){
				NetworkInterface nw = all.nextElement();
				
				// Skips loopback interfaces, interfaces that are down, and interfaces without a
				// hardware address.
				if(nw.isLoopback() || !nw.isUp()){					
					continue;
				}
				
				byte[] mac = nw.getHardwareAddress();
				if(mac == null){					
					continue;
				}
				
			    Enumeration<InetAddress> iparray = nw.getInetAddresses();
			    
			    while(iparray.hasMoreElements()){
			    	InetAddress addr = iparray.nextElement();
			    	String testaddr = addr.getHostAddress();
			    	
			    	if(addr.isLoopbackAddress() || addr.isAnyLocalAddress()|| addr.isMulticastAddress()  || testaddr.endsWith(".1")){
			    		continue;
			    	}
			    	
			    	if(!first){
			    		ipList.append(",");
			    	}else{
			    		first = false;
			    	}
			    	ipList.append(testaddr);
			    	
			    }
			}
		}catch(SocketException e){
			error(e.getMessage());
		}
		
		return ipList.toString();
	}
	
}

/*
 * Answers port questions on Windows by running "netstat -ano" afresh on each call and parsing the
 * table with NetstatParser. The parser finds the header line, records where each column title
 * starts, and reads every later row by taking text from each offset up to the next space. The
 * queries scan the rows for a matching local port. isUsing accepts any state, and isListen needs
 * exactly LISTENING. getPidByPort compares LISTENING ignoring case and returns that row's PID.
 */
package com.fensalor.tools.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WinNetstat implements Netstat {

    private CommandUtil util = CommandUtil.newInstance();

    @Override
    public boolean isListen(int port) {
		try {
			NetstatParser parser = executeNetstat();
			for (Iterator iterator = parser.getNetstatLines().iterator(); iterator
					.hasNext();) {
				NetstatLine line = (NetstatLine) iterator.next();
				if (line.getLocalPort() == port) {
					if ("LISTENING".equals(line.getState())) {
						return true;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
    
    public boolean isUsing(int port){
    	try {
			NetstatParser parser = executeNetstat();
			for (Iterator iterator = parser.getNetstatLines().iterator(); iterator
					.hasNext();) {
				NetstatLine line = (NetstatLine) iterator.next();
				if (line.getLocalPort() == port) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
    }

    /**
     * The rows are read right after execute returns, so they hold whatever lines the parser had
     * received by then.
     */
    private NetstatParser executeNetstat() throws IOException {
		NetstatParser parser = new NetstatParser();
		util.execute("netstat -ano", null, null, false, parser);
		return parser;
	}

	@Override
	public String getPidByPort(int port) {
    	try {
			NetstatParser parser = executeNetstat();
			for (Iterator iterator = parser.getNetstatLines().iterator(); iterator
					.hasNext();) {
				NetstatLine line = (NetstatLine) iterator.next();
				if (line.getLocalPort() == port) {
					if("LISTENING".equalsIgnoreCase(line.getState())){
						return line.getPid();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
    
	static  class NetstatParser extends CommandExecListenerAdapter{
		
		private static Pattern titlePattern = Pattern.compile(".*(Proto).+(Local Address).+(Foreign Address).+(State).+(PID).*");
		
		List<NetstatLine> netstatLines = new ArrayList<NetstatLine>();
		
		/**
		 * Set once the header is seen; rows before it are ignored. endParser is set by the first
		 * blank row after the header or by the end of output, and no later line is parsed.
		 */
		private boolean beignParser;
		
		private boolean endParser;

		private int protoIndex=-1;
		
		private int localAddrIndex=-1;
		
		private int foreignAddrIndex=-1;
		
		private int stateIndex=-1;
		
		private int pidIndex=-1;
		
		
		@Override
		public void newInputStreamLine(String line) {
			if (endParser) {
				return;
			}
			// Header and rows are both trimmed, so column offsets count from the first non-blank
			// character of each.
			line = line.trim();
			// 1. 开始解析
			if (!beignParser) {
				Matcher matcher = titlePattern.matcher(line);
				if (matcher.matches()) {
					markKeyIndex(line);
					beignParser = true;
				}
			} else {
				if (line.equals("")) {
					endParser = true;
				} else {
					try {
						NetstatLine netstatLine = parseLine(line);
						netstatLines.add(netstatLine);
					} catch (RuntimeException e) {
						// Rows whose fields do not line up with the header columns are skipped.
					}
				}
			}

	
		}

		private NetstatLine parseLine(String line) {
			char[] chs = line.toCharArray();
			String proto = findSeriesString(chs, protoIndex);
			String localAddrAndPort = findSeriesString(chs, localAddrIndex);
			String foreignAddrAndPort = findSeriesString(chs, foreignAddrIndex);
			String state = findSeriesString(chs, stateIndex);
			String pid = findSeriesString(chs, pidIndex);
			return createLine(proto, localAddrAndPort,
					foreignAddrAndPort, state, pid);
		}

		private NetstatLine createLine(String proto, String localAddrAndPort,
				String foreignAddrAndPort, String state, String pid) {
			NetstatLine netstatLine = new NetstatLine();
			netstatLine.setProto(proto);
			netstatLine.setState(state);
			netstatLine.setPid(pid);
			
			// Splitting at the last colon keeps IPv6 forms whole: "[::]:445" gives the address
			// "[::]" and the port 445. A value with no colon or a non-numeric port throws, and the
			// caller drops the row.
			int index = localAddrAndPort.lastIndexOf(":");
			String address = localAddrAndPort.substring(0, index);
			String port = localAddrAndPort.substring(index+1, localAddrAndPort.length());
			netstatLine.setLocalAddr(address);
			// "*", as in "*:*", stands for any port and is stored as -1.
			if("*".equals(port)){
				netstatLine.setLocalPort(-1);//任意端口
			}else{
				netstatLine.setLocalPort(Integer.valueOf(port));
			}
			
			int index2 = foreignAddrAndPort.lastIndexOf(":");
			String address2 = foreignAddrAndPort.substring(0, index2);
			String port2 = foreignAddrAndPort.substring(index2+1, foreignAddrAndPort.length());
			netstatLine.setForeignAddr(address2);
			if("*".equals(port2)){
				netstatLine.setForeignPort(-1);//任意端口
			}else{
				netstatLine.setForeignPort(Integer.valueOf(port2));
			}
			return netstatLine;
		}

		private String findSeriesString(char[] chs, int startIndex) {
			StringBuilder sb = new StringBuilder();
			for (int i = startIndex; i < chs.length; i++) {
				// Character.isSpaceChar is true for space separators but not for tabs; a start
				// offset past the row's end yields an empty string.
				if (Character.isSpaceChar(chs[i])) {
					break;
				}
				sb.append(chs[i]);
			}
			return sb.toString();
		}
		
		@Override
		public void inputStreamEnd() {
			this.endParser=true;
		}

		private void markKeyIndex(String line) {
			 protoIndex = line.indexOf("Proto");
			 localAddrIndex = line.indexOf("Local Address");
			 foreignAddrIndex = line.indexOf("Foreign Address");
			 stateIndex = line.indexOf("State");
			 pidIndex = line.indexOf("PID");
		}

		public List<NetstatLine> getNetstatLines() {
			return netstatLines;
		}

	}

}

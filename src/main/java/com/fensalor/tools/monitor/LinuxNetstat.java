/*
 * Answers port questions on Linux by running netstat -nlp through a small generated sh script and
 * parsing its output with NetstatParser. The parser waits for the header row and records where the
 * Proto, Local Address, Foreign Address, State and PID titles start. It then cuts each following
 * row at those offsets until a blank line, a line starting with "Active", or the end of the
 * stream. isListen, isUsing and getPidByPort each run netstat afresh and scan the parsed rows, and
 * an IOException is printed and treated as no match.
 */
package com.fensalor.tools.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinuxNetstat implements Netstat {

	private CommandUtil util = CommandUtil.newInstance();
	
	private static String LINE_SEPARATOR = SystemProperties.getInstance().getLineSeparator();
	@Override
	public boolean isListen(int port) {
		try {
			NetstatParser parser = executeNetstat();
			for(NetstatLine line : parser.getNetstatLines()) {
				// isListen also requires the LISTEN state; isUsing below accepts a row in any
				// state.
				if(line.getLocalPort() == port && "LISTEN".equals(line.getState())) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean isUsing(int port) {
		try {
			NetstatParser parser = executeNetstat();
			for(NetstatLine line : parser.getNetstatLines()) {
				if(line.getLocalPort() == port ) {
					return true;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	private NetstatParser executeNetstat() throws IOException {
		NetstatParser parser = new NetstatParser();
		StringBuilder sb = new StringBuilder();
		sb.append("#! /bin/sh"+LINE_SEPARATOR);
		// The English locale keeps the header titles, "LISTEN" and "Active" in the words that
		// titlePattern and the parser compare against.
		sb.append("export LANG=en_US "+LINE_SEPARATOR);//设置为英文环境
		// 获取计算机上各种网络连接和网络接口的状态
		sb.append("netstat -nlp"+LINE_SEPARATOR);
		// The parser is handed over as the output listener, so its callbacks fill netstatLines
		// before it is returned.
		util.executeCmd(sb.toString(), null, null, parser);
		return parser;
	}

	@Override
	public String getPidByPort(int port) {
		try {
			NetstatParser parser = executeNetstat();
			for(NetstatLine line : parser.getNetstatLines()) {
				if(line.getLocalPort() == port) {
					// Returns the first row with that local port in any state. The pid is cut at
					// '/', so "1234/java" gives "1234".
					return line.getPid();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static void main(String[] args){
		Netstat stat = new LinuxNetstat();
		// Port 6888 is checked when no argument is given.
		int port = 6888;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		System.out.println(stat.isListen(port));
	}

	static class NetstatParser extends CommandExecListenerAdapter {

		/**
		 * The header must contain all five titles in this order to start parsing.
		 */
		private static Pattern titlePattern = Pattern.compile(".*(Proto).+(Local Address).+(Foreign Address).+(State).+(PID).*");

		List<NetstatLine> netstatLines = new ArrayList<NetstatLine>();

		private boolean beignParser;

		private boolean endParser;

		private int protoIndex = -1;
		private int localAddrIndex = -1;
		private int foreignAddrIndex  = -1;
		private int stateIndex = -1;
		private int pidIndex = -1;
		@Override
		public void newInputStreamLine(String line) {
			// Once the end is reached, every later line is ignored, including further tables in
			// the output.
			if(endParser) return;

			// The header is also trimmed before markKeyIndex takes its offsets, so rows must be
			// trimmed the same way to line up.
			line = line.trim();

			if(!beignParser) {
				Matcher matcher = titlePattern.matcher(line);
				if(matcher.matches()) {
					markKeyIndex(line);
					beignParser = true;
				}
			} else {
				// 通过遇到空行，或者以"Active"字符串开头的行结束解析
				if(line.equals("") || line.startsWith("Active")) {
					endParser = true;
				} else {
					NetstatLine netstatLine = parseLine(line);
					netstatLines.add(netstatLine);
				}

			}
		}

		/**
		 * Each field is read from the offset where its title starts in the header, which relies on
		 * netstat padding each column to start under its title.
		 */
		private NetstatLine parseLine(String line) {
			char[] chs = line.toCharArray();
			// Proto
			String proto = findSeriesString(chs,protoIndex);
			// Local Address
			String localAddrAndPort = findSeriesString(chs,localAddrIndex);
			// Foreign Address
			String foreignAddrAndPort = findSeriesString(chs, foreignAddrIndex);
			// state
			String state = findSeriesString(chs,stateIndex);
			// pid
			String pid = findSeriesString(chs, pidIndex);

			return createLine(proto,localAddrAndPort,foreignAddrAndPort,state,pid);
		}
		private NetstatLine createLine(String proto, String localAddrAndPort,
				String foreignAddrAndPort, String state, String pid) {
			NetstatLine netstatLine = new NetstatLine();
			netstatLine.setProto(proto);
			netstatLine.setState(state);
			netstatLine.setPid(pid);
			// 解析Local Address and Port
			int lastColonIndex = localAddrAndPort.lastIndexOf(":");
			String localAddr = localAddrAndPort.substring(0,lastColonIndex);
			String localPort = localAddrAndPort.substring(lastColonIndex+1);

			netstatLine.setLocalAddr(localAddr);
			if("*".equals(localPort)) {
				netstatLine.setLocalPort(-1);
			} else {
				netstatLine.setLocalPort(Integer.valueOf(localPort));
			}
			// 解析 Foreign Address and Port
			int lastColonIndex2 = foreignAddrAndPort.lastIndexOf(":");
			String foreignddr = foreignAddrAndPort.substring(0,lastColonIndex2);
			String foreignPort = foreignAddrAndPort.substring(lastColonIndex2+1);

			netstatLine.setForeignAddr(foreignddr);
			if("*".equals(foreignPort)) {
				netstatLine.setForeignPort(-1);
			} else {
				netstatLine.setForeignPort(Integer.valueOf(foreignPort));
			}
			return netstatLine;
		}
		/**
		 * Collects characters from startIndex until a space character, a '/' or the end of the
		 * row. A startIndex past the row's end returns "".
		 */
		private String findSeriesString(char[] chs,int startIndex) {
			StringBuilder sb = new StringBuilder();
			for(int i=startIndex;i<chs.length&&!Character.isSpaceChar(chs[i])&& chs[i]!='/';i++) {
				sb.append(chs[i]);
			}
			return sb.toString();
		}
		@Override
		public void inputStreamEnd() {
			endParser = true;

		}
		/**
		 * indexOf takes the first occurrence of each title in the trimmed header.
		 */
		private void markKeyIndex(String line) {
			this.protoIndex = line.indexOf("Proto");
			this.localAddrIndex = line.indexOf("Local Address");
			this.foreignAddrIndex = line.indexOf("Foreign Address");
			this.stateIndex = line.indexOf("State");
			this.pidIndex = line.indexOf("PID");
		}
		/**
		 * Returns the parser's own list, with rows in output order.
		 */
		public List<NetstatLine> getNetstatLines() {
			return netstatLines;
		}

	}

}

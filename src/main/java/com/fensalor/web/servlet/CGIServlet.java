/*
 * Runs an external program for each GET, POST, PUT or DELETE request and turns its output into the
 * HTTP response. doService walks the request path back to the first segment that maps to a real
 * file, builds the command line and a CGI environment, and starts the process. processCGIRequest
 * feeds it the request body while two helper threads drain stdout and stderr. OutputRumper parses
 * CGI headers, including a raw HTTP status line, into the response and copies the body, and
 * reports a parse error or redirect target for the request thread to act on once it has joined.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.Utils;
import com.fensalor.web.resources.Resources;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Invokes CGI program.
 */
public class CGIServlet extends HttpServlet {
    /**
     * Optional command template from the "command" init parameter; its first "$1" is replaced by
     * the script's file path.
     */
    private String commandArg = null;

    public void init(ServletConfig conf) throws ServletException {
	super.init(conf);
	commandArg = conf.getInitParameter("command");
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse res)
	throws ServletException, IOException
    {
	doService(req, res);
    }

    protected void doService(HttpServletRequest request, 
			     HttpServletResponse response)
	throws ServletException, IOException
    {
	/* Get servlet and path info */
	String path = request.getServletPath();
	if (request.getPathInfo() != null)
	    path += request.getPathInfo();
	String scriptName = path;
	String scriptPath;
	// Strips trailing segments until one maps to a file. Example: /cgi-bin/foo.cgi/a/b is not a
	// file, /cgi-bin/foo.cgi/a is not either, /cgi-bin/foo.cgi is, so scriptName becomes
	// /cgi-bin/foo.cgi.
	for (;;) {
	    /* Translate to get a local file path */
	    scriptPath = getServletContext().getRealPath(scriptName);
	    if (scriptPath == null) {
		/* The file is not exist */
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	    }
	    
	    /* If the path is a file, we break the loop */
	    if (new File(scriptPath).isFile())
		break;
	    
	    /* Get its parent */
	    int pos;
	    // Running out of slashes means no prefix of the path is a file.
	    if ((pos = scriptName.lastIndexOf('/')) == -1) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	    }
	    scriptName = scriptName.substring(0, pos);
	}

	// The remainder after the script, "/a/b" in the example above, becomes PATH_INFO.
	String pathInfo = path.substring(scriptName.length());
	
	/* Prepare command line and environment */
	String[] commandLine;
	if (commandArg == null)
	    commandLine = new String[] { scriptPath };
	else {
	    // Tokens split on whitespace, and only the first "$1" across all tokens is replaced: "perl
	    // -w $1" becomes perl, -w, and the script path.
	    StringTokenizer st = new StringTokenizer(commandArg);
	    commandLine = new String[st.countTokens()];
	    boolean replaced = false;
	    for (int i = 0; i < commandLine.length; i++) {
		String token = st.nextToken();
		int pos = replaced ? -1 : token.indexOf("$1");
		if (pos >= 0) {
		    token = token.substring(0, pos) + scriptPath
			+ token.substring(pos + 2);
		    replaced = true;
		}
		commandLine[i] = token;
	    }
	}

	/* Execute the command */
	Process process;
	try {
	    String[] envVars = getCGIEnv(request, scriptPath, scriptName, pathInfo);
	    // The array given to exec becomes the child's whole environment, so the child sees only
	    // the variables built by getCGIEnv.
	    process = Runtime.getRuntime().exec(commandLine, envVars);
	}
	catch (IOException e) {
	    String msg = Resources._T(Resources.CGI_ERROR, scriptName);
	    getServletContext().log(msg, e);
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
	    return;
	}
	try {
	    processCGIRequest(process, request, response);
	}
	finally {
	    // Ends the child even if relaying its output throws, so it is not left running.
	    process.destroy();
	}
    }

    /**
     * Both reader threads start before the body is written, so the child can keep emitting output
     * while it is still being fed input.
     */
    private void processCGIRequest(Process process, 
				   HttpServletRequest request,
				   HttpServletResponse response) 
	throws IOException
    {
	OutputStream stdin = process.getOutputStream();
	DataInputStream stdout = new DataInputStream(process.getInputStream());
	InputStream stderr = process.getErrorStream();
	
	/* Start the stdout rumper */
	OutputRumper outRumper = new OutputRumper(stdout, response);
	outRumper.start();
	
	/* Start the stderr rumper */
	ErrorRumper errRumper = new ErrorRumper(stderr);
	errRumper.start();

	/* Write POST data to script's stdin */
	try {
	    // Only POST and PUT bodies are forwarded; other methods give the child an empty stdin.
	    if ("POST".equals(request.getMethod())
		|| "PUT".equals(request.getMethod())) {	    
		InputStream reqIn = request.getInputStream();
		int c;
		while ((c = reqIn.read()) != -1)
		    stdin.write(c);
	    }
	}
	finally {
	    // Closing stdin lets the child see end of input; without it a script reading until EOF
	    // would wait.
	    stdin.close();
	}

	/* Wait the output rumper */
	try {
	    // Only the output thread is joined; its error and location fields are read after join,
	    // which makes its writes visible here.
	    outRumper.join();
	} 
	catch (InterruptedException e) {}
	finally {
	    stdout.close();
	    stderr.close();
	}

	/* Send the error message */
	if (outRumper.error != null) {
	    getServletContext().log(outRumper.error);
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
			       outRumper.error);
	}
	else if (outRumper.location != null)
	    response.sendRedirect(outRumper.location);
    }

    /**
     * Read response from CGI script and return to client
     */
    class OutputRumper extends Thread {
	/**
	 * Wrapped in DataInputStream so header lines can be read with readLine before the body is
	 * copied as raw bytes.
	 */
	DataInputStream in;
	OutputStream out;
	HttpServletResponse response;
	/**
	 * Set by run when the script's response cannot be parsed; read only after join.
	 */
	String error = null;
	/**
	 * Set by run on a Location header; read only after join, which then redirects the client.
	 */
	String location = null;
	
	OutputRumper(DataInputStream in, HttpServletResponse response) 
	    throws IOException
	{       
	    this.in = in;
	    // Obtained in the constructor, so IOException surfaces on the request thread before the
	    // thread starts.
	    out = response.getOutputStream();
	    this.response = response;
	}

	public void run() {
	    try { 
		/* Read the first line if NPH response */
		String line = in.readLine();

		// A first line such as "HTTP/1.0 404 Not Found" sets the status from its second token,
		// 404; a missing or non-numeric token records an error and stops.
		if (line != null && line.startsWith("HTTP/")) {
		    try {
			StringTokenizer st = new StringTokenizer(line);
			st.nextToken();
			String s1 = st.nextToken();
			response.setStatus(Integer.parseInt(s1));
		    }
		    catch (Exception e) {
		       error = Resources._T(Resources.CGI_BAD_NPH_RESPONSE, line); 
		       return;
		    }

		    line = in.readLine();
		}

		/* Read headers from cgi */
		while (line != null
		       && line.length() != 0
		       && !line.equals("\n")
		       && !line.equals("\r")
		       && !line.equals("\r\n"))  {
		    // Any header line without a colon aborts the response with an error.
		    int colon = line.indexOf(":");
		    if (colon == -1) {
			error = Resources._T(Resources.CGI_BAD_RESPONSE, line);
			return;
		    }
		    String name = line.substring(0, colon).trim();
		    String value = line.substring(colon + 1).trim();		    		    
		    // "Status: 302 Found" sets status 302 from the first token of the value.
		    if (name.equalsIgnoreCase("Status")) {
			try {
			    StringTokenizer st = new StringTokenizer(value);
			    String s = st.nextToken();
			    response.setStatus(Integer.parseInt(s));
			}
			catch (Exception e) {
			   error = Resources._T(Resources.CGI_BAD_RESPONSE, line); 
			   return;
			}
		    }
		    else if (name.equalsIgnoreCase("Content-Type"))
			response.setContentType(value);
		    else if (name.equalsIgnoreCase("Content-Length"))
			response.setContentLength(Integer.parseInt(value));
		    else if (name.equalsIgnoreCase("Location")) {
			// Returns at once, so headers and body after Location are not relayed.
			location = value;
			return;
		    }
		    else
			response.addHeader(name, value);

		    line = in.readLine();
		}

		ByteBufferManager bmgr = ByteBufferManager.getManager();
		byte[] buf = bmgr.allocBuffer();
		try {
		    int count;
		    while ((count = in.read(buf)) != -1) {
			out.write(buf, 0, count);
			// Flushes whenever no more bytes are ready, so output a script emits in pieces reaches
			// the client without waiting for the buffer to fill.
			if (in.available() == 0)
			    out.flush();
		    }
		}
		finally {
		    // The pooled buffer goes back to the manager even when a write fails.
		    bmgr.freeBuffer(buf);
		}
	    } 
	    catch (IOException e) {
		// I/O failures are only logged, so error stays null and no error status is sent for them.
		getServletContext().log
		    (Resources._T(Resources.CGI_IO_ERROR), e);
	    }
	}
    } // End of OutputRumper

    /**
     * Write error from cgi to log file
     */
    class ErrorRumper extends Thread {
	InputStream err;

	ErrorRumper(InputStream err) {
	    this.err = err;
	}

	/**
	 * Gathers the whole stderr output and logs it as one entry once the stream ends; empty output
	 * is not logged.
	 */
	public void run() {
	    try {
		ByteArrayOutputStream msgout = new ByteArrayOutputStream();
		int c;
		while ((c = err.read()) != -1)
		    msgout.write(c);
		
		if (msgout.size() != 0) 
		    getServletContext().log(msgout.toString());
	    } 
	    catch (IOException e) {}
	}
    } // End of ErrorRumper

    /**
     * Builds "NAME=value" strings; entries whose value is null, or -1 for numbers, are left out.
     */
    private String[] getCGIEnv(HttpServletRequest request, String scriptPath, 
			       String scriptName, String pathInfo) 
    {
	List<String> env = Utils.newList();

	// PATH for the child is taken from the JVM's java.library.path property.
	addEnv(env, "PATH=", System.getProperty("java.library.path"));
	addEnv(env, "SERVER_SOFTWARE=", getServletContext().getServerInfo());
	addEnv(env, "SERVER_NAME=", request.getServerName());
	addEnv(env, "GATEWAY_INTERFACE=", "CGI/1.1");
	addEnv(env, "SERVER_PROTOCOL=", request.getProtocol());
	addEnv(env, "SERVER_PORT=", request.getServerPort());
	addEnv(env, "REQUEST_URI=", Utils.urlDecode(request.getRequestURI()));
	addEnv(env, "REQUEST_METHOD=", request.getMethod());
	// PATH_INFO and PATH_TRANSLATED appear only when the request path runs past the script.
	if (pathInfo != null && pathInfo.length() != 0) {
	    addEnv(env, "PATH_INFO=", pathInfo);
	    addEnv(env, "PATH_TRANSLATED=", getServletContext().getRealPath(pathInfo));
	}
	addEnv(env, "SCRIPT_NAME=", scriptName);
	addEnv(env, "SCRIPT_FILENAME=", scriptPath);
	addEnv(env, "DOCUMENT_ROOT=", getServletContext().getRealPath("/"));
	addEnv(env, "QUERY_STRING=", request.getQueryString());
	addEnv(env, "REMOTE_HOST=", request.getRemoteHost());
	addEnv(env, "REMOTE_ADDR=", request.getRemoteAddr());
	addEnv(env, "REMOTE_USER=", request.getRemoteUser());
	addEnv(env, "AUTH_TYPE=", request.getAuthType());
	addEnv(env, "CONTENT_TYPE=", request.getHeader("Content-Type"));
	addEnv(env, "CONTENT_LENGTH=", request.getContentLength());

	// Each request header is also passed on, e.g. User-Agent becomes HTTP_USER_AGENT.
	Enumeration en = request.getHeaderNames();
	while (en.hasMoreElements()) {
	    String name = (String)en.nextElement();
	    String value = request.getHeader(name);
	    name = name.toUpperCase().replace('-', '_');
	    addEnv(env, "HTTP_" + name + "=", value);
	}

	String[] envVars = new String[env.size()];
	env.toArray(envVars);
	return envVars;
    }

    private static void addEnv(List<String> env, String name, String value) {
	if (value != null)
	    env.add(name + value);
    }

    /**
     * -1 is what getContentLength returns when the length is unknown, so that case adds no
     * CONTENT_LENGTH.
     */
    private static void addEnv(List<String> env, String name, int value) {
	if (value != -1)
	    env.add(name + value);
    }
}

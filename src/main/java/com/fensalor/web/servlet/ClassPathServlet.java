/*
 * Serves files found by a class loader as HTTP responses, keyed by the request's path info. init
 * takes a shared loader from a context attribute or builds one from a class path string, and doGet
 * looks the path up and streams the resource back with a MIME type from the servlet context.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ClassPathServlet extends HttpServlet {
    private ClassLoader loader;

    /**
     * Context attribute name under which a ready-made ClassLoader can be supplied instead of the
     * class path.
     */
    public static final String CLASSLOADER = 
	"com.fensalor.classpath_servlet.classloader";

    public void init(ServletConfig conf) throws ServletException {
	super.init(conf);

	loader = (ClassLoader)getServletContext().getAttribute(CLASSLOADER);
	if (loader == null) {
	    // Falls back to the JVM's own class path when no "classpath" init parameter is set.
	    String s = conf.getInitParameter("classpath");
	    if (s == null)
		s = System.getProperty("java.class.path");
	    URL[] urls = FileUtil.getClassPath(s);
	    // A null parent means lookups go to the bootstrap loader and the listed URLs, not to the
	    // web application's loader.
	    loader = new URLClassLoader(urls, null);
	}
    }	    

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
    {
	URL resource = null;
	String pathInfo = request.getPathInfo();
	if (pathInfo != null) {
	    // Class loader resource names carry no leading slash, so "/com/x/logo.png" is looked up as
	    // "com/x/logo.png"; an empty name gives 404.
	    if (pathInfo.startsWith("/"))
		pathInfo = pathInfo.substring(1);
	    if (pathInfo.length() != 0)
		resource = loader.getResource(pathInfo);
	}
	if (resource == null)
	    response.sendError(HttpServletResponse.SC_NOT_FOUND);
	else
	    sendResource(resource, request, response);
    }

    private void sendResource(URL resource, HttpServletRequest request,
			      HttpServletResponse response)
	throws IOException
    {
	URLConnection conn = resource.openConnection();
	conn.connect();
	int length = conn.getContentLength();
	// Type is taken from the file part of the resource URL; unknown extensions are sent as
	// application/octet-stream.
	String type = getServletContext().getMimeType(resource.getFile());
	if (type == null)
	    type = "application/octet-stream";
	response.setContentLength(length);
	response.setContentType(type);
	// The body is written only for GET; HttpServlet's default HEAD handling also calls doGet,
	// which then sets just the headers.
	if ("GET".equals(request.getMethod())) {
	    InputStream in = conn.getInputStream();
	    ByteBufferManager bmgr = ByteBufferManager.getManager();
	    byte[] buf = bmgr.allocBuffer();
	    try {
		OutputStream out = response.getOutputStream();
		int count;
		while ((count = in.read(buf)) != -1)
		    out.write(buf, 0, count);
	    }
	    finally {
		bmgr.freeBuffer(buf);
		in.close();
	    }
	}
    }
}

/*
 * Resolves clicks on a server-side image map. doGet reads an "x,y" query into a point and opens
 * the map file named by the path. parseMapFile scans its lines in order, collecting a menu of link
 * targets and testing the point against each rect, circle, poly, point and default entry. The
 * outcome is a redirect, a 204 or 500 status, or an HTML menu of all links, which is sent when no
 * point is given or the chosen target is map or menu.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.Utils;

import java.awt.Point;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class ImagemapServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
    {
	Point point;

	// With no query string the point is (0,0), which parseMapFile treats as a request for the
	// menu.
	if (request.getQueryString() == null)
	    point = new Point(0, 0);
	else {
	    // A query "120,45" gives the point (120,45); a missing number or non-numeric text yields
	    // an HTML error page.
	    try {
		point = parsePoint(request.getQueryString());
	    }
	    catch (NoSuchElementException e) {
		sendError(response, "Wrong number of arguments");
		return;
	    }
	    catch (NumberFormatException e) {
		sendError(response, "Bad arguments format");
		return;
	    }
	}

	String file = request.getPathInfo();
	// Without path info the servlet path itself is taken as the map file.
	if (file == null || file.length() == 0)
	    file = request.getServletPath();

	InputStream in = getServletContext().getResourceAsStream(file);
	if (in == null) {
	    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Image map file not found: " + file);
	    return;
	}
		
	try {
	    parseMapFile(request, response, point, in, file);
	}
	finally {
	    in.close();
	}
    }
    
    private void parseMapFile(HttpServletRequest request,
			      HttpServletResponse response, Point point,
			      InputStream in, String file)
	throws IOException
    {
	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	int lineno = 0;
	try {
	    String defaultURL = null;	
	    String closestURL = null;
	    int closestDistanceSquared = Integer.MAX_VALUE;
	    // Menu mode is chosen up front for (0,0) and can also be switched on later by a matching
	    // map or menu target.
	    boolean sendMenu = (point.x == 0 && point.y == 0);
	    StringBuffer menu = new StringBuffer();
	    String baseURL = HttpUtils.getRequestURL(request).toString();
	    baseURL = baseURL.substring(0, baseURL.lastIndexOf('/') + 1);
	    String refererURL = request.getHeader("Referer");
	    if (refererURL == null)
		refererURL = baseURL;
	    for (;;) {
		String line = reader.readLine();
		if (line == null)
		    break; // EOF

		lineno++;
		line = line.trim();

		if (line.length() == 0 || line.charAt(0) == '#') 
		    continue;

		String menuText = null;
		// Quoted text becomes the menu label and is cut out of the line: rect a.html "Home" 0,0
		// 9,9 leaves rect a.html 0,0 9,9 with label Home.
		int start = line.indexOf('"');
		if (start != -1) {
		    int end = line.lastIndexOf('"');
		    if (end - start > 1)
			menuText = line.substring(start + 1, end);
		    line = line.substring(0, start) + line.substring(end + 1);
		}

		// Missing method or URL tokens throw NoSuchElementException, reported below as a bad file
		// format with the line number.
		StringTokenizer st = new StringTokenizer(line);
		String method = st.nextToken();
		String url = st.nextToken();
		boolean match = false;
		
		// A base line changes baseURL only for the lines that follow it.
		if (method.equalsIgnoreCase("base") 
		    || method.equalsIgnoreCase("base_uri")) {
		    baseURL = url;
		    if (!baseURL.endsWith("/"))
			baseURL += '/';
		    continue;
		}

		// Keyword targets are excluded from the menu; every other target is listed whether or not
		// it matches.
		if (!url.equalsIgnoreCase("map") 
		    && !url.equalsIgnoreCase("menu")
		    && !url.equalsIgnoreCase("nocontent")
		    && !url.equalsIgnoreCase("error")) {
		    if (url.equalsIgnoreCase("referer")) {
			if (menuText == null)
			    menuText = url;
			url = refererURL;
		    }
		    else if (url.charAt(0) != '/') {
			int colon = url.indexOf(':');
			int slash = url.indexOf('/');
			if (colon == -1 || colon > slash) {
			    if (menuText == null)
				menuText = url;
			    url = baseURL + url;
			}
		    }
		    menu.append("<LI><A HREF=\"").append(FileServlet.escapeHtml(url)).append("\">");
		    if (menuText != null && menuText.length() > 0)
			menu.append(menuText);
		    else
			menu.append(url);
		    menu.append("</A>\n");
		}
		
		// A later default line replaces an earlier one.
		if (method.equalsIgnoreCase("def") 
		    || method.equalsIgnoreCase("default"))
		    defaultURL = url;
		else if (method.equalsIgnoreCase("rect") 
			 || method.equalsIgnoreCase("rectangle")) {
		    // The rectangle runs from the upper-left to the lower-right corner, edges included.
		    Point pt1 = parsePoint(st.nextToken());
		    Point pt2 = parsePoint(st.nextToken());
		    match = pointInRect(point, pt1, pt2);
		}
		else if (method.equalsIgnoreCase("circ") 
			 || method.equalsIgnoreCase("circle")) {
		    // The second point lies on the rim; the click must be strictly closer to the center
		    // than it.
		    Point pt1 = parsePoint(st.nextToken());
		    Point pt2 = parsePoint(st.nextToken());
		    match = pointInCircle(point, pt1, pt2);
		}
		else if (method.equalsIgnoreCase("poly") 
			 || method.equalsIgnoreCase("polygon")) {
		    List<Point> points = Utils.newList();
		    while (st.hasMoreTokens()) {
			Point pt = parsePoint(st.nextToken());
			points.add(pt);
		    }
		    match = pointInPolygon(point, points);
		}
		else if (method.equalsIgnoreCase("point")) {
		    // Only the strictly closest point entry is kept, so on ties the earlier line wins.
		    Point pt = parsePoint(st.nextToken());
		    int n = distanceSquared(point, pt);
		    if (n < closestDistanceSquared) {
			closestURL = url;
			closestDistanceSquared = n;
		    }
		}
		else {
		    sendError(response, "Unknown method: " + method);
		    return;
		}
		
		// Outside menu mode the first matching shape ends the scan; a map or menu target instead
		// switches to menu mode and keeps reading so every link is listed.
		if (!sendMenu && match) {
		    if (url.equalsIgnoreCase("map") 
			|| url.equalsIgnoreCase("menu"))
			sendMenu = true;
		    else {
			sendResponse(response, url);
			return;
		    }
		}
	    }

	    String url = null;	
	    // With no shape matched, the closest point beats the default entry.
	    if (!sendMenu) {
		if (closestURL != null)
		    url = closestURL;
		else if (defaultURL != null)
		    url = defaultURL;
		if (url != null 
		    && (url.equalsIgnoreCase("map") 
			|| url.equalsIgnoreCase("menu")))
		    sendMenu = true;
	    }
	    if (sendMenu) {
		sendMenuHtml(response, "Menu for " + file, menu.toString());
	    }
	    else {
		// url is still null when nothing matched and there is no point or default entry;
		// sendResponse then answers 204.
		sendResponse(response, url);
	    }
	} 
	catch (NoSuchElementException e) {
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Bad image map file format");
	    log(file + ":" + lineno + ": Bad image map file format");
	} 
	catch (NumberFormatException e) {
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Bad image map file format");
	    log(file + ":" + lineno + ": Bad image map file format");
	} 
    }

    /**
     * Expects "x,y"; a missing part throws NoSuchElementException and non-numbers throw
     * NumberFormatException.
     */
    private static Point parsePoint(String line) {
	StringTokenizer st = new StringTokenizer(line, ",");
	int x = Integer.parseInt(st.nextToken());
	int y = Integer.parseInt(st.nextToken());
	return new Point(x, y);
    }

    private static boolean pointInRect(Point pt, Point ul, Point rb) {
	return ul.x <= pt.x && ul.y <= pt.y && rb.x >= pt.x && rb.y >= pt.y;
    }

    private static boolean pointInCircle(Point pt, Point center, 
					 Point edge) {
	return distanceSquared(center,pt) < distanceSquared(center,edge);
    }

    private static int distanceSquared(Point pt1, Point pt2) {
	return (pt1.x-pt2.x)*(pt1.x-pt2.x) + (pt1.y-pt2.y)*(pt1.y-pt2.y);
    }

    /**
     * Uses java.awt.Polygon.contains with the vertices in file order.
     */
    private static boolean pointInPolygon(Point pt, List<Point> points) {
	int count = points.size();
	int[] x = new int[count];
	int[] y = new int[count];
	for (int i = 0; i < count; i++) {
	    Point p = points.get(i);
	    x[i] = p.x;
	    y[i] = p.y;
	}
	return new Polygon(x, y, count).contains(pt.x, pt.y);
    }
    
    private static void sendResponse(HttpServletResponse response, String url)
	throws IOException
    {
	// null and nocontent both answer 204 with no body; error answers 500; any other value is a
	// redirect.
	if (url == null || url.equalsIgnoreCase("nocontent"))
	    response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	else if (url.equalsIgnoreCase("error"))
	    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	else
	    response.sendRedirect(url);
    }

    private static void sendMenuHtml(HttpServletResponse response, String title,
				     String menu) 
	throws IOException
    {
	response.setContentType("text/html");
	ServletOutputStream out = response.getOutputStream();
	out.println("<HTML>");
	out.println("<HEAD><TITLE>" + title + "</TITLE></HEAD>");
	out.println("<BODY>");
	out.println("<H1>" + title + "</H1>");
	out.println("<UL>");
	out.println(menu);
	out.println("</UL>");
	out.println("</BODY></HTML>");
    }

    /**
     * Writes an HTML explanation but does not change the response status.
     */
    private static void sendError(HttpServletResponse response, String message)
	throws IOException
    {
	response.setContentType("text/html");
	ServletOutputStream out = response.getOutputStream();
	out.println("<HTML>");
	out.println("<HEAD><TITLE>Imagemap Servlet Error</TITLE></HEAD>");
	out.println("<BODY>");
	out.println("<H1>Imagemap Servlet Error</H1>");
	out.println("The imagemap servlet encountered an error:<P>");
	out.println(message);
	out.println("</BODY></HTML>");
    }
}

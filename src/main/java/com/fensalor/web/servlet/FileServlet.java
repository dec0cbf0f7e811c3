package com.fensalor.web.servlet;

import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.server.Version;
import com.fensalor.util.ByteBufferManager;
import com.fensalor.util.CharBufferManager;
import com.fensalor.util.StringUtils;
import com.fensalor.util.Utils;
import com.fensalor.util.resource.CachedResource;
import com.fensalor.util.resource.Resource;
import com.fensalor.web.container.Request;
import com.fensalor.web.container.Response;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.resources.Resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The default servlet for serving static content in the web application.
 * Default supported methods are GET, HEAD, POST, OPTIONS. If need, a servlet
 * can be registered to support PUT and DELETE by specifing a readonly init
 * parameter to false.
 */
public class FileServlet extends HttpServlet {

    /**
     * The serial version UID of this servlet.
     */
    private static final long serialVersionUID = 1554330319033297921L;

    /**
     * The logger to use.
     */
    protected static final Logger log
	= Logger.getLogger("web.FileServlet");

    /**
     * The web container in which this servlet instance resides.
     */
    protected WebContainer context = null;

    /**
     * Wether the servlet is in readonly mode.
     */
    protected boolean readonly = true;

    /**
     * Wether to enable directory listing.
     */
    protected boolean directoryListing = true;

    /**
     * The size in bytes above which sendfile is used; zero or less disables sendfile.
     */
    private int sendfileSize;
    
    final static String DEFAULT_MIME_TYPE = "text/plain";

    /**
     * The byte buffer allocator.
     */
    protected static ByteBufferManager bmgr = ByteBufferManager.getManager();

    /**
     * The char buffer allocator.
     */
    protected static CharBufferManager cmgr = CharBufferManager.getManager();

    /**
     * Called by the container upon the servlet to be put into service.
     * 
     * @param config The servlet configuration.
     * @throws ServletException If the servlet could not be initialized.
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = (WebContainer)config.getServletContext();
        // Each servlet init parameter overrides the context parameter of the same name.
        // Boolean.valueOf treats any value other than "true", in any case, as false. A non-numeric
        // sendfileSize makes Integer.valueOf throw, failing init.
        String value = config.getInitParameter("readonly");
        if (value == null) value = context.getInitParameter("readonly");
        if (value != null) readonly = Boolean.valueOf(value);
        value = config.getInitParameter("directoryListing");
        if (value == null) value = context.getInitParameter("directoryListing");
        if (value != null) directoryListing = Boolean.valueOf(value);
        value = config.getInitParameter("sendfileSize");
        if (value == null) value = context.getInitParameter("sendfileSize");
        if (value != null) sendfileSize = Integer.valueOf(value);
    }

    /** 
     * Responds the OPTIONS request.
     * @param req The http servlet request.
     * @param resp The http servlet response.
     */
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (context.httpMethodIsDisabled("OPTIONS")) {
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "HTTP method 'OPTIONS' is not allowed!");
            return;
        }

        StringBuilder allow = new StringBuilder();
        String[] methods = new String[] { "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE" };
        List<String> methodList = new ArrayList<String>(Arrays.asList(methods));
        // The Allow header lists the fixed methods minus those the container disables, with
        // OPTIONS always last. With PUT and DELETE disabled, it reads "GET, HEAD, POST, TRACE,
        // OPTIONS".
        methodList.removeAll(context.getDisabledMethodsSet());
        for(String m : methodList) {
            allow.append(m).append(", ");
        }
        allow.append("OPTIONS");

        resp.setHeader("Allow", allow.toString());
    }

    /**
     * Responds to the HTTP TRACE request.
     * @param req The http servlet request.
     * @throws ServletException If an error occurs.
     * @throws IOException If an I/O error occurs.
     */
    @Override
    protected void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // When TRACE is disabled, the method returns without writing any response.
        if (!context.httpMethodIsDisabled("TRACE")) 
            super.doTrace(req, resp);
    }

    /**
     * Processes the HTTP GET request.
     * @param request The http servlet request.
     * @throws ServletException If an error occurs.
     * @throws IOException If an I/O error occurs.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (context.httpMethodIsDisabled("GET")) return;

        Resource res = getResource(request, response);
        if (res != null) {
            // Only file-backed resources go through byte range handling; all others are sent
            // whole.
            if (res.getFile() != null)
                sendFileResource(res, request, response);
            else
                sendResource(res, request, response);
        }
    }

    /**
     * Processes the HTTP POST request.
     *
     * @param request The http servlet request.
     * @throws ServletException If an error occurs.
     * @throws IOException If an I/O error occurs.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (context.httpMethodIsDisabled("POST")) return;
        
        // POST is served exactly like GET.
        doGet(request, response);
    }

    /**
     * Processes the HTTP PUT request.
     *
     * @param request The http servlet request.
     * @throws ServletException If an error occurs.
     * @throws IOException If an I/O error occurs.
     */
    protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (readonly || context.httpMethodIsDisabled("PUT")) {
            String protocol = request.getProtocol();
            // 405 is used for HTTP/1.1 clients; older protocols get 403 instead.
            if (protocol.endsWith("1.1"))
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            else
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        Resource res = getFileResource(request);
        if (res == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        File file = res.getFile();
        if (file.isDirectory()) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        if (checkConditions(res, request, response)) return;

        // Existence must be captured before saving, because saving creates the file. An existing
        // file gets 204 and a new one gets 201.
        boolean existsBefore = file.exists();

        // Any I/O failure while writing is reported as 409.
        if (saveResource(file, request.getInputStream())) {
            if (existsBefore)
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            else
                response.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            response.sendError(HttpServletResponse.SC_CONFLICT);
        }
    }

    private boolean saveResource(File file, InputStream in) {
        OutputStream out = null;
        byte[] buf = bmgr.allocBuffer();

        try {
            // FileOutputStream truncates an existing file. The pooled buffer is returned, and the
            // stream closed, whatever happens. Close failures are ignored.
            out = new FileOutputStream(file);
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } catch (IOException ex) {
            return false;
        } finally {
            bmgr.freeBuffer(buf);
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {}
            }
        }
        return true;
    }

    /**
     * Processes the HTTP DELETE request.
     *
     * @param request The http servlet request.
     * @throws ServletException If an error occurs.
     * @throws IOException If an I/O error occurs.
     */
    protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        if (readonly || context.httpMethodIsDisabled("DELETE")) {
            String protocol = request.getProtocol();
            if (protocol.endsWith("1.1"))
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            else
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        Resource res = getFileResource(request);
        if (res == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        // Preconditions are checked before anything is deleted. A file that is absent afterwards
        // yields 404, or an exception during an include.
        if (checkConditions(res, request, response)) return;

        File file = res.getFile();
        if (file.exists()) {
            if (file.delete())
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            else
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else {
            sendNotFound(request, response);
        }
    }

    /**
     * Extracts the path of the resource to process relative to the context.
     *
     * @param request The http servlet request.
     * @return The path of the resource relative to the context.
     */
    protected String getRelativePath(HttpServletRequest request) {
        // During an include, the request's own paths describe the outer request. The include
        // attributes give the path of the included target instead.
        String path = (String) request.
            getAttribute("javax.servlet.include.servlet_path");

        if (path != null) {
            String pathInfo = (String) request.
                getAttribute("javax.servlet.include.path_info");
            if (pathInfo != null)
                path = path.concat(pathInfo);
        } else {
            String pathInfo = request.getPathInfo();
            if (pathInfo == null)
                path = request.getServletPath();
            else
                path = request.getServletPath().concat(pathInfo);
        }

        // An empty or null path maps to the context root.
        if (path == null || path.length() == 0)
            path = "/";

        return path;
    }

    /**
     * Get the resource to procss.
     * 
     * @param request The http servlet request.
     * @param response The http servlet response.
     * @return The resource to send, or null if the response has already been handled.
     * @throws ServletException If an error occurs.
     * @throws IOException If an I/O error occurs.
     */
    protected Resource getResource(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = getRelativePath(request);

        Resource res;
        try {  
            res = context.getResourceEx(path, false);
            if (!res.exists()) {
                // In strict mode a missing resource is a plain 404. Otherwise the lookup is
                // retried with the path info alone, and only when there is path info.
                if (VMOptions.strict()) {
                    sendNotFound(request, response);
                    return null;
                } else {
                    if(request.getPathInfo() == null || request.getPathInfo().equals("")){
                        // nothing to do
                    } else {
                        res = context.getResourceEx(request.getPathInfo(), false);
                    }
                }
            }
        } catch (MalformedURLException ex) {
            sendNotFound(request, response);
            return null;
        }

        if (res.isCollection()) {
            // A directory requested without a trailing slash is redirected to the same URL with a
            // slash, keeping the query string. An include just produces nothing.
            if (!path.endsWith("/")) {
                if (!isIncluded(response)) {
                    StringBuffer buf = new StringBuffer(Utils.urlDecode(request.getRequestURL().toString()));
                    buf.append('/');
                    if (request.getQueryString() != null)
                        buf.append('?').append(request.getQueryString());
                    response.sendRedirect(buf.toString());
                }
                return null;
            }

            if (directoryListing) {
                if (!sendDirectoryListing(path, request, response))
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return null;
            }

            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }

        if (res.exists()) {
            // A trailing slash or backslash on something that is not a directory is treated as not
            // found.
            if (path.endsWith("/") || path.endsWith("\\")) {
                sendNotFound(request, response);
                return null;
            }
            return res;
        }
        sendNotFound(request, response);
        return null;
    }

    /**
     * Gets the resource to process for PUT and DELETE requests.
     * 
     * @param request The http servlet request.
     * @return the resource to process, null if any error occurs.
     */
    protected Resource getFileResource(HttpServletRequest request) {
        try {
            String path = getRelativePath(request);
            // Only resources backed by a file are returned, since PUT and DELETE act on the file
            // itself.
            Resource res = context.getResourceEx(path, true);
            if (res.getFile() != null)
                return res;
        } catch (MalformedURLException ex) {}

        return null;
    }

    /**
     * Processes the HTTP conditional headers for the specified resource.
     * @param resource The resource to process.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     */
    protected boolean checkConditions(Resource resource, HttpServletRequest request, HttpServletResponse response) {
        // Returns true when a status has already been set and the caller must stop. False means
        // processing should continue.
        String method = request.getMethod();
        boolean isGET = "GET".equals(method) || "HEAD".equals(method);

        long requestTime = System.currentTimeMillis();
        long lastModified = resource.getLastModified();
        String etag = retriveEtag(resource);

        // If-None-Match or If-Modified-Since
        String ifNoneMatch;

        // If-None-Match takes precedence, so If-Modified-Since is only looked at when it is
        // absent. "*" matches any existing resource. A weak tag only matches for GET or HEAD
        // without a Range header. Matching is a substring search over the header value.
        if ((ifNoneMatch = request.getHeader("If-None-Match")) != null) {
            if (resource.exists() &&
                (ifNoneMatch.equals("*") ||
                 (etag != null && ifNoneMatch.indexOf(etag) != -1 &&
                  (!etag.startsWith("W/") || (isGET && request.getHeader("Range") == null))))) {
                // GET and HEAD get 304. Other methods, such as PUT or DELETE, get 412.
                response.setStatus(isGET ? HttpServletResponse.SC_NOT_MODIFIED : HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        } else {
            long ifModified = request.getDateHeader("If-Modified-Since");
            // getDateHeader returns -1 when the header is absent, and an unknown modification time
            // is 0 or less; both cases skip this test. A client date in the future is ignored
            // rather than trusted.
            if (lastModified > 0 && ifModified >= lastModified && ifModified <= requestTime) {
                response.setStatus(isGET ? HttpServletResponse.SC_NOT_MODIFIED : HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        }

        // If-Match or If-Unmodified-Since
        String ifMatch;

        if ((ifMatch = request.getHeader("If-Match")) != null) {
            // If-Match fails for a missing resource. Unless the value is "*", it also fails when
            // there is no ETag, when the ETag is weak, or when the value does not contain the
            // ETag.
            if (!resource.exists() ||
                (!ifMatch.equals("*") && (etag == null || etag.startsWith("W/") || ifMatch.indexOf(etag) == -1))) {
                response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        } else {
            long ifUnmodified = request.getDateHeader("If-Unmodified-Since");
            // When the modification time is unknown, an If-Unmodified-Since precondition cannot be
            // shown to hold, so it fails.
            if (ifUnmodified > 0 && (lastModified <= 0 || lastModified > ifUnmodified)) {
                response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        }

        return false;
    }

    /**
     * Retrives the ETag string for the specified resource.
     * 
     * @param resource The resource to process.
     * @return The ETag string for the specified resource.
     */
    protected String retriveEtag(Resource resource) {
        return resource.getAttributes().getEtag();
    }

    /**
     * Sends the contents of the specified resource.
     * @param resource The resource to process.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @throws IOException If an I/O error occurs.
     */
    protected void sendResource(Resource resource, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (checkConditions(resource, request, response)) return;

        int contentLength = resource.getContentLength();
        String contentType = resource.getContentType();
        long lastModified = resource.getLastModified();
        long requestTime = System.currentTimeMillis();
        String etag = retriveEtag(resource);

        if (contentType == null) {
            contentType = context.getMimeType(resource.getURL().getFile());
        }
        if (contentType != null) 
            response.setContentType(contentType);
        // A negative length means unknown, and no Content-Length is set.
        if (contentLength >= 0)
            response.setContentLength(contentLength);
        if (lastModified > requestTime) lastModified = requestTime;
        if (lastModified > 0) {
            response.setHeader("Last-Modified", resource.getAttributes().getLastModifiedHttp());
        }
        if (etag != null)
            response.setHeader("ETag", etag);

        if (!"HEAD".equals(request.getMethod())) 
            sendContents(resource, request, response);
    }

    /**
     * Sends the contents of the specified file resource with the given request's byte range.
     *
     * @param resource The resource to process.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @throws IOException If an I/O error occurs.
     */
    protected void sendFileResource(Resource resource, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Included responses never get range handling. They always receive the full resource, and
        // no Accept-Ranges header.
        if (!isIncluded(response)) {
            if (VMOptions.isHttpHeaderAcceptRangesEnabled())
                response.setHeader("Accept-Ranges", "bytes");
    
            int[] ranges = parseByteRange(request, resource);
            if (ranges != null) {
                sendByteRange(resource, request, response, ranges);
                return;
            }
        }
        
        // Otherwise, send the full resource
        sendResource(resource, request, response);
    }

    /**
     * Parses the request's byte range for the specified resource.
     * If no byte range is specified, the If-Range condition does not hold or
     * any error occurs, returns {@code null}. If the range is not satisfiable,
     * returns a zero length array. Otherwise the returned array holds the start
     * and end offsets (both inclusive) of each part, in the order given in the
     * request, clamped to the bounds of the resource.
     *
     * @param request The http servlet request.
     * @param resource The resource to process.
     * @return The start and end offsets of each part, a zero length array if
     *         the range is not satisfiable, or {@code null} if no valid byte
     *         range is detected.
     */
    private int[] parseByteRange(HttpServletRequest request, Resource resource) {
        final int total = resource.getContentLength();
        String range = request.getHeader("Range");
        if (range == null)
            range = request.getHeader("Request-Range");
        // The "bytes=" prefix is matched case-insensitively. Any other range unit is ignored.
        if (range == null || !range.regionMatches(true, 0, "bytes=", 0, 6))
            return null;
        // Check If-Range
        String ifRange = request.getHeader("If-Range");
        if (ifRange != null) {
            // A quoted If-Range value must equal the strong ETag exactly. A value starting with
            // "W/" is compared against a weak tag built from length and modification time.
            // Anything else is read as a date. Any mismatch drops the range and sends the whole
            // resource.
            if (ifRange.charAt(0) == '"') {
                String etag = retriveEtag(resource);
                if (etag == null || !etag.equals(ifRange)) return null;
            } else if (ifRange.startsWith("W/")) {
                String etag = makeWeakETag(resource);
                if (etag == null || !etag.equals(ifRange)) return null;
            } else {
                try {
                    // getDateHeader throws IllegalArgumentException on an unparsable date. That
                    // case, a date in the future, and a date older than the last modification all
                    // fall back to a full response.
                    long ifRangeTime = request.getDateHeader("If-Range");
                    long lastModified = resource.getLastModified();
                    long requestTime = System.currentTimeMillis();
                    if (ifRangeTime > requestTime || ifRangeTime < lastModified)
                        return null;
                } catch (IllegalArgumentException ex) {
                    return null;
                }
            }
        }

        String[] specs = range.substring(6).split(",");
        final int numParts = specs.length;
        int[] result = new int[numParts * 2];
        int nextPart = 0;

        for (String subRange : specs) {
            int dash = subRange.indexOf('-');
            if (dash < 0) {
                return null;
            }

            int start, end;
            try {
                if (dash == 0) { // "-M" a suffix range
                    // A suffix range counts back from the end. With total 1000, "-200" gives start
                    // 800 and end 999, and "-1500" gives start -500, which is clamped to 0 below.
                    start = total - Integer.parseInt(subRange.substring(dash + 1));
                    end = total - 1;
                } else if (dash == subRange.length() - 1) { // "N-" a prefix range
                    start = Integer.parseInt(subRange.substring(0, dash));
                    end = total - 1;
                } else { // "N-M"
                    start = Integer.parseInt(subRange.substring(0, dash));
                    end = Integer.parseInt(subRange.substring(dash + 1));
                    // A reversed "N-M" part makes the header invalid, not unsatisfiable, so the
                    // full resource is sent instead.
                    if (end < start) return null;
                }
            } catch (NumberFormatException nfe) {
                return null;
            }

            if (start < 0) start = 0; // ignore the undersize
            if (end >= total) end = total - 1; // ignore the oversize

            // After clamping, start beyond end means this part lies wholly past the resource. With
            // total 1000, "1500-" gives start 1500 and end 999. One such part makes the whole
            // header unsatisfiable, and the caller answers 416.
            if (start > end) {
                return new int[0]; // valid but for none byte range
            }

            result[nextPart++] = start;
            result[nextPart++] = end;
        }

        // Every part that reaches here has filled two slots, because any bad part returned early.
        // So the array holds exactly start and end for each part, in request order.
        assert nextPart == result.length;
        return result;
    }

    /**
     * Attempts to create a weak ETag for the given {@code resource}.
     *
     * @param resource the resource to be processed.
     * @return the weak ETag or {@code null}.
     */
    protected String makeWeakETag(Resource resource) {
        return (resource.exists()
                ? StringUtils.makeETag(resource.getContentLength(),
                resource.getLastModified(), false)
                : null);
    }

    /**
     * Sends the contents of the specified file resource with the given request's byte range.
     * @param resource The resource to process.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @param ranges The byte ranges to process.
     * @throws IOException If an I/O error occurs.
     */
    private void sendByteRange(Resource resource, HttpServletRequest request,
                               HttpServletResponse response, int[] ranges)
        throws IOException {
        if (ranges.length == 0) {
            response.setHeader("Content-Range", "bytes */" + resource.getContentLength());
            response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
            return;
        }

        if (checkConditions(resource, request, response)) return;

        if (ranges.length == 2) { // single part
            sendByteRangeSinglePart(resource, request, response, ranges[0], ranges[1]);
        } else { // multiple parts
            sendByteRangeMultiPart(resource, request, response, ranges);
        }
    }

    /**
     * Sends the content of the specified file resource within the given bounds.
     *
     * @param resource The resource to process.
     * @param request  The http servlet request.
     * @param response The http servlet response.
     * @param start The start offset (included) of the range to process.
     * @param end The end offset (included) of the range to process.
     * @throws IOException If an I/O error occurs.
     */
    private void sendByteRangeSinglePart(Resource resource, HttpServletRequest request,
                                         HttpServletResponse response,
                                         int start, int end)
        throws IOException {
        int contentLength = resource.getContentLength();
        int partialLength = end - start + 1;
        String contentType = resource.getContentType();
        long lastModified = resource.getLastModified();
        long requestTime = System.currentTimeMillis();
        String etag = retriveEtag(resource);

        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + contentLength);
        response.setContentLength(partialLength);

        if (contentType == null) {
            contentType = context.getMimeType(resource.getURL().getFile());
        }
        if (contentType != null)
            response.setContentType(contentType);
        if (lastModified > requestTime) {
            lastModified = requestTime;
        }
        if (lastModified > 0)
            response.setDateHeader("Last-Modified", lastModified);
        if (etag != null)
            response.setHeader("ETag", etag);

        if (!"HEAD".equals(request.getMethod())) {
            // start + partialLength gives sendfile an exclusive end, matching the 0..length call
            // made for whole resources.
            if (response.getOutputStream() != null)
                if (checkSendfile(request, response, resource, start, start + partialLength))
                    return;
            sendPartialContents(resource, response, start, partialLength);
        }
    }

    private void sendByteRangeMultiPart(Resource resource, HttpServletRequest request,
                                        HttpServletResponse response, int[] ranges)
        throws IOException {
        final int numParts = ranges.length / 2;
        int contentLength = resource.getContentLength();
        String contentType = resource.getContentType();
        long lastModified = resource.getLastModified();
        long requestTime = System.currentTimeMillis();
        String etag = retriveEtag(resource);
        // The boundary is the request time in hexadecimal. No Content-Length is set for the
        // multipart body.
        String boundary = Long.toHexString(requestTime);

        response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
        response.setContentType("multipart/byteranges; boundary=" + boundary);

        if (contentType == null) {
            contentType = context.getMimeType(resource.getURL().getFile());
        }
        if (lastModified > requestTime) {
            lastModified = requestTime;
        }
        if (lastModified > 0)
            response.setDateHeader("Last-Modified", lastModified);
        if (etag != null)
            response.setHeader("ETag", etag);

        if ("HEAD".equals(request.getMethod())) return;

        ServletOutputStream out = response.getOutputStream();
        for (int i = 0; i < numParts; i++) {
            int start = ranges[i * 2];
            int end = ranges[i * 2 + 1];
            int partialLength = end - start + 1;

            // Each part starts with CRLF, "--", the boundary and CRLF, then its own headers and a
            // blank line. The body ends with "--boundary--".
            out.print("\r\n--" + boundary + "\r\n");
            out.print("Content-Type: " + contentType + "\r\n");
            out.print("Content-Range: bytes " + start + "-" + end + "/" + contentLength + "\r\n");
            out.print("\r\n");

            sendPartialContents(resource, response, start, partialLength);
        }

        out.print("\r\n--" + boundary + "--\r\n");
    }

    /**
     * Sends the contents of the specified resource using an output stream.
     *
     * @param resource The resource to process.
     * @param request The http servlet request.
     * @param response The http servlet response.
     */
    protected void sendContents(Resource resource, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            ServletOutputStream out = response.getOutputStream();

            if (checkSendfile(request, response, resource, 0, resource.getContentLength())) 
                return;

            // Pre-compressed bytes are tried only for cached resources that have gzip contents, on
            // the container's HttpOutputStream, and outside an include. If
            // writePreCompressionContent declines, the plain contents are sent below.
            if(VMOptions.isEnablePreCompression() && resource instanceof CachedResource) {
                CachedResource cachedResource = (CachedResource)resource;
                byte[] buf = cachedResource.getGzipContents();
                if (buf != null && out instanceof HttpOutputStream && !isIncluded(response)) {
                    if(((HttpOutputStream)out).writePreCompressionContent(buf)) {
                        if (log.isTraceable())
                            log.trace("send pre compression content for file: " + cachedResource.getFile());
                        return;
                    }
                }
            }
            
            byte[] buf = resource.getContents();
            if (buf != null) {
                out.write(buf);
            } else {
                InputStream in = resource.getInputStream();
                buf = bmgr.allocBuffer();
                try {
                    int count;
                    while ((count = in.read(buf)) != -1) {
                        out.write(buf, 0, count);
                    }
                } finally {
                    bmgr.freeBuffer(buf);
                    in.close();
                }
            }
        } catch (IllegalStateException ex) {
            // getOutputStream throws IllegalStateException once a writer is in use. The bytes are
            // then decoded with the platform default charset and copied through the writer.
            PrintWriter writer = response.getWriter();
            InputStreamReader reader = new InputStreamReader(resource.getInputStream());
            char[] buf = cmgr.allocBuffer();
            try {
                int count;
                while ((count = reader.read(buf)) != -1) {
                    writer.write(buf, 0, count);
                }
            } finally {
                cmgr.freeBuffer(buf);
                reader.close();
            }
        }
    }

    /**
     * Checks if the sendfile should be used for the resource.
     * @param request The servlet request.
     * @param response The servlet response.
     * @param resource The resource.
     * @param start The start offset of the resource to send in bytes.
     * @param end The end offset of the resource to send in bytes.
     * @return {@code true} if the resource has been set to be sent by sendfile.
     */
    protected boolean checkSendfile(HttpServletRequest request, HttpServletResponse response, Resource resource,
                                    long start, long end) {
        // Sendfile is used only when the span exceeds the threshold or no cached contents exist.
        // The container must have flagged support on the request, and a canonical path must be
        // known. The request and response must be the container's own classes, not wrappers. The
        // response must not be prepared or included.
        if (sendfileSize > 0 && resource.getFile() != null &&
            (end - start > sendfileSize || resource.getContents() == null) &&
            Boolean.TRUE == request.getAttribute("fensalor.send.file.supported") &&
            resource.getAttributes().getCanonicalPath() != null &&
            // only the container's own request and response classes
            request.getClass().getName().equals(Request.class.getName()) &&
            response.getClass().getName().equals(Response.class.getName()) &&
            !(response instanceof Response && ((Response) response).isPrepared()) &&
            !isIncluded(response)) {

            // Returning true leaves the body to the container, which reads these attributes. The
            // end passed in is exclusive: bytes 100-199 are recorded as start 100, end 200.
            request.setAttribute("fensalor.send.file.name",
                                     resource.getAttributes().getCanonicalPath());
            request.setAttribute("fensalor.send.file.start",
                                     start);
            request.setAttribute("fensalor.send.file.end",
                                     end);
            return true;
        }

        return false;
    }

    /**
     * Sends the partial content of the specified resource using an output stream.
     *
     * @param resource The resource to process.
     * @param response The http servlet response.
     * @param start The start offset of the partial content.
     * @param length The length of the partial content.
     */
    private void sendPartialContents(Resource resource, HttpServletResponse response, int start, int length) throws IOException {
        ServletOutputStream out = response.getOutputStream();
        byte[] buf = resource.getContents();

        if (buf != null) {
            // Cached contents are written straight from memory at the requested offset, without
            // opening the file.
            out.write(buf, start, length);
        } else {
            RandomAccessFile in = new RandomAccessFile(resource.getFile(), "r");
            in.seek(start);
            buf = bmgr.allocBuffer();
            try {
                int count;
                // At most one buffer is read per pass and never more than the bytes still owed.
                // Reading stops early if the file ends first.
                while (length > 0) {
                    int len = length < buf.length ? length : buf.length;                                
                    if ((count = in.read(buf, 0, len)) == -1)
                        break;
                    out.write(buf, 0, count);
                    length -= count;
                }
            } finally {
                bmgr.freeBuffer(buf);
                in.close();
            }
        }
    }

    /**
     * Sends the directory listing.
     *
     * @param path The path of the directory resource to list.
     * @param request The http servlet request.
     * @param response The http servlet response.
     * @return true if the directory is listed successfully, false otherwise.
     */
    private boolean sendDirectoryListing(String path, HttpServletRequest request, HttpServletResponse response) throws IOException {
        @SuppressWarnings("unchecked")
        Set<String> paths = context.getResourcePaths(path);
        if (paths == null) return false;

        String uri = Utils.urlDecode(request.getRequestURI());
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yyyy kk:mm");
        StringBuffer buf = new StringBuffer();
        buf.append(Resources._T("HTML_FILE_DIR_LIST_HEAD", escapeHtml(uri)));

        // Render the link to our parent (if required)
        if (!uri.equals("/") && uri.length() > 2) {
            // The search starts before the trailing slash, so "/docs/img/" links to "/docs/".
            int pos = uri.lastIndexOf('/', uri.length() - 2);
            if (pos != -1) {
                buf.append(Resources._T("HTML_FILE_DIR_LIST_PARENT", escapeHtml(uri.substring(0, pos + 1))));
                buf.append("\r\n\r\n");
            }
        }

        Iterator<String> it = paths.iterator();
        while (it.hasNext()) {
            String filename = it.next();

            Resource res = context.getResourceEx(filename, true);
            // Entries under WEB-INF and META-INF are hidden, matched case-insensitively.
            if (filename.regionMatches(true, 0, "/WEB-INF", 0, 8) ||
                filename.regionMatches(true, 0, "/META-INF", 0, 9))
                continue;

            // Cutting the listed directory's path makes each link relative to the listing page.
            filename = filename.substring(path.length());
            buf.append("<A HREF=\"" + escapeHtml(filename) + "\">");
            rightPad(buf, filename, 24, true);

            Date date = new Date(res.getLastModified());
            rightPad(buf, formatter.format(date), 24, false);

            int size = res.getContentLength();
            if (size >= 0 && !res.isCollection()) {
                if (size == 0) {
                    leftPad(buf, "0K", 6, false);
                } else if (size < 1024) {
                    leftPad(buf, "1K", 6, false);
                } else if (size < 1024 * 1024) {
                    // Sizes are rounded to the nearest unit: 1536 bytes shows as 2K and 1535 as
                    // 1K. Any non-empty file under 1024 bytes shows as 1K.
                    leftPad(buf, (size + 512) / 1024 + "K", 6, false);
                } else {
                    leftPad(buf, (size + 512 * 1024) / (1024 * 1024) + "M", 6, false);
                }
            } else {
                leftPad(buf, "-", 6, false);
            }

            buf.append("\r\n");
        }

        buf.append(Resources._T("HTML_FILE_DIR_LIST_TAIL", Version.PRODUCT, Version.VERSION));
        response.setContentType("text/html");

        try {
            ServletOutputStream out = response.getOutputStream();
            // The length is taken from the encoded bytes, not the character count, so it matches
            // what is written.
            byte[] data = buf.toString().getBytes();
            response.setContentLength(data.length);
            out.write(data);
        } catch (IllegalStateException ex) {
            PrintWriter writer = response.getWriter();
            writer.write(buf.toString());
        }

        return true;
    }

    /**
     * Gets the actual path of the specified directory to server for,
     * if there is a welcome file or there is a servlet that can server this path,
     * otherwise, return the given path.
     */
    private String getWelcomeFile(String path) {
        // Returns the first welcome file that exists as a regular file. Failing that, it returns
        // the first one mapped to a servlet other than "file" or "jsp". Otherwise it returns the
        // path unchanged.
        if (!path.endsWith("/")) return path;

        try {
            Resource resource = context.getResourceEx(path, false);
            if (resource != null && resource.isCollection()) {
                for (String filename : context.getWebModule().getWelcomeFiles()) {
                    filename = path.concat(filename);
                    Resource res = context.getResourceEx(filename, true);
                    if (res.exists() && !res.isCollection()) {
                        return filename;
                    } else {
                        String servletName = context.getMappedServletName(filename);
                        if (servletName != null &&
                            !servletName.equalsIgnoreCase("file") &&
                            !servletName.equalsIgnoreCase("jsp"))
                            return filename;
                    }
                }
                return path;
            }
        } catch (MalformedURLException ex) {}

        return path;
    }

    /**
     * Text longer than the width is cut to the width before escaping. Padding counts the unescaped
     * characters, so columns line up on screen.
     */
    private void rightPad(StringBuffer buf, String str, int width, boolean anchor) {
        int len = str.length();
        int i = Math.min(width, len);
        buf.append(escapeHtml(str.substring(0, i)));
        if (anchor)
            buf.append("</A>");
        for (; i < width; i++)
            buf.append(' ');           
    }

    /**
     * Quotes are escaped as well as angle brackets and ampersands, so the result is usable inside
     * a quoted attribute value.
     */
    static String escapeHtml(String str) {
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private void leftPad(StringBuffer buf, String str, int width, boolean anchor) {
        int len = str.length();
        int i = len;
        for (; i < width; i++)
            buf.append(' ');
        // When the text is wider than the column, only its last width characters are kept.
        i = len < width ? 0 : (len - width);
        for (; i < len; i++)
            buf.append(str.charAt(i));
        if (anchor)
            buf.append("</A>");
    }

    /**
     * The check is made on the container's underlying response, so wrappers do not hide an
     * include.
     */
    protected boolean isIncluded(HttpServletResponse response) {
        return Response.getRealResponse(response).isIncluded();
    }

    protected void sendNotFound(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (isIncluded(response)) {
            String path = (String)request.getAttribute("javax.servlet.include.request_uri");
            if (path == null)
                path = Utils.urlDecode(request.getRequestURI());
            // An included response cannot carry its own status under the servlet rules, so the
            // failure is raised as an exception naming the included URI.
            throw new FileNotFoundException(path);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}

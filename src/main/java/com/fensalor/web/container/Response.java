/*
 * Implements the servlet response on top of an HttpProtocol, which holds the status, headers,
 * cookies, encoding and locale, and on its HttpOutputStream, which buffers and commits the body.
 * Header setters go through canChangeHeaders, so changes are dropped once the response is
 * committed and, unless an option allows it, while an include is running. Byte and character
 * output are kept apart by an output state recorded both here and on the current
 * ServletInvocation, which preInvoke and postInvoke save and restore around nested dispatches.
 * Errors and redirects reset or flush the buffer, try a configured error page, fall back to an
 * escaped HTML message, and then close the response. recycle clears the per-request state so the
 * object can serve the next request on the same protocol.
 */
package com.fensalor.web.container;

import com.fensalor.invocation.InvocationContext;
import com.fensalor.logging.Logger;
import com.fensalor.server.VMOptions;
import com.fensalor.util.FileUtil;
import com.fensalor.util.StringUtils;
import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpOutputStream;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.web.http.HttpServer;
import com.fensalor.web.http.HttpWriter;
import com.fensalor.web.resources.Resources;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.regex.Pattern;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.SessionTrackingMode;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Most getters and setters read and write fields on the shared HttpProtocol, so the buffered body
 * and commit state live in its output stream rather than here.
 */
public class Response implements HttpServletResponse {

    /**
     * Content type set by sendMessage for generated error and redirect pages.
     */
    public static final String TEXT_HTML = "text/html";

    /**
     * Retry-After value used by sendError(Throwable) when a temporary UnavailableException reports
     * zero or negative seconds.
     */
    public static final int DEFAULT_UNAVAILABLE_SECONDS = 60;

    private static final Pattern SCRIPT_PATTERN= Pattern.compile("<\\s*script\\s*>.*<\\s*/\\s*script\\s*>");
    private static final Pattern JAVASCRIPT_PATTERN= Pattern.compile("<\\s*javascript\\s*>.*<\\s*/\\s*javascript\\s*>");

    protected HttpProtocol http;
    /**
     * Number of includes currently running on this response; above zero, headers and reset are
     * restricted.
     */
    protected int includeDepth;

    // 设置响应字符串的状态，因为不允许同时操作字节输出流和字符输出流，故使用状态值来进行响应流标记。
    private static final int NOTHING = 0;
    /**
     * Set once getOutputStream has been handed out; getWriter then throws for the same invocation.
     */
    private static final int STREAM = 1;
    /**
     * Set once getWriter has been handed out; getOutputStream then throws for the same invocation.
     */
    private static final int WRITER = 2;
    private int outputState = NOTHING;

    // 设置字节输出流和字符输出流
    protected HttpOutputStream out;
    /**
     * Obtained lazily by getWriter and cleared by recycle, so each request gets a fresh HttpWriter
     * from the protocol.
     */
    private HttpWriter writer;
    /**
     * Kept across recycle so the same PrintWriter instance is reused and only rebound to the new
     * HttpWriter.
     */
    private ResetWriterAblePrintWriter pw;

	private long startTimeMillis = -1;// 异步开始时间
	/**
	 * Stays null unless an async caller registers it; asyncCompleted skips the call in that case.
	 */
	private AsyncResponseCompletionCallback completion;// It is used to close response when async response completes.
	/**
	 * When true, setLocale no longer derives a charset, so an explicit charset from
	 * setCharacterEncoding or a content type wins over a later locale.
	 */
	private boolean encodingFixed;// 编码是否已被显式设置
	/**
	 * Set just before an error page is dispatched so that any further sendError during that page
	 * writes a plain message instead of dispatching again.
	 */
	private boolean errorPageIsSend;// allow send errorPage once

    private static Logger log;
    static {
        log = Logger.getLogger("web.response");
    }

    /**
     * Unwraps a response that may be a servlet wrapper: the container's own Response is returned
     * directly, otherwise the response of the invocation running on this thread is used; with no
     * current invocation the call fails with IllegalStateException.
     */
    public static Response getRealResponse(ServletResponse res) {
        if (res instanceof Response)
            return (Response)res;

        ServletInvocation inv = (ServletInvocation)InvocationContext.currentInvocation();
        if (inv == null)
            throw new IllegalStateException("Illegal ServletResponse object.");

        return inv.getResponse();
    }

    public Response(HttpProtocol http) {
        this.http = http;
        this.out = http.getHttpOutputStream();
    }

	public HttpProtocol getHttpProtocol() {
		return this.http;
	}

    /**
     * Paired with decrIncludeDepth around an include; a missing decrement would leave isIncluded
     * true and block header changes for the rest of the request.
     */
    synchronized void incrIncludeDepth() {
        includeDepth++;
    }

    synchronized void decrIncludeDepth() {
        includeDepth--;
    }

    public int getIncludeDepth() {
        return includeDepth;
    }

    public boolean isIncluded() {
        return includeDepth > 0;
    }

    /**
     * True only when the response is not committed and either no include is running or the VM
     * option permits includes to add headers.
     */
    public boolean canChangeHeaders() {
        return (!isIncluded() || VMOptions.canIncludeAddHeader()) && !isCommitted();
    }

    /**
     * 设置响应码，仅当头部可更改时，才能调用该方法进行响应码的设置。
     */
    @Override
    public void setStatus(int status) {
        // Ignored silently, without an exception, when headers can no longer change.
        if (canChangeHeaders()) {
            http.setResponseStatus(status);
        }
    }

    /**
     * @deprecated
     */
    public void setStatus(int sc, String sm) {
        // The message argument is dropped; only the code is stored.
        setStatus(sc);
    }

    /**
     * 获取响应码的状态值
     */
    public int getStatus() {
        return http.responseStatus;
    }

    /**
     * 设置响应体的大小，仅当头部可更改时，才能调用该方法进行响应体的大小的设置。
     */
    @Override
    public void setContentLength(int len) {
        // Ignored silently once committed or inside an include.
        if (canChangeHeaders()) {
            http.setResponseLength(len);
        }
    }

    /**
     * 在设置响应体的内容类型时，若编码是可改变的，则方可进行编码的设置。
     */
    @Override
    public void setContentType(String type) {
        if (canChangeHeaders()) {

            // The encoding is captured first because setResponseType may parse a charset out of
            // the type and replace it.
            String oldEncoding = http.getResponseEncoding();
            try {
                http.setResponseType(type);
            } catch (Throwable t) {
                log.error("Error content type: " + type,t);
            }
            String newEncoding = http.getResponseEncoding();
            // Once the writer exists its charset is frozen, so the earlier encoding is put back;
            // if the type carried a charset it is marked fixed; if it carried none, a previously
            // set encoding is restored so a bare type does not clear it.
            if (outputState == WRITER)
                http.setResponseEncoding(oldEncoding);
            else if (newEncoding != null)
                encodingFixed = true;
            else if (oldEncoding != null)
                http.setResponseEncoding(oldEncoding);
        }
    }

    public String getContentType() {
        String result = http.getResponseType();
        if (result == null)
            return null;

        // With no encoding set the ISO-8859-1 default is reported explicitly, e.g. "text/html"
        // becomes "text/html;charset=ISO-8859-1".
        if (http.getResponseEncoding() == null)
            result = result + ";charset=ISO-8859-1";

        return result;
    }

    /**
     * 设置响应体内容的编码格式，只有在头部可更改且尚未获取字符输出流时，才能调用该方法进行编码的设置。
     */
    public void setCharacterEncoding(String charset) {
        // Ignored after getWriter, because characters may already have been encoded with the old
        // charset; passing null clears the fixed flag so setLocale can choose again.
        if (canChangeHeaders() && outputState != WRITER) {
            http.setResponseEncoding(charset);
            encodingFixed = (charset != null);
        }
    }

    @Override
    public String getCharacterEncoding() {
        String encoding = http.getResponseEncoding();
        // Matches the default that getContentType reports when no charset was set.
        if (encoding == null)
            encoding = "ISO-8859-1";
        return encoding;
    }

    public void setLocale(Locale locale) {
        if (canChangeHeaders()) {
            http.setResponseLocale(locale);
            // A charset is derived from the locale only when none was fixed explicitly and the
            // writer has not been obtained; without a context the JVM's file.encoding property is
            // used.
            if (locale != null && !encodingFixed && outputState != WRITER) {
                WebContainer context = http.request.getContext();
                if (context != null) {
                    String encoding = context.getCharsetFromLocale(locale);
                    http.setResponseEncoding(encoding);
                }else{
                	http.setResponseEncoding(System.getProperty("file.encoding"));
                }
            }
        }
    }

    public Locale getLocale() {
        return (http.responseLocale != null? http.responseLocale : Locale.getDefault());
    }

    /**
     * Chooses a locale in order: the one set on the response, one mapped back from the response
     * charset by the web module, the request's locale, then the JVM default.
     */
    public Locale getPreferredLocale() {
        Locale locale = http.responseLocale;
        if (locale != null)
            return locale;

        String encoding = http.getResponseEncoding();
        if (encoding != null) {
            WebContainer context = http.request.getContext();
            if (context != null) {
                locale = context.getWebModule().getLocaleFromCharset(encoding);
                if (locale != null)
                    return locale;
            }
        }

        locale = http.request.getLocale();
        if (locale != null)
            return locale;

        return Locale.getDefault();
    }

    public boolean containsHeader(String name) {
        return http.responseHeaders.containsHeader(name);
    }

    @Override
    public void setHeader(String name, String value) {
        if (canChangeHeaders()) {
        	// Content-Type and Content-Length are routed to their dedicated setters so the
        	// protocol fields, not only the header table, are updated.
        	if(checkSpecialHeader(name, value)){
        		return;
        	}
        	//针对"Cache-Control"与"Pragma"进行特殊处理
        	if("Cache-Control".equalsIgnoreCase(name) || "Pragma".equals(name)){
        		boolean isCache;
        		WebContainer context = http.request.getContext();
        		String path = http.request.getDecodedRequestURI().getCharChunk().toString(); 
        		isCache = context.isCache(path);
        		if(!isCache){
        			http.responseHeaders.addHeader(name, value);
        		}
        	}else{
        		http.responseHeaders.setHeader(name, value);
        	}

        }
    }
    
    /**
     * Returns true when the header was fully handled here; a Content-Length that is not a number
     * returns false so setHeader stores it as an ordinary header.
     */
    private boolean checkSpecialHeader(String name, String value){
    	if("Content-Type".equalsIgnoreCase(name.trim())){
    		setContentType(value);
    		return true;
    	}
    	if("Content-Length".equalsIgnoreCase(name)){
    		try{
    			int cL = Integer.parseInt(value);
    		    setContentLength(cL);
    		    return true;
    		}catch(NumberFormatException ex){
    			//fall back to setting it as a plain header
    		    return false;
    		}
    	}
    	return false;
    }

    /**
     * 在头部可更改时，将增加响应头
     */
    @Override
    public void addHeader(String name, String value) {
        // Same caching-header rule as setHeader, but other names are appended rather than
        // replacing existing values.
        if (canChangeHeaders()) {
        	//针对"Cache-Control"与"Pragma"进行特殊处理
        	if("Cache-Control".equalsIgnoreCase(name) || "Pragma".equals(name)){
        		boolean isCache;
        		WebContainer context = http.request.getContext();
        		String path = http.request.getDecodedRequestURI().getCharChunk().toString(); 
        		isCache = context.isCache(path);
        		if(!isCache){
        			http.responseHeaders.addHeader(name, value);
        		}
        	}else{
        		http.responseHeaders.addHeader(name, value);
        	}
        }
    }

    public void setIntHeader(String name, int value) {
        if (canChangeHeaders()) {
            http.responseHeaders.setIntHeader(name, value);
        }
    }

    public void addIntHeader(String name, int value) {
        if (canChangeHeaders()) {
            http.responseHeaders.addIntHeader(name, value);
        }
    }

    @Override
    public void setDateHeader(String name, long value) {
        if (canChangeHeaders()) {
            http.responseHeaders.setDateHeader(name, value);
        }
    }

    public void addDateHeader(String name, long value) {
        if (canChangeHeaders()) {
            http.responseHeaders.addDateHeader(name, value);
        }
    }

    public void addCookie(Cookie cookie) {
        // Rejected eagerly; unlike the header setters this does not check canChangeHeaders.
        if (cookie == null)
            throw new NullPointerException();

        http.addResponseCookie(cookie);
    }

    /**
     * 返回字节输出流，注意不允许同时操作字节输出流和字符输出流的行为！
     */
    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        ServletInvocation inv =
            (ServletInvocation)InvocationContext.currentInvocation();

        // The check uses the current invocation's state when there is one, so an included servlet
        // may use the stream even though the outer one used the writer.
        int outputStateSrc = (inv != null ? inv.currentOutputState : outputState);

        if (outputStateSrc == WRITER) {
            throw new IllegalStateException("getWriter() has already been called.");
        }

        // Characters already buffered in the writer are pushed into the byte stream first so they
        // come out before the bytes written next.
        if (this.outputState == WRITER && this.writer != null) {
            this.writer.flushBuffer();
        }

        this.outputState = STREAM;
        if (inv != null) {
            inv.currentOutputState = STREAM;
        }
        return out;
    }

    /**
     * 返回字符输出流，注意不允许同时操作字节输出流和字符输出流的行为！
     */
    @Override
    public PrintWriter getWriter() throws IOException {
        ServletInvocation inv =
            (ServletInvocation)InvocationContext.currentInvocation();

        int outputStateSrc = (inv != null ? inv.currentOutputState : outputState);

        if (outputStateSrc == STREAM) {
            throw new IllegalStateException("getOutputStream() has already been called.");
        }

        // The PrintWriter is created once and then rebound to each new HttpWriter, so callers
        // holding it from a previous request write through the current writer.
        if (writer == null) {
            writer = http.getHttpWriter();
        	if(this.pw != null){// 如果曾经被调用过，则重置对应的writer
        		this.pw.resetWriter(writer);
        	}else{//  如果第一次被调用，new一个ResetWriterAblePrintWriter，将resetWriterAblePW.out = writer
        		this.pw = new ResetWriterAblePrintWriter(writer);//HttpWriter extends Writer
        	}
        }

        this.outputState = WRITER;
        if (inv != null) {
            inv.currentOutputState = WRITER;
        }

        return this.pw;
    }

    /**
     * Saves the response-level state on the invocation and starts the nested invocation with no
     * output chosen, which lets it pick either kind.
     */
    void preInvoke(ServletInvocation inv) {
        inv.previousOutputState = outputState;
        inv.currentOutputState = NOTHING;
    }

    /**
     * When the outer invocation used the stream and the nested one switched the response to the
     * writer, the writer's buffered characters are flushed before the outer state is restored,
     * keeping output order.
     */
    void postInvoke(ServletInvocation inv) throws IOException {
        if (inv.previousOutputState != outputState &&
            inv.previousOutputState != NOTHING &&
            outputState == WRITER) {
            writer.flushBuffer();
        }

        this.outputState = inv.previousOutputState;
    }

    public boolean isUsingOutputStream() {
        return this.outputState == STREAM;
    }

    public boolean isUsingWriter() {
        return this.outputState == WRITER;
    }

    @Override
    public boolean isCommitted() {
        return out.isCommitted();
    }

    public boolean hasError() {
        return out.hasError();
    }

    public void setBufferSize(int size) {
        out.setBufferSize(size);
        // The writer is told about the new size after the stream has changed it.
        if (writer != null) {
            writer.onSetBufferSize();
        }
    }

    public int getBufferSize() {
        return out.getBufferSize();
    }

    public void flushBuffer() throws IOException {
        // The writer is flushed first so its pending characters reach the byte stream before that
        // stream flushes.
        if (writer != null) {
            writer.flushBuffer();
        }
        out.flushBuffer();
    }

    public void close() throws IOException {
        // The writer is closed before out.finish so its last characters are part of the finished
        // body.
        if (writer != null)
            writer.close();
        out.finish();
    }

    @Override
    public void resetBuffer() {
        // Buffered content can only be discarded before commit; both the writer and stream buffers
        // are cleared.
        if (isCommitted()) {
            throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));
        }
        if (writer != null)
            writer.reset();
        out.reset();
    }

    public void reset() {
        // Has no effect during an include; otherwise body, status (200), length (-1 for unknown),
        // type, encoding, locale, cookies and all headers are cleared.
        if (!isIncluded()) {
            resetBuffer();
            // set all basic fields e.g. mainly used for request dispatching
            http.setResponseStatus(HttpServletResponse.SC_OK);
            http.setResponseLength(-1);
            http.setResponseType(null);
            http.setResponseEncoding(null);
            http.setResponseLocale(null);
            http.responseCookies = null;
            // reset header buffer
            http.responseHeaders.clear();
        }
    }

    @Override
    public void sendError(int status) throws IOException {
        //需要优先处理
        if(status == SC_FORBIDDEN && VMOptions.isForbiddenToNotFound()){
        	status = SC_NOT_FOUND;
        }

        // System properties define an inclusive range of codes reported as 404; both default to
        // 1000, so by default only 1000 is hidden, while min=500 and max=599 would turn a 503 into
        // 404.
        int min = Integer.getInteger("fensalor.http.status.hidden.min", 1000);
        int max = Integer.getInteger("fensalor.http.status.hidden.max", 1000);
        if(status >= min && status <= max){
            status = SC_NOT_FOUND;
        }


        String message;
        if (status == SC_NOT_FOUND) {
        	// The request URI is URL-encoded for the message and slashes are turned back, e.g. "/a
        	// b/c" becomes "%2Fa+b%2Fc" and then "/a+b/c".
        	String httpURL = URLEncoder.encode(http.requestURI().toString(),"UTF-8");
        	httpURL = httpURL.replaceAll("%2F", "/");
            message = Resources.getText("ERR_RESOURCE_NOT_FOUND", httpURL);
        } else {
            message = getLocalizedStatusDetail(status);
        }

        sendError(status, message);
    }

    @Override
    public void sendError(int status, String message) throws IOException {

        // After commit the existing output is flushed and the error is appended to it; before
        // commit any buffered body is discarded.
        if (isCommitted())
            flushBuffer();
        else
            resetBuffer();

        //检查是否有错误页面属性
        Throwable error = (Throwable)http.request.getAttribute("javax.servlet.error.exception");

        // An error page from the context is tried first; a plain escaped HTML message is written
        // only when none applies or its dispatch fails.
        if (!sendErrorPage(status, message, error))
            sendMessage(status, message);

        // Async responses are left open so the async completion closes them.
        if (!this.isAsync()) {// only if not async
            close();
		}
    }

    public void sendError(Throwable exception) throws IOException {
        if (exception == null)
            throw new NullPointerException();

        // Under the strict VM option a committed response refuses a new error; otherwise the error
        // text is appended after what was already sent.
        if (isCommitted()) {
            if (VMOptions.strict())
                throw new IllegalStateException(Resources._T("ERR_RESPONSE_COMMITTED"));
            else
                flushBuffer();
        } else {
            resetBuffer();
        }

        int    status;
        String message;
        if (exception instanceof UnavailableException) {
            UnavailableException unavail = (UnavailableException)exception;
            // A permanent UnavailableException becomes 404, a temporary one 503 with a Retry-After
            // header in seconds.
            if (unavail.isPermanent()) {
                status  = SC_NOT_FOUND;
            } else {
                status  = SC_SERVICE_UNAVAILABLE;
                int  seconds = unavail.getUnavailableSeconds();
                if (seconds <= 0)
                    seconds = DEFAULT_UNAVAILABLE_SECONDS;
                setIntHeader("Retry-After", seconds);
            }
            message = unavail.getMessage();
        } else {
            status  = SC_INTERNAL_SERVER_ERROR;
            message = getLocalizedStatusDetail(status);
        }

        // When an error page handled the exception, the response is closed here without writing
        // the fallback message.
        if (sendErrorPage(status, message, exception)) {
            close();
            return;
        }

        boolean sendErrorToClient = false;
        WebContainer context = http.request.getContext();
        if (context != null) {
            // The stack trace is appended only when the context init parameter sendErrorToClient
            // parses as true; any other value or absence keeps it out.
            String s = context.getInitParameter("sendErrorToClient");
            if (s != null)
                sendErrorToClient = Boolean.valueOf(s);
        }

        StringBuffer sb = new StringBuffer();
        sb.append(message);
        sb.append("<P>");
        if (sendErrorToClient) {
            sb.append(prettyStackTrace(exception));
        }

        sendMessage(status, sb.toString());
        close();
    }

    /**
     * Renders the exception and its stack inside a PRE block, then walks the cause chain through
     * the overloaded helper.
     */
    private String prettyStackTrace(Throwable x) {
        StringBuffer sb = new StringBuffer();
        sb.append("<PRE>\n");
        sb.append("<b>").append(encodeHTML(x.toString())).append("</b>\n");
        StackTraceElement trace[] = x.getStackTrace();
        for (int i=0; i < trace.length; i++) {
            formatStackTraceElement(sb, trace[i]);
        }
        Throwable cause = x.getCause();
        if (cause != null) {
            prettyStackTrace(sb, cause, trace);
        }
        sb.append("</PRE>\n");
        return sb.toString();
    }

    private void prettyStackTrace(StringBuffer sb, Throwable x,
                                  StackTraceElement[] causedTrace) {
        StackTraceElement trace[] = x.getStackTrace();
        // Frames are compared from the bottom of both stacks; the shared tail is counted instead
        // of printed, e.g. a cause with 5 frames sharing its last 3 with the enclosing trace
        // prints 2 frames and "... 3 more".
        int m = trace.length-1, n = causedTrace.length-1;
        while (m >= 0 && n >= 0 && trace[m].equals(causedTrace[n])) {
            m--; n--;
        }
        int framesInCommon = trace.length - 1 - m;
        sb.append("<b>Caused by: ").append(encodeHTML(x.toString())).append("</b>\n");
        for (int i=0; i <= m; i++) {
            formatStackTraceElement(sb, trace[i]);
        }
        if (framesInCommon != 0)
            sb.append("\t ...").append(framesInCommon).append(" more\n");

        Throwable cause = x.getCause();
        if (cause != null) {
            // Recursion passes this cause's own trace so the next cause is trimmed against its
            // direct enclosing exception.
            prettyStackTrace(sb, cause, trace);
        }
    }

    private void formatStackTraceElement(StringBuffer sb, StackTraceElement e) {
        String file = e.getFileName();
        int    line = e.getLineNumber();

        sb.append("\tat ");
        sb.append(e.getClassName()).append(".").append(e.getMethodName());
        if (e.isNativeMethod()) {
            sb.append("(Native Method)");
        } else if ((file != null) && (line >= 0)) {
            String color = (file.endsWith(".java") ? "blue" : "red");
            sb.append("(<FONT color=").append(color).append(">")
              .append(file).append(":").append(line).append("</FONT>)");
        } else if (file != null) {
            sb.append("(").append(file).append(")");
        } else {
            sb.append("(Unknown Source)");
        }

        sb.append("\n");
    }

    private boolean sendErrorPage(int status, String message, Throwable exception)
        throws IOException
    {
        Request request = http.request;
        WebContainer context = http.request.getContext();
        if (context == null)
            return false;

        // An exception-type mapping takes precedence; the status-code mapping is used only when
        // there is no exception or it has no page.
        String path = null;
        if (exception != null)
            path = context.getErrorPageLocation(exception);
        if (path == null || path.length() == 0)
            path = context.getErrorPageLocation(status);

        if (path == null || path.length() == 0)
            return false;
        
		// Only one error page is dispatched per response; a second request returns false so the
		// caller writes a plain message.
		if (errorPageIsSend) {
			return false;
		}

        // Standard servlet error attributes are set for the error page; the exception attributes
        // only when an exception exists, otherwise the given message.
        if (exception != null) {
            request.setAttribute("javax.servlet.error.status_code", new Integer(status));
            request.setAttribute("javax.servlet.error.message", exception.getMessage());
            request.setAttribute("javax.servlet.error.exception", exception);
            request.setAttribute("javax.servlet.error.exception_type", exception.getClass());
        } else {
            request.setAttribute("javax.servlet.error.status_code", new Integer(status));
            request.setAttribute("javax.servlet.error.message", message);
        }

        request.setAttribute("javax.servlet.error.request_uri", Utils.urlDecode(request.getRequestURI()));
        request.setAttribute("javax.servlet.error.servlet_name", request.getServletName());

        try {
            setStatus(status);
            // The flag is raised before dispatching, so a sendError from inside the error page
            // itself cannot dispatch again.
            errorPageIsSend = true;
            
            // 8: error dispatch
            RequestDispatcher rd = context.getRequestDispatcher(path, 8);
            // A committed response can no longer be reset, so the page is included after the sent
            // content; otherwise a forward replaces the body.
            if (isCommitted())
                rd.include(request, this);
            else
                rd.forward(request, this);
        } catch (ServletException e) {
            // A ServletException from the dispatch makes the caller fall back to the plain
            // message; an IOException propagates.
            return false;
        }

        return true;
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // Throws if the response is already committed, since the buffered body is discarded before
        // the redirect.
        resetBuffer();

        // The encoding for the Location bytes is the response charset, else the request charset,
        // else ISO-8859-1.
        String encoding = (http.getResponseEncoding() == null ?
                          http.request.getCharacterEncoding() : http.getResponseEncoding());
        encoding = (encoding == null ? "ISO-8859-1" : encoding);

        location = makeAbsoluteURI(location, encoding);
        setHeader("Location", location);
        String message = Resources.getText("MSG_SEND_REDIRECT_RESPONSE", location);
        sendMessage(SC_MOVED_TEMPORARILY, message);

        close();
    }

    /**
     * 该方法可做路径标准化的操作。
     */
    public String makeAbsoluteURI(String path,String encoding){

        // A null or blank encoding falls back to UTF-8.
        if (encoding == null || encoding.trim().length() == 0)
            encoding = "utf-8";

        // Only paths that are not already absolute URIs are rebuilt from this server's scheme,
        // host and port; absolute ones go straight to byte escaping.
        if (! FileUtil.isAbsoluteURI(path)) {

            String scheme = http.scheme().toString();
            String host = http.serverName().toString();
            int    port = http.serverPort;
            String base = "";

            //非虚拟主机时，可用系统属性覆盖host
            String vh = http.request.getContext().getWebModule().getApplication().getVirtualHost();
            // The system property replaces the host name only when the application has no virtual
            // host.
            if (vh == null) {
                String vhost = System.getProperty("com.fensalor.defaultServerName");
                if (vhost != null) {
                    host = vhost;
                }
            }

            // During a forward the original request URI is the base, so relative redirects resolve
            // against the URL the client actually asked for.
            if (http.request.getAttribute("javax.servlet.forward.request_uri") != null) {
                base = (String)http.request.getAttribute("javax.servlet.forward.request_uri");
            } else {
                base = http.requestURI().toString();
            }

            // A relative path is joined to the base's directory, e.g. base "/app/dir/page.jsp" and
            // path "x.jsp?a=1" give "/app/dir/x.jsp?a=1".
            if (!path.startsWith("/")) {
                path = base.substring(0, base.lastIndexOf('/')+1) + path;
            }

            // The query is split off before normalizing so only the path part is normalized, then
            // appended again unchanged.
            int flag = path.indexOf("?");
            String afterPath = "";
            if (flag != -1) {
            	afterPath = path.substring(flag);
            	path = path.substring(0,flag);
            }

            path = FileUtil.normalize(path);
            path = path + afterPath;

            StringBuffer sb = new StringBuffer();
            sb.append(scheme);
            sb.append("://");
            sb.append(host);
            if ((scheme.equals("http") && port != 80) ||
                    (scheme.equals("https") && port != 443)) {
                    sb.append(':');
                    sb.append(port);
            }

            sb.append(path);
            path = sb.toString();
        }

        //将路径按指定编码转换后，对非可打印字节进行百分号编码
        try {
            byte[] bytes = path.getBytes(encoding);
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                byte c = bytes[i];
                // Signed bytes 32 to 127 are copied as characters; everything else, including
                // every byte with the high bit set, becomes lowercase %xx, e.g. UTF-8 "é" (0xC3
                // 0xA9) becomes "%c3%a9".
                if (c >= (byte) 32 && c <= (byte) 127) {
                    out.append((char) c);
                } else {
                    // The mask after the shift removes sign extension, so (byte)0xC3 yields hi 12
                    // ('c') and lo 3.
                    int hi = (c >> 4) & 0x0F;
                    int lo = (c & 0x0F);
                    out.append('%');
                    out.append((char) (hi >= 10 ? 'a' + (hi - 10) : '0' + hi));
                    out.append((char) (lo >= 10 ? 'a' + (lo - 10) : '0' + lo));
                }
            }
            path = out.toString();
        } catch (Exception ex) {}
        return path;
    }

    public String makeAbsoluteURI(String path){
        return makeAbsoluteURI(path, "utf-8");
    }

    private void sendMessage(int status, String message) throws IOException {

        if (message != null) {
        	// Ampersand is replaced first so the entities added by the later replacements are not
        	// escaped twice.
        	message = message.replace('\0', ' ');
            //转义 &、<、>、"、'、/
        	message = message.replace("&", "&amp;");
        	message = message.replace("<", "&lt;");
        	message = message.replace(">", "&gt;");
        	message = message.replace("\"", "&quot;");
        	message = message.replace("'", "&#x27;");
        	message = message.replace("/", "&#x2F;");
        }

        String html;
        String reason = getLocalizedStatusPhrase(status);
        // A committed response already sent its status line, so a partial template without the
        // status code is used; server name is left empty when the hide option is on.
        if (!this.isCommitted()) {
            html = Resources.getText("HTML_RESPONSE_ERROR", status, reason, message,
                                     VMOptions.isHideServerInfo() ? "" : HttpServer.SERVER_NAME);
        } else {
            html = Resources.getText("HTML_PARTIAL_RESPONSE_ERROR", reason, message,
                                     VMOptions.isHideServerInfo() ? "" : HttpServer.SERVER_NAME);
        }

        // With no charset yet, the preferred locale is applied so the page gets a charset chosen
        // from it before the bytes are produced.
        if (!isCommitted() && http.getResponseEncoding() == null) {
            setLocale(getPreferredLocale());
        }

        // The byte count from this encoding is the Content-Length, so the same charset must be
        // used here and in the header.
        byte bytes[] = html.getBytes(getCharacterEncoding());

        // Status, type and length are only set before commit; afterwards the bytes are just
        // appended to the body.
        if (!this.isCommitted()) {
            setStatus(status);
            setContentType(TEXT_HTML);
            setContentLength(bytes.length);
        }

        out.write(bytes);
    }

    /**
     * Escapes only <, > and & for stack trace text; the extra 100 chars of capacity leave room for
     * entities.
     */
    private static String encodeHTML(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 100);
        for (int i=0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
               case '<': sb.append("&lt;"); break;
               case '>': sb.append("&gt;"); break;
               case '&': sb.append("&amp;"); break;
               default:  sb.append(c); break;
            }
        }
        return sb.toString();
    }

    @Override
    public String encodeURL(String url) {
        // Unless the forced option is on, URLs stay unchanged when the session came from a cookie
        // or the context does not enable URL session tracking.
        if (!VMOptions.isForcedEncodeURL()) {
            if (http.request.isRequestedSessionIdFromCookie()) {
                //session id以cookie形式传递，无需对url进行重新编码
                return url;
            }
            WebContainer context = http.request.getContext();
            if (!context.getEffectiveSessionTrackingModes().contains(
                    SessionTrackingMode.URL)) {
                return url;
            }
        }

        // Without a session id for this response there is nothing to add.
        if (http.responseSessionId == null) {
            return url;
        }

        return encodeURL(url, http.responseSessionId);
    }

    /**
     * 该方法可做路径标准化的操作。
     */
    private String makeSimpleAbsoluteURI(String path) {
        // Resolves a relative path against the forwarded URI or the request URL's raw path and
        // normalizes it, without adding scheme or host as makeAbsoluteURI does.
        if (!FileUtil.isAbsoluteURI(path)) {
        	try{
	            if (!path.startsWith("/")) {
	                URI uri = null;
	                if (http.request.getAttribute("javax.servlet.forward.request_uri") != null) {
	                    uri = new URI((String)http.request.getAttribute("javax.servlet.forward.request_uri"));
	                } else {
	                    uri = new URI(http.request.getRequestURL().toString());
	                }
	                String base = uri.getRawPath();
	                path = base.substring(0, base.lastIndexOf('/')+1) + path;
	            }
	            path = FileUtil.normalize(path);
        	} catch (URISyntaxException ex) {
        		// A base URI that does not parse is reported as IllegalArgumentException naming
        		// the path.
        		throw new IllegalArgumentException("Invalid URI: " + path);
        	}
        }
        return path;
    }

    public String encodeRedirectURL(String url) {
        // The URL is made server-relative first so the context-path check below can compare paths.
        url = makeSimpleAbsoluteURI(url);
        if (!VMOptions.isForcedEncodeURL()) {
            if (http.request.isRequestedSessionIdFromCookie()) {
                //session id以cookie形式传递，无需对url进行重新编码
                return url;
            }
        }

        if (http.responseSessionId == null)
            return url;

        try {
            // The URL is escaped before parsing so characters such as spaces do not make URI
            // parsing fail.
            URI uri = new URI(StringUtils.escapeURI(url));
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            // The session id goes only into redirects that stay on this server's scheme, host and
            // port and under this context path. A missing port defaults from the scheme, with this
            // server's port when there is no scheme.
            if (scheme != null && !scheme.equals(http.scheme().toString()))
                return url;
            if (host != null && !host.equals(http.serverName().toString()))
                return url;
            if (port == -1)
                port = scheme == null ? http.serverPort
                       : scheme.equals("http") ? 80
                       : scheme.equals("https") ? 443 : -1;
            if (port != http.serverPort)
                return url;

            String contextPath = http.request.getContextPath();
            // The id is only added when the target path starts with this context path; other
            // applications on the same server get the URL unchanged.
            if (contextPath != null) {
                String file = uri.getPath();
                if (file == null || !file.startsWith(contextPath))
                    return url;
            }
            return encodeURL(url, http.responseSessionId);
        } catch (URISyntaxException x) {
            throw new IllegalArgumentException("Invalid URL: " + url);
        }
    }

    private String encodeURL(String url, String id) {
        int hashPos = url.indexOf('#');
        int questPos = url.indexOf('?');
        // no path before the query or fragment
        if (hashPos == 0 || questPos == 0)
            return url;

        int insertPos;
        // The parameter goes before whichever of '?' or '#' comes first, or at the end when
        // neither occurs.
        if ((hashPos > 0) && ((questPos == -1) || (hashPos < questPos))) {
            insertPos = hashPos;
        } else if ((questPos > 0) && ((hashPos == -1) || (questPos < hashPos))) {
            insertPos = questPos;
        } else {
            insertPos = url.length();
        }

        String jvmRoute = VMOptions.getRouteName();
        // The route name is appended once, only when the id has no dot yet, e.g. id "ABC" with
        // route r becomes "ABC.r".
        if (jvmRoute != null && id.indexOf(".") == -1) {
            id = id + "." + jvmRoute;
        }

        // The four inserts build ";name=id" at insertPos, e.g. "/app/p?x=1" becomes
        // "/app/p;name=ABC?x=1" with the session cookie name as name.
        StringBuffer sb = new StringBuffer(url);
        sb.insert(insertPos, ";");
        String cookieName = http.getSessionCookieName();
        sb.insert(++insertPos, cookieName);
        sb.insert(insertPos += cookieName.length(), "=");
        sb.insert(++insertPos, id);

        return sb.toString();
    }

    /**
     * @deprecated
     */
    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    /**
     * @deprecated
     */
    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }

    /**
     * Returned when the resource bundle has no entry for a status code.
     */
    private static final String UNKNOWN_STATUS = "Unknown Status";

    private String getLocalizedStatusPhrase(int sc) {
        try {
            // Phrase keys are built from the numeric code, so a 404 looks up HTTP_PHRASE_404.
            return Resources.getText("HTTP_PHRASE_" + sc);
        } catch (MissingResourceException ex) {
            return UNKNOWN_STATUS;
        }
    }

    private String getLocalizedStatusDetail(int sc) {
        try {
            return Resources.getText("HTTP_DETAIL_" + sc);
        } catch (MissingResourceException ex) {
            return UNKNOWN_STATUS;
        }
    }

    public String getHeader(String name) {
        return http.responseHeaders.getHeader(name);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        // A LinkedHashSet keeps the header order but drops repeated values, e.g. values "a", "a",
        // "b" are returned as "a", "b".
        LinkedHashSet<String> headers = new LinkedHashSet<String>();
        Enumeration<String> en = http.responseHeaders.values(name);
        while (en.hasMoreElements()) {
            headers.add(en.nextElement());
        }
        return headers;
    }

    @Override
    public Collection<String> getHeaderNames() {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        Enumeration<String> en = http.responseHeaders.names();
        while (en.hasMoreElements()) {
            String headerName = en.nextElement();
            names.add(headerName);
        }
        return names;
    }

    @Override
    public void setContentLengthLong(long len) {
        // Same header guard as setContentLength but accepts lengths beyond the int range.
        if (canChangeHeaders())
            http.setResponseLength(len);
    }

    /**
     * Sets asynchronous for this response.
     *
     * @param async true indicates the servlet request has been
     *              put into asynchronous mode
     */
    void setAsync(boolean async) {
        // Async state lives on the connection, not on this object, so recycle does not reset it.
        http.getConnection().setAsync(async);
    }

    /**
     * returns the asynchronous state of this response.
     * @return returns true if the response has been put into asynchronous mode.
     */
    public boolean isAsync() {
        return http.getConnection().isAsync();
    }

	/**
	 * Closes the async response.
	 */
	public void asyncCompleted() throws IOException {

        // The callback closes the response; the elapsed time is then measured from the value given
        // to setStartTimeMillis, which should be called before.
        if (this.completion != null) {
            this.completion.closeResponse();
        }
        long afterService = System.currentTimeMillis();
        http.setResponseTime(afterService - startTimeMillis);
	}

	/**
	 * Sets the startTimeMillis of this response.
	 */
    public void setStartTimeMillis(long startTimeMillis) {
		this.startTimeMillis = startTimeMillis;
	}

	/**
	 * Sets the callback for async response.
	 */
    public void setAsyncResponseCompletionCallback(
                    AsyncResponseCompletionCallback completion) {
            this.completion = completion;
	}

	/**
	 * Returns if the response has been prepared
	 * @return true if the response has been prepared
	 */
    public boolean isPrepared(){
		return http.isResponsePrepared();
	}

    public void recycle() {
        // The PrintWriter pw is left in place so getWriter can rebind it; http and out are not
        // touched.
        outputState = NOTHING;
        writer = null;
        includeDepth = 0;
        completion = null;
        encodingFixed = false;
        errorPageIsSend = false;
        startTimeMillis = -1;
    }

    /**
     * PrintWriter subclass whose underlying writer can be swapped, allowing one PrintWriter
     * instance to be reused across requests.
     */
    static class ResetWriterAblePrintWriter extends PrintWriter {

        public ResetWriterAblePrintWriter(Writer out) {
            super(out);
        }

        public void resetWriter(Writer out) {
            // Assigns the Writer field PrintWriter exposes to subclasses, so later prints go to
            // the new writer.
            this.out = out;
        }
    }
}

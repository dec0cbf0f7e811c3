/*
 * Streams a document to the client and executes server-side include directives embedded in it as
 * "<!--#tag name=value ...-->". doGet reads the resource byte by byte and copies plain text to the
 * output; each '<' hands control to doSSI, which buffers a directive, parses its tag and
 * parameters and dispatches to a handle_ method through handleSSI. Per-request state lives in
 * instance fields, so initState must run before the scan and resetState after it. The instance is
 * also published as a request attribute, so a nested SSI include can find it as its parent and
 * inherit variables and config. The if/elif/else directives evaluate their expr through a small
 * recursive-descent parser over the Lexer tokens.
 */
package com.fensalor.web.servlet;

import com.fensalor.util.Utils;
import com.fensalor.util.resource.Resource;
import com.fensalor.web.resources.Resources;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackReader;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.JarEntry;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A SSI(Server Side Include) Servlet.
 */
public class SSIServlet extends FileServlet implements SingleThreadModel
{
    // state for ssi
    private static final String SSI_STATE = "com.fensalor.servlet.ssi.state";

    /**
     * Starting values of timefmt and sizefmt for a top-level document; a sizefmt of "abbrev"
     * switches fsize to K/M output, and any other value gives comma-grouped byte counts.
     */
    private static final String DEFAULT_TIME_FMT = "%c";
    private static final String DEFAULT_SIZE_FMT = "bytes";

    /**
     * Text printed in place of a directive that fails; config errmsg can replace it, and nested
     * documents inherit their parent's value instead.
     */
    private static String DEFAULT_ERROR_MSG;

    static {
        String msg;
        try {
            // Re-decodes the default-charset bytes as ISO-8859-1, so each byte becomes one char
            // below 0x100; print writes one byte per char and would otherwise turn wider chars
            // into '?'.
            msg = new String(Resources._T("SSI_DEFAULT_ERROR_MSG").getBytes(), "8859_1");
        } catch (Exception ex) {
            msg = "[an error occurred while processing this directive]";
        }
        DEFAULT_ERROR_MSG = msg;
    }

    /**
     * Source and destination of the current request, set in doGet and used by the read, write and
     * print helpers.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * The document being processed; its URL anchors relative "file" includes and supplies
     * DOCUMENT_NAME and LAST_MODIFIED.
     */
    private Resource resource;
    private String path;        // The path of the source.
    /**
     * Counts '\n' bytes read so far, starting at 1, only so that error() can log a "path:line:"
     * position.
     */
    private int lineno;
    /**
     * Variables set at this nesting level; getVar falls back to the parent chain for names not
     * found here.
     */
    private Map<String, String> variables = Utils.newMap();

    // The following fields require saving along with variables:
    private SSIServlet parent;
    /**
     * The config directive changes these three, and a nested document copies them from its parent
     * in initState.
     */
    private String errmsg;
    private String timefmt;
    private String sizefmt;
    /**
     * When false, every write and print is dropped, which is how a false if branch is suppressed
     * while its text is still consumed.
     */
    private boolean printing;

    // The following are used to process the `if' directives.
    private boolean if_status; // Status of current if
    private int if_nesting;    // 0 if not nested

    /**
     * Serves the resource with directives expanded. getResource returning null means no document
     * should be processed. HEAD requests get only the content type. initState must precede the
     * scan loop, and resetState runs in finally so the parent's request attribute is restored even
     * when a directive throws.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
    {
        // On a null resource nothing more is written here.
        if ((resource = getResource(request, response)) == null) {
            return;
        }

        response.setContentType("text/html");
        // HEAD stops after the header, so the body is never read and the SSI state is never set
        // up.
        if (request.getMethod().equals("HEAD")) {
            return;
        }

        // path is the resource name, against which relative include and fsize/flastmod targets are
        // resolved.
        path = resource.getName();
        in = new BufferedInputStream(resource.getInputStream());
        out = response.getOutputStream();

        initState(request);
        try {
            // ch holds one byte of lookahead: doSSI returns the first byte it did not consume (or
            // -1), and the loop handles that byte next instead of reading a new one, so a '<' that
            // does not start a directive is reconsidered.
            for (int ch = read(); ch != -1; ) {
                if (ch == '<') {
                    ch = doSSI(request, response);
                } else {
                    write(ch);
                    ch = read();
                }
            }
        } finally {
            // The input stream is closed here; the response output stream is left open.
            resetState(request);
            in.close();
        }
    }

    /**
     * Prepares per-request state. The instance may serve many requests, so variables and flags are
     * reset first. A top-level document gets CGI-style variables; a nested one copies only the
     * three config values and reaches the rest through getVar's parent chain. DOCUMENT_URI,
     * DOCUMENT_NAME, LAST_MODIFIED and QUERY_STRING_UNESCAPED are set at every level, since they
     * describe the current file.
     */
    private void initState(HttpServletRequest request) {
        ServletContext context = getServletContext();
        // Non-null only when this document is included from another SSI document that is still
        // running initState/doGet on the same request.
        parent = (SSIServlet)request.getAttribute(SSI_STATE);
        variables.clear();
        lineno = 1;
        printing = true;
        if_status = true;
        if_nesting = 0;

        // Inheriting errmsg, sizefmt and timefmt lets a parent's config directive affect included
        // documents.
        if (parent != null) {
            errmsg = parent.errmsg;
            sizefmt = parent.sizefmt;
            timefmt = parent.timefmt;
        } else {
            errmsg = DEFAULT_ERROR_MSG;
            sizefmt = DEFAULT_SIZE_FMT;
            timefmt = DEFAULT_TIME_FMT;

            putVar("SERVER_SOFTWARE", context.getServerInfo());
            putVar("SERVER_NAME", request.getServerName());
            putVar("SERVER_PROTOCOL", request.getProtocol());
            putVar("SERVER_PORT", String.valueOf(request.getServerPort()));
            // REQUEST_URI is exposed in decoded form.
            putVar("REQUEST_URI", Utils.urlDecode(request.getRequestURI()));
            putVar("REQUEST_METHOD", request.getMethod());
            putVar("PATH_INFO", request.getPathInfo());
            putVar("PATH_TRANSLATED", request.getPathTranslated());
            putVar("SCRIPT_NAME", request.getServletPath());
            putVar("DOCUMENT_ROOT", context.getRealPath("/"));
            putVar("QUERY_STRING", request.getQueryString());
            putVar("REMOTE_HOST", request.getRemoteAddr());
            putVar("REMOTE_ADDR", request.getRemoteAddr());
            putVar("REMOTE_USER", request.getRemoteUser());
            putVar("AUTH_TYPE", request.getAuthType());

            putVar("CONTENT_TYPE", request.getHeader("Content-Type"));
            putVar("CONTENT_LENGTH", request.getHeader("Content-Length"));
            // Each request header becomes an HTTP_ variable, e.g. "User-Agent" turns into
            // "HTTP_USER_AGENT"; a repeated header contributes only the value getHeader returns.
            for (Enumeration en = request.getHeaderNames(); en.hasMoreElements(); ) {
                String name = (String)en.nextElement();
                String value = request.getHeader(name);
                name = "HTTP_" + name.toUpperCase().replace('-', '_');
                putVar(name, value);
            }

            long now = System.currentTimeMillis();
            putVar("DATE_LOCAL", formatTime(now));
            putVar("DATE_GMT", new Date(now).toGMTString());
        }

        // The DOCUMENT_URI variable depends on the -including file.
        String docURI = (String)request.getAttribute("javax.servlet.include.request_uri");
        // When included, the servlet container supplies the URI of the included resource;
        // otherwise the request's own URI is used.
        if (docURI == null) {
            docURI = request.getRequestURI();
        }
        putVar("DOCUMENT_URI", docURI);

        // Keeps the last URL path segment, e.g. ".../site/docs/index.shtml" gives "index.shtml"; a
        // name without '/' stays whole.
        String docName = resource.getURL().getFile();
        int pos = docName.lastIndexOf('/');
        if (pos != -1) {
            docName = docName.substring(pos + 1);
        }
        putVar("DOCUMENT_NAME", docName);

        // -1 means the last-modified time is unknown, in which case LAST_MODIFIED stays unset and
        // echo prints "(none)".
        long lastmod = resource.getLastModified();
        if (lastmod != -1) {
            putVar("LAST_MODIFIED", formatTime(lastmod));
        }

        // The include attribute takes precedence so an included document sees the query string it
        // was included with.
        String query = (String)request.getAttribute("javax.servlet.include.query_string");
        if (query == null) {
            query = request.getQueryString();
        }
        if (query != null) {
            try {
                // The one-argument URLDecoder.decode uses the platform default charset; a
                // malformed escape throws, and the variable is then left unset.
                query = URLDecoder.decode(query);
                putVar("QUERY_STRING_UNESCAPED", query);
            } catch (Exception ignored) {}
        }

        // Published last so nested includes dispatched from this document find this instance as
        // their parent.
        request.setAttribute(SSI_STATE, this);
    }

    /**
     * Restores the parent as the request's SSI state, so a later include from the parent sees the
     * parent again, or removes the attribute at the top level.
     */
    private void resetState(HttpServletRequest request) {
        if (parent != null) {
            request.setAttribute(SSI_STATE, parent);
        } else {
            request.removeAttribute(SSI_STATE);
        }
        variables.clear();
    }

    /**
     * Looks up a name here, then recursively in each ancestor; the nearest level that defines it
     * wins, so a set in an included document hides the parent's value only for that document.
     */
    private String getVar(String name) {
        String value = variables.get(name);
        if (value != null) {
            return value;
        } else if (parent != null) {
            return parent.getVar(name);
        } else {
            return null;
        }
    }

    /**
     * Null names and values are ignored, so absent request data (null path info, missing headers)
     * never produce entries.
     */
    private void putVar(String name, String value) {
        if (name != null && value != null) {
            variables.put(name, value);
        }
    }

    /**
     * Formats in the default locale and time zone through Date.toLocaleString.
     */
    private String formatTime(long time) {
        return new Date(time).toLocaleString();
    }

    /**
     * Prints the error message in place of the directive (only while printing, via print) and logs
     * the supplied detail with the document path and current line.
     */
    private void error(String log_msg) throws IOException {
        if (errmsg != null) {
            print(errmsg);
        }
        if (log_msg != null) {
            getServletContext().log(path + ":" + lineno + ": " +log_msg);
        }
    }

    /**
     * Every byte of the document passes through here, which keeps lineno accurate for error logs.
     */
    private int read() throws IOException {
        int ch = in.read();
        if (ch == '\n') {
            lineno++;
        }
        return ch;
    }

    /**
     * The three write variants copy raw bytes and differ only in what they accept; all obey the
     * printing flag.
     */
    private void write(int ch) throws IOException {
        if (printing) {
            out.write(ch);
        }
    }

    private void write(byte[] buf) throws IOException {
        if (printing) {
            out.write(buf);
        }
    }

    private void write(byte[] buf, int off, int len) throws IOException {
        if (printing) {
            out.write(buf, off, len);
        }
    }

    /**
     * Writes each char as one byte; chars with any bit set above 0xFF are replaced by '?', e.g.
     * "é" (0xE9) passes but "€" becomes "?".
     */
    private void print(String s) throws IOException {
        if (printing) {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                // Sending a char through write(int) keeps only the low byte, so this check avoids
                // emitting a truncated code.
                if ((c & 0xff00) != 0) {    // not ISO-8859-1
                    c = '?';
                }
                write(c);
            }
        }
    }

    private void println(String s) throws IOException {
        if (printing) {
            print(s);
            print("\r\n");
        }
    }

    /**
     * Single-char form used by fsize's digit output, with the same '?' replacement.
     */
    private void print(char ch) throws IOException {
        if (printing) {
            if ((ch & 0xff00) != 0) {    // not ISO-8859-1
                ch = '?';
            }
            out.write(ch);
        }
    }

    //---------------------------------------------------------------
    // scan for SSI directives, e.g. <!--#include virtual="VALUE"-->
    private byte[] buff = new byte[512];

    /**
     * Called after the main loop has consumed a '<'. Reads up to four more bytes to test for the
     * "<!--#" prefix, then buffers bytes until "-->" and processes the directive. Returns the next
     * unconsumed byte, or -1 at end of input. Text that turns out not to be a directive is written
     * out unchanged.
     */
    private int doSSI(HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
    {
        byte[] unparsed = buff;
        int end = 0;

        // The '<' was already consumed by doGet, so it is restored into the buffer.
        unparsed[end++] = '<';

        int ch;     // int so that -1 (end of input) can be returned to the loop
        // Each nested read proceeds only while the prefix still matches, so at most five bytes are
        // buffered before the decision below.
        if ((ch = read()) != -1) {
            unparsed[end++] = (byte)ch;
            if (ch == '!') {
                if ((ch = read()) != -1) {
                    unparsed[end++] = (byte)ch;
                    if (ch == '-') {
                        if ((ch = read()) != -1) {
                            unparsed[end++] = (byte)ch;
                            if (ch == '-') {
                                if ((ch = read()) != -1) {
                                    unparsed[end++] = (byte)ch;
                                }
                            }
                        }
                    }
                }
            }
        }

        // At end of input every buffered byte is written; -1 is never stored, so end counts
        // exactly the real bytes.
        if (ch == -1) {
            write(unparsed, 0, end);  //All buffered content
            return -1;
        } else if (end != 5 || ch != '#') {
            write(unparsed, 0, end - 1);    // -1: Not include the last ch
            return ch;
        }

        try {
            // Each pass stores a byte and checks for '-', '-', '>' in sequence; a non-matching
            // byte restarts the search at the top of the loop.
            while ((ch = read()) != -1) {// read up to the closing "-->"
                unparsed[end++] = (byte)ch;

                if (ch != '-') {
                    continue;
                }

                if ((ch = read()) == -1) {
                    break;
                }

                unparsed[end++] = (byte)ch;
                if (ch != '-') {
                    continue;
                }

                if ((ch = read()) == -1) {
                    break;
                }

                unparsed[end++] = (byte)ch;
                if (ch == '>') {
                    break;
                }
            }
            if (ch == -1) {
                write(unparsed, 0, end);
                return -1;
            }
        } catch (ArrayIndexOutOfBoundsException e) { // directive longer than the buffer
            write(unparsed, 0, unparsed.length);
            return ch;
        }

        // Whitespace between '#' and the tag name is allowed, e.g. "<!--# include ...-->".
        int start = 5; // skip "<!--#"
        while (start < end && isSpace(unparsed[start] & 0xff)) {
            start++;
        }

        // end - 3 excludes the closing "-->" from tag and parameter parsing.
        String tag = parseTagName(unparsed, start, end - 3);
        if (tag == null) {
            write(unparsed, 0, end);
            // A directive with no tag name is echoed as text.
            return read(); //return new ch
        }
        start += tag.length();

        // Parameter parsing starts just after the tag name, on the same buffered bytes.
        Map<String, String> parameters = parseParameters(unparsed, start, end - 3);
        handleSSI(tag, parameters, request, response);

        return read(); //return new ch
    }

    /**
     * Collects bytes from start up to the first whitespace or the limit; an empty result signals
     * that no tag was present.
     */
    private String parseTagName(byte[] unparsed, int start, int end) {
        StringBuffer sb = new StringBuffer();
        for (int i = start; i < end; i++) {
            char ch = (char)(unparsed[i] & 0xff);
            if (isSpace(ch)) {
                break;
            }
            sb.append(ch);
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Splits "name=value" pairs into a map. A name without '=' maps to "". A value may be in
     * double or single quotes, or else end at whitespace, and passes through parseValue for
     * $variable substitution and backslash escapes. A repeated name keeps its last value. Example:
     * var="A" value='x $B' yields var=A and value "x " followed by B's value.
     */
    private Map<String, String> parseParameters(byte[] unparsed, int start, int end) {

        Map<String, String> ht = Utils.newMap();

        // TODO: Make the following code more reg-alike.  It's too long.

        String name = null;
        String value = null;
        StringBuffer sb = new StringBuffer();
        char ch;

        int i = start;
        while (i < end) {
            while (isSpace(unparsed[i++] & 0xff));//skip space

            if (i >= end) {
                break;
            }

            // The skip loop leaves i one past the first non-space byte, so it steps back to it.
            i--;
            ch = (char)(unparsed[i] & 0xff);
            sb.setLength(0);

            //parse name
            while (i < end && !isSpace(ch) && ch != '=') {//read name
                sb.append(ch);
                i++;
                ch = (char)(unparsed[i] & 0xff);
            }
            // A stray '=' with no name before it stops parsing the remaining parameters.
            if (sb.length() == 0) {
                break;
            }
            name = sb.toString();
            value = "";

            //skip space
            while (isSpace(ch)) {
                i++;
                ch = (char)(unparsed[i] & 0xff);
            }
            // Whitespace may surround '=', e.g. "var = x"; without '=' the name is stored with an
            // empty value.
            if (i >= end || ch != '=') {    //no value.
                ht.put(name, value);
                continue;
            }

            // Moves past '='; a leading quote becomes the delimiter, otherwise a space delimiter
            // means any whitespace ends the value.
            i++;
            ch = (char)(unparsed[i] & 0xff);
            // a quote becomes the delimiter, otherwise the value ends at a space
            if (ch == '"' || ch == '\'') {
                i++;
            } else {
                ch = ' ';
            }
            sb.setLength(0);
            // Unknown variables are passed leave_name=false, so they expand to nothing.
            i = parseValue(unparsed, i, end, ch, sb, false);
            value = sb.toString();
            ht.put(name, value);
        }

        return ht;
    }

    /**
     * Appends a value to sb, starting at start, until delim (or any whitespace when delim is ' ')
     * and returns the index just past that delimiter, or end if none is found. "$name" or
     * "${name}" is replaced by getVar's value, and a backslash makes the next byte literal,
     * including a delimiter or '$'.
     */
    private int parseValue(byte[] unparsed, int start, int end,
                           char delim, StringBuffer sb,
                           boolean leave_name)
    {
        //---------mind: unparsed is from outside, don't change the content.
        int i = start;

        while (i < end) {
            char ch;

            switch (ch = (char)(unparsed[i++] & 0xff)) {
                default:
                    // Reached for any byte that is not '$' or '\\'; case order inside a switch
                    // does not affect which label matches.
                    if (ch == delim || (delim == ' ' && isSpace(ch))) {
                        // return only if it was not a \ quoted character
                        return i;
                    } else {
                        sb.append(ch);
                        break;
                    }

                // len marks where the '$' sits, so the original text can be copied when no
                // substitution happens.
                case '$':
                    int len = i - 1;
                    ch = (char)(unparsed[i] & 0xff);
                    int first;
                    int last;
                    if (ch != '{') {
                        first = i;
                        // A bare name runs over letters, digits and '_', e.g. "$HOME/x" names HOME
                        // and leaves "/x".
                        while (Character.isLetterOrDigit(ch) || ch == '_') {
                            i++;
                            ch = (char)(unparsed[i] & 0xff);
                        }
                        last = i;
                    } else {
                        i++;
                        first = i;
                        // For "${...}" the name is everything up to the next '}', which may
                        // include characters a bare name cannot.
                        while (i < end && unparsed[i] != '}') {
                            i++;
                        }//search }

                        // With no closing '}', i already equals end, so this break ends both the
                        // switch and the scan.
                        if (i >= end) {
                            break;    //fall end
                        }
                        last = i++;
                    }

                    int nlen = last - first;
                    // "$" followed by a non-name byte, or "${}", is copied through literally.
                    if (nlen == 0) {  // not a variable
                        for (int j = len; j < i; j++) {
                            sb.append((char)(unparsed[j] & 0xff));
                        }
                        break;
                    }
                    // Builds the name with the high byte of every char set to zero, i.e. one char
                    // per byte.
                    String name = new String(unparsed, 0, first, nlen);
                    String value = getVar(name);
                    // An unknown variable is dropped, or left in place as written when leave_name
                    // is true.
                    if (value == null) {
                        if (leave_name) {
                            for (int j = len; j < i; j++) {
                                sb.append((char)(unparsed[j] & 0xff));
                            }
                        }
                    } else {
                        sb.append(value);
                    }
                    break;

                // A trailing backslash at the very end is kept as a literal '\\'.
                case '\\':
                    if (i < end) {
                        sb.append((char)(unparsed[i++] & 0xff));
                    } else {
                        sb.append(ch);
                    }
                    break;
            }
        }

        // When we get here, we reached the end of the string without finding
        // the delim.  Simpler to have this passed along than to signal an
        // error.
        return i;
    }

    /**
     * The only whitespace recognised in directives and expressions: space, tab, newline and
     * carriage return.
     */
    private static final boolean isSpace(int ch) {
        return(ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r');
    }
    //---------------------------------------------------------------

    private void handleSSI(String tag, Map<String, String> parameters,
                           HttpServletRequest request, HttpServletResponse response)
           throws IOException
    {
        // Runs one directive. if/elif/else/endif are handled even while output is off, so the if
        // chain can be tracked; every other directive is skipped then. A ServletException from a
        // handler is logged rather than rethrown, so the rest of the document is still processed.
        try {
            //Sequentially compare the file tag to determine which tag is.
            if (tag.equals("if")) {
                // An if inside a suppressed branch only raises the nesting count; its expression
                // is not evaluated.
                if (!printing) {
                    if_nesting++;
                    return;
                }
                handle_if(parameters);
                // An if evaluated while printing starts a fresh chain at nesting level 0.
                if_nesting = 0;
            }
            else if (tag.equals("else")) {
                // else and elif act only at level 0, so those belonging to an if nested in a
                // suppressed branch are ignored.
                if (if_nesting == 0) {
                    handle_else(parameters);
                }
            }
            else if (tag.equals("elif")) {
                if (if_nesting == 0) {
                    handle_elif(parameters);
                }
            }
            else if (tag.equals("endif")) {
                // endif either closes the current chain or unwinds one level of suppressed
                // nesting.
                if (if_nesting == 0) {
                    handle_endif(parameters);
                }
                else {
                    if_nesting--;
                }
            }
            else {
                // Output directives in a suppressed branch produce nothing and are not logged as
                // errors.
                if (!printing) {
                    return;
                }
                if (tag.equals("config")) {
                    handle_config(parameters);
                }
                else if (tag.equals("include")) {
                    handle_include(parameters, request, response);
                }
                else if (tag.equals("fsize")) {
                    handle_fsize(parameters);
                }
                else if (tag.equals("flastmod")) {
                    handle_flastmod(parameters);
                }
                else if (tag.equals("servlet")) {
                    handle_servlet(parameters, request, response);
                }
                else if (tag.equals("echo")) {
                    handle_echo(parameters);
                }
                else if (tag.equals("set")) {
                    handle_set(parameters);
                }
                else if (tag.equals("printenv")) {
                    handle_printenv(parameters);
                }
                else if (tag.equals("exec")) {
                    handle_exec(parameters);
                }
                else {
                    error(Resources._T("SSI_UNKNOWN_DIRECTIVE", tag));
                }
            }
        } catch (ServletException e) {
            getServletContext().log(Resources._T("SSI_PROCESS_DIRECTIVE_FAILED"), e);
        }
    }

    /**
     * Evaluates expr and makes the branch print only if true. A parse error prints errmsg, logs
     * the parser's message or a generic one, and suppresses the branch.
     */
    private void handle_if(Map<String, String> parameters) throws IOException {
        String expr = parameters.get("expr");
        try {
            printing = if_status = parseExpr(expr);
        } catch (ParseException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = Resources._T("SSI_INVALID_EXPR", expr);
            }

            error(msg);

            // Treated as not taken, so a following else or elif may still print.
            if_status = false;

            printing = false;
        }
    }

    /**
     * Prints only if no earlier branch was taken; if_status then becomes true so a later elif or
     * else stays silent.
     */
    private void handle_else(Map<String, String> parameters) {
        printing = !if_status;
        if_status = true;
    }

    /**
     * A branch already taken silences this one; otherwise expr is evaluated exactly as in
     * handle_if.
     */
    private void handle_elif(Map<String, String> parameters) throws IOException {
        if (if_status) {
            printing = false;
            return;
        }
        String expr = parameters.get("expr");
        try {
            printing = if_status = parseExpr(expr);
        } catch (ParseException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = Resources._T("SSI_INVALID_EXPR", expr);
            }
            error(msg);
            if_status = false;
            printing = false;
        }
    }

    /**
     * Ends the chain and turns output back on unconditionally.
     */
    private void handle_endif(Map<String, String> parameters) {
        if_status = true;
        printing = true;
    }

    /**
     * Each of errmsg, timefmt and sizefmt is changed only when present; the new values also flow
     * to documents included afterwards.
     */
    private void handle_config(Map<String, String> parameters) {
        String val;

        if ((val = parameters.get("errmsg")) != null) {
            errmsg = val;
        }

        if ((val = parameters.get("timefmt")) != null) {
            timefmt = val;
        }

        if ((val = parameters.get("sizefmt")) != null) {
            sizefmt = val;
        }
    }

    /**
     * Includes another resource through the servlet container. virtual wins when both are given. A
     * file target must pass isSafeFile and be openable relative to this resource's URL; that probe
     * only checks that it exists. Both kinds are then dispatched as context paths, made relative
     * to this document's directory unless they start with '/'.
     */
    private void handle_include(Map<String, String> parameters,
                                HttpServletRequest request, HttpServletResponse response)
           throws ServletException, IOException
    {
        // Can be file = "filename" or virtual = "filename"
        String target;
        boolean isFile = false;
        // virtual is checked first, so file is consulted only when virtual is absent.
        if ((target = parameters.get("virtual")) != null) {
            isFile = false;
        } else if ((target = parameters.get("file")) != null) {
            isFile = true;
        }

        if (target == null || target.length() == 0) {
            error(Resources._T("SSI_NOTHING_TO_INCLUDE"));
            return;
        }

        if (isFile) {
            // This file bit is a bit tricky.  It should be relative to the doc
            // root for the server.  But we also have to forbid ".." and "/"
            // at the begining, so we know the file is actually below this
            // directory.  What we'll do instead is opening the thing as a URL
            // relative to this resource.
            target = target.replace(File.separatorChar, '/');
            // Backslashes were converted to '/' first, so the path checks also see Windows
            // separators.
            if (!isSafeFile(target)) {
                error(Resources._T("SSI_INCLUDE_NOT_SAFE", target));
                return;
            }
            // The stream is opened and closed at once, only to find out whether the target exists.
            try {
                URL url = new URL(resource.getURL(), target);
                InputStream is = url.openStream();
                is.close();
            } catch (Exception e) {
                error(Resources._T("SSI_INCLUDE_NOT_FOUND", target));
                return;
            }
        }

        // Resolves against the directory of path: for path "/docs/index.shtml" and target
        // "foot.html" the result is "/docs/foot.html"; a path without '/' leaves the target
        // unchanged.
        if (!target.startsWith("/")) {
            // Make relative to requested file.
            int pos = path.lastIndexOf('/');
            target = path.substring(0, pos + 1) + target;
        }

        try {
            // The included output goes straight to the response, in order with what this document
            // has already written.
            RequestDispatcher rd = getServletContext().getRequestDispatcher(target);
            rd.include(request, response);
        } catch (FileNotFoundException e) {
            error(Resources._T("SSI_INCLUDE_NOT_FOUND", target));
        }
    }

    /**
     * Prints the size of a virtual or file target. An unknown length (negative) prints "-".
     * Otherwise the output follows sizefmt.
     */
    private void handle_fsize(Map<String, String> parameters)
            throws ServletException, IOException 
    {
        URL url = findResource(parameters);
        if (url == null) {
            return;
        }

        URLConnection uc = url.openConnection();
        int fsize = uc.getContentLength();
        // getContentLength returns -1 when the length is unknown, and the int form cannot report
        // sizes beyond its range.
        if (fsize < 0) {
            print("-");
        } else if (sizefmt.equals("abbrev")) {
            if (fsize == 0) {
                print("0K");
            } else if (fsize < 1024) {
                print("1K");
            } else if (fsize < 1048576) {
                // Adding half a unit rounds: 1536 gives (1536+512)/1024 = 2K, 1500 gives 1K; the M
                // branch likewise turns 1572864 into 2M.
                print(((fsize + 512) / 1024) + "K");
            } else {
                print(((fsize + 524288) / 1048576) + "M");
            }
        } else {
            // Print in Decimal with thousands' separator.
            String str = Integer.toString(fsize);
            // A comma goes before each digit whose remaining count is a multiple of three: 1234567
            // (len 7) gets commas before i=1 and i=4, giving "1,234,567".
            int len = str.length();
            for (int i = 0; i < len; i++) {
                if (i != 0 && (len - i) % 3 == 0) {
                    print(',');
                }

                print(str.charAt(i));
            }
        }
    }

    /**
     * Prints the last-modified time of a virtual or file target. The source of the timestamp
     * depends on the URL scheme, and 0 or less prints "-".
     */
    private void handle_flastmod(Map<String, String> parameters)
            throws ServletException, IOException 
    {
        URL url = findResource(parameters);
        if (url == null) {
            return;
        }

        long lastmod = 0;
        // A file URL is read through java.io.File, whose lastModified returns 0 when the file
        // cannot be read.
        if (url.getProtocol().equals("file")) {
            // file 
			File file = new File(url.getFile());
			lastmod = file.lastModified();
        } else if (url.getProtocol().equals("jar")) {
            // jar
            JarURLConnection juc = (JarURLConnection)url.openConnection();
            JarEntry entry = juc.getJarEntry();
            if (entry != null) {
                lastmod = entry.getTime();
            }
		} else {
            // http, https ...
            URLConnection uc = url.openConnection();
			lastmod = uc.getLastModified();
        }

        // 0 covers both an unknown time and a jar entry without a timestamp.
        if (lastmod <= 0) {
            print("-");
        } else {
            print(formatTime(lastmod));
        }
    }

    /**
     * Resolves the target of fsize or flastmod to a context resource URL, applying the same
     * virtual/file preference, safety check and relative resolution as handle_include. Returns
     * null when nothing usable is named. An empty target returns null silently.
     */
    private URL findResource(Map<String, String> parameters) throws IOException {
        String target;
        boolean isFile = false;
        if ((target = parameters.get("virtual")) != null) {
            isFile = false;
        } else if ((target = parameters.get("file")) != null) {
            isFile = true;
        }

        if (target == null || target.length() == 0) {
            return null;
        }

        if (isFile) {
            target = target.replace(File.separatorChar, '/');
            if (!isSafeFile(target)) {
                error(Resources._T("SSI_FILE_NOT_SAFE", target));
                return null;
            }
        }

        if (!target.startsWith("/")) {
            // Make relative to requested file.
            int pos = path.lastIndexOf('/');
            target = path.substring(0, pos + 1) + target;
        }

        try {
            // getResource returns null for an unknown path, and that null is returned without an
            // error message; a URL that fails to open reports not found.
            URL url = getServletContext().getResource(target);
            if (url != null) {
                InputStream is = url.openStream();
                is.close();
            }
            return url;
        } catch (IOException e) {
            error(Resources._T("SSI_FILE_NOT_FOUND", target));
            return null;
        }
    }

    /**
     * Accepts only relative paths that cannot climb above the document's directory: a leading "/",
     * a leading "../", a trailing "/.." and an inner "/../" are all refused. "a/b.html" passes,
     * "a/../b.html" does not.
     */
    private boolean isSafeFile(String target) {
        // MS-DOS/Windows drive spec, e.g. "C:" or "c:".
        if (File.separatorChar == '\\' && target.length() > 1 && target.charAt(1) == ':') {
            // Only on platforms whose separator is '\\' is a second-character ':' refused, e.g.
            // "c:/x".
            return false;
        }
        // For Unix or generic urls.
        return !(target.startsWith("/") || target.startsWith("../") ||
                 target.endsWith("/..") || target.indexOf("/../") != -1);
    }

    /**
     * Includes the servlet registered under name; a missing name does nothing, and an unknown one
     * prints errmsg.
     */
    private void handle_servlet(Map<String, String> parameters, HttpServletRequest request,
                                HttpServletResponse response)
           throws ServletException, IOException
    {
        String name = parameters.get("name");
        if (name != null) {
            RequestDispatcher rd = getServletContext().getNamedDispatcher(name);
            if (rd == null) {
                error(Resources._T("SSI_SERVLET_NOT_FOUND", name));
            } else {
                rd.include(request, response);
            }
        }
    }

    /**
     * Prints a variable's value after escapeHtml, or "(none)" when it is unset at every level;
     * without a var parameter nothing is printed.
     */
    private void handle_echo(Map<String, String> parameters) throws IOException {
        String var = parameters.get("var");
        if (var != null) {
            String value = getVar(var);
            if (value == null) {
                value = "(none)";
            }
            print(escapeHtml(value));
        }
    }

    /**
     * Sets a variable at this level only; values have already had $variables expanded by
     * parseParameters.
     */
    private void handle_set(Map<String, String> parameters) {
        String var = parameters.get("var");
        String value = parameters.get("value");
        if (var != null && value != null) {
            putVar(var, value);
        }
    }

    /**
     * Iterates this level's map, so inherited variables from a parent are not listed; each pair is
     * HTML-escaped and ends with CRLF.
     */
    private void handle_printenv(Map<String, String> parameters) throws IOException {
        for (String name : variables.keySet()) {
            String value = getVar(name);
            println(escapeHtml(name + "=" + value));
        }
    }

    /**
     * Runs cmd only when the allowExec init parameter parses as true (case-insensitive "true").
     * The command's standard output is copied to the response as raw bytes. The process is
     * destroyed once its output ends or copying fails.
     */
    private void handle_exec(Map<String, String> parameters) throws IOException {
        String s = getServletConfig().getInitParameter("allowExec");
        // A missing or any other value of allowExec prints errmsg instead.
        if (s != null && Boolean.valueOf(s).booleanValue()) {  // Security
            String cmd = parameters.get("cmd");
            if( cmd == null ) {
                return;
            }

            Process process = null;
            try {
                process = Runtime.getRuntime().exec(cmd);
            } catch (IOException e) {
                error(Resources._T("SSI_EXEC_FAILED", cmd));
                return;
            }

            InputStream in = process.getInputStream();
            try {
                byte[] buf = new byte[1024];
                int count;
                while ((count = in.read(buf)) != -1) {
                    // Writes straight to out, but this method is reached only while printing is
                    // on.
                    out.write(buf, 0, count);
                }
            } finally {
                in.close();
                process.destroy();
            }
        } else {
            error(Resources._T("SSI_EXEC_NOT_ALLOWED"));
        }
    }

    //===============================================================
    private static final int EOI = -1;
    /**
     * Token codes held in Lexer.token; EOI (-1) marks the end of the expression.
     */
    private static final int STRING = 0;
    private static final int AND = 1; /* && */
    private static final int OR = 2;  /* || */
    private static final int NOT = 3; /* ! */
    private static final int EQ = 4;  /* = */
    private static final int NE = 5;  /* != */
    private static final int LT = 6;  /* < */
    private static final int LE = 7;  /* <= */
    private static final int GT = 8;  /* > */
    private static final int GE = 9;  /* >= */
    private static final int LP = 10; /* ( */
    private static final int RP = 11; /* ) */

    /**
     * Splits an expr value into tokens on demand. token holds the kind of the most recent token,
     * and str holds its text when it is a STRING. The parser reads these fields after each call to
     * next.
     */
    private static class Lexer
    {
        PushbackReader in;
        int token;
        String str;

        /**
         * Two characters of pushback are needed because the '|' and '&' check inside a string
         * unreads both the peeked character and the current one.
         */
        Lexer(String expr) {
            in = new PushbackReader(new StringReader(expr), 2);
        }

        /**
         * Reads and returns the next token, skipping leading whitespace. Operators are recognised
         * first; anything else, including a lone '&' or '|', starts a string. An unquoted string
         * stops before an operator character, so "a=b" lexes as STRING "a", EQ, STRING "b". A
         * backslash makes the next character literal. An IOException is reported as EOI.
         */
        int next() {
            try {
                int ch;
                // isSpace(-1) is false, so end of input falls through to the EOI case.
                for (ch = in.read(); isSpace(ch); ch = in.read());

                int c;

                switch (ch) {
                    default: // fallen out of the switch means string token
                        break;

                    case -1:
                        token = EOI;
                        return token;

                    case '<':
                        if ((ch = in.read()) == '=') {
                            token = LE;
                            return token;
                        }

                        in.unread(ch);
                        token = LT;
                        return token;

                    case '>':
                        if ((ch = in.read()) == '=') {
                            token = GE;
                            return token;
                        }

                        in.unread(ch);
                        token = GT;
                        return token;

                    case '=':
                        token = EQ;
                        return token;

                    case '!':
                        if ((ch = in.read()) == '=') {
                            token = NE;
                            return token;
                        }

                        in.unread(ch);
                        token = NOT;
                        return token;

                    case '(':
                        token = LP;
                        return token;

                    case ')':
                        token = RP;
                        return token;

                    case '&':
                        if ((c = in.read()) == '&') {
                            token = AND;
                            return token;
                        }

                        // A single '&' (or '|') is pushed back only for its follower; ch still
                        // holds it, so it begins a string token.
                        in.unread(c);
                        break;

                    case '|':
                        if ((c = in.read()) == '|') {
                            token = OR;
                            return token;
                        }

                        in.unread(c);
                        break;
                }

                //String token:

                boolean quoted = false;
                // Only single quotes delimit; the quotes themselves are not part of str.
                if (ch == '\'') {
                    quoted = true;
                    ch = in.read();
                }

                StringBuffer strbuf = new StringBuffer();
                while (ch != -1) {
                    if (ch == '\\') {
                        if ((ch = in.read()) == -1) {
                            break;
                        }
                        strbuf.append((char)ch);
                    } else {
                        // A quoted string ends at its closing quote, so 'a b' lexes as "a b". An
                        // unquoted string ends at whitespace.
                        if (quoted ? ch == '\'' : isSpace(ch)) {
                            break;
                        }

                        if (!quoted) switch (ch) {
                            default: // Fall out of the switch
                                break;

                            case '<':
                            case '>':
                            case '=':
                            case '!':
                            case '(':
                            case ')':
                                in.unread(ch);
                                token = STRING;
                                str = strbuf.toString();
                                return token;

                            case '|':
                            case '&':
                                // Only a doubled "||" or "&&" ends the string; a single one stays
                                // in it, e.g. "a&b" is one string.
                                c = in.read();
                                in.unread(c);
                                if (c == ch) {
                                    in.unread(ch);
                                    token = STRING;
                                    str = strbuf.toString();
                                    return token;
                                }
                                break;
                        }

                        strbuf.append((char)ch);
                    }
                    ch = in.read();
                }
                // Also reached at end of input, so an unterminated quoted string still yields its
                // collected text.
                token = STRING;
                str = strbuf.toString();
                return token;
            } catch (IOException e) {
                e.printStackTrace();
                return EOI;
            }
        }
    }

    /**
     * Signals a malformed expression; a null message makes the if/elif handlers substitute their
     * generic text.
     */
    private static class ParseException extends Exception
    {
        public ParseException() {
            super();
        }


        public ParseException(String msg) {
            super(msg);
        }
    }

    /**
     * Evaluates a whole expr value. A missing expr is an error, an empty one is false, and any
     * token left after a complete expression is an error, e.g. "a b" or "a)".
     */
    private boolean parseExpr(String expr) throws ParseException {
        if (expr == null) {
            throw new ParseException(Resources._T("SSI_MALFORMED_IF"));
        }

        //Empty if statement is perfectly legitimate
        Lexer lex = new Lexer(expr);
        // Primes the lexer: every parse method expects lex.token to already hold the current
        // token.
        if (lex.next() == EOI) {
            return false;
        }

        boolean retval = parseExpr(lex);
        if (lex.token != EOI) {
            throw new ParseException();
        }

        return retval;
    }

    /**
     * Handles || at the lowest precedence; both operands are always parsed, since the input must
     * be consumed even when the result is known.
     */
    private boolean parseExpr(Lexer lex) throws ParseException {
        boolean val;
        boolean retval = parseAndExpr(lex);

        while (lex.token == OR) {
            lex.next();
            val = parseAndExpr(lex);
            retval = retval || val;
        }

        return retval;
    }

    /**
     * Handles &&, which binds tighter than ||, so "a || b && c" means a || (b && c).
     */
    private boolean parseAndExpr(Lexer lex) throws ParseException {
        boolean val;
        boolean retval = parseFactor(lex);
        while (lex.token == AND) {
            lex.next();
            val = parseFactor(lex);
            retval = retval && val;
        }

        return retval;
    }

    /**
     * Parses an optional run of '!', then a comparison, a lone string or a parenthesised
     * expression. Each parse leaves lex positioned on the first unused token.
     */
    private boolean parseFactor(Lexer lex) throws ParseException {
        boolean retval = false;
        boolean not = false;

        // Each '!' toggles the result, so "!!a" equals "a".
        while (lex.token == NOT) {
            lex.next();
            not = !not;
        }

        String str1;
        if (lex.token == STRING) {
            str1 = lex.str;
            switch (lex.next()) {
                default:
                    // A lone string is true when non-empty; the token just read is left as the
                    // current token for the caller.
                    retval = (str1.length() != 0);
                    break;

                case EQ: case NE: case LT: case LE:
                case GT: case GE:
                    int op = lex.token;
                    // The right side of a comparison must be a string, so "a = (b)" fails.
                    if (lex.next() != STRING) {
                        throw new ParseException();
                    }
                    String str2 = lex.str;
                    lex.next();
                    // Comparison is by String.compareTo, i.e. lexicographic, not numeric: "10" <
                    // "9" is true because '1' sorts before '9'.
                    int cmp = str1.compareTo(str2);
                    if (op == EQ) {
                        retval = (cmp == 0);
                    } else if (op == NE) {
                        retval = (cmp != 0);
                    } else if (op == LT) {
                        retval = (cmp < 0);
                    } else if (op == LE) {
                        retval = (cmp <= 0);
                    } else if (op == GT) {
                        retval = (cmp > 0);
                    } else if (op == GE) {
                        retval = (cmp >= 0);
                    } else {
                        retval = false;
                    }
                    break;
            }
        } else if (lex.token == LP) {
            lex.next();
            retval = parseExpr(lex);
            if (lex.token != RP) {
                throw new ParseException(Resources._T("SSI_MISSING_RP_IN_EXPR"));
            }
            lex.next();
        } else {
            throw new ParseException();
        }

        if (not) {
            retval = !retval;
        }

        return retval;
    }
}

/*
 * Screens each HTTP request before the rest of the filter chain and answers 403 Forbidden when the
 * client address fails the host rules, when the Referer check fails, or when the URI or a
 * parameter looks like injected script. init must run first: it reads the init parameters into the
 * on/off switches, the URL allow lists, the keyword lists and the per-context-root allow and deny
 * pattern maps that doFilter then consults. doFilter always runs the host check, then checkCSRF
 * only when enableCSRFCheck is set, then hasAttack only when enableAttackFilter is set, and
 * forwards the request only if every check that ran let it through. The server-name whitelist is
 * static, so all instances share whatever value the last init with a non-blank value stored.
 */
package com.fensalor.util.filters;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AttackFilter2 implements Filter {

    /**
     * Map key for host rules configured without a context root, and the key looked up when a
     * request's context path is empty or "/".
     */
    private static final String ALL_ROOT = "allRoot";
    private boolean enabled = false;

    private boolean enableCSRFCheck;
    private boolean enableCSRFCheck_Post;
    private boolean enableCSRFCheck_URL;

    /**
     * Prefix or suffix rules (see isAllowURL) that let a request skip the rest of checkCSRF; set
     * by init.
     */
    private List<String> URL_AllowsList = null;
    /**
     * Same rule format as URL_AllowsList, but a match skips the attack scan in hasAttack instead.
     */
    private List<String> URL_XSSAllowsList = null;

    /**
     * Context root to host patterns; each init call puts at most one entry here, and likewise in
     * denyMap.
     */
    private Map<String, Pattern[]> allowMap = new HashMap<String, Pattern[]>();
    private Map<String, Pattern[]> denyMap = new HashMap<String, Pattern[]>();

    /**
     * Tag names for testScript, function names for testMethod, and space-delimited words for
     * testKeywords, filled by init.
     */
    private List<String> scriptList = new ArrayList<String>();
    private List<String> methodList = new ArrayList<String>();
    private List<String> keywordsList = new ArrayList<String>();


    private static String[] SERVERNAME_WHITELIST ;


    /**
     * HTMLASC_X, HTMLASC and HTMLCHARS are parallel: entry i of either reference array is replaced
     * by HTMLCHARS[i], and only these thirteen references are decoded.
     */
    private static final String[] HTMLASC_X = {
            "&#x28;", "&#x29;", "&#x6a;", "&#x61;", "&#x76;", "&#x61;",
            "&#x73;", "&#x63;", "&#x72;", "&#x69;", "&#x70;", "&#x74;", "&#x3a;"
    };

    private static final String[] HTMLASC = {
            "&#40;", "&#41;", "&#106;", "&#97;", "&#118;", "&#97;",
            "&#115;", "&#99;", "&#114;", "&#105;", "&#112;", "&#116;", "&#58;"
    };

    private static final String[] HTMLCHARS = {
            "(", ")", "j", "a", "v", "a", "s", "c", "r", "i", "p", "t", ":"
    };

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {

        // The casts require an HTTP request and response; anything else fails with
        // ClassCastException before any check runs.
        if (!checkAccess((HttpServletRequest) request)) {

            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
            return;

        }

        if (enableCSRFCheck) {
            if (!checkCSRF(request)) {
                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }
        }

        if (enabled) {
            if (hasAttack(request)) {

                ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
                return;

            }

        }

        chain.doFilter(request, response);
    }


    private boolean checkAccess(HttpServletRequest request) {
        boolean result = true;
        String clientHostId = request.getRemoteAddr();
        String contextroot = request.getContextPath();
        if (!(isAllowHost(clientHostId, contextroot) && !isDenyHost(clientHostId, contextroot)))
            result = false;

        return result;
    }


    private boolean hasAttack(ServletRequest request) {
        // getRequestURI has no query string, so query values are scanned only through the
        // parameter map.
        return hasAttack(((HttpServletRequest) request).getRequestURI(), request.getParameterMap());
    }

    private boolean checkCSRF(ServletRequest request) {

        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        String referer = httpServletRequest.getHeader("Referer");
        String remoteAddress = httpServletRequest.getRemoteAddr();

        // A referer host or a client address on the whitelist passes the check before any other
        // rule is tried.
        if (SERVERNAME_WHITELIST != null && SERVERNAME_WHITELIST.length > 0) {
            for (int i = 0; i < SERVERNAME_WHITELIST.length; i++) {
                if (refererMatchesHost(referer, SERVERNAME_WHITELIST[i])
                        || remoteAddress.equals(SERVERNAME_WHITELIST[i].trim())) {
                    return true;
                }
            }
        }

        if (enableCSRFCheck_URL) {
            String url = httpServletRequest.getRequestURI();
            if (isAllowURL(URL_AllowsList, url)) {
                return true;
            }
        }


        if (enableCSRFCheck_Post) {
            String method = httpServletRequest.getMethod();
            // Method names are compared case-sensitively, so only an exact "POST" without a
            // Referer is rejected here; a GET without one passes.
            if ((referer == null || referer.length() <= 0) && method.equals("POST")) {
                return false;
            }
        }

        // getServerName is the host the client addressed, without a port, so a Referer to the same
        // host on any port still passes via the host comparison.
        String serverName = request.getServerName();
        // A Referer that cannot be parsed as a URL also fails here, because refererMatchesHost
        // then returns false.
        if (referer != null && referer.length() > 0 && !refererMatchesHost(referer, serverName)) {
            return false;
        }

        return true;
    }

    private static boolean refererMatchesHost(String referer, String name) {
        if (referer == null || referer.length() == 0 || name == null) {
            return false;
        }
        String host;
        int port;
        try {
            URL url = new URL(referer);
            host = url.getHost();
            port = url.getPort();
        } catch (MalformedURLException e) {
            return false;
        }
        if (host == null || host.length() == 0) {
            return false;
        }
        String expected = name.trim();
        if (host.equalsIgnoreCase(expected)) {
            return true;
        }
        return port >= 0 && (host + ":" + port).equalsIgnoreCase(expected);
    }

    /**
     * Stops at the first hit: the decoded URI, then each parameter name and each of its values.
     * Names and values are lowercased before decoding, so an upper-case reference such as "&#X6A;"
     * becomes "&#x6a;" and is decoded; the URI is not lowercased, so matches in it are
     * case-sensitive.
     */
    protected boolean hasAttack(String requestUri, Map<String, String[]> paramMap) {

        // Allowed URLs are not inspected
        if (isAllowURL(URL_XSSAllowsList, requestUri)) {
            return false;
        }

        // Character references are turned back into characters first so that, for example,
        // "&#x61;lert&#40;" is tested as "alert(".
        requestUri = htmlNotationtoChar(requestUri);
        if (testAttack(requestUri)) {
            return true;
        }
        boolean result = false;

        String[] params = null;
        String lowStr = null;
        Iterator<?> it = paramMap.keySet().iterator();
        while (it.hasNext() && !result) {

            String key = it.next().toString();
            params = paramMap.get(key);

            key = htmlNotationtoChar(key.toLowerCase());
            result = testAttack(key);
            // A name with a null or empty value array is judged on the name alone.
            if (!result && params != null && params.length > 0) {
                for (int i = 0; i < params.length; i++) {
                    lowStr = htmlNotationtoChar(params[i].toLowerCase());

                    result = testAttack(lowStr);
                    if (result) {
                        break;
                    }
                }
            }

            params = null;
        }

        return result;
    }


    /**
     * A string counts as an attack as soon as any script tag, then any function name, then any
     * keyword matches.
     */
    private boolean testAttack(String str) {
        for (String key : scriptList) {
            if (testScript(str, key)) {
                return true;
            }
        }
        for (String key : methodList) {
            if (testMethod(str, key)) {
                return true;
            }
        }
        for (String key : keywordsList) {
            if (testKeywords(str, key)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Trims, then accepts "true" or "false" in any case; null, blank or any other text such as
     * "yes" yields defVal.
     */
    private static boolean parseBoolean(String paramVal, boolean defVal) {
        if (null != paramVal) {
            paramVal = paramVal.trim();
        }

        if (null == paramVal || paramVal.isEmpty()) {
            return defVal;
        } else {
            if ("true".equalsIgnoreCase(paramVal)) {
                return true;
            } else {
                if ("false".equalsIgnoreCase(paramVal)) {
                    return false;
                } else {
                    return defVal;
                }
            }
        }
    }


    /**
     * Every switch defaults to false when its parameter is absent or unreadable. List parameters
     * are split on commas without trimming, so a space written after a comma stays part of the
     * next entry.
     */
    public void init(FilterConfig fConfig) throws ServletException {

        enabled = parseBoolean(fConfig.getInitParameter("enableAttackFilter"), false);

        enableCSRFCheck = parseBoolean(fConfig.getInitParameter("enableCSRFCheck"), false);
        enableCSRFCheck_Post = parseBoolean(fConfig.getInitParameter("enableCSRFCheck_POST"), false);
        enableCSRFCheck_URL = parseBoolean(fConfig.getInitParameter("enableCSRFCheck_URL"), false);

        String allowHosts = fConfig.getInitParameter("allowHosts");
        String denyHosts = fConfig.getInitParameter("denyHosts");

        String filterKWstr1 = fConfig.getInitParameter("filterKW1");
        String filterKWstr2 = fConfig.getInitParameter("filterKW2");

        String serverNameWhiteList = fConfig.getInitParameter("serverNameWhiteList");
        String allow_URLS = fConfig.getInitParameter("allow_URLS");
        String allow_XSSURLS = fConfig.getInitParameter("allow_XSSURLS");

        List<String> emptyLi = Collections.emptyList();

        List<String> filterKWList1 = filterKWstr1 == null ? emptyLi : Arrays.asList(filterKWstr1.split(","));
        List<String> filterKWList2 = filterKWstr2 == null ? emptyLi : Arrays.asList(filterKWstr2.split(","));

        URL_AllowsList = allow_URLS == null ? emptyLi : Arrays.asList(allow_URLS.split(","));
        URL_XSSAllowsList = allow_XSSURLS == null ? emptyLi : Arrays.asList(allow_XSSURLS.split(","));

        // filterKW1 supplies function names for testMethod and filterKW2 supplies words for
        // testKeywords.
        methodList.addAll(filterKWList1);
        keywordsList.addAll(filterKWList2);

        scriptList.add("script");
        scriptList.add("javascript");

        // alert and eval are always tested as calls, added only when the configuration did not
        // already list them.
        if (!methodList.contains("alert")) {
            methodList.add("alert");
        }

        if (!methodList.contains("eval")) {
            methodList.add("eval");
        }


        // A blank value leaves the whitelist as it was; entries are trimmed later, when checkCSRF
        // compares them.
        if (serverNameWhiteList != null && !serverNameWhiteList.trim().equals("")) {
            serverNameWhiteList = serverNameWhiteList.trim();
            SERVERNAME_WHITELIST = serverNameWhiteList.split(",");
        }


        if (allowHosts != null && allowHosts.length() > 0) {
            int flag = allowHosts.indexOf(":");
            String root = null;
            if (flag > 0) {
                root = allowHosts.substring(0, flag);
                allowHosts = allowHosts.substring(flag + 1);
            }

            String[] tmps = allowHosts.split(",");

            Pattern[] allowHostsPattern = new Pattern[tmps.length];

            int i = 0;

            // turn wildcard host masks into regular expressions
            for (String tmp : tmps) {
                // "." becomes a literal dot and "*" becomes ".*", so "192.168.*" turns into
                // 192\.168\..* ; other regex characters pass through unchanged, and matches()
                // requires the whole address to fit.
                tmp = tmp.replaceAll("\\.", "\\\\.");
                tmp = tmp.replaceAll("\\*", ".\\*");

                allowHostsPattern[i++] = Pattern.compile(tmp);
            }

            // Rules without a root serve only requests whose context path is empty or "/"; a
            // request under "/app" looks up "/app", finds nothing and is allowed.
            root = (root != null && !root.equals("")) ? root : ALL_ROOT;

            allowMap.put(root, allowHostsPattern);
        }


        // Same format and mask conversion as allowHosts.
        if (denyHosts != null && denyHosts.length() > 0) {
            int flag = denyHosts.indexOf(":");
            String root = null;

            if (flag > 0) {
                root = denyHosts.substring(0, flag);
                denyHosts = denyHosts.substring(flag + 1);
            }

            String[] tmps = denyHosts.split(",");

            Pattern[] denyHostsPattern = new Pattern[tmps.length];

            int i = 0;
            for (String tmp : tmps) {
                tmp = tmp.replaceAll("\\.", "\\\\.");
                tmp = tmp.replaceAll("\\*", ".\\*");

                denyHostsPattern[i++] = Pattern.compile(tmp);
            }

            root = (root != null && !root.equals("")) ? root : ALL_ROOT;
            denyMap.put(root, denyHostsPattern);
        }

    }

    /**
     * With no patterns for the root every host is allowed; otherwise the address must fully match
     * one pattern.
     */
    public boolean isAllowHost(String hostID, String root) {
        if (root == null || root.length() == 0 || root.equals("/")) {
            root = ALL_ROOT;
        }

        Pattern[] allowHostsPattern = allowMap.get(root);

        if (allowHostsPattern == null) {
            return true;
        } else {
            for (Pattern p : allowHostsPattern) {
                Matcher m = p.matcher(hostID);
                if (m.matches()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * With no patterns for the root no host is denied.
     */
    public boolean isDenyHost(String hostID, String root) {
        if (root == null || root.length() == 0 || root.equals("/")) {
            root = ALL_ROOT;
        }

        Pattern[] denyHostsPattern = denyMap.get(root);

        if (denyHostsPattern == null) {
            return false;
        } else {
            for (Pattern p : denyHostsPattern) {
                Matcher m = p.matcher(hostID);
                if (m.matches()) {
                    return true;
                }
            }
        }

        return false;

    }


    /**
     * Entries starting with "/" are URI prefixes; others lose an optional leading "*" and are URI
     * suffixes, so "*.css" and ".css" both match "/a/b.css;jsessionid=1" once the path parameter
     * is removed. An empty list matches nothing.
     */
    private boolean isAllowURL(List<String> URL_AllowsList, String url) {
        if (URL_AllowsList.isEmpty()) {
            return false;
        }

        for (String tmp : URL_AllowsList) {
            if (tmp.startsWith("/")) {
                if (url.startsWith(tmp)) {
                    return true;
                }
            } else {
                if (tmp.startsWith("*")) {
                    tmp = tmp.substring(1);
                }

                // Removes each ";" and everything after it up to the next "/", so path parameters
                // cannot hide a suffix.
                if (url.replaceAll(";[^/]*", "").endsWith(tmp)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * NUL characters become spaces first, so testMethod and testKeywords, which rely on spaces as
     * separators, still see words separated by NUL. Hexadecimal references are replaced before
     * decimal ones, each pass only when "&#" is present.
     */
    public static String htmlNotationtoChar(String input) {
        input = input.replace((char) 0x0, ' ');
        int flag = input.indexOf("&#");

        if (flag > -1) {
            for (int i = 0; i < HTMLASC_X.length; i++) {
                input = input.replace(HTMLASC_X[i], HTMLCHARS[i]);
            }
        }

        flag = input.indexOf("&#");
        if (flag > -1) {
            for (int i = 0; i < HTMLASC.length; i++) {
                input = input.replace(HTMLASC[i], HTMLCHARS[i]);
            }
        }

        return input;
    }


    /**
     * Only the host maps are cleared; the keyword lists, URL lists and static whitelist stay as
     * they are.
     */
    public void destroy() {
        denyMap.clear();
        allowMap.clear();
    }


    /**
     * True for "<key", optional spaces, ">", then later "</key", optional spaces, ">": "<script
     * >x</script>" matches, while "<script src=x></script>" does not, because the first non-space
     * after "<script" is 's'. isSpaceChar does not count tab or newline as spaces.
     */
    public static boolean testScript(String str, String key) {

        String start = "<" + key;
        String end = "</" + key;

        char endChar = '>';


        int i;
        int len = str.length();
        int flagStart;
        int flagEnd;
        boolean find = false;


        flagStart = str.indexOf(start);
        flagEnd = str.indexOf(end);

        if (flagStart < 0 || flagEnd < 0) {
            return false;
        }

        i = flagStart + start.length();
        for (; i < len; i++) {
            if (!Character.isSpaceChar(str.charAt(i))) {
                find = str.charAt(i) == endChar ? true : false;
                break;
            }
        }

        if (!find) {
            return false;
        }

        // Too few characters remain after the opening ">" to hold the closing tag and its ">".
        if (len < i + end.length() + 1) {
            return false;
        }

        // Searches again from the opening tag, because the earlier indexOf may have found a
        // closing tag before it.
        flagEnd = str.indexOf(end, i);
        if (flagEnd < 0) {
            return false;
        }

        i = flagEnd + end.length();
        find = false;

        for (; i < len; i++) {
            if (!Character.isSpaceChar(str.charAt(i))) {
                find = str.charAt(i) == endChar ? true : false;
                break;
            }
        }

        return find;
    }


    /**
     * True when key starts the string or follows a space, is followed by optional spaces and "(",
     * and a ")" occurs later. For "x alert (1)": " alert" is at 1, i = 1+5+1 = 7, the space at 7
     * is skipped, '(' is at 8 and ')' at 10, so it matches; "xalert(1)" does not.
     */
    public static boolean testMethod(String str, String key) {

        String method = key;
        char startChar = '(';
        char endChar = ')';
        int i;
        int fromStart;
        int len = str.length();
        int flagStart;
        boolean find = false;

        flagStart = str.indexOf(" " + method);
        boolean atStart = str.startsWith(method);
        if (flagStart < 0 && !atStart) {
            return false;
        }

        fromStart = atStart ? 0 : flagStart;

        while (!find && fromStart < len) {
            flagStart = str.indexOf(fromStart == 0 ? method : " " + method, fromStart);
            if (flagStart < 0) {
                break;
            }

            // The extra 1 skips the leading space of " key", which is searched for on every pass
            // except a first pass at position 0.
            i = flagStart + method.length() + (fromStart == 0 ? 0 : 1);

            for (; i < len; i++) {
                if (!Character.isSpaceChar(str.charAt(i))) {
                    find = str.charAt(i) == startChar ? true : false;
                    break;
                }
            }

            if (find) {
                int flagEnd = str.indexOf(endChar, i);
                find = flagEnd > 0 ? true : false;
            }

            // Resuming from i moves past the occurrence just checked, so the loop ends when no
            // further occurrence exists or i reaches len.
            fromStart = i;
        }

        return find;
    }


    /**
     * The key must be a whole space-delimited word: for "select", "select * from t" and "x select"
     * match, but "select" alone and "selection x" do not.
     */
    public static boolean testKeywords(String str, String key) {

        boolean find = str.startsWith(key + " ");

        if (!find) {
            int flagStart = str.indexOf(new StringBuffer(" ").append(key).append(" ").toString());

            if (flagStart > -1) {
                find = true;
            }
        }

        if (!find) {
            find = str.endsWith(new StringBuffer(" ").append(key).toString());
        }

        return find;
    }


}

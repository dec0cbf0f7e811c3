/*
 * Gives every request that already has an HTTP session a new session ID before passing it down the
 * chain; requests without a session pass on unchanged and no session is created.
 */
package com.fensalor.util.filters;

import com.fensalor.logging.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SessionCustomizeFilter implements Filter {

    private Logger log;

    private static String CHECK_REFER = "checkRefer";
    private static String REDIRECT_PAGE = "redirectPage";
    private static String SERVERNAME_WHITELIST = "serverNameWhiteList";

    private String checkRefer = "false";
    private String redirectPage = null;
    private String serverNameWhiteList = "";


    public SessionCustomizeFilter() {
        log = Logger.getLogger(SessionCustomizeFilter.class.getName());
    }

    public void destroy() {

    }

    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;

        changeSessionId(httpServletRequest, httpServletResponse);

        chain.doFilter(request, response);

    }

    public void init(FilterConfig filterConfig) throws ServletException {
    }

    /**
     * getSession(false) never creates a session, so the result is null when there is none,
     * otherwise the new ID from the servlet container's changeSessionId; the old ID stops working
     * and the session's contents are kept.
     */
    public String changeSessionId(HttpServletRequest request, HttpServletResponse response) {
        return request.getSession(false) == null ? null : request.changeSessionId();
    }
}

/*
 * Servlet filter that, when the checkRefer init parameter is "true", turns away requests whose
 * Referer names a foreign host by forwarding them to an error page, and passes every other request
 * down the chain. init copies three init parameters into fields, doFilter reads them on each
 * request, and isRefererOK accepts the server's own name or an entry of a semicolon-separated
 * whitelist.
 */
package com.fensalor.util;

import com.fensalor.logging.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AntiXssFilter implements Filter {
    private Logger log;

    private static String CHECK_REFER = "checkRefer";
    private static String REDIRECT_PAGE = "redirectPage";
    private static String SERVERNAME_WHITELIST = "serverNameWhiteList";

    /**
     * These defaults last only until init, which overwrites all three with the raw parameter
     * values, null when a parameter is absent.
     */
    private String checkRefer      = "false";
    private String redirectPage    = null;
    private String serverNameWhiteList = "";

    public AntiXssFilter() {
        log = Logger.getLogger(AntiXssFilter.class.getName());
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) request;

        // A null checkRefer fails this test, so the check is off unless the value is "true" in any
        // letter case.
        if ("true".equalsIgnoreCase(checkRefer)) {
            String referer = httpServletRequest.getHeader("Referer");
            if(!isRefererOK(request, referer)){
                log.warning("盗链来自："+request.getRemoteAddr());
                // An empty or missing redirectPage falls back to the relative page
                // refererError.jsp.
                if(redirectPage != null && redirectPage.length() > 0){
                    request.getRequestDispatcher(redirectPage).forward(request, response);
                }else{
                    request.getRequestDispatcher("refererError.jsp").forward(request, response);
                }
                return;
            }
        }
        String uriNoContextPath = httpServletRequest.getRequestURI().substring(httpServletRequest.getContextPath().length());
        int index = uriNoContextPath.lastIndexOf("/");
        if (index <= 0) {
            chain.doFilter(request, response);
        } else {
            chain.doFilter(request, response);
        }
    }

    public void init(FilterConfig filterConfig) throws ServletException {
       log.info("AntiXssFilter started!");

            checkRefer = filterConfig.getInitParameter(CHECK_REFER);
            redirectPage = filterConfig.getInitParameter(REDIRECT_PAGE);
            serverNameWhiteList = filterConfig.getInitParameter(SERVERNAME_WHITELIST);
    }

    private boolean isRefererOK(ServletRequest request, String referer){
        // Requests with no Referer, such as direct visits, pass.
        if(referer == null || referer.length() <= 0){
            return true;
        }
        String host;
        String hostAndPort;
        try {
            URL url = new URL(referer);
            host = url.getHost();
            hostAndPort = url.getPort() != -1 ? host + ":" + url.getPort() : host;
        } catch (MalformedURLException e) {
            return false;
        }
        if(host == null || host.length() <= 0){
            return false;
        }
        if(host.equalsIgnoreCase(request.getServerName())){
            return true;
        }
        if(serverNameWhiteList != null && serverNameWhiteList.length() > 0){
             String[] serverNames = serverNameWhiteList.split(";");
             for(int i=0; i<serverNames.length; i++){
                  String name = serverNames[i].trim();
                  // Entries are trimmed and blanks skipped, so "a.test; b.test:8080;" accepts host
                  // a.test on any port and b.test only on port 8080.
                  if(name.length() > 0 && (name.equalsIgnoreCase(host) || name.equalsIgnoreCase(hostAndPort))){
                      return true;
                  }
             }
        }
        return false;
    }

}

/*
 * Holds the servlet request and response of one exchange for the JASPIC auth modules, with a map
 * the modules and the container can use to pass values to each other.
 */
package com.fensalor.security.jaspic.servlet;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.message.MessageInfo;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request/response pair of one servlet request, as the JASPIC servlet profile hands it to
 * the auth modules.
 */
public class HttpMessageInfo implements MessageInfo {
    private HttpServletRequest request;
    private HttpServletResponse response;
    private final Map map = new HashMap();

    public HttpMessageInfo(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public Object getRequestMessage() {
        return request;
    }

    public Object getResponseMessage() {
        return response;
    }

    /**
     * The cast throws ClassCastException for anything but an HttpServletRequest, so a module can
     * wrap or replace the request but not change its kind.
     */
    public void setRequestMessage(Object request) {
        this.request = (HttpServletRequest) request;
    }

    public void setResponseMessage(Object response) {
        this.response = (HttpServletResponse) response;
    }

    /**
     * The live map is returned, not a copy, so every holder of this MessageInfo sees the same
     * entries.
     */
    public Map getMap() {
        return map;
    }
}

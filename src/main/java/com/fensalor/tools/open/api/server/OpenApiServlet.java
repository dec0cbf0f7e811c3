package com.fensalor.tools.open.api.server;

import java.io.BufferedReader;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Mapped at /open/api/* in the system application "admin" (applications/admin of the domain),
 * so it serves /admin/open/api/**. A JSON body is read for requests sent as application/json;
 * query and form fields come as request parameters.
 */
public class OpenApiServlet extends HttpServlet {
    private final OpenApi api = new OpenApi();

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // The encoding has to be set before getReader or any getParameter call, or the JSON body
        // and form fields are decoded with the container's default charset.
        req.setCharacterEncoding("UTF-8");
        String body = null;
        String type = req.getContentType();
        if (type != null && type.startsWith("application/json")) {
            StringBuilder sb = new StringBuilder();
            BufferedReader in = req.getReader();
            char[] buf = new char[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                sb.append(buf, 0, n);
            body = sb.toString();
        }
        // Body is null for any other content type, such as form posts. Their fields reach the
        // handler only through the parameter map.
        OpenApi.Reply reply = api.handle(req.getPathInfo(), req.getParameterMap(), body,
                                         req.getHeader("Authorization"));
        resp.setStatus(reply.status);
        resp.setContentType("application/json;charset=UTF-8");
        resp.getWriter().write(reply.body);
    }
}

/*
 * Handles a login form POST by storing the submitted j_username and j_password in the session,
 * optionally changing the session id first. It then redirects to the URL saved under original_url,
 * or to the context path when none was saved.
 */
package com.fensalor.web.container;

import com.fensalor.server.VMOptions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SecurityCheckServlet extends HttpServlet {

    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {
        Request req = Request.getRealRequest(request);
        HttpSession session = req.getSession(true);
        String originalURL = null;
        if (session != null) {
            originalURL = (String) session.getAttribute("original_url");

            if(VMOptions.isSessionCustomizeChangeSessionId()) {
                // 登录时更换session id，防止会话固定攻击
                changeSessionId(request, response);
            }

        }

        if (originalURL == null)
            originalURL = request.getContextPath();

        if (session != null) {
            session.setAttribute("j_username", request.getParameter("j_username"));
            session.setAttribute("j_password", request.getParameter("j_password"));
            // original_url is removed once read, so a later login falls back to the context path
            // unless a new URL is saved.
            session.removeAttribute("original_url");
        }
        // encodeURL lets the session id travel in the redirect URL when cookies are not in use.
        response.sendRedirect(response.encodeURL(originalURL));
    }

    private String changeSessionId(HttpServletRequest request,
                            HttpServletResponse response) {
        return request.changeSessionId();
    }
}

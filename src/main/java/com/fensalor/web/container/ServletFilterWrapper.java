/*
 * Acts as the last link of a filter chain: it finds the servlet of the current invocation, turns
 * off async for the request if that servlet's model does not support it, and then calls its
 * service method.
 */
package com.fensalor.web.container;

import com.fensalor.invocation.InvocationContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

final class ServletFilterWrapper implements FilterChain {
     @Override
     public void doFilter(ServletRequest request, ServletResponse response) throws ServletException, IOException {
	 	// Expects the thread's current invocation to be a ServletInvocation whose component is a
	 	// ServletComponent; anything else throws ClassCastException.
	 	ServletInvocation inv = (ServletInvocation)InvocationContext.currentInvocation();
	 	ServletComponent servlet = (ServletComponent)inv.getComponent();
          if(!servlet.getModel().isAsyncSupported()){
              // 在当前线程中禁用异步
              Request req = Request.getRealRequest(request);
              req.disableAsyncSupport();
          }        
	  servlet.service(request, response);
     }
}

/*
 * Wraps one servlet as a managed web component and serves as that servlet's ServletConfig,
 * answering its name and context from the component and container. Creation and destruction are
 * counted in the model's ServletStats. service routes each request to an instance taken from the
 * component. An UnavailableException marks the component unavailable before it is rethrown.
 */
package com.fensalor.web.container;

import com.fensalor.deploy.runtime.ServletModel;
import com.fensalor.deploy.runtime.ServletStats;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;

public class ServletComponent extends WebComponent<Servlet> implements ServletConfig {

     private String	     		     runAsRole;
     /**
      * Stays null until setRunAsToken is called; the constructor only copies the role.
      */
     private Object	     		     runAsToken;
     private ServletStats	     	     stats;

     public ServletComponent(WebContainer container, ServletModel model) throws ServletException {
	  super(container, model, Servlet.class);
	  this.runAsRole = model.getRunAsRole();
	  this.stats = (ServletStats)model.getStats();
     }

     public String getServletName() {
	  return super.getName();
     }

     @Override
     public ServletContext getServletContext() {
	  return getContainer();
     }

     public ServletStats getStats() {
	  return stats;
     }

     public String getRunAsRole() {
	  return runAsRole;
     }

     public Object getRunAsToken() {
	  return runAsToken;
     }

     public void setRunAsToken (Object token) {
	  this.runAsToken = token;
     }

     @Override
     protected void initializeComponent(Servlet obj) throws Throwable {
	  stats.addCreateCount();
	  // The counter is raised before init, so it also counts instances whose init throws.
	  obj.init(this);
     }

     @Override
     public void destroyComponent(Servlet obj) {
	  stats.addDestroyCount();
	  obj.destroy();
     }

     public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
	  // In single-thread mode the instance is returned in the finally block, so it is released
	  // even when service throws.
	  if (isSingleThreadModel()) {
	       Servlet servlet = getComponent();
	       try {
		    servlet.service(request, response);
	       } catch (UnavailableException ex) {
		    // The message, permanence and wait time come from the exception, and rethrowing lets
		    // the caller still see the failure.
		    setUnavailable(ex.getMessage(), ex.isPermanent(),
				ex.getUnavailableSeconds());
		    throw ex;
	       } finally {
		    releaseComponent(servlet);
	       }
	  } else {
	    try {
	      Servlet servlet = getComponent();
	      servlet.service(request, response);
	    }catch (UnavailableException ex) {
	        setUnavailable(ex.getMessage(), ex.isPermanent(), ex.getUnavailableSeconds());
	        throw ex;
	    }
	  }
     }
}

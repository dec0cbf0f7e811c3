/*
 * Hands out PageContextImpl objects from a pool sized by VMOptions, reusing pooled instances and
 * initializing each one for the current request. releasePageContext releases a context and then
 * puts it back in the pool. The JSP application context comes from the ServletContext only when
 * that context is a WebContainer.
 */
package com.fensalor.web.jsp.runtime;

import com.fensalor.server.VMOptions;
import com.fensalor.util.Pool;
import com.fensalor.web.container.WebContainer;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspApplicationContext;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class JspFactoryImpl extends JspFactory {

    private Pool<PageContextImpl> pool = new Pool<PageContextImpl>(VMOptions.getPageContextPoolSize());
    
    public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                String errorPageURL, boolean needsSession, int buffer, boolean autoflush) {
        PageContextImpl pc = pool.get();
        // A null from the pool means no instance is available, so a new context is created.
        if (pc == null) {
            pc = new PageContextImpl();
        }
            
        pc.initialize(servlet, request, response, errorPageURL, needsSession, buffer, autoflush);
        return pc;
    }

    public void releasePageContext(PageContext pc) {
        pc.release();
        // release runs before the cast, so a PageContext of another class is released and then
        // throws ClassCastException.
        pool.put((PageContextImpl)pc);
    }

    public JspEngineInfo getEngineInfo() {
        return new JspEngineInfo() {
            public String getSpecificationVersion() {
                return "2.2";
            }
        };
    }
    
    public JspApplicationContext getJspApplicationContext(ServletContext ctx) {
    	if (ctx instanceof WebContainer) {
    		return ((WebContainer)ctx).getJspApplicationContext();
    	}
    	    	
    	// Any other ServletContext gets null.
    	return null;
    }
}

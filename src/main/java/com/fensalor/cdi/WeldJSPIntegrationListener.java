/*
 * On servlet context start, looks up the CDI BeanManager in JNDI, adds its EL resolver to the JSP
 * application context and swaps in its wrapped expression factory, then registers a Weld EL
 * context listener. Each step logs its own failure without stopping the other; contextDestroyed
 * does nothing.
 */
package com.fensalor.cdi;

import com.fensalor.logging.Logger;
import com.fensalor.org.jboss.weld.el.WeldELContextListener;
import com.fensalor.util.StringManager;
import com.fensalor.web.container.WebContainer;
import com.fensalor.web.jsp.runtime.JspApplicationContextImpl;

import javax.enterprise.inject.spi.BeanManager;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.jsp.JspApplicationContext;

public class WeldJSPIntegrationListener implements ServletContextListener{

    private Logger log = Logger.getLogger("CDI.JSP"); 
    
    private StringManager sm = StringManager.getManager(); 
    
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        // Requires the ServletContext to be a WebContainer, and the JSP context to be a
        // JspApplicationContextImpl for the factory swap; otherwise a ClassCastException is thrown
        // rather than logged.
        WebContainer webContainer = (WebContainer) sce.getServletContext();
        JspApplicationContext jspAppContext = webContainer.getJspApplicationContext();
        try {
            InitialContext context = new InitialContext();
            BeanManager beanManager = (BeanManager) context.lookup("java:comp/BeanManager");
            jspAppContext.addELResolver(beanManager.getELResolver());
            ((JspApplicationContextImpl) jspAppContext).setExpressionFactory(beanManager.wrapExpressionFactory(jspAppContext.getExpressionFactory()));
        } catch (NamingException e) {
            log.error(sm.get("BEANMANAGER_NOT_FOUND"), e);
        }
        
        try {
            // Loaded by name through this class's defining loader; a missing class, a failed
            // instantiation or a bad cast is caught and logged.
            Class<?> weldClass = Class.forName("com.fensalor.org.jboss.weld.el.WeldELContextListener");
            WeldELContextListener welcl = (WeldELContextListener) weldClass.newInstance();
            jspAppContext.addELContextListener(welcl);
        } catch (Exception e) {
            log.error(sm.get("CDI_COULD_NOT_CREATE_WELDELCONTEXTlISTENER"), e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }

}

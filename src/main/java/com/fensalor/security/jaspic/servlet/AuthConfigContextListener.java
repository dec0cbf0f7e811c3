package com.fensalor.security.jaspic.servlet;

import com.fensalor.logging.Logger;
import com.fensalor.web.container.WebContainer;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.message.AuthException;
import javax.security.auth.message.config.AuthConfigFactory;
import javax.security.auth.message.config.AuthConfigProvider;
import javax.security.auth.message.config.ServerAuthConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Looks up the JASPIC provider for the servlet layer when a web context starts, and publishes its
 * ServerAuthConfig as a context attribute under FENSALOR_SERVER_AUTU_CONFIG.
 */
public class AuthConfigContextListener implements ServletContextListener {
    private Logger logger = Logger.getLogger("JASPIC");
    // A common key for obtaining a ServerAuthConfig from a map, e.g., a ServletContext.
    public static final String FENSALOR_SERVER_AUTU_CONFIG = "fensalor.server.autu.config";
    // Message layer used for servlet containers.
    private static final String HTTP_SERVLET_LAYER = "HttpServlet";
  
    /*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.ServletContextListener#contextInitialized(javax.servlet
	 * .ServletContextEvent)
	 */
    @Override
    public void contextInitialized(ServletContextEvent sce) {
        ServletContext servletContext = sce.getServletContext();
        assert servletContext instanceof WebContainer;
        WebContainer webContainer = (WebContainer) servletContext;

        // try getting an AuthConfigProvider  
        AuthConfigFactory factory = AuthConfigFactory.getFactory();
        assert factory != null;
        String hostname = webContainer.getServer().getServerName();
        String contextPath = webContainer.getContextPath();
        // The application context id is the server name and context path joined by one space, e.g.
        // "localhost /shop"; the provider must be registered under exactly this string to be
        // found.
        String appContext = hostname + " " + contextPath;

        // A null provider means no JASPIC module is configured for this context, so no attribute
        // is set and the container keeps its own authentication.
        AuthConfigProvider configProvider = factory.getConfigProvider(HTTP_SERVLET_LAYER, appContext, null);

        if (configProvider != null) {
            CallbackHandler handler = new ServletContainerProfileCallbackHandler(webContainer);

            try {
                ServerAuthConfig serverAuthConfig = configProvider.getServerAuthConfig(HTTP_SERVLET_LAYER, appContext,
                        handler);
                webContainer.setAttribute(FENSALOR_SERVER_AUTU_CONFIG, serverAuthConfig);

            } catch (AuthException e) {
                // A failing provider is only logged; the context still starts, without the
                // attribute.
                logger.error("error occur while get server auth config from config provider", e);
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.
     * ServletContextEvent)
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    	
        // Drops the config so a redeployed context does not see the old one.
        sce.getServletContext().removeAttribute(FENSALOR_SERVER_AUTU_CONFIG);
    }
}

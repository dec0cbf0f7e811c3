/*
 * Supplies JSF with one extra faces-config resource URI, loaded through this class's own class
 * loader, only for applications that support CDI.
 */
package com.fensalor.cdi.jsf;

import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.web.container.WebContainer;
import com.sun.faces.spi.FacesConfigResourceProvider;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * 用于为JSF提供ConfigFile解析时的资源URI。
 */
public class WeldFacesConfigProvider implements FacesConfigResourceProvider {
	private static final String SERVICES_FACES_CONFIG = "META-INF/services/faces-config.xml";

	@Override
	public Collection<URI> getResources(ServletContext context) {
		List<URI> list = new ArrayList<>(1);
		ClassLoader loader = this.getClass().getClassLoader();
		try {
			// Only a WebContainer context whose owning application supports CDI gets the resource;
			// any other context gets an empty list.
			if (context instanceof WebContainer) {
				WebContainer webContainer = (WebContainer)context;
				J2EEApplication app = webContainer.getWebModule().getApplication();
				boolean isSupportCDI = app.isSupportCDI();
				if (isSupportCDI) {
					list.add(loader.getResource(SERVICES_FACES_CONFIG).toURI());
				}
			}
		} catch (URISyntaxException e) {
		}

		// If converting the resource URL to a URI throws, the exception is swallowed and the list
		// comes back empty.
		return list;
	}
}

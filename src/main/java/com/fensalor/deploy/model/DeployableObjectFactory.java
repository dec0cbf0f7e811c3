/*
 * Builds DeployableObject models, either empty ones for a given module type or ones parsed from an
 * archive or directory URL. For a URL, the path is normalized, the module type is found by probing
 * for a known descriptor path unless one is given, and the descriptor is parsed with DDBeanParser.
 * For an EAR, each module URI listed in application.xml is resolved against the EAR's base URL and
 * built through the same URL path, then added to the application object. Three parallel static
 * arrays tie each module type to its descriptor path and to the application.xml XPath that lists
 * modules of that type.
 */
package com.fensalor.deploy.model;

import com.fensalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.enterprise.deploy.model.DeployableObject;
import javax.enterprise.deploy.model.J2eeApplicationObject;
import javax.enterprise.deploy.shared.ModuleType;
import javax.enterprise.deploy.spi.exceptions.InvalidModuleException;

//--------------------------------------------------------------------------------
/**
 * DeployableObject factory.
 * @see DDBeanRootImpl
 * @see DDBeanParser
 */

public class DeployableObjectFactory
{
    //
    // accessors

    public static DeployableObjectFactory
    getInstance () { return singleton ; }

    //
    // public methods

    public DeployableObject
    createDeployableObject (ModuleType type, ClassLoader loader)
        throws InvalidModuleException
    {
        // Each known type selects a fixed public and system identifier pair for its DTD; the new
        // root starts from that pair rather than from any parsed file.
        String publicId = null ;
        String systemId = null ;

        // map module type to proper dtd.
        if (type == ModuleType.EAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN" ;
            systemId = "http://java.sun.com/dtd/application_1_3.dtd" ;
        } else if (type == ModuleType.EJB) {
            publicId = "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN" ;
            systemId = "http://java.sun.com/dtd/ejb-jar_2_0.dtd" ;
        } else if (type == ModuleType.CAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN" ;
            systemId = "http://java.sun.com/dtd/application-client_1_3.dtd" ;
        } else if (type == ModuleType.RAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD Connector 1.0//EN" ;
            systemId = "http://java.sun.com/dtd/connector_1_0.dtd" ;
        } else if (type == ModuleType.WAR) {
            publicId = "-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN" ;
            systemId = "http://java.sun.com/dtd/web-app_2_3.dtd" ;
        } else {
            // A null type also lands here, since it matches none of the comparisons.
            throw new InvalidModuleException("unknown module type") ;
        }

        // create corresponding dtd schema object
        DDBeanRootImpl root = new DDBeanRootImpl(publicId, systemId) ;

        // construct deployable object(module) instance
        if (type == ModuleType.EAR) {
            // Only EAR gets the application subclass, which can later hold nested modules.
            return new J2eeApplicationObjectImpl(root, loader) ;
        } else {
            return new DeployableObjectImpl(type, root, loader) ;
        }
    }

    public DeployableObject
    createDeployableObject (File archiveFile, boolean validating)
        throws InvalidModuleException, IOException
    {
        // A null type tells the URL overload to detect the type from the archive contents.
        return createDeployableObject(archiveFile.toURL(), null, validating) ;
    }

    public DeployableObject
    createDeployableObject (URL archiveURL, boolean validating)
        throws InvalidModuleException, IOException
    {
        return createDeployableObject(archiveURL, null, validating) ;
    }

    public DeployableObject
    createDeployableObject (URL archiveURL, ModuleType type, boolean validating)
        throws InvalidModuleException, IOException
    {
        URL baseURL = normalizeModuleURL(archiveURL) ;

        // extract module dd file url.
        if (type == null) {
            // Detection walks the probe order in moduleType, so the first descriptor found decides
            // the type.
            type = getModuleType(baseURL) ;
            if (type == null) {
                throw new InvalidModuleException(
                    "No deployment descriptor found in module '" + archiveURL + "'") ;
            }
        }

        // When the type was given by the caller, its descriptor must still exist, or this throws
        // like a failed detection.
        URL url = getDescriptorURL(baseURL, type) ;
        if (url == null) {
            throw new InvalidModuleException(
                "No deployment descriptor found in module '" + archiveURL + "'") ;
        }

        DDBeanRootImpl root = null ;
        try {
            DDBeanParser parser = new DDBeanParser() ;
            root = parser.parse(url.toString(), validating) ;
        } catch (Exception ex) {
            // Any parse failure is rethrown as InvalidModuleException with only the original
            // message, so the original exception type and stack trace are dropped.
            throw new InvalidModuleException(ex.getMessage()) ;
        }

        if (type == ModuleType.EAR) {
            return createJ2eeApplicationObject(baseURL, root, validating) ;
        } else {
            return new DeployableObjectImpl(type, root, null) ;
        }
    }

    //
    // private methods

    private J2eeApplicationObject
    createJ2eeApplicationObject (URL baseURL, DDBeanRootImpl root, boolean validating)
        throws InvalidModuleException, IOException
    {
        J2eeApplicationObjectImpl app = new J2eeApplicationObjectImpl(root, null) ;
        // moduleType, moduleDescriptor and moduleXpath are read at the same index, so entry i of
        // each array belongs to the same module type.
        for (int i = 0; i < moduleType.length; ++i) {
            ModuleType type = moduleType[i] ;

            String xpath = moduleXpath[i] ;
            // EAR has no XPath entry, so nested application archives are never looked for.
            if (xpath == null) {
                continue ;
            }

            // find all modules for a specific type.
            String[] uris = root.getText(xpath) ;
            if (uris == null) {
                continue ;
            }

            for (int j = 0; j < uris.length; ++j) {
                // URIs are resolved relative to the EAR base by java.net.URL rules; with a base
                // ending in "/", the URI "ejb1.jar" becomes that base plus "ejb1.jar", which then
                // has no trailing slash and so goes through getJarURL.
                URL url = normalizeModuleURL(new URL(baseURL, uris[j])) ;
                // The type is passed explicitly, so the nested module is not probed and a missing
                // descriptor fails the whole EAR.
                DeployableObject module = createDeployableObject(url, type, validating) ;
                // A URI listed twice makes addDeployableObject throw IllegalStateException.
                app.addDeployableObject(uris[j], module) ;
            }
        }

        return app ;
    }

    private static URL
    normalizeModuleURL (URL url) throws MalformedURLException
    {
        // File URLs have their path separators switched to the platform's before FileUtil rebuilds
        // the URL.
        if (url.getProtocol().equals("file")) {
            String filename = url.getFile() ;
            filename = filename.replace('/', File.separatorChar) ;
            url = FileUtil.getFileURL(new File(filename)) ;
        }

        // A URL without a trailing slash is taken as an archive and passed to getJarURL, while one
        // ending in "/" is used as an exploded directory.
        if (!url.getFile().endsWith("/")) {
            url = FileUtil.getJarURL(url) ;
        }

        return url ;
    }

    private static ModuleType
    getModuleType (URL baseURL) throws MalformedURLException
    {
        // Array order sets priority, so an archive holding both META-INF/application.xml and
        // META-INF/ejb-jar.xml is reported as an EAR.
        for (int i = 0; i < moduleType.length; ++i) {
            URL url = new URL(baseURL, moduleDescriptor[i]) ;
            if (FileUtil.exists(url))
                return moduleType[i] ;
        }

        return null ;
    }

    private static URL
    getDescriptorURL (URL baseURL, ModuleType type) throws MalformedURLException
    {
        // Null comes back both for a type not in the table and for a descriptor that does not
        // exist.
        for (int i = 0; i < moduleType.length; ++i) {
            if (moduleType[i] == type) {
                URL url = new URL(baseURL, moduleDescriptor[i]) ;
                if (FileUtil.exists(url))
                    return url ;
                else
                    return null ;
            }
        }

        return null ;
    }

    //
    // data members

    private static DeployableObjectFactory
    singleton = new DeployableObjectFactory() ;

    /**
     * Must stay the same length and order as moduleDescriptor and moduleXpath.
     */
    private static final ModuleType[] moduleType = {
        ModuleType.EAR,
        ModuleType.EJB,
        ModuleType.CAR,
        ModuleType.RAR,
        ModuleType.WAR
    } ;

    private static final String[] moduleDescriptor = {
        "META-INF/application.xml",
        "META-INF/ejb-jar.xml",
        "META-INF/application-client.xml",
        "META-INF/ra.xml",
        "WEB-INF/web.xml"
    } ;

    /**
     * Each expression selects the URI text of one module kind from application.xml; the null entry
     * is the EAR slot.
     */
    private static final String[] moduleXpath = {
        null,
        "application/module/ejb",
        "application/module/java",
        "application/module/connector",
        "application/module/web/web-uri",
     } ;
}

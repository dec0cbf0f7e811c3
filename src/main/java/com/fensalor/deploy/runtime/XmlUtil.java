package com.fensalor.deploy.runtime;

import com.fensalor.xml.parser.Resolver;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * This class implements a variety of utility functions for use when
 * processing configuration files.
 **/
public final class XmlUtil {
    /**
     * This class only has static members and is never instantiated.
     */
    private XmlUtil() {}

    /* Specification of constants used for validation */

    /** Used to know whether validation is needed **/
    private static final boolean validation =
        Boolean.valueOf(System.getProperty("javax.xml.parsers.validation",
                                           "true")).booleanValue();

    /** Errors found during validation are handled by this handler **/
    private static final ErrorHandler defaultErrorHandler =
        new DefaultErrorHandler();

    /**
     * The public identifier associated to the HTML 4.01/strict DTD.
     */
    public static final String STRICT_PUBLIC_ID =
	"-//W3C//DTD HTML 4.01//EN";

    /**
     * The system identifier associated to the HTML 4.01/strict DTD.
     */
    public static final String STRICT_SYSTEM_ID =
	"http://www.w3.org/TR/html4/strict.dtd";

    /**
     * The local identifier associated to the HTML 4.01/strict DTD.
     */
    public static final String STRICT_LOCAL_ID =
	"com/fensalor/deploy/dtds/strict.dtd";

    /**
     * The public identifier associated to the HTML 4.01/loose DTD.
     */
    public static final String TRANSITIONAL_PUBLIC_ID =
	"-//W3C//DTD HTML 4.01 Transitional//EN";

    /**
     * The system identifier associated to the HTML 4.01/loose DTD.
     */
    public static final String TRANSITIONAL_SYSTEM_ID =
	"http://www.w3.org/TR/html4/loose.dtd";

    /**
     * The local identifier associated to the HTML 4.01/loose DTD.
     */
    public static final String TRANSITIONAL_LOCAL_ID =
	"com/fensalor/deploy/dtds/loose.dtd";

    /**
     * The public identifier associated to the Fensalor Application Server
     * data block.
     */
    public static final String SERVER_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Server Application 1.1//EN";

    /**
     * The system identifier associated to the Fensalor Application Server
     * data block.
     */
    public static final String SERVER_SYSTEM_ID =
	"http://www.fensalor.com/dtds/server_1_1.dtd";

    /**
     * The local identifier associated to the Fensalor Application Server
     * data block.
     */
    public static final String SERVER_LOCAL_ID =
	"com/fensalor/deploy/dtds/server_1_1.dtd";

    /**
     * The public identifier associated to the J2EE application
     * deployment descriptors.
     */
    public static final String APP_PUBLIC_ID =
	"-//Sun Microsystems, Inc.//DTD J2EE Application 1.3//EN";

    /**
     * The system identifier associated to the J2EE application
     * deployment descriptors.
     */
    public static final String APP_SYSTEM_ID =
	"http://java.sun.com/dtd/application_1_3.dtd";

    /**
     * The local identifier associated to the J2EE application
     * deployment descriptors.
     */
    public static final String APP_LOCAL_ID =
	"com/fensalor/deploy/dtds/application_1_3.dtd";

    /**
     * The public identifier associated to the J2EE application 1.2
     * deployment descriptors.
     */
    public static final String APP_1_2_PUBLIC_ID =
	"-//Sun Microsystems, Inc.//DTD J2EE Application 1.2//EN";

    /**
     * The system identifier associated to the J2EE application 1.2
     * deployment descriptors.
     */
    public static final String APP_1_2_SYSTEM_ID =
	"http://java.sun.com/j2ee/dtds/application_1_2.dtd";

    /**
     * The local identifier associated to the J2EE application 1.2
     * deployment descriptors.
     */
    public static final String APP_1_2_LOCAL_ID =
	"com/fensalor/deploy/dtds/application_1_2.dtd";

    /**
     * The public identifier associated to the J2EE application
     * client deployment descriptors.
     */
    public static final String APP_CLIENT_PUBLIC_ID =
	"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.3//EN";

    /**
     * The system identifier associated to the J2EE application
     * client deployment descriptors.
     **/
    public static final String APP_CLIENT_SYSTEM_ID =
	"http://java.sun.com/dtd/application-client_1_3.dtd";

    /**
     * The local identifier associated to the J2EE application
     * client deployment descriptors.
     **/
    public static final String APP_CLIENT_LOCAL_ID =
	"com/fensalor/deploy/dtds/application-client_1_3.dtd";

    /**
     * The public identifier associated to the J2EE application
     * client 1.2 deployment descriptors.
     */
    public static final String APP_CLIENT_1_2_PUBLIC_ID =
	"-//Sun Microsystems, Inc.//DTD J2EE Application Client 1.2//EN";

    /**
     * The system identifier associated to the J2EE application
     * client 1.2 deployment descriptors.
     **/
    public static final String APP_CLIENT_1_2_SYSTEM_ID =
	"http://java.sun.com/j2ee/dtds/application-client_1_2.dtd";

    /**
     * The local identifier associated to the J2EE application
     * client 1.2 deployment descriptors.
     **/
    public static final String APP_CLIENT_1_2_LOCAL_ID =
	"com/fensalor/deploy/dtds/application-client_1_2.dtd";

    /**
     * The public identifier associated to the 4.0 Fensalor specific
     * application deployment descriptors.
     **/
    public static final String SPECIFIC_APP_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Application 4.0//EN";

    /**
     * The system identifier for the 4.0 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_SYSTEM_ID =
	"http://www.fensalor.com/dtds/fensalor-application_4_0.dtd";

    /**
     * The local identifier for the 4.0 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_LOCAL_ID =
	"com/fensalor/deploy/dtds/fensalor-application_4_0.dtd";

    /**
     * The public identifier associated to the 4.0.2 Fensalor specific
     * application deployment descriptors.
     **/
    public static final String SPECIFIC_APP_4_0_2_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Application 4.0.2//EN";

    /**
     * The system identifier for the 4.0.2 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_4_0_2_SYSTEM_ID =
	"http://www.fensalor.com/dtds/fensalor-application_4_0_2.dtd";

    /**
     * The local identifier for the 4.0.2 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_4_0_2_LOCAL_ID =
	"com/fensalor/deploy/dtds/fensalor-application_4_0_2.dtd";

    /**
     * The public identifier associated to the 3.0 Fensalor specific
     * application deployment descriptors.
     */
    public static final String SPECIFIC_APP_3_0_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Application 3.0//EN";

    /**
     * The system identifier for the 3.0 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_3_0_SYSTEM_ID =
	"http://www.fensalor.com/dtds/fensalor-application_3_0.dtd";

    /**
     * The local identifier for the 3.0 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_3_0_LOCAL_ID =
	"com/fensalor/deploy/dtds/fensalor-application_3_0.dtd";

    /**
     * The public identifier associated to the 2.0 Fensalor specific
     * application deployment descriptors.
     */
    public static final String SPECIFIC_APP_2_0_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Application 2.0//EN";

    /**
     * The system identifier for the 2.0 Fensalor specific application deployment
     * descriptors.
     */
    public static final String SPECIFIC_APP_2_0_SYSTEM_ID =
	"http://www.fensalor.com/dtds/fensalor-application_2_0.dtd";

    /**
     * The local identifier for the 2.0 Fensalor specific application deployment
     * descriptors.
     */
    public static final String SPECIFIC_APP_2_0_LOCAL_ID =
	"com/fensalor/deploy/dtds/fensalor-application_2_0.dtd";

    /**
     * The public identifier associated to the 1.2 Fensalor specific
     * application deployment descriptors.
     */
    public static final String SPECIFIC_APP_1_2_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Application 1.2//EN";

    /**
     * The system identifier for the 1.2 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_1_2_SYSTEM_ID =
	"http://www.fensalor.com/dtds/fensalor-application_1_2.dtd";

    /**
     * The local identifier for the 1.2 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_1_2_LOCAL_ID =
	"com/fensalor/deploy/dtds/fensalor-application_1_2.dtd";

    /**
     * The public identifier associated to the 1.0 Fensalor specific
     * application deployment descriptors.
     */
    public static final String SPECIFIC_APP_1_0_PUBLIC_ID =
	"-//Fensalor//DTD Fensalor Application 1.0//EN";

    /**
     * The system identifier for the 1.0 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_1_0_SYSTEM_ID =
	"http://www.fensalor.com/dtds/fensalor-application_1_0.dtd";

    /**
     * The local identifier for the 1.0 Fensalor specific application deployment
     * descriptors.
     **/
    public static final String SPECIFIC_APP_1_0_LOCAL_ID =
	"com/fensalor/deploy/dtds/fensalor-application_1_0.dtd";

    /**
     * The public identifier associated to the EJB deployment
     * descriptors
     **/
    public static final String EJB_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 2.0//EN";

    /** The system identifier for the EJB Deployment descriptors **/
    public static final String EJB_SYSTEM_ID =
        "http://java.sun.com/dtd/ejb-jar_2_0.dtd";

    /** The local identifier for the EJB Deployment Descriptors **/
    public static final String EJB_LOCAL_ID =
        "com/fensalor/deploy/dtds/ejb-jar_2_0.dtd";

    /**
     * The public identifier associated to the EJB 1.1 deployment
     * descriptors
     **/
    public static final String EJB_1_1_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans 1.1//EN";

    /** The system identifier for the EJB 1.1 Deployment descriptors **/
    public static final String EJB_1_1_SYSTEM_ID =
        "http://java.sun.com/j2ee/dtds/ejb-jar_1_1.dtd";

    /** The local identifier for the EJB 1.1 Deployment Descriptors **/
    public static final String EJB_1_1_LOCAL_ID =
        "com/fensalor/deploy/dtds/ejb-jar_1_1.dtd";

    /**
     * The public identifier associated to the Sun Web Application
     * 2.3 deployment descriptors.
     */
    public static final String WEB_PUBLIC_ID =
	"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN";

    /**
     * The system identifier for the Sun Web Application 2.3
     * deployment descriptors.
     */
    public static final String WEB_SYSTEM_ID =
	"http://java.sun.com/dtd/web-app_2_3.dtd";

    /**
     * The local identifier for the Sun Web Application 2.3
     * deployment descriptors.
     */
    public static final String WEB_LOCAL_ID =
	"com/fensalor/deploy/dtds/web-app_2_3.dtd";

    /**
     * The public identifier associated to the Sun Web Application 2.2
     * deployment descriptors.
     */
    public static final String WEB_2_2_PUBLIC_ID =
	"-//Sun Microsystems, Inc.//DTD Web Application 2.2//EN";

    /**
     * The system identifier for the Sun Web Application 2.2
     * deployment descriptors.
     **/
    public static final String WEB_2_2_SYSTEM_ID =
	"http://java.sun.com/j2ee/dtds/web-app_2_2.dtd";

    /**
     * The local identifier for the Sun Web Application 2.2
     * deployment descriptors.
     **/
    public static final String WEB_2_2_LOCAL_ID =
	"com/fensalor/deploy/dtds/web-app_2_2.dtd";

    /**
     * The public identifier associated to the TLD deployment
     * descriptors
     **/
    public static final String TLD_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.2//EN";

    /** The system identifier for the TLD Deployment descriptors **/
    public static final String TLD_SYSTEM_ID =
        "http://java.sun.com/dtd/web-jsptaglibrary_1_2.dtd";

    /** The local identifier for the TLD Deployment Descriptors **/
    public static final String TLD_LOCAL_ID =
        "com/fensalor/deploy/dtds/web-jsptaglibrary_1_2.dtd";

    /**
     * The public identifier associated to the TLD 1.1 deployment
     * descriptors
     **/
    public static final String TLD_1_1_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN";

    /** The system identifier for the TLD 1.1 Deployment descriptors **/
    public static final String TLD_1_1_SYSTEM_ID =
        "http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd";

    /** The local identifier for the TLD 1.1 Deployment Descriptors **/
    public static final String TLD_1_1_LOCAL_ID =
        "com/fensalor/deploy/dtds/web-jsptaglibrary_1_1.dtd";

    /**
     * The public identifier associated with the faces-config.xml
     * deployment descriptors
     **/
    public static final String FACES_CONFIG_1_0_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD JavaServer Faces Config 1.0//EN";
    
    /** The system identifier for the faces-config.xml deployment descriptors **/
    public static final String FACES_CONFIG_1_0_SYSTEM_ID =
        "http://java.sun.com/dtd/web-facesconfig_1_0.dtd";

    /** The local identifier for the faces-config.xml deployment descriptors **/
    public static final String FACES_CONFIG_1_0_LOCAL_ID =
        "com/fensalor/deploy/dtds/web-facesconfig_1_0.dtd";

    /**
     * The public identifier associated with the faces-config.xml
     * deployment descriptors
     **/
    public static final String FACES_CONFIG_1_1_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD JavaServer Faces Config 1.1//EN";
    
    /** The system identifier for the faces-config.xml deployment descriptors **/
    public static final String FACES_CONFIG_1_1_SYSTEM_ID =
        "http://java.sun.com/dtd/web-facesconfig_1_1.dtd";

    /** The local identifier for the faces-config.xml deployment descriptors **/
    public static final String FACES_CONFIG_1_1_LOCAL_ID =
        "com/fensalor/deploy/dtds/web-facesconfig_1_1.dtd";

    /** The public identifier for the Resource Adapters **/
    public static final String RAR_PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD Connector 1.0//EN";

    /** The system identifier for the Resource Adapters **/
    public static final String RAR_SYSTEM_ID =
        "http://java.sun.com/dtd/connector_1_0.dtd";

    /** The local identifier for the Resource Adapters **/
    public static final String RAR_LOCAL_ID =
        "com/fensalor/deploy/dtds/connector_1_0.dtd";

    /**
     * The public identifier associated to the XHTML 1.0 transitional DTD
     */
    public static final String XHTML_1_0_TRANSITIONAL_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.0 Transitional//EN";

    /**
     * The system identifier associated to the XHTML 1.0 transitional
     * DTD
     */
    public static final String XHTML_1_0_TRANSITIONAL_SYSTEM_ID =
	"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

    /**
     * The local identifier associated to the XHTML 1.0 transitional
     * DTD
     */
    public static final String XHTML_1_0_TRANSITIONAL_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml1-transitional.dtd";

    /**
     * The public identifier associated to the XHTML 1.0 strict DTD
     */
    public static final String XHTML_1_0_STRICT_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.0 Strict//EN";

    /**
     * The system identifier associated to the XHTML 1.0 strict DTD
     */
    public static final String XHTML_1_0_STRICT_SYSTEM_ID =
	"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";

    /**
     * The local identifier associated to the XHTML 1.0 strict DTD
     */
    public static final String XHTML_1_0_STRICT_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml1-strict.dtd";

    /**
     * The public identifier associated to the XHTML 1.0 frameset DTD
     */
    public static final String XHTML_1_0_FRAMESET_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.0 Frameset//EN";

    /**
     * The system identifier associated to the XHTML 1.0 frameset DTD
     */
    public static final String XHTML_1_0_FRAMESET_SYSTEM_ID =
	"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd";

    /**
     * The local identifier associated to the XHTML 1.0 frameset DTD
     */
    public static final String XHTML_1_0_FRAMESET_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml1-frameset.dtd";

    /**
     * The public identifier associated to the XHTML 1.1 transitional DTD
     */
    public static final String XHTML_1_1_TRANSITIONAL_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.1 Transitional//EN";

    /**
     * The public identifier associated to the XHTML 1.1 strict DTD
     */
    public static final String XHTML_1_1_STRICT_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.1 Strict//EN";

    /**
     * The public identifier associated to the XHTML 1.1 frameset DTD
     */
    public static final String XHTML_1_1_FRAMESET_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.1 Frameset//EN";

    /**
     * The public identifier associated to the XHTML 1.1 DTD
     */
    public static final String XHTML_1_1_PUBLIC_ID =
	"-//W3C//DTD XHTML 1.1//EN";

    /**
     * The local identifier associated to the XHTML 1.1 DTD
     */
    public static final String XHTML_1_1_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml11.dtd";

    /**
     * The public identifier associated to the XHTML 1.1 Inline Style Module
     */
    public static final String XHTML_INLSTYLE_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Inline Style 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Model
     */
    public static final String XHTML_MODEL_MOD_PUBLIC_ID =
	"-//W3C//ENTITIES XHTML 1.1 Document Model 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Datatypes
     */
    public static final String XHTML_DATATYPES_MOD_PUBLIC_ID =
	"-//W3C//ENTITIES XHTML Datatypes 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Framework
     */
    public static final String XHTML_FRAMEWORK_MOD_PUBLIC_ID =
	"-//W3C//ENTITIES XHTML Modular Framework 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Text
     */
    public static final String XHTML_TEXT_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Text 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Hypertext
     */
    public static final String XHTML_HYPERTEXT_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Hypertext 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module List
     */
    public static final String XHTML_LIST_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Lists 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Editing
     */
    public static final String XHTML_EDIT_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Editing Elements 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module BDO
     */
    public static final String XHTML_BDO_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML BIDI Override Element 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Ruby
     */
    public static final String XHTML_RUBY_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Ruby 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Presentation
     */
    public static final String XHTML_PRES_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Presentation 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Link
     */
    public static final String XHTML_LINK_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Link Element 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Meta
     */
    public static final String XHTML_META_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Metainformation 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Base
     */
    public static final String XHTML_BASE_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Base Element 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Script
     */
    public static final String XHTML_SCRIPT_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Scripting 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Style
     */
    public static final String XHTML_STYLE_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Style Sheets 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Image
     */
    public static final String XHTML_IMAGE_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Images 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module CSISMap
     */
    public static final String XHTML_CSISMAP_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Client-side Image Maps 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module SSISMap
     */
    public static final String XHTML_SSISMAP_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Server-side Image Maps 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Param
     */
    public static final String XHTML_PARAM_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Param Element 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Object
     */
    public static final String XHTML_OBJECT_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Embedded Object 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Table
     */
    public static final String XHTML_TABLE_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Tables 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Form
     */
    public static final String XHTML_FORM_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Forms 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Legacy
     */
    public static final String XHTML_LEGACY_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Legacy Markup 1.0//EN";

    /**
     * The public identifier associated to the XHTML 1.1 Module Struct
     */
    public static final String XHTML_STRUCT_MOD_PUBLIC_ID =
	"-//W3C//ELEMENTS XHTML Document Structure 1.0//EN";

    /**
     * The local identifier associated to the XHTML 1.1 Module Inline Style
     */
    public static final String XHTML_INLSTYLE_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-inlstyle-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Model
     */
    public static final String XHTML_MODEL_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml11-model-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Datatypes
     */
    public static final String XHTML_DATATYPES_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-datatypes-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Framework
     */
    public static final String XHTML_FRAMEWORK_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-framework-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Text
     */
    public static final String XHTML_TEXT_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-text-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Hypertext
     */
    public static final String XHTML_HYPERTEXT_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-hypertext-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module List
     */
    public static final String XHTML_LIST_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-list-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Editing
     */
    public static final String XHTML_EDIT_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-edit-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module BDO
     */
    public static final String XHTML_BDO_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-bdo-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Ruby Module
     */
    public static final String XHTML_RUBY_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-ruby-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Presentation
     */
    public static final String XHTML_PRES_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-pres-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Link
     */
    public static final String XHTML_LINK_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-link-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Meta
     */
    public static final String XHTML_META_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-meta-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Base
     */
    public static final String XHTML_BASE_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-base-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Script
     */
    public static final String XHTML_SCRIPT_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-script-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Style
     */
    public static final String XHTML_STYLE_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-style-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Image
     */
    public static final String XHTML_IMAGE_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-image-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module CSISMap
     */
    public static final String XHTML_CSISMAP_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-csismap-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module SSISMap
     */
    public static final String XHTML_SSISMAP_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-ssismap-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Param
     */
    public static final String XHTML_PARAM_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-param-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Object
     */
    public static final String XHTML_OBJECT_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-object-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Table Module
     */
    public static final String XHTML_TABLE_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-table-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Form Module
     */
    public static final String XHTML_FORM_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-form-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Module Legacy
     */
    public static final String XHTML_LEGACY_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-legacy-1.mod";

    /**
     * The local identifier associated to the XHTML 1.1 Structure Module
     */
    public static final String XHTML_STRUCT_MOD_LOCAL_ID =
	"com/fensalor/deploy/dtds/xhtml-struct-1.mod";

    /**
     * Creates a new XMLReader
     **/
    public static final XMLReader newXMLReader() throws SAXException {
        // A parser that rejects one of the features above raises ParserConfigurationException,
        // which is converted below. A SAXNotRecognizedException or SAXNotSupportedException from
        // setFeature is itself a SAXException and passes straight to the caller.
        try {
            // The factory is looked up through the JAXP provider search each time, so the parser
            // implementation depends on the runtime configuration.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Validation follows the javax.xml.parsers.validation system property, which is read
            // once when the class loads. It defaults to true, and only the text "true" in any
            // letter case enables it. Any other value disables validation. Changing the property
            // after XmlUtil has loaded has no effect.
            spf.setValidating(validation);
            // External general entities are turned off, so entity references in the document body
            // are not expanded from outside files. This does not turn off loading of the external
            // DTD, which validation still needs.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // XInclude processing is turned off, so xi:include elements stay as ordinary elements
            // and do not pull in other documents.
            spf.setXIncludeAware(false);
            // Each call builds a new factory and parser, so returned readers are never shared
            // between callers.
            XMLReader xmlReader = spf.newSAXParser().getXMLReader();
            // Every reader shares the same stateless handler. With it, warnings are dropped and
            // any validation error aborts the parse with an exception. Without it, a validating
            // parser would report errors but carry on.
            xmlReader.setErrorHandler(defaultErrorHandler);
            return xmlReader;
        } catch (ParserConfigurationException e) {
            // The original ParserConfigurationException is not attached, so its message and stack
            // trace are lost. Callers only see this fixed message.
            throw new SAXException("Could not create XML parser");
        }
    }

    /**
     * Return the text content of the given node.
     * @param node org.w3c.dom.Node
     * @return the string containing the text content of the given node
     */
    public static final String getNodeText(Node node) {
        // A Text node returns its own value with leading and trailing whitespace removed. CDATA
        // sections are also Text, so they are handled here.
        if (node instanceof Text) {
            // trim() removes surrounding whitespace and control characters, so "  foo \n" becomes
            // "foo".
            return ((Text) node).getNodeValue().trim();
        } else if (node instanceof Element) {
            ((Element) node).normalize();
            // Only the first child is examined. An element whose first child is a comment or
            // another element returns "" even if text follows later.
            Node child = node.getFirstChild();
            if (child != null && child instanceof Text)
                return ((Text) child).getNodeValue().trim();
            // An element with no children, or whose first child is not text, gives the empty
            // string rather than null. Callers use this to tell a present but empty element apart
            // from an absent one.
            return "";
         } else return null;
    }

    /**
     * Find the first child element of <code>root</code> with tag
     * <code>tag</code> and return it's text value.
     *
     * @param root The parent element
     * @param tag  The property tag to search for
     * @return The value of the property, null if not set
     **/
    public static String getTextFor(Node root, String tag) {
        // The root itself may carry the requested tag
        if (tag.equals(root.getNodeName())) return getNodeText(root);
        // Only direct children are searched, in document order, and the first match wins. Deeper
        // descendants with the same tag are not found.
        for (Node next = root.getFirstChild(); next != null;
                                            next = next.getNextSibling()) {
            // Non-element children such as text, comments and processing instructions are skipped,
            // even if their node name matched.
            if (next.getNodeType() == Node.ELEMENT_NODE) {
                // The comparison uses getNodeName, so it includes any namespace prefix. A child
                // written as "x:name" does not match the tag "name".
                if (tag.equals(next.getNodeName()))
                    return getNodeText(next);
            }
        }
        // Null means no direct child element has this tag. A matching child with no text gives ""
        // instead, so the two cases stay distinct.
        return null;
    }

    /**
     * Find the first child element of <code>root</code> with tag
     * <code>tag</code> and return that node.
     *
     * @param root The parent element
     * @param tag  The property tag to search for
     * @return The matching child node, null if not found
     **/
    public static Node getChildFor(Node root, String tag) {
        // This follows the same search rules as getTextFor. It looks only at direct children,
        // takes the first match in document order, and compares tags with the prefix included.
        // Unlike getTextFor, it never matches root itself.
        for (Node next = root.getFirstChild(); next != null;
                                            next = next.getNextSibling()) {
            // Only element children can match. Text and comment nodes are never returned.
            if (next.getNodeType() == Node.ELEMENT_NODE) {
                if (tag.equals(next.getNodeName()))
                    return next;
            }
        }
        // Null is returned when no direct child element has the tag. Callers must check for it
        // before reading from the result.
        return null;
    }

    /**
     * Returns true if the given <code>String</code> is a valid java
     * identifier, false otherwise. A valid Java identifier must begin with a
     * "Java identifier start" character, and can be followed by any number of
     * "Java identifier part" characters.
     *
     * @return true if the given <code>String</code> is a valid Java identifier
     */
     public static boolean isJavaIdentifier( String s ) {
         // Null and the empty string are both rejected. Without this check, charAt(0) would throw.
         if ( s == null || s.length() == 0 )
            return false;
         // The first character has the stricter "start" rule, so "1abc" fails while "_abc" and
         // "$abc" pass.
         if ( !Character.isJavaIdentifierStart(s.charAt(0)) )
            return false;
         // The remaining characters use the looser "part" rule, so digits are accepted after the
         // first position, as in "a1". Keywords such as "class" are not rejected, because only
         // character classes are checked.
         for ( int i = 1; i < s.length(); i++ )
            if ( !Character.isJavaIdentifierPart(s.charAt(i)) )
               return false;
         // Reaching here means every character passed. A one-character string such as "x" returns
         // true without entering the loop.
         return true;
    }

    /* Built a default error handler into the XmlUtil class */

    private static class DefaultErrorHandler implements ErrorHandler {
        /**
         * Warnings are dropped without being logged, so nothing from the parser's warning channel
         * is ever shown.
         */
        public void warning(SAXParseException ex) throws SAXException {
            // Warnings are ignored.
        }

        /**
         * Recoverable errors, such as a document that breaks its DTD, are turned into exceptions,
         * so validation failures stop the parse instead of being collected.
         */
        public void error(SAXParseException ex) throws SAXException {
            // The location is built into the message text, for example "ERROR: file:/a/web.xml:12:
            // <parser message>". A null system identifier shows up as "null".
            String message = "ERROR: " + ex.getSystemId() + ":" +
                             ex.getLineNumber() + ": " + ex.getMessage();
            // A new exception is thrown rather than ex itself, so the prefixed message is carried
            // while the public id, system id, line and column are kept. The cause is not chained.
            throw new SAXParseException(message, ex.getPublicId(),
                ex.getSystemId(), ex.getLineNumber(), ex.getColumnNumber());
        }

    	/**
    	 * Fatal errors are reported the same way but with the "FATAL: " prefix. The parser would
    	 * stop on these anyway, and throwing here ends the parse at once.
    	 */
    	public void fatalError(SAXParseException ex) throws SAXException {
            // This has the same format as error(), for example "FATAL: file:/a/web.xml:3: <parser
            // message>".
            String message = "FATAL: " + ex.getSystemId() + ":" +
                             ex.getLineNumber() + ": " + ex.getMessage();
            throw new SAXParseException(message, ex.getPublicId(),
                ex.getSystemId(), ex.getLineNumber(), ex.getColumnNumber());
        }
    }

    /* Lazily builds a shared default Resolver mapping public ids to local DTDs */

    private static volatile Resolver defaultResolver = null;

    /**
     * Returns one Resolver per class loading of XmlUtil, created on first use and then shared by
     * every caller. It maps each public identifier declared in this class to its local DTD or
     * module file, loaded through XmlUtil's own class loader. Callers share the same instance, so
     * registering further entries on it affects everyone who uses it.
     */
    public static final Resolver getDefaultResolver () {
        // This is the fast path. Once the resolver exists, later calls return it without taking
        // the lock.
        if (defaultResolver == null) {
            Class thisClass = XmlUtil.class;
            // Every entry is tied to the loader that loaded XmlUtil, so the local DTD paths are
            // looked up relative to that loader rather than the caller's context loader. The
            // lookup happens before the lock because it does not depend on shared state.
            ClassLoader thisLoader = thisClass.getClassLoader();
            // The lock is the XmlUtil class object, so this block also excludes any other code
            // that synchronizes on XmlUtil.class or runs a static synchronized method of this
            // class.
            synchronized (thisClass) {
                // This second null check is needed because another thread may have built and
                // published the resolver while this thread waited for the lock. Without it, two
                // callers racing past the first check would each build a resolver and overwrite
                // the field.
                if (defaultResolver == null) {
                    // The resolver is built in a local variable and is assigned to the field only
                    // at the end.
                    Resolver resolver = new Resolver ();

                    // Entries are keyed only by public identifier. The SYSTEM_ID constants are
                    // never registered here, so a document that declares only a system identifier
                    // is not matched by this catalog.
                    resolver.registerCatalogEntry(STRICT_PUBLIC_ID,
                                                  STRICT_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(TRANSITIONAL_PUBLIC_ID,
                                                  TRANSITIONAL_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(SERVER_PUBLIC_ID,
                                                  SERVER_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(APP_PUBLIC_ID,
                                                  APP_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(APP_1_2_PUBLIC_ID,
                                                  APP_1_2_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(APP_CLIENT_PUBLIC_ID,
                                                  APP_CLIENT_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(APP_CLIENT_1_2_PUBLIC_ID,
                                                  APP_CLIENT_1_2_LOCAL_ID,
                                                  thisLoader);

                    // The 4.0.2 and 4.0 Fensalor application identifiers differ, so each maps to its
                    // own local file. Registering one does not cover the other.
                    resolver.registerCatalogEntry(SPECIFIC_APP_4_0_2_PUBLIC_ID,
                                                  SPECIFIC_APP_4_0_2_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(SPECIFIC_APP_PUBLIC_ID,
                                                  SPECIFIC_APP_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(SPECIFIC_APP_3_0_PUBLIC_ID,
                                                  SPECIFIC_APP_3_0_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(SPECIFIC_APP_2_0_PUBLIC_ID,
                                                  SPECIFIC_APP_2_0_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(SPECIFIC_APP_1_2_PUBLIC_ID,
                                                  SPECIFIC_APP_1_2_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(SPECIFIC_APP_1_0_PUBLIC_ID,
                                                  SPECIFIC_APP_1_0_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(EJB_PUBLIC_ID,
                                                  EJB_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(EJB_1_1_PUBLIC_ID,
                                                  EJB_1_1_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(WEB_PUBLIC_ID,
                                                  WEB_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(WEB_2_2_PUBLIC_ID,
                                                  WEB_2_2_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(TLD_PUBLIC_ID,
                                                  TLD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(TLD_1_1_PUBLIC_ID,
                                                  TLD_1_1_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(FACES_CONFIG_1_0_PUBLIC_ID,
                                                  FACES_CONFIG_1_0_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(FACES_CONFIG_1_1_PUBLIC_ID,
                                                  FACES_CONFIG_1_1_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(RAR_PUBLIC_ID,
                                                  RAR_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_1_0_TRANSITIONAL_PUBLIC_ID,
                                                  XHTML_1_0_TRANSITIONAL_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_1_0_STRICT_PUBLIC_ID,
                                                  XHTML_1_0_STRICT_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_1_0_FRAMESET_PUBLIC_ID,
                                                  XHTML_1_0_FRAMESET_LOCAL_ID,
                                                  thisLoader);

                    // The XHTML 1.1 transitional, strict and frameset public identifiers reuse the
                    // XHTML 1.0 local files. Only the plain XHTML 1.1 identifier below has a file
                    // of its own.
                    resolver.registerCatalogEntry(XHTML_1_1_TRANSITIONAL_PUBLIC_ID,
                                                  XHTML_1_0_TRANSITIONAL_LOCAL_ID,
                                                  thisLoader);

                    // The XHTML 1.1 strict identifier resolves to the XHTML 1.0 strict file.
                    resolver.registerCatalogEntry(XHTML_1_1_STRICT_PUBLIC_ID,
                                                  XHTML_1_0_STRICT_LOCAL_ID,
                                                  thisLoader);

                    // The XHTML 1.1 frameset identifier resolves to the XHTML 1.0 frameset file.
                    resolver.registerCatalogEntry(XHTML_1_1_FRAMESET_PUBLIC_ID,
                                                  XHTML_1_0_FRAMESET_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_1_1_PUBLIC_ID,
                                                  XHTML_1_1_LOCAL_ID,
                                                  thisLoader);

                    // The XHTML 1.1 DTD pulls in these modules by public identifier. Each one
                    // needs an entry so that resolving xhtml11.dtd can find all of its parts
                    // locally. Removing any of them leaves that module to whatever the Resolver
                    // does with unregistered identifiers.
                    resolver.registerCatalogEntry(XHTML_INLSTYLE_MOD_PUBLIC_ID,
                                                  XHTML_INLSTYLE_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_MODEL_MOD_PUBLIC_ID,
                                                  XHTML_MODEL_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_DATATYPES_MOD_PUBLIC_ID,
                                                  XHTML_DATATYPES_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_FRAMEWORK_MOD_PUBLIC_ID,
                                                  XHTML_FRAMEWORK_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_TEXT_MOD_PUBLIC_ID,
                                                  XHTML_TEXT_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_HYPERTEXT_MOD_PUBLIC_ID,
                                                  XHTML_HYPERTEXT_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_LIST_MOD_PUBLIC_ID,
                                                  XHTML_LIST_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_EDIT_MOD_PUBLIC_ID,
                                                  XHTML_EDIT_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_BDO_MOD_PUBLIC_ID,
                                                  XHTML_BDO_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_RUBY_MOD_PUBLIC_ID,
                                                  XHTML_RUBY_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_PRES_MOD_PUBLIC_ID,
                                                  XHTML_PRES_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_LINK_MOD_PUBLIC_ID,
                                                  XHTML_LINK_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_META_MOD_PUBLIC_ID,
                                                  XHTML_META_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_BASE_MOD_PUBLIC_ID,
                                                  XHTML_BASE_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_SCRIPT_MOD_PUBLIC_ID,
                                                  XHTML_SCRIPT_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_STYLE_MOD_PUBLIC_ID,
                                                  XHTML_STYLE_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_IMAGE_MOD_PUBLIC_ID,
                                                  XHTML_IMAGE_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_CSISMAP_MOD_PUBLIC_ID,
                                                  XHTML_CSISMAP_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_SSISMAP_MOD_PUBLIC_ID,
                                                  XHTML_SSISMAP_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_PARAM_MOD_PUBLIC_ID,
                                                  XHTML_PARAM_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_OBJECT_MOD_PUBLIC_ID,
                                                  XHTML_OBJECT_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_TABLE_MOD_PUBLIC_ID,
                                                  XHTML_TABLE_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_FORM_MOD_PUBLIC_ID,
                                                  XHTML_FORM_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_LEGACY_MOD_PUBLIC_ID,
                                                  XHTML_LEGACY_MOD_LOCAL_ID,
                                                  thisLoader);

                    resolver.registerCatalogEntry(XHTML_STRUCT_MOD_PUBLIC_ID,
                                                  XHTML_STRUCT_MOD_LOCAL_ID,
                                                  thisLoader);

                    // The resolver is published to the shared field only after every catalog entry
                    // has been registered, so a caller that sees a non-null defaultResolver on the
                    // unsynchronized fast path never gets one that is still being filled in.
                    defaultResolver = resolver;
                }
                // The value is returned while the lock is still held, so a thread that built the
                // resolver returns its own finished instance.
                return defaultResolver;
            }
        }
        // This is reached only when the fast-path check saw a non-null resolver.
        return defaultResolver;
    }
}

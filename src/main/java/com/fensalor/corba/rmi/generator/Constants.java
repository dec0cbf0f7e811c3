/*
 * Gathers the fixed values that a Java-to-IDL stub and tie generator draws on: JVM type-descriptor
 * letters, reserved IDL words, IDL spellings for Java types, bit flags that classify a type,
 * attribute wire prefixes, and Class and Method handles for the CORBA, RMI-IIOP and PortableServer
 * APIs. Every field is static and package-visible, so the class serves only as a holder. The
 * static initializer resolves every Method handle once, when the class is first initialized, by
 * public reflection lookups on the Class constants declared above it. Static initializers run in
 * textual order, so those Class fields are already set when the lookups run. A failed lookup stops
 * initialization of the class with a NoSuchMethodError.
 */
package com.fensalor.corba.rmi.generator;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.UnexpectedException;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Tie;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ResponseHandler;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA.portable.UnknownException;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAOperations;
import org.omg.PortableServer.Servant;

/**
 * Declared final so it cannot be subclassed; callers read its members statically.
 */
final class Constants {

    //
    // Java signature elements
    //

    static final String SIG_VOID = "V";
    /**
     * Single-letter JVM descriptor codes for the primitives; boolean is "Z" and long is "J"
     * because "B" and "L" are already taken by byte and by class types.
     */
    static final String SIG_BOOLEAN = "Z";
    static final String SIG_BYTE = "B";
    static final String SIG_CHAR = "C";
    static final String SIG_SHORT = "S";
    static final String SIG_INT = "I";
    static final String SIG_LONG = "J";
    static final String SIG_FLOAT = "F";
    static final String SIG_DOUBLE = "D";

    /**
     * An array descriptor prefixes the element descriptor once per dimension, so int[][] is "[[I".
     */
    static final String SIG_ARRAY = "[";

    /**
     * A class descriptor puts the slash-separated binary name between SIG_CLASS and SIG_ENDCLASS,
     * as in "Ljava/lang/String;".
     */
    static final String SIG_CLASS = "L";
    static final String SIG_ENDCLASS = ";";

    //
    // Reserved IDL keywords
    //
    static final String[] IDL_KEYWORDS = {
        "abstract",      "any",           "attribute",
        "boolean",       "case",          "char",
        "const",         "context",       "custom",
        "default",       "double",        "enum",
        "exception",     "factory",       "FALSE",
        "fixed",         "float",         "in",
        "inout",         "interface",     "long",
        "module",        "native",        "Object",
        "octet",         "oneway",        "out",
        "private",       "public",        "raises",
        "readonly",      "sequence",      "short",
        "string",        "struct",        "supports",
        "switch",        "TRUE",          "truncatable",
        "typedef",       "unsigned",      "union",
        "ValueBase",     "valuetype",     "void",
        "wchar",         "wstring", };

    //
    // Suffixes added to user class names for exceptions and errors
    //
    static final String EXCEPTION_SUFFIX = "Exception";
    static final String ERROR_SUFFIX = "Error";

    static final String EX_SUFFIX = "Ex";

    //
    // Stub/Tie/ValueHandler related constants.
    //
    static final String IDL_REPOSITORY_ID_PREFIX = "IDL:";
    /**
     * The prefix and version bracket a scoped name to form an IDL repository ID of the shape
     * "IDL:name:1.0".
     */
    static final String IDL_REPOSITORY_ID_VERSION = ":1.0";

    /**
     * These module prefixes end in "::" so a type name can be appended directly; Java arrays map
     * to boxed sequences under boxedRMI, and IDL entities are boxed under boxedIDL.
     */
    static final String IDL_SEQUENCE_MODULE = "org::omg::boxedRMI::";
    static final String IDL_BOXEDIDL_MODULE = "org::omg::boxedIDL::";

    static final String IDL_CLASS = "javax::rmi::CORBA::ClassDesc";
    static final String IDL_IDLENTITY = "org::omg::CORBA::portable::IDLEntity";
    static final String IDL_SERIALIZABLE = "java::io::Serializable";
    static final String IDL_EXTERNALIZABLE = "java::io::Externalizable";
    /**
     * The leading underscore is needed because "Object" is itself in IDL_KEYWORDS, so
     * java.lang.Object cannot appear as java::lang::Object in IDL.
     */
    static final String IDL_JAVA_LANG_OBJECT = "java::lang::_Object";
    static final String IDL_JAVA_RMI_REMOTE = "java::rmi::Remote";

    /**
     * The separator "::" matches the trailing separator of the module prefixes above, so scoped
     * names join the same way throughout.
     */
    static final String IDL_SEQUENCE = "seq";
    static final String IDL_NAME_SEPARATOR = "::";

    /**
     * The IDL names follow the Java-to-IDL size mapping rather than the Java keywords: the 32-bit
     * Java int is IDL "long", the 64-bit Java long is "long long", byte is "octet" and the 16-bit
     * Java char is "wchar".
     */
    static final String IDL_BOOLEAN = "boolean";
    static final String IDL_BYTE = "octet";
    static final String IDL_CHAR = "wchar";
    static final String IDL_SHORT = "short";
    static final String IDL_INT = "long";
    static final String IDL_LONG = "long long";
    static final String IDL_FLOAT = "float";
    static final String IDL_DOUBLE = "double";
    static final String IDL_VOID = "void";

    /**
     * A Java String maps to the boxed wide-string value type, not to a plain IDL string; as a
     * value type it can also carry a null reference.
     */
    static final String IDL_STRING = "CORBA::WStringValue";
    static final String IDL_CORBA_OBJECT = "Object";
    static final String IDL_ANY = "any";

    /**
     * Each TYPE_ constant is a distinct power of two from 1 to 524288, so all of them fit in the
     * low 20 bits and can be ORed into one filter; for example, TYPE_INT | TYPE_LONG = 96 accepts
     * either type.
     */
    static final int TYPE_VOID = 1;
    static final int TYPE_BOOLEAN = 2;
    static final int TYPE_BYTE = 4;
    static final int TYPE_CHAR = 8;
    static final int TYPE_SHORT = 16;
    static final int TYPE_INT = 32;
    static final int TYPE_LONG = 64;
    static final int TYPE_FLOAT = 128;
    static final int TYPE_DOUBLE = 256;
    static final int TYPE_STRING = 512;
    static final int TYPE_ANY = 1024;
    static final int TYPE_CORBA_OBJECT = 2048;
    static final int TYPE_JAVA_RMI_REMOTE = 4096;
    static final int TYPE_REMOTE = 8192;
    static final int TYPE_ABSTRACT = 16384;
    static final int TYPE_NC_INTERFACE = 32768;
    static final int TYPE_VALUE = 65536;
    static final int TYPE_IMPLEMENTATION = 131072;
    static final int TYPE_NC_CLASS = 262144;
    static final int TYPE_ARRAY = 524288;

    /**
     * TYPE_NONE sets no bit and matches nothing; TYPE_ALL has every bit set and so matches every
     * TYPE_ flag and every TM_ flag.
     */
    static final int TYPE_NONE = 0;
    static final int TYPE_ALL = -1;

    /**
     * TYPE_MASK keeps the low 24 bits, where the TYPE_ flags live, and clears the high byte, where
     * the TM_ flags sit; for example, (TM_PRIMITIVE | TYPE_INT) & TYPE_MASK gives 32.
     */
    static final int TYPE_MASK = 0x00FFFFFF;

    /**
     * TM_MASK covers bits 24 through 31; together with TYPE_MASK it splits an int into two parts
     * that do not overlap.
     */
    static final int TM_MASK = 0xFF << 24;
    /**
     * Each TM_ flag is a power of two shifted into the high byte, so a TM_ kind can be ORed with a
     * TYPE_ code; TM_PRIMITIVE | TYPE_INT is 16777216 + 32 = 16777248.
     */
    static final int TM_PRIMITIVE = (1 << 24);
    static final int TM_COMPOUND = (2 << 24);
    static final int TM_CLASS = (4 << 24);
    static final int TM_INTERFACE = (8 << 24);
    static final int TM_SPECIAL_CLASS = (16 << 24);
    static final int TM_SPECIAL_INTERFACE = (32 << 24);
    static final int TM_NON_CONFORMING = (64 << 24);
    /**
     * TM_INNER is the sign bit: 1 << 31 equals Integer.MIN_VALUE, and any code carrying it is
     * negative. Test for it with a mask, not with a comparison against zero.
     */
    static final int TM_INNER = (1 << 31);

    /**
     * The ATTRIBUTE_ values run from 0 to 5 and index ATTRIBUTE_WIRE_PREFIX, so the two must be
     * kept in the same order.
     */
    static final int ATTRIBUTE_NONE = 0;
    static final int ATTRIBUTE_IS = 1;
    static final int ATTRIBUTE_GET = 2;
    static final int ATTRIBUTE_IS_RW = 3;
    static final int ATTRIBUTE_GET_RW = 4;
    static final int ATTRIBUTE_SET = 5;

    /**
     * Indexed by attribute kind: NONE gets "", IS, GET, IS_RW and GET_RW all use "_get_", and SET
     * uses "_set_"; for example, ATTRIBUTE_SET (5) selects "_set_".
     */
    static final String[] ATTRIBUTE_WIRE_PREFIX = new String[] {
        "", "_get_", "_get_", "_get_", "_get_", "_set_",
    };

    /**
     * byte[] is the object-id type, used below as the parameter type of deactivate_object; the
     * Object[] array is the parameter type of copyObjects.
     */
    static final Class BYTE_ARRAY_CLASS = byte[].class;
    static final Class OBJECT_ARRAY_CLASS = Object[].class;
    static final Class STRING_ARRAY_CLASS = String[].class;

    /**
     * These Class constants act as receivers and parameter types in the getMethod calls below, and
     * getMethod needs the exact declared parameter classes.
     */
    static final Class java_lang_Object = Object.class;
    static final Class java_lang_String = String.class;
    static final Class java_lang_Class = Class.class;
    static final Class java_lang_Throwable = Throwable.class;

    static final Class java_io_Serializable = Serializable.class;

    static final Class CORBA_ORB = ORB.class;
    /**
     * The CORBA 2.3 ORB is kept beside the base ORB because set_delegate is looked up on the 2.3
     * subclass.
     */
    static final Class CORBA_2_3_ORB = org.omg.CORBA_2_3.ORB.class;

    static final Class CORBA_Object = org.omg.CORBA.Object.class;
    static final Class CORBA_portable_ObjectImpl = ObjectImpl.class;
    static final Class CORBA_portable_ServantObject = ServantObject.class;
    static final Class CORBA_portable_ResponseHandler = ResponseHandler.class;
    static final Class CORBA_portable_OutputStream = OutputStream.class;
    static final Class CORBA_portable_InputStream = InputStream.class;

    /**
     * The CORBA 2.3 stream classes carry read_value, write_value and read_abstract_interface,
     * which the base portable streams do not declare.
     */
    static final Class CORBA_2_3_portable_OutputStream = org.omg.CORBA_2_3.portable.OutputStream.class;
    static final Class CORBA_2_3_portable_InputStream = org.omg.CORBA_2_3.portable.InputStream.class;

    static final Class CORBA_SystemException = SystemException.class;
    static final Class CORBA_BAD_OPERATION = BAD_OPERATION.class;
    static final Class CORBA_BAD_PARAM = BAD_PARAM.class;
    static final Class CORBA_portable_ApplicationException = ApplicationException.class;
    static final Class CORBA_portable_RemarshalException = RemarshalException.class;
    static final Class CORBA_portable_UnknownException = UnknownException.class;

    static final Class PortableServer_Servant = Servant.class;
    static final Class PortableServer_POA = POA.class;
    static final Class PortableServer_POAOperations = POAOperations.class;

    static final Class java_rmi_Remote = Remote.class;
    static final Class java_rmi_RemoteException = RemoteException.class;
    static final Class java_rmi_UnexpectedException = UnexpectedException.class;
    static final Class java_rmi_ServerException = ServerException.class;
    static final Class javax_rmi_PortableRemoteObject = PortableRemoteObject.class;
    static final Class javax_rmi_CORBA_Stub = Stub.class;
    static final Class javax_rmi_CORBA_Tie = Tie.class;
    static final Class javax_rmi_CORBA_Util = Util.class;
    /**
     * The package's own Util is a separate class from javax.rmi.CORBA.Util; the readValueOpt and
     * writeValueOpt lookups target it.
     */
    static final Class com_fensalor_corba_rmi_Util = com.fensalor.corba.rmi.Util.class;

    /**
     * A shared empty parameter list for looking up methods that take no arguments.
     */
    static final Class[] NO_ARGS = new Class[0];

    /**
     * Each Method field name joins the declaring type and the method name with a double
     * underscore, so a method whose name starts with "_" ends up with three: _ObjectImpl___orb
     * stands for ObjectImpl._orb.
     */
    static final Method _String__equals;
    static final Method _ORB_2_3__set_delegate;

    static final Method _ObjectImpl___orb;
    static final Method _ObjectImpl___servant_preinvoke;
    static final Method _ObjectImpl___servant_postinvoke;
    static final Method _ObjectImpl___request;
    static final Method _ObjectImpl___invoke;
    static final Method _ObjectImpl___releaseReply;

    static final Method _ResponseHandler__createReply;
    static final Method _ResponseHandler__createExceptionReply;

    static final Method _InputStream__read_boolean;
    static final Method _InputStream__read_octet;
    static final Method _InputStream__read_wchar;
    static final Method _InputStream__read_short;
    static final Method _InputStream__read_long;
    static final Method _InputStream__read_longlong;
    static final Method _InputStream__read_float;
    static final Method _InputStream__read_double;
    static final Method _InputStream__read_string;
    static final Method _InputStream__read_value;
    static final Method _InputStream__read_Object;
    /**
     * Two read_Object handles are kept: the no-argument form and the overload that takes the
     * expected Class.
     */
    static final Method _InputStream__read_Object_Class;
    static final Method _InputStream__read_abstract_interface;

    static final Method _OutputStream__write_boolean;
    static final Method _OutputStream__write_octet;
    static final Method _OutputStream__write_wchar;
    static final Method _OutputStream__write_short;
    static final Method _OutputStream__write_long;
    static final Method _OutputStream__write_longlong;
    static final Method _OutputStream__write_float;
    static final Method _OutputStream__write_double;
    static final Method _OutputStream__write_string;
    static final Method _OutputStream__write_value;
    static final Method _OutputStream__write_Object;

    static final Method _Servant___this_object;
    static final Method _Servant___orb;
    static final Method _Servant___poa;

    static final Method _POAOperations__servant_to_id;
    static final Method _POAOperations__deactivate_object;

    static final Method _ApplicationException__getInputStream;
    static final Method _ApplicationException__getId;

    static final Method _Util__isLocal;
    static final Method _Util__copyObject;
    static final Method _Util__copyObjects;
    static final Method _Util__readAny;
    static final Method _Util__readValueOpt;
    static final Method _Util__writeAny;
    static final Method _Util__writeRemoteObject;
    static final Method _Util__writeAbstractObject;
    static final Method _Util__writeValueOpt;
    static final Method _Util__mapSystemException;
    static final Method _Util__wrapException;

    static final Method _PortableRemoteObject__narrow;

    static {
        // Each blank final Method field is assigned exactly once in this try. The catch ends by
        // throwing, and that is what makes every field definitely assigned after the block.
        try {
            // getMethod searches public methods, inherited ones included, and matches parameter
            // types exactly; here it finds equals(Object), not an overload taking a String.
            _String__equals = java_lang_String.getMethod("equals", new Class[] { java_lang_Object });

            _ORB_2_3__set_delegate = CORBA_2_3_ORB.getMethod("set_delegate", new Class[] { java_lang_Object });

            _ObjectImpl___orb = CORBA_portable_ObjectImpl.getMethod("_orb", NO_ARGS);
            _ObjectImpl___servant_preinvoke = CORBA_portable_ObjectImpl.getMethod("_servant_preinvoke",
                                                                                  new Class[] { java_lang_String, java_lang_Class });
            _ObjectImpl___servant_postinvoke =
                CORBA_portable_ObjectImpl.getMethod("_servant_postinvoke",
                                                    new Class[] { CORBA_portable_ServantObject });
            _ObjectImpl___request = CORBA_portable_ObjectImpl.getMethod("_request",
                                                                        new Class[] { java_lang_String, boolean.class });
            _ObjectImpl___invoke = CORBA_portable_ObjectImpl.getMethod("_invoke",
                                                                       new Class[] { CORBA_portable_OutputStream });
            _ObjectImpl___releaseReply = CORBA_portable_ObjectImpl.getMethod("_releaseReply",
                                                                             new Class[] { CORBA_portable_InputStream });

            _ResponseHandler__createReply = CORBA_portable_ResponseHandler.getMethod("createReply", NO_ARGS);
            _ResponseHandler__createExceptionReply =
                CORBA_portable_ResponseHandler.getMethod("createExceptionReply", NO_ARGS);

            // The primitive and string reads are found on the base portable InputStream, because
            // they take no arguments and are declared there.
            _InputStream__read_boolean = CORBA_portable_InputStream.getMethod("read_boolean", NO_ARGS);
            _InputStream__read_octet = CORBA_portable_InputStream.getMethod("read_octet", NO_ARGS);
            _InputStream__read_wchar = CORBA_portable_InputStream.getMethod("read_wchar", NO_ARGS);
            _InputStream__read_short = CORBA_portable_InputStream.getMethod("read_short", NO_ARGS);
            _InputStream__read_long = CORBA_portable_InputStream.getMethod("read_long", NO_ARGS);
            _InputStream__read_longlong = CORBA_portable_InputStream.getMethod("read_longlong", NO_ARGS);
            _InputStream__read_float = CORBA_portable_InputStream.getMethod("read_float", NO_ARGS);
            _InputStream__read_double = CORBA_portable_InputStream.getMethod("read_double", NO_ARGS);
            _InputStream__read_string = CORBA_portable_InputStream.getMethod("read_string", NO_ARGS);
            // read_value(Class) is found on the CORBA 2.3 InputStream; the base stream class does
            // not declare it.
            _InputStream__read_value = CORBA_2_3_portable_InputStream.getMethod("read_value",
                                                                                new Class[] { java_lang_Class });
            _InputStream__read_Object = CORBA_portable_InputStream.getMethod("read_Object", NO_ARGS);
            _InputStream__read_Object_Class = CORBA_portable_InputStream.getMethod("read_Object",
                                                                                   new Class[] { java_lang_Class });
            _InputStream__read_abstract_interface =
                CORBA_2_3_portable_InputStream.getMethod("read_abstract_interface", NO_ARGS);

            _OutputStream__write_boolean = CORBA_portable_OutputStream.getMethod("write_boolean",
                                                                                 new Class[] { boolean.class });
            _OutputStream__write_octet = CORBA_portable_OutputStream.getMethod("write_octet", new Class[] { byte.class });
            _OutputStream__write_wchar = CORBA_portable_OutputStream.getMethod("write_wchar", new Class[] { char.class });
            _OutputStream__write_short = CORBA_portable_OutputStream.getMethod("write_short", new Class[] { short.class });
            _OutputStream__write_long = CORBA_portable_OutputStream.getMethod("write_long", new Class[] { int.class });
            _OutputStream__write_longlong = CORBA_portable_OutputStream.getMethod("write_longlong",
                                                                                  new Class[] { long.class });
            _OutputStream__write_float = CORBA_portable_OutputStream.getMethod("write_float", new Class[] { float.class });
            _OutputStream__write_double = CORBA_portable_OutputStream.getMethod("write_double",
                                                                                new Class[] { double.class });
            _OutputStream__write_string = CORBA_portable_OutputStream.getMethod("write_string",
                                                                                new Class[] { java_lang_String });
            // The (Serializable, Class) overload of write_value is chosen by giving both exact
            // parameter types; the 2.3 OutputStream declares other write_value overloads as well.
            _OutputStream__write_value = CORBA_2_3_portable_OutputStream.getMethod("write_value",
                                                                                   new Class[] { Constants.java_io_Serializable,
                                                                                                 Constants.java_lang_Class });
            _OutputStream__write_Object = CORBA_portable_OutputStream.getMethod("write_Object",
                                                                                new Class[] { Constants.CORBA_Object });

            _Servant___this_object = PortableServer_Servant.getMethod("_this_object", NO_ARGS);
            _Servant___orb = PortableServer_Servant.getMethod("_orb", NO_ARGS);
            _Servant___poa = PortableServer_Servant.getMethod("_poa", NO_ARGS);

            _POAOperations__servant_to_id =
                PortableServer_POAOperations.getMethod("servant_to_id", new Class[] { PortableServer_Servant });
            // deactivate_object takes the same byte[] object id that servant_to_id returns, so the
            // two handles can be used one after the other.
            _POAOperations__deactivate_object =
                PortableServer_POAOperations.getMethod("deactivate_object", new Class[] { BYTE_ARRAY_CLASS });

            _ApplicationException__getInputStream =
                CORBA_portable_ApplicationException.getMethod("getInputStream", NO_ARGS);
            _ApplicationException__getId = CORBA_portable_ApplicationException.getMethod("getId", NO_ARGS);

            // isLocal is looked up with a Stub parameter, so it is matched against the stub type,
            // not against Object.
            _Util__isLocal = javax_rmi_CORBA_Util.getMethod("isLocal", new Class[] { javax_rmi_CORBA_Stub });
            _Util__copyObject = javax_rmi_CORBA_Util.getMethod("copyObject",
                                                               new Class[] { java_lang_Object, CORBA_ORB });
            _Util__copyObjects = javax_rmi_CORBA_Util.getMethod("copyObjects",
                                                                new Class[] { OBJECT_ARRAY_CLASS, CORBA_ORB });

            _Util__readAny = javax_rmi_CORBA_Util.getMethod("readAny",
                                                            new Class[] { CORBA_portable_InputStream });
            // readValueOpt is resolved on the package's own Util class, not on
            // javax.rmi.CORBA.Util, and takes the base portable InputStream.
            _Util__readValueOpt =
                com_fensalor_corba_rmi_Util.getMethod("readValueOpt",
                                                    new Class[] { CORBA_portable_InputStream });

            _Util__writeAny = javax_rmi_CORBA_Util.getMethod("writeAny",
                                                             new Class[] { CORBA_portable_OutputStream,
                                                                           java_lang_Object });
            _Util__writeRemoteObject =
                javax_rmi_CORBA_Util.getMethod("writeRemoteObject",
                                               new Class[] { CORBA_portable_OutputStream,
                                                             java_lang_Object });
            _Util__writeAbstractObject =
                javax_rmi_CORBA_Util.getMethod("writeAbstractObject",
                                               new Class[] { CORBA_portable_OutputStream,
                                                             java_lang_Object });
            // writeValueOpt takes (OutputStream, Serializable) and likewise comes from the
            // package's own Util class.
            _Util__writeValueOpt =
                com_fensalor_corba_rmi_Util.getMethod("writeValueOpt",
                                                    new Class[] { CORBA_portable_OutputStream,
                                                                  java_io_Serializable });

            _Util__mapSystemException =
                javax_rmi_CORBA_Util.getMethod("mapSystemException", new Class[] { CORBA_SystemException });
            _Util__wrapException = javax_rmi_CORBA_Util.getMethod("wrapException",
                                                                  new Class[] { java_lang_Throwable });

            // narrow takes the object to convert and the target Class, matching
            // PortableRemoteObject.narrow(Object, Class).
            _PortableRemoteObject__narrow =
                javax_rmi_PortableRemoteObject.getMethod("narrow",
                                                         new Class[] { java_lang_Object, java_lang_Class });
        } catch (NoSuchMethodException ex) {
            // A missing method is rethrown as an Error. Being an Error, it leaves the static
            // initializer unwrapped, the class fails to initialize, and later uses of Constants
            // throw NoClassDefFoundError.
            throw new NoSuchMethodError(ex.getMessage());
        }
    }

}

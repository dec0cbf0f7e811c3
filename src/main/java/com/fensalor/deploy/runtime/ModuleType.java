/*
 * Sorts a deployment module, given as an archive file or an unpacked directory, into one of five
 * fixed types, and maps each type to its file extension, standard descriptor path and Fensalor
 * descriptor path. The integer value of each constant is the index into every parallel table, so
 * the table order must match the constants 0 to 4. getModuleType(File) first looks for a standard
 * descriptor. It then falls back to the file name extension, a WEB-INF or SIP check, a manifest
 * Main-Class check and an EJB check, and finally defaults to EAR. getExactModuleType accepts only
 * the descriptor result, and readResolve keeps deserialized instances identical to the constants.
 */
package com.fensalor.deploy.runtime;

import com.fensalor.util.StringManager;
import com.fensalor.web.sip.SipApplicationModuleUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Represents the type of a deployment module.
 */
public class ModuleType implements Serializable
{
    /**
     * Values 0 to 4 index stringTable, enumValueTable and the descriptor and extension arrays. A
     * new type needs an entry at the same position in each of them.
     */
    public static final ModuleType EAR=new ModuleType(0);
    public static final ModuleType EJB=new ModuleType(1);
    public static final ModuleType CAR=new ModuleType(2);
    public static final ModuleType RAR=new ModuleType(3);
    public static final ModuleType WAR=new ModuleType(4);

    private static final String[] stringTable = {
    	"ear", "ejb", "car", "rar", "war"
    };
    
    /**
     * Declared after the constants, so they already exist when this array is filled. Moving it
     * above them would fill it with nulls, and getModuleType(int) and readResolve would then
     * return null.
     */
    private static final ModuleType[] enumValueTable = {
        EAR, EJB, CAR, RAR, WAR
    };
    
    /*
     * Array of file extension names for the various module types
     */
    private static final String[] moduleExtension = {
        ".ear", ".jar", ".jar", ".rar", ".war"
    };

    /*
     * Array of deployment descriptor names for the various module types.
     */
    private static final String[] moduleDescriptor = {
	    "META-INF/application.xml",
	    "META-INF/ejb-jar.xml",
	    "META-INF/application-client.xml",
	    "META-INF/ra.xml",
	    "WEB-INF/web.xml",
    };

    /*
     * The array of Fensalor deployment descriptor names for the various module types
     */
    private static final String[] moduleConfig = {
	    "META-INF/fensalor-application.xml",
	    "META-INF/fensalor-ejb-jar.xml",
	    "META-INF/fensalor-client.xml",
	    "META-INF/fensalor-ra.xml",
	    "WEB-INF/fensalor-web.xml",
    };
    
    private static StringManager sm = StringManager.getManager();
    
    private int value;
    
    /**
     * Each value passed here must be a valid index into the tables. Otherwise the getters and
     * toString throw ArrayIndexOutOfBoundsException.
     */
    protected ModuleType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getModuleExtension() {
        return moduleExtension[value];
    }
    
    public String getModuleDescriptor() {
        return moduleDescriptor[value];
    }

    public String getModuleConfig() {
        return moduleConfig[value];
    }
    
    /**
     * Returns the shared constant, so results can be compared with ==. Values outside 0 to 4 throw
     * ArrayIndexOutOfBoundsException.
     */
    public static ModuleType getModuleType(int value) {
        return enumValueTable[value];
    }

    /**
     * Strict lookup: only a standard deployment descriptor decides the type. An archive or
     * directory without one fails with MODULE_DD_NOT_FOUND instead of guessing.
     */
    public static ModuleType getExactModuleType(File file)
            throws InvalidModuleException {
        if (!file.exists())
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", file));
        
        ModuleType type = getModuleTypeByDeploymentDescriptor(file);
        if (type != null)
            return type;
        
        throw new InvalidModuleException(sm.get("MODULE_DD_NOT_FOUND", file));
    }
    
    /**
     * Best-effort lookup, so the order of checks decides ties. For example, a lib.jar with no
     * descriptor and no WEB-INF whose manifest names a Main-Class is reported as CAR before the
     * EJB check runs. A plain file that cannot be opened as a jar already fails in the descriptor
     * step with INVALID_MODULE_FILE.
     */
    public static ModuleType getModuleType(File file)
            throws InvalidModuleException {
        if (!file.exists())
            throw new InvalidModuleException(sm.get("MODULE_FILE_NOT_FOUND", file));
        
        ModuleType type = getModuleTypeByDeploymentDescriptor(file);
        if (type != null)
            return type;
        
        // Lower-casing makes the extension checks case-insensitive, so APP.WAR counts as WAR.
        // ".jar" is not mapped here because it can be either CAR or EJB.
        String filename = file.getName().toLowerCase();
        if (filename.endsWith(".ear"))
            return ModuleType.EAR;
        
        if(filename.endsWith(".war"))
        	return ModuleType.WAR;
        if(filename.endsWith(".rar"))
        	return ModuleType.RAR;
        
        if(maybeWebModule(file))
        	return ModuleType.WAR;
        
        // A directory reaches the client and EJB checks only when its name ends in ".jar". Any
        // other directory falls through to EAR.
        if(file.isFile() || filename.endsWith(".jar")) {
            if(maybeApplicationClientModule(file))
                return ModuleType.CAR;
            
            if(EJBModule.maybeEjbModule(file)) {
            	return ModuleType.EJB;
            }
        }
        
        return ModuleType.EAR;
    }

    /**
     * Figures out the type based on the application deployment descriptor.
     */
    private static ModuleType getModuleTypeByDeploymentDescriptor(File file)
            throws InvalidModuleException {
        /*
         * If the file is a directory check for the existence of
         * valid deployment descriptor files.
         */
        if (!file.isDirectory()) {
            try {
                JarFile jar = new JarFile(file);
                try {
                    // Descriptors are tried in table order. An archive that holds both
                    // META-INF/application.xml and WEB-INF/web.xml is therefore reported as EAR.
                    for (int i = 0; i < moduleDescriptor.length; i++) {
                        String uri = moduleDescriptor[i];
                        if(jar.getEntry(uri) != null) {
                            return getModuleType(i);
                        }
                    }

                    return null;
                } finally {
                    // Runs in finally, so the archive is closed on both the found and the
                    // not-found return paths.
                    jar.close();
                }
            } catch (IOException ex) {
                throw new InvalidModuleException(
			                sm.get("INVALID_MODULE_FILE", file), ex);
            }
        } else {
            for (int i = 0; i < moduleDescriptor.length; i++) {
                String uri = moduleDescriptor[i];

                //Convert the uri name to the system appropriate representation
                File f = new File(file, uri.replace('/',File.separatorChar));
                // The loop index equals the type value because the descriptor table follows the
                // constant order.
                if (f.exists()) {
                    return getModuleType(i);
                }
            }

            return null;
        }       
    }

    /**
     * True only when a manifest was read and its main section has a Main-Class attribute. Any
     * IOException, such as a directory with no META-INF/MANIFEST.MF, is swallowed and leaves the
     * manifest empty, so the result is false.
     */
    private static boolean maybeApplicationClientModule(File file) {
        Manifest man = new Manifest();
        InputStream in = null;
        JarFile jar = null;
        try {
            if (file.isDirectory()) {
                File manfile = new File(file, "META-INF/MANIFEST.MF".replace('/', File.separatorChar));
                in = new FileInputStream(manfile);
                man.read(in);
            } else {                
                jar = new JarFile(file);
                JarEntry entry = jar.getJarEntry("META-INF/MANIFEST.MF");
                if (entry != null) {
                    in = jar.getInputStream(entry);
                    man.read(in);
                }
            }
        } catch (IOException ex) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {}
            }
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {}
            }
        }
        Attributes attributes = man.getMainAttributes();
        if (attributes == null)
            return false;
        return attributes.get(Attributes.Name.MAIN_CLASS) != null;
    }
    
    /**
     * For a directory, requires a WEB-INF subdirectory; for an archive, a WEB-INF entry. An
     * archive that cannot be opened counts as not web, and when neither check matches, the SIP
     * helper decides.
     */
    private static boolean maybeWebModule(File file) {
        // check WEB-INF directory exists or not
        boolean iswar = false;
        if (file.isDirectory()) {
            File webinf = new File(file, "WEB-INF");
            iswar = webinf.exists() && webinf.isDirectory();
        } else {
            try {
                JarFile jar = new JarFile(file);
                iswar = jar.getEntry("WEB-INF") != null;
                jar.close();
            } catch (IOException ex) {
                iswar = false;
            }
        }
        
        if(!iswar)
        	iswar = isSipWebModule(file);
        
        return iswar;
    }
    
    /**
     * sip support
     */
    private static boolean isSipWebModule(File file) {
    	return SipApplicationModuleUtils.isSipServlet(file);
    }
    
    @Override
    public String toString() {
        return stringTable[value];
    }

    /**
     * Called by Java serialization after an instance is read. It swaps the fresh copy for the
     * shared constant with the same value, so identity comparisons keep working.
     */
    public Object readResolve() {
        return enumValueTable[value];
    }
}

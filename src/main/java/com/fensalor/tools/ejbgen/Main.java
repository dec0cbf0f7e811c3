package com.fensalor.tools.ejbgen;

import com.fensalor.deploy.runtime.EJBModule;
import com.fensalor.deploy.runtime.J2EEApplication;
import com.fensalor.deploy.runtime.J2EEModule;
import com.fensalor.deploy.runtime.WebModule;
import com.fensalor.ejb.generator.EJBGenException;
import com.fensalor.ejb.generator.Environment;
import com.fensalor.util.StringManager;
import com.fensalor.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.List;

/**
 * Verifies the enterprise beans of an application (EAR, EJB jar or WAR, packed or as a
 * directory) and generates their server classes, as the server does when it loads them.
 * Usage: ejbgen [-nowarn] [-d dir] file...; with -d the generated classes are written there.
 */
public class Main {

	/** Resource String manager. */
	private static StringManager sm = StringManager.getManager();

	/** Current output device. */
	private PrintStream out;

	/** Suppresses warnings. */
	private boolean nowarn;

	/** Where generated classes are written, or null. */
	private File destDir;

	public Main(PrintStream out) {
		this.out = out;
	}

	public static void main(String[] args) {
		System.exit(new Main(System.out).generate(args) ? 0 : 1);
	}

	/**
	 * Runs the generator on every file named in args.
	 * 
	 * @return true if every file passed without errors.
	 */
	public boolean generate(String[] args) {
		List<File> files = Utils.newList();
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-nowarn")) {
				nowarn = true;
			} else if (args[i].equals("-d") && i + 1 < args.length) {
				destDir = new File(args[++i]);
			} else if (args[i].startsWith("-")) {
				// An unknown option empties the file list, so usage is printed and the run fails.
				files.clear();
				break;
			} else {
				files.add(new File(args[i]));
			}
		}
		if (files.isEmpty()) {
			out.println(sm.get("ejbgen.usage"));
			return false;
		}

		boolean ok = true;
		for (File file : files) {
			// &= rather than && so every file is still processed after one fails.
			ok &= generate(file);
		}
		return ok;
	}

	private boolean generate(File file) {
		try {
			J2EEApplication app = J2EEApplication.open(file);
			for (J2EEModule module : app.getModuleList()) {
				EJBModule ejbModule = null;
				if (module instanceof EJBModule) {
					ejbModule = (EJBModule) module;
				} else if (module instanceof WebModule
						&& ((WebModule) module).getEjbList().length > 0) {
					ejbModule = ((WebModule) module).getEJBModule();
				}
				if (ejbModule != null) {
					new Generator().generate(ejbModule, Environment.SERVER);
				}
			}
			// error() only prints, so a file fails here only when generation throws.
			return true;
		} catch (EJBGenException ex) {
			out.println(sm.get("ejbgen.failed", file, ex.getMessage()));
		} catch (Exception ex) {
			// Other failures are shown with their class name through toString().
			out.println(sm.get("ejbgen.failed", file, ex.toString()));
		}
		return false;
	}

	/**
	 * Prints the generator's messages and writes the generated classes to destDir if set.
	 */
	private class Generator extends Environment {

		public Class addClass(String name, byte[] bytes, Class fromClass, boolean stub) {
			if (destDir != null) {
				// For example, com.acme.FooBean_Stub goes to destDir/com/acme/FooBean_Stub.class,
				// overwriting any existing file.
				File file = new File(destDir, name.replace('.', File.separatorChar) + ".class");
				file.getParentFile().mkdirs();
				try {
					OutputStream os = new FileOutputStream(file);
					try {
						os.write(bytes);
					} finally {
						os.close();
					}
				} catch (IOException ex) {
					// addClass cannot throw IOException, so the error is wrapped. The catch in
					// generate(File) then fails that file.
					throw new UncheckedIOException(ex);
				}
			}
			// Classes are only written, never defined, so no class is returned.
			return null;
		}

		public void error(String message) {
			out.println(sm.get("ejbgen.error", message));
		}

		public void warning(String message) {
			if (!nowarn) {
				out.println(sm.get("ejbgen.warning", message));
			}
		}
	}
}

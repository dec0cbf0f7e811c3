/*
 * Checks that a directory added with addExtendURL makes its files visible as resources of the
 * loader, while loadClass still refuses a class file found there. Both files are written empty,
 * since only their presence is tested.
 */
package com.fensalor.web.container;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class ExtendableReloadableClassLoaderTest {
    @Test
    public void extendURLsGiveResourcesButNoClasses() throws Exception {
        File dir = Files.createTempDirectory("classes").toFile();
        new FileOutputStream(new File(dir, "app.properties")).close();
        File pkg = new File(dir, "x");
        pkg.mkdirs();
        new FileOutputStream(new File(pkg, "Y.class")).close();
        ExtendableReloadableClassLoader loader = new ExtendableReloadableClassLoader("/app", "/app", null);
        // Before the directory is added, the resource is not found.
        assertNull(loader.getResource("app.properties"));
        loader.addExtendURL(dir.toURI().toURL());
        assertNotNull(loader.getResource("app.properties"));
        assertNotNull(loader.getResources("app.properties").nextElement());
        try {
            // x/Y.class exists in the added directory, yet the loader must throw
            // ClassNotFoundException; reaching fail() means the class was loaded from it.
            loader.loadClass("x.Y");
            fail();
        } catch (ClassNotFoundException expected) {
        }
    }
}

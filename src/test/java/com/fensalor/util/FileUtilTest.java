/*
 * Exercises the file helpers on a temporary folder: a directory is packed into a WAR, read through
 * jar URLs and unpacked again. The remaining tests normalise path strings, classify URIs, match
 * wildcard file names with LikeMatcher and grow arrays from null with Utils.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void jarPackUnpackRoundTrip() throws Exception {
        File src = tmp.newFolder("src");
        new File(src, "WEB-INF/classes").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(src, "WEB-INF/web.xml"));
        out.write("<web-app/>".getBytes());
        out.close();
        File jar = new File(tmp.getRoot(), "out/app.war");
        FileUtil.makeJarFile(jar, src);
        assertTrue(FileUtil.isZipFile(jar));

        // getJarURL gives the root of the archive, so relative URLs resolve to entries inside it;
        // exists is true for a packed entry and false for an absent one.
        URL root = FileUtil.getJarURL(jar);
        assertTrue(FileUtil.exists(new URL(root, "WEB-INF/web.xml")));
        assertFalse(FileUtil.exists(new URL(root, "WEB-INF/missing.xml")));
        // Closes the archive that the URL lookups opened, keyed by the jar's file URL, before the
        // same file is unpacked.
        JarFileFactory.getFactory().closeJarFile(FileUtil.getFileURL(jar));

        File dest = new File(tmp.getRoot(), "dest");
        FileUtil.unpackJarFile(jar, dest);
        assertEquals("<web-app/>", new String(Files.readAllBytes(new File(dest, "WEB-INF/web.xml").toPath())));
        // The empty WEB-INF/classes directory comes back, so directories are packed as entries of
        // their own.
        assertTrue(new File(dest, "WEB-INF/classes").isDirectory());
        assertTrue(FileUtil.removeDir(dest));
        assertFalse(dest.exists());
    }

    @Test
    public void normalizeResolvesDotSegments() {
        // /a/./b/../c/ drops ".", lets ".." cancel b and keeps the trailing slash; ".." above the
        // root of /../x is dropped; a relative path keeps the extra "..", as in a/../../b.jar; the
        // doubled backslash in a\\b becomes one slash.
        assertEquals("/a/c/", FileUtil.normalize("/a/./b/../c/"));
        assertEquals("/x", FileUtil.normalize("/../x"));
        assertEquals("../b.jar", FileUtil.normalize("a/../../b.jar"));
        assertEquals("a/b", FileUtil.normalize("a\\\\b"));
        assertTrue(FileUtil.isAbsoluteURI("http://java.sun.com/jsp/jstl/core"));
        assertFalse(FileUtil.isAbsoluteURI("C:/dir/file"));
        assertFalse(FileUtil.isAbsoluteURI("/WEB-INF/tags"));
    }

    @Test
    public void fileNamePatternWithTwoWildcards() {
        LikeMatcher matcher = new LikeMatcher('*', '?', File.separatorChar);
        // In abxa the last letter is a, so *a*b fails; in xabxab the first * takes x, the second
        // takes bxa, and the final b matches.
        assertFalse(matcher.match("*a*b", "abxa"));
        assertTrue(matcher.match("*a*b", "xabxab"));
    }

    @Test
    public void arrayGrownFromNullTakesDeclaredType() {
        // The array made from null must have the declared element type Number: an array made as
        // Integer[] from the first element would throw ArrayStoreException when the Long 2L is
        // stored. prependToList puts each new element first, giving [2, 1].
        Number[] none = null;
        assertEquals("[1, 2]", Arrays.toString(Utils.addToList(Utils.addToList(none, 1), 2L)));
        assertEquals("[2, 1]", Arrays.toString(Utils.prependToList(Utils.prependToList(none, 1), 2L)));
    }
}

/*
 * Saves an IniFile made of sections of key-value pairs, with non-ASCII text written as UTF-8, then
 * reopens the same path and checks section names and values, and that a removed section is gone.
 */
package com.fensalor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IniFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void saveAndReload() throws Exception {
        String path = new File(tmp.getRoot(), ".moduleDiscovery").getPath();
        IniFile ini = new IniFile(path, "UTF-8", false);
        // A section that was never set gives null, not an empty map.
        assertNull(ini.getSection("__jarFileList"));
        ini.setProperty("__jarFileList", "a-1.jar", "12345");
        ini.setProperty("a-1.jar-com.x.Detector", "com.x.\u4e2d", "com.x.\u4e2d");
        ini.setProperty("old", "k", "v");
        ini.removeSection("old");
        ini.save();

        ini = new IniFile(path, "UTF-8", false);
        // "old" is absent because it was removed before save.
        assertEquals("[__jarFileList, a-1.jar-com.x.Detector]", ini.getSectionNames().toString());
        assertEquals("12345", ini.getSection("__jarFileList").get("a-1.jar"));
        Map<String, String> classes = ini.getSection("a-1.jar-com.x.Detector");
        assertEquals("com.x.\u4e2d", classes.get("com.x.\u4e2d"));
    }
}

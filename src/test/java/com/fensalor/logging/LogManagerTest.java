/*
 * Checks that the project's LogManager reads handler properties from the JDK logging
 * configuration, parses each by type and falls back to the given default when a value is missing
 * or unusable. It also checks that loggers are shared by name.
 */
package com.fensalor.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.logging.Level;
import java.util.logging.XMLFormatter;

import org.junit.Test;

public class LogManagerTest {

    @Test
    public void handlerPropertiesComeFromTheLoggingConfiguration() throws Exception {
        // limit is not a number and the filter class does not exist, so both getters must return
        // their defaults. fileName ends in a space that must be trimmed.
        String props = "h.level = FINE\nh.count = 12\nh.limit = many\n"
            + "h.formatter = java.util.logging.XMLFormatter\nh.filter = no.such.Filter\n"
            + "h.fileName = server.log \n";
        java.util.logging.LogManager.getLogManager().readConfiguration(
            new ByteArrayInputStream(props.getBytes("ISO-8859-1")));
        LogManager m = LogManager.getLogManager();
        m.checkAccess();

        assertEquals(Level.FINE, m.getLevelProperty("h.level", Level.INFO));
        assertEquals(Level.INFO, m.getLevelProperty("h.missing", Level.INFO));
        assertEquals(12, m.getIntProperty("h.count", 0));
        assertEquals(7, m.getIntProperty("h.limit", 7));
        assertEquals("server.log", m.getStringProperty("h.fileName", "x"));
        assertNull(m.getStringProperty("h.encoding", null));
        // The default SimpleFormatter is not used because the named XMLFormatter class can be
        // created.
        assertTrue(m.getFormatterProperty("h.formatter", new SimpleFormatter()) instanceof XMLFormatter);
        assertNull(m.getFilterProperty("h.filter", null));
    }

    @Test
    public void loggersAreSharedByName() {
        Logger a = Logger.getLogger("test.shared");
        assertSame(a, Logger.getLogger("test.shared"));
        // The project LogManager holds the same logger under the name with a fensalor. prefix.
        assertSame(a, LogManager.getLogManager().getLogger("fensalor.test.shared"));
    }
}

/*
 * One test checks the message catalogs. The base catalog supplies the English texts, the Chinese
 * bundle has its own 404 phrase and falls back to the base for keys it lacks, and the English
 * bundle matches the base.
 */
package com.fensalor.web.resources;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.ResourceBundle;

import org.junit.Test;

public class MessagesTest {

    @Test
    public void catalogsLoadAndFallBackToTheBaseCatalog() {
        ResourceBundle base = new Messages();
        assertEquals("HTTP listening on port {0}", base.getString("MSG_TCP_LISTEN_PORT"));
        assertEquals("Not Found", base.getString("HTTP_PHRASE_404"));
        assertTrue(base.getString("JSPC_USAGE").startsWith("Usage: jspc"));
        // The usage text spans several lines, so it must hold a newline after its first character.
        assertTrue(base.getString("JSPC_USAGE").indexOf('\n') > 0);

        ResourceBundle zh = ResourceBundle.getBundle(Messages.class.getName(), Locale.CHINESE);
        assertEquals("未找到", zh.getString("HTTP_PHRASE_404"));
        // A key with no Chinese entry resolves through the base catalog.
        assertEquals(base.getString("JSP_UNKNOWN_TAG"), zh.getString("JSP_UNKNOWN_TAG"));

        ResourceBundle en = ResourceBundle.getBundle(Messages.class.getName(), Locale.ENGLISH);
        assertEquals(base.getString("ERR_EOF_IN_REQUEST"), en.getString("ERR_EOF_IN_REQUEST"));
    }
}

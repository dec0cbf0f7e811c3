/*
 * Boots an embedded server with only thread pools configured and puts the OpenApi handler behind a
 * JDK HttpServer on a loopback port, so the base class's tool runs reach it without a web
 * container. serve turns each exchange into the path, parameter map, raw body and Authorization
 * header that OpenApi.handle takes, then writes the reply's status and UTF-8 body back. boot must
 * run before any tool call, because it sets the shared server address. shutdown stops the HTTP
 * server before the embedded server.
 */
package com.fensalor.tools.open.api;

import static org.junit.Assert.assertTrue;

import com.fensalor.server.J2EEServer;
import com.fensalor.tools.open.api.server.OpenApi;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The commands that need no web container or JDBC, against the Open API served by a plain JDK
 * HTTP server in place of the servlet (OpenApiWebTest runs them through the web container).
 */
public class OpenApiCommandsTest extends OpenApiTestBase {
    private static J2EEServer j2ee;
    private static HttpServer http;

    @BeforeClass
    public static void boot() throws Exception {
        write(new File(domain, "config/fensalor.conf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CONFIG>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=default\"/>\n"
            + "<SERVICE CLASS=\"com.fensalor.util.ThreadPoolService\" NAME=\"fensalor:service=ThreadPool,name=OpenApiTest\"/>\n"
            + "</CONFIG>\n");
        j2ee = new J2EEServer(Collections.emptyMap());
        assertTrue(j2ee.startEmbedded(tmp.getRoot().getPath(), domain.getPath()));

        OpenApi api = new OpenApi();
        // Port 0 lets the system pick a free port, which is read back below; a backlog of 0 means
        // the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/admin/open/api/", ex -> serve(api, ex));
        http.start();
        server = "127.0.0.1:" + http.getAddress().getPort();
    }

    private static void serve(OpenApi api, HttpExchange ex) throws java.io.IOException {
        Map<String, List<String>> fields = new HashMap<String, List<String>>();
        // Query fields go in first, so for a name found in both the query and a form body the
        // query values come first in its array.
        addFields(fields, ex.getRequestURI().getRawQuery());
        String body = read(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // A form body is parsed into fields and not passed on as a body, while any other body,
        // such as JSON, reaches handle unparsed.
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            addFields(fields, body);
            body = null;
        }
        Map<String, String[]> params = new HashMap<String, String[]>();
        for (Map.Entry<String, List<String>> e : fields.entrySet())
            params.put(e.getKey(), e.getValue().toArray(new String[0]));
        // Strips the mount point but keeps the slash, so "/admin/open/api/datasource" reaches
        // handle as "/datasource".
        String path = ex.getRequestURI().getPath().substring("/admin/open/api".length());
        OpenApi.Reply reply = api.handle(path, params, body, ex.getRequestHeaders().getFirst("Authorization"));
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        // An empty reply body gives a length of 0, which this server takes as a chunked body;
        // closing the stream ends it.
        ex.sendResponseHeaders(reply.status, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void addFields(Map<String, List<String>> fields, String query) throws java.io.IOException {
        if (query == null || query.isEmpty())
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or with an empty name are dropped, "a=" gives an empty value, and
            // URLDecoder also turns '+' into a space.
            if (eq > 0) {
                String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                fields.computeIfAbsent(name, k -> new ArrayList<String>())
                      .add(URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        byte[] b = in.readAllBytes();
        // An empty body becomes null, the same as no body at all.
        return b.length == 0 ? null : new String(b, StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void shutdown() {
        // The null checks cover a boot that failed before both servers were made; stop(0) does not
        // wait for running exchanges.
        if (http != null)
            http.stop(0);
        if (j2ee != null)
            j2ee.shutdown(false);
    }
}

/*
 * Sends one HTTP request per call with HttpURLConnection: doGet, doPost and doPostJson each pick
 * the method, the content type and the body, and send writes the body as UTF-8, reads the whole
 * reply and disconnects. GET passes no body, so it sends no Content-Type either.
 */
package com.fensalor.tools.open.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * The requests of the Open API tools. A token, when there is one, goes in the header
 * "Authorization: Bearer &lt;token&gt;". A reply with a status other than 2xx throws an IOException
 * carrying the status and the reply body; an empty body gives null.
 */
public class HttpClientUtil {

    public static String doGet(String url, String token) throws IOException {
        return send(url, "GET", null, null, token);
    }

    /**
     * Posts param as a form; a Collection value becomes one field per element.
     */
    public static String doPost(String url, Map<String, Object> param, String token) throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, Object> e : param.entrySet()) {
            Object value = e.getValue();
            // Null values are dropped; a list ["a", "b"] under "id" becomes id=a&id=b.
            if (value instanceof Collection) {
                for (Object v : (Collection<?>) value)
                    addField(form, e.getKey(), v);
            } else if (value != null) {
                addField(form, e.getKey(), value);
            }
        }
        return send(url, "POST", "application/x-www-form-urlencoded; charset=UTF-8", form.toString(), token);
    }

    public static String doPostJson(String url, String json, String token) throws IOException {
        // A null json still sends a POST, with an empty body.
        return send(url, "POST", "application/json; charset=UTF-8", json == null ? "" : json, token);
    }

    /**
     * Name and value are URL-encoded as UTF-8, so a space becomes + and & becomes %26; the &
     * separator goes only between fields.
     */
    private static void addField(StringBuilder form, String name, Object value) throws IOException {
        if (form.length() > 0)
            form.append('&');
        form.append(URLEncoder.encode(name, "UTF-8")).append('=')
            .append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
    }

    private static String send(String url, String method, String contentType, String body, String token)
            throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod(method);
            if (token != null)
                con.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", contentType);
                OutputStream out = con.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = con.getResponseCode();
            // With a status of 400 or above the reply is on the error stream, which may be null;
            // below 400 it is on the input stream.
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            String reply = read(in);
            // Any status outside 200-299, a 3xx included, throws with the body read above.
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + ": " + reply);
            return reply.length() == 0 ? null : reply;
        } finally {
            // Runs both on return and on the thrown error, releasing the connection.
            con.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A null error stream reads as an empty reply, so the error message is then just "HTTP
        // <status>: ".
        if (in == null)
            return "";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        try {
            while ((n = in.read(b)) != -1)
                buf.write(b, 0, n);
        } finally {
            in.close();
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}

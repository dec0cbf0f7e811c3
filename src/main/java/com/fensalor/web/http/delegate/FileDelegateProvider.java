/*
 * Serves fixed pages from memory for listed URIs. At construction it reads an XML rule file of
 * allow items, each giving a uri, a cache file whose bytes are loaded into allows, and a charset
 * kept in allowsCharSet; deny items that follow are collected into denys. accept and process both
 * resolve the request path through getURI, and process writes the cached bytes as text/html. If
 * the rule file is absent, nothing is loaded and no request is accepted.
 */
package com.fensalor.web.http.delegate;

import com.fensalor.deploy.runtime.XmlUtil;
import com.fensalor.server.Config;
import com.fensalor.util.Utils;
import com.fensalor.web.http.HttpProtocol;
import com.fensalor.xml.reader.XmlReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class FileDelegateProvider implements DelegateProvider {

    /**
     * Resolved through Config.getFile; init skips loading when this yields null, a path that does
     * not exist, or something other than a file.
     */
    private static String CONFIG_FILE = "config/delegate-rules.xml";

    private Map<String, byte[]> allows = Utils.newMap();

    /**
     * key : 缓存的Uri value : charset
     */
    private Map<String, String> allowsCharSet = Utils.newMap();
    private List<String> denys = Utils.newList();

    public FileDelegateProvider() {
        init();
    }

    private void init() {
        final File configFile = Config.getFile(CONFIG_FILE);
        if (configFile != null && configFile.exists() && configFile.isFile()) {
            XmlReader in = null;
            try {
                in = XmlReader.open(configFile, XmlUtil.getDefaultResolver());
                in.takeStart("rules");
                in.takeStart("allow");
                while (!in.atEnd()) {
                    in.takeStart("item");
                    String uri = in.takeAttribute("uri");
                    String cache = in.takeAttribute("cache");
                    String charset = in.takeAttribute("charset");
                    // 将cache文件内容全部读取
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    // The cache path is used as written; if the file cannot be opened, the
                    // exception reaches the outer catch, which stops parsing and keeps the items
                    // loaded so far.
                    FileInputStream fin = new FileInputStream(new File(cache));
                    try {
                        int c = 0;
                        while ((c = fin.read()) != -1) {
                            o.write(c);
                        }
                        // Both maps are filled only after the whole file has been read, so a read
                        // failure leaves the item out of both.
                        allows.put(uri, o.toByteArray());
                        allowsCharSet.put(uri, charset);
                    } catch (Exception e) {

                    } finally {
                        o.close();
                        fin.close();
                    }
                    in.takeEnd("item");
                }
                in.takeEnd("allow");
                in.takeStart("deny");
                while (!in.atEnd()) {
                    in.takeStart("item");
                    String uri = in.takeAttribute("uri");
                    denys.add(uri);
                    in.takeEnd("item");
                }
                in.takeEnd("deny");
                in.takeEnd("rules");
            } catch (Exception e) {
                // 读取失败,直接返回
                return;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }

    public boolean accept(HttpProtocol http) {
        // Accepts only requests whose uri matches an allowed cached uri.
        return getURI(http.decodedURI().toString()) != null;
    }

    /**
     * Strips any query string and compares the path case-insensitively with every allowed key,
     * returning the stored key so map lookups use its exact spelling; "/Home.HTML?id=2" yields
     * "/home.html" when that key exists.
     */
    private String getURI(String currentURI) {
        String[] uris =
                allows.keySet().toArray(new String[allows.keySet().size()]);
        if (currentURI != null && currentURI.indexOf('?') >= 0) {
            currentURI = currentURI.substring(0, currentURI.indexOf('?'));
        }
        for (String uri : uris) {
            if (currentURI != null && currentURI.equalsIgnoreCase(uri)) {
                return uri;
            }
        }
        return null;
    }

    public void afterProcess(HttpProtocol http) {

    }

    public void beforeProcess(HttpProtocol http) {

    }

    public boolean process(HttpProtocol http) {
        String uri = getURI(http.decodedURI().toString());
        byte[] bytes = allows.get(uri);
        String charset = allowsCharSet.get(uri);
        if (uri != null && bytes != null) {
            try {
                String contentType = "text/html";
                // A charset of "UTF-8" gives "text/html;charset=UTF-8"; a blank or missing charset
                // leaves plain "text/html".
                if (charset != null && charset.trim().length() > 0) {
                    contentType += ";charset=" + charset;
                }
                http.response.setContentType(contentType);
                http.getHttpOutputStream().write(bytes);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
}

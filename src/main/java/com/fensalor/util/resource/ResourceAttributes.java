/*
 * Derives HTTP-facing attributes of a Resource lazily: an ETag from its content length and
 * last-modified time, a Last-Modified header string, and its file's canonical path. Each value is
 * built on first request through StringUtils or File and then kept in a field, so later changes to
 * the resource are not seen. The canonical path stays null when there is no file or resolution
 * fails.
 */
package com.fensalor.util.resource;

import com.fensalor.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ResourceAttributes {
    private String etag;
    private String lastModifiedHttp;
    private String canonicalPath;
    private Resource resource;

    public ResourceAttributes(Resource resource) {
        this.resource = resource;
    }

    public String getEtag() {
        if (etag == null) {
            etag = StringUtils.makeETag(resource.getContentLength(),
                                        resource.getLastModified(), true);
        }
        return etag;
    }

    public String getLastModifiedHttp() {
        if (lastModifiedHttp == null) {
            lastModifiedHttp = StringUtils.makeLastModifiedHttp(new Date(resource.getLastModified()));
        }
        return lastModifiedHttp;
    }

    public String getCanonicalPath() {
        if (canonicalPath == null) {
            File file = resource.getFile();

            if (file != null) {
                try {
                    canonicalPath = file.getCanonicalPath();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return canonicalPath;
    }
}

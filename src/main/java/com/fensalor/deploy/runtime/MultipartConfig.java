/*
 * Holds multipart upload settings: a storage location, two size limits and a threshold given in
 * bytes. The limits default to -1 and the threshold to 10240. The setters are package-private, so
 * only code in this package can change an instance after construction.
 */
package com.fensalor.deploy.runtime;

public class MultipartConfig {
    private String location;
    private Long maxFileSize = -1L;
    private Long maxRequestSize = -1L;
    private Integer fileSizeThreshold = 10240; //byte

    public MultipartConfig() {
    }

    /**
     * Primitive arguments are boxed into the wrapper fields, so an instance built this way never
     * holds null limits. The setters, however, accept null.
     */
    public MultipartConfig(String location, long maxFileSize, long maxRequestSize, int fileSizeThreshold) {
        this.location = location;
        this.maxFileSize = maxFileSize;
        this.maxRequestSize = maxRequestSize;
        this.fileSizeThreshold = fileSizeThreshold;
    }

    public String getLocation() {
        return location;
    }

    void setLocation(String location) {
        this.location = location;
    }

    public Long getMaxFileSize() {
        return maxFileSize;
    }

    void setMaxFileSize(Long maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    public Long getMaxRequestSize() {
        return maxRequestSize;
    }

    void setMaxRequestSize(Long maxRequestSize) {
        this.maxRequestSize = maxRequestSize;
    }

    public Integer getFileSizeThreshold() {
        return fileSizeThreshold;
    }

    void setFileSizeThreshold(Integer fileSizeThreshold) {
        this.fileSizeThreshold = fileSizeThreshold;
    }
}

package com.fensalor.deploy.runtime;

/**
 * An error-page entry: an error code or an exception type mapped to a location.
 */
public class ErrorPage {
    /**
     * A primitive, so an entry whose code was never set reads 0, while the type and location read
     * null.
     */
    private int errorCode;
    private String exceptionType;
    private String location;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getExceptionType() {
        return exceptionType;
    }

    public void setExceptionType(String exceptionType) {
        this.exceptionType = exceptionType;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}

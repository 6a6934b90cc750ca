// Stand-in for the portal host's API proxy failure (plain: the members the connector calls).
package com.vmops.service.exceptions;

/**
 * A failed API call through the host's API proxy, with the error code the reply carries.
 */
public class CloudServiceApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private int errorCode;

    public CloudServiceApiException(String message) {
        super(message);
    }

    public CloudServiceApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public CloudServiceApiException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}

// Stand-in for the portal host's cloud failure (plain: the members the connector calls).
package com.vmops.service.exceptions;

public class CloudServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CloudServiceException(String message) {
        super(message);
    }

    public CloudServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}

// Stand-in for the portal host's connector management failure (plain: named in throws clauses).
package com.pelvaro.cpbm.platform.admin.service.exceptions;

public class ConnectorManagementServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectorManagementServiceException(String message) {
        super(message);
    }
}

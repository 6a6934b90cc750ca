// Stand-in for the portal host's UsageCollectionException (plain: named in throws clauses).
package com.pelvaro.cpbm.platform.exception;

public class UsageCollectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public UsageCollectionException(String message) {
        super(message);
    }
}

// Stand-in for the portal host's EventCollectionException (plain: named in throws clauses).
package com.pelvaro.cpbm.platform.exception;

public class EventCollectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public EventCollectionException(String message) {
        super(message);
    }
}

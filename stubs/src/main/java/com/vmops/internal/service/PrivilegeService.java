// Stand-in for the portal host's privilege service (plain: the members the connector calls).
package com.vmops.internal.service;

import java.security.PrivilegedAction;

public interface PrivilegeService {

    /**
     * Runs the action as the portal's system user and returns its result.
     */
    <T> T runAsPortal(PrivilegedAction<T> action);
}

// Stand-in for the portal host's acting-user service (plain: the members the connector calls).
package com.vmops.internal.service;

import com.vmops.model.User;

public interface ActorService {

    /**
     * The user the current request acts for.
     */
    User getActor();
}

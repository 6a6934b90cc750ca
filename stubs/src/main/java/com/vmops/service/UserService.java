// Stand-in for the portal host's user service (plain: the members the connector calls).
package com.vmops.service;

import com.vmops.model.User;
import com.vmops.model.UserHandle;

import java.util.List;

public interface UserService {

    /** The host's own system users. */
    enum Handle {
        ROOT,
        PORTAL
    }

    UserHandle getUserHandleByServiceInstanceUuid(String userUuid, String serviceInstanceUuid);

    /**
     * The handles of all users that a service instance linked to the given cloud object.
     */
    List<UserHandle> getUserHandlesByInstanceAndHandle(String serviceInstanceUuid, String handle);

    User getSystemUser(Handle handle);

    /**
     * The user whose property <code>param</code> (e.g. "username") has the given value.
     */
    User getUserByParam(String param, String value, boolean includeRemoved);

    boolean hasAuthority(User user, String authority);

    User save(User user);

    void updateInternalUser(User user);
}

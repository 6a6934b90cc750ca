// Stand-in for the sibling connector's cloud management service (plain: the members the connector calls).
package com.pelvaro.cloudstack.client;

import com.vmops.model.User;

public interface CloudManagementService {

    /**
     * The URL that opens the cloud's own console for the user.
     */
    String getLoginUrl(User user);
}

// Stand-in for the portal host's single sign-on contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.model.SsoObject;
import com.vmops.model.User;

public interface SsoHandler {

    SsoObject handleLogin(User user);
}

// Stand-in for the portal host's user lifecycle contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.User;

import java.util.Map;

public interface UserLifecycleHandler {

    void register(User user, Map<String, String> userConfig);

    void restrict(User user);

    void suspend(User user);

    void reactivate(User user);

    void terminate(User user);

    void setControls(User user, Map<String, String> controls);

    Map<String, String> getControls(User user);
}

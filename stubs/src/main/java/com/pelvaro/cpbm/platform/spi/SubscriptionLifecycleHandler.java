// Stand-in for the portal host's subscription lifecycle contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.Subscription;

public interface SubscriptionLifecycleHandler {

    void provision(Subscription subscription);

    void destroy(Subscription subscription);

    boolean validate(Subscription subscription);

    void update(Subscription subscription);
}

// Stand-in for the portal host's view resolver contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.util.List;

public interface ViewResolver {

    List<View> listResourceViews(User user);

    View resolveSubscriptionDetailView(Subscription subscription);

    View resolveAccountSettingsView(Tenant tenant);

    View resolveUserSettingsView(User user);

    View getConsoleView(User user);
}

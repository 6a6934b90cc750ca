/*
 * Supplies the portal views for one cloud service instance. The resource list and user settings
 * views are iframe URLs that carry the instance UUID and the user's tenant UUID as query
 * parameters. The console view opens the management service's per-user login URL in a window.
 * Subscription detail and account settings views return null. Every view method reads a field that
 * only the two-argument constructor sets, so a resolver created with the no-argument constructor
 * has no configuration or management service to build URLs from.
 */
package com.pelvaro.cloudplatform.viewresolver;

import com.pelvaro.cloudstack.client.CloudManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.View;
import com.pelvaro.cpbm.platform.spi.ViewResolver;
import com.vmops.internal.service.ActorService;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class CloudPlatformViewResolverImpl implements ViewResolver {

    private CloudManagementService cloudManagementService;
    private ServiceInstanceConfiguration serviceInstanceConfiguration;

    @Autowired
    private ActorService actorService;

    public CloudPlatformViewResolverImpl() {
    }

    public CloudPlatformViewResolverImpl(
            ServiceInstanceConfiguration serviceInstanceConfiguration,
            CloudManagementService cloudManagementService) {
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
        this.cloudManagementService = cloudManagementService;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.spi.ViewResolver#listResourceViews(com.vmops.model.User)
     */
    @Override
    public List<View> listResourceViews(User user) {
        // The list always holds one iframe view. For example, instance UUID "abc" and tenant UUID
        // "t1" give ".../getresources?serviceInstanceUUID=abc&tenant=t1". The user must have a
        // tenant, or getTenant().getUuid() throws.
        List<View> returnView = new ArrayList<View>();
        returnView.add(new View(
                "CloudPlatform",
              "/portal/portal/connector_resources/cloudplatform_fragment/getresources?serviceInstanceUUID="+serviceInstanceConfiguration.getInstanceUUID()+"&tenant="+user.getTenant().getUuid(), View.ViewMode.IFRAME));
        return returnView;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.spi.ViewResolver#resolveSubscriptionDetailView(com.vmops.model.Subscription)
     */
    @Override
    public View resolveSubscriptionDetailView(Subscription subscription) {
        // No subscription detail view is offered, so callers receive null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.spi.ViewResolver#resolveAccountSettingsView(com.vmops.model.Tenant)
     */
    @Override
    public View resolveAccountSettingsView(Tenant tenant) {
        // No account settings view is offered, so callers receive null.
        return null;
    }

    /* (non-Javadoc)
     * @see com.pelvaro.cpbm.platform.spi.ViewResolver#resolveUserSettingsView(com.vmops.model.User)
     */
    @Override
    public View resolveUserSettingsView(User user) {
        // This view uses the same query parameters as the resource view, but it points to the
        // apachecloudstack_fragment key pair endpoint rather than the cloudplatform fragment.
        View returnView = new View(
                "USERSETTINGSVIEW",
                "/portal/portal/connector_resources/apachecloudstack_fragment/getKeypair?serviceInstanceUUID="+serviceInstanceConfiguration.getInstanceUUID()+"&tenant="+user.getTenant().getUuid(), View.ViewMode.IFRAME);
        return returnView;
    }

    @Override
    public View getConsoleView(User user) {
        // The management service builds the URL for this user. WINDOW mode opens it on its own
        // rather than inside an iframe.
        String url = cloudManagementService.getLoginUrl(user);
        View returnView = new View(
                "CONSOLEVIEW", url, View.ViewMode.WINDOW);
            return returnView;
    }
}

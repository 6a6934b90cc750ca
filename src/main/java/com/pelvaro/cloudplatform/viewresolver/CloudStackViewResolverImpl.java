/*
 * Supplies portal views for a CloudPlatform service instance. The resource view and the
 * user-settings view are iframe URLs built from the configured instance UUID and the user's tenant
 * UUID. The console view opens the cloud management service's login URL in a separate window. The
 * subscription-detail and account-settings views are null. The configuration and the management
 * service are set only by the two-argument constructor, so the view methods depend on it.
 */
package com.pelvaro.cloudplatform.viewresolver;

import com.pelvaro.cloudplatform.client.CloudManagementService;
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

public class CloudStackViewResolverImpl implements ViewResolver {
	
	private CloudManagementService cloudManagementService;
	private ServiceInstanceConfiguration serviceInstanceConfiguration;
	@Autowired
    private ActorService actorService;
	
	public CloudStackViewResolverImpl() {
		
	}
	
	public CloudStackViewResolverImpl(
			ServiceInstanceConfiguration serviceInstanceConfiguration,
			CloudManagementService cloudManagementService) {
		this.serviceInstanceConfiguration = serviceInstanceConfiguration;
		this.cloudManagementService = cloudManagementService;
	}
	
	public List<View> listResourceViews(User user) {
		List<View> returnView = new ArrayList<View>();
		// Returns a single entry; e.g. instance UUID abc and tenant t1 give
		// .../getresources?serviceInstanceUUID=abc&tenant=t1, embedded as an iframe.
		returnView.add(new View("CloudPlatform", "/portal/portal/dashboard/managecloudplatformresource/getresources?serviceInstanceUUID="	
                + serviceInstanceConfiguration.getInstanceUUID()+ "&tenant=" + user.getTenant().getUuid(), View.ViewMode.IFRAME));
		
		return returnView;
	}

	public View resolveSubscriptionDetailView(Subscription subscription) {
        return null;
	}

	public View resolveAccountSettingsView(Tenant tenant) {
        return null;
	}

	public View resolveUserSettingsView(User user) {
		View returnView = new View("USERSETTINGSVIEW", "/portal/portal/dashboard/managecloudplatformresource/getKeypair?serviceInstanceUUID="	
                + serviceInstanceConfiguration.getInstanceUUID()+ "&tenant=" + user.getTenant().getUuid(), View.ViewMode.IFRAME);
		
		return returnView;
	}

	public View getConsoleView(User user) {
		// The URL comes entirely from the management service for this user and is shown in a new
		// window instead of being embedded.
		String url = cloudManagementService.getLoginUrl(user);
		View returnView = new View("CONSOLEVIEW", url, View.ViewMode.WINDOW);
	
		return returnView;
	}
}

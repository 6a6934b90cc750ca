/*
 * Maps each account lifecycle event for a tenant onto one CloudManagementService call. register
 * creates the tenant's cloud domain and terminate deletes it, while restrict, suspend and
 * reactivate lock, disable and enable the account of the tenant's owner. Controls are written and
 * read through the same service, and update does nothing. Use the one-argument constructor: the
 * no-argument one leaves the service null, so every delegating method would throw
 * NullPointerException.
 */
package com.pelvaro.cloudplatform.lifecycle;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.vmops.model.Tenant;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapts core account types to entities from the cloud platform. 
 * Pushes JIT registration logic up to the platform.
 *
 */
public class CloudPlatformAccountLifecycleHandler implements AccountLifecycleHandler {

	private CloudManagementService cloudManagementService;
	private Logger logger = Logger.getLogger(CloudPlatformAccountLifecycleHandler.class);
	
    public CloudPlatformAccountLifecycleHandler() {
    }
    
    public CloudPlatformAccountLifecycleHandler(CloudManagementService cloudManagementService) {
        this.cloudManagementService = cloudManagementService;
    }
    
    @Override
    public void register(Tenant tenant, Map<String, String> accountConfig) {
        logger.info("Creating cloud domain for tenant " + tenant.getAccountId());
        cloudManagementService.createTenantDomain(tenant);
    }

    @Override
    public void restrict(Tenant tenant) {
        logger.info("Restricting cloud account for tenant " + tenant.getName());
        // Domain events take the whole tenant; the account-state calls act on the tenant's owner
        // only.
        cloudManagementService.lockAccount(tenant.getOwner());
    }
    
    @Override
    public void suspend(Tenant tenant) {
        logger.info("Disabling cloud account for tenant " + tenant.getName());
        cloudManagementService.disableAccount(tenant.getOwner());
    }
    
    @Override
    public void reactivate(Tenant tenant) {
        logger.info("Enabling cloud account for tenant " + tenant.getName());
        cloudManagementService.enableAccount(tenant.getOwner());
    }
    
    @Override
    public void terminate(Tenant tenant) {
        logger.info("Delete cloud domain for tenant " + tenant.getAccountId());
        cloudManagementService.deleteDomain(tenant);        
    }
    
    @Override
    public void update(Tenant tenant) {
    }

    @Override
    public void setControls(Tenant tenant, Map<String, String> controls) {
        cloudManagementService.setAccountControls(tenant, controls);
    }

    @Override
    public Map<String, String> getControls(Tenant tenant) {
        // Returns whatever map the service gives, with null passed as its second argument.
        return cloudManagementService.getAccountControls(tenant, null);
    }
}

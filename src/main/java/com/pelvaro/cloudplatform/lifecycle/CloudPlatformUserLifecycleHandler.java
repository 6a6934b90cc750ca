package com.pelvaro.cloudplatform.lifecycle;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;
import com.vmops.model.User;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Adapts portal users to accounts and users on the cloud platform, one CloudManagementService call
 * per lifecycle step, as CloudPlatformAccountLifecycleHandler does for tenants.
 */
public class CloudPlatformUserLifecycleHandler implements UserLifecycleHandler {

    private CloudManagementService cloudManagementService;
    private ServiceInstanceConfiguration serviceInstanceConfiguration;
    private Logger logger = Logger.getLogger(CloudPlatformUserLifecycleHandler.class);

    public CloudPlatformUserLifecycleHandler(CloudManagementService cloudManagementService,
                                             ServiceInstanceConfiguration serviceInstanceConfiguration) {
        this.cloudManagementService = cloudManagementService;
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
    }

    @Override
    public void register(User user, Map<String, String> userConfig) {
        logger.info("Creating cloud account for user " + user.getUsername() + " on instance "
                + serviceInstanceConfiguration.getInstanceUUID());
        // Only users holding a cloud management role whose tenant is registered get an account.
        cloudManagementService.createAccount(user);
    }

    @Override
    public void restrict(User user) {
        logger.info("Locking cloud account of user " + user.getUsername());
        cloudManagementService.lockAccount(user);
    }

    @Override
    public void suspend(User user) {
        logger.info("Disabling cloud account of user " + user.getUsername());
        cloudManagementService.disableAccount(user);
    }

    @Override
    public void reactivate(User user) {
        logger.info("Enabling cloud account of user " + user.getUsername());
        cloudManagementService.enableAccount(user);
    }

    @Override
    public void terminate(User user) {
        logger.info("Deleting cloud user " + user.getUsername());
        // Removes the cloud user only; the account stays for the tenant's other users.
        cloudManagementService.deleteUser(user);
    }

    @Override
    public void setControls(User user, Map<String, String> controls) {
        cloudManagementService.setUserControls(user, controls);
    }

    @Override
    public Map<String, String> getControls(User user) {
        return cloudManagementService.getUserControls(user, null);
    }
}

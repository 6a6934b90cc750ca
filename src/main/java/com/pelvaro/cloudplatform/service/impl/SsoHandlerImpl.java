/*
 * Builds the single sign-on payload that logs a portal user into the CloudStack instance. It asks
 * the management service for the user's SSO parameters and looks up the API handle registered
 * under this instance's group name. It then wraps both into a JSON string, paired with the client
 * callback name loginToCloudPlatform.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.model.SsoObject;
import com.pelvaro.cpbm.platform.spi.SsoHandler;
import com.vmops.model.User;
import com.vmops.service.APIRegistryService;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class SsoHandlerImpl implements SsoHandler {
   
    
    private CloudManagementService cloudManagementService;
    
    private ServiceInstanceConfiguration serviceInstanceConfiguration;
    
    /**
     * Spring injects this field after construction, so it is available in handleLogin but not
     * inside either constructor.
     */
    @Autowired
    private APIRegistryService apiRegistryService;
    
    private Logger logger = Logger.getLogger("com.pelvaro.cloudplatform.service.impl.SSOHandlerImpl");
    
    public SsoHandlerImpl(){
        
    }

    public SsoHandlerImpl(CloudManagementService cloudManagementService, 
                          ServiceInstanceConfiguration serviceInstanceConfiguration) {
        this.cloudManagementService = cloudManagementService;
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
    }
    
    public SsoObject handleLogin(User user) {
        String ssoParams = cloudManagementService.getSSOParams(user);
        logger.debug(" ssoParams generated for login");
        // APIGROUPNAME is the handle name that CloudPlatformCloudService.getAPIHandles registers.
        String apiSuffix = apiRegistryService.getAPIHandleByName(CloudPlatformAPIHandler.APIGROUPNAME, serviceInstanceConfiguration.getInstanceUUID()).getHandle();
        // With a registered handle of abc, loginURL becomes /portal/client/apis/abc. ssoParams is
        // placed between the quotes exactly as the management service returned it.
        String ssoData = "{\"ssoData\":{\"ssoParams\":\"" + ssoParams + "\",\"loginURL\":\"/portal/client/apis/" + apiSuffix +"\"}}";
        SsoObject ssoObject = new SsoObject();
        ssoObject.setCallBack("loginToCloudPlatform");
        ssoObject.setSsoString(ssoData);
        logger.debug(ssoObject);
        return ssoObject;
    }
 
}

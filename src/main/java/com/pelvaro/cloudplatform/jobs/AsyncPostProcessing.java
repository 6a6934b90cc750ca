/*
 * Quartz job detail, registered as a Spring component, whose run method fetches the list of
 * asynchronous jobs from the cloud service inside a Spring transaction. Its services arrive
 * through setters after the no-argument constructor, so cloudService must be set before run is
 * called or the listing call throws NullPointerException. If listing fails with
 * CloudServiceException, the message is logged as an error and run returns at once, so the closing
 * debug line appears only after a successful listing.
 */
package com.pelvaro.cloudplatform.jobs;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.service.TenantService;
import com.vmops.service.exceptions.CloudServiceException;

import java.util.List;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AsyncPostProcessing extends JobDetail {

    /**
     * Fixed serial version, since the JobDetail superclass is Serializable.
     */
    private static final long serialVersionUID = 6606698992079118239L;
    private Logger logger = Logger.getLogger(AsyncPostProcessing.class);
    private static final int COMPLETED = 1;
    private static final int ERROR = 2;
    private CloudService cloudService;
    private CloudManagementService cloudManagementService;
    private SubscriptionService subscriptionService;
    private TenantService tenantService;
    
    private enum JobStatus {
        ERROR,
        SUCCESS
     }
    
    public AsyncPostProcessing() { 
    }
    
    /**
     * @param cloudService the CloudService to set
     */
    public void setCloudService(CloudService cloudService) {
        this.cloudService = cloudService;
    }

    public void setCloudManagementService(CloudManagementService cloudManagementService) {
        this.cloudManagementService = cloudManagementService;
    }
    
    public void setSubscriptionService(SubscriptionService subscriptionService) {
        this.subscriptionService = subscriptionService;
    }
    
    /**
     * @return the tenantService
     */
    public TenantService getTenantService() {
        return tenantService;
    }

    /**
     * @param tenantService the tenantService to set
     */
    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

	/**
	 * The transaction applies only when run is called through the Spring proxy, not on a direct
	 * call from within this object.
	 */
	@Transactional
    public void run(JobExecutionContext context) {
        logger.debug("##### Running AsyncPostProcessing job");
        
        List<AsyncJob> asyncJobs = null;
        try {
            asyncJobs = cloudService.listAsyncJobs();
        } catch (CloudServiceException e1) {
            logger.error("Unable to get list of async jobs from cs:" + e1.getMessage());
            return;
        }
        
        logger.debug("###### Ending AsyncPostProcessing job");
    }
}

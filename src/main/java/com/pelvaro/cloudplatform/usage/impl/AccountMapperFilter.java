package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.pelvaro.cpbm.platform.model.UsageData;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Filter to scan distinct accountId value in a Usage record assign tenantId and
 * userId to it based on recorded datamap in UsageCollectionContext
 */
public class AccountMapperFilter implements UsageCollectionFilter {

    private Logger logger = Logger.getLogger(AccountMapperFilter.class);

    private UserService userService;

    /**
     * Keyed by "serviceInstanceUuid:accountUuid". Empty lookup results are cached too, so an
     * account with no user is queried only once until the service is replaced.
     */
    private Map<String, List<UserHandle>> userHandleCache = new HashMap<String, List<UserHandle>>();

    public void setUserService(UserService userService) {
        this.userService = userService;
        //Clear the cache whenever this method is called
        userHandleCache.clear();
    }

    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        String serviceInstanceUuid = datamap.get("serviceInstanceUuid");
        String accountUuid = usage.getAttribute("accountUuid").getValue();

        String cacheKey = serviceInstanceUuid + ":" + accountUuid;
        List<UserHandle> userHandleList = userHandleCache.get(cacheKey);
        // Tested with containsKey, not a null check, so that a cached empty result counts as a hit
        // and is not fetched again.
        if (!userHandleCache.containsKey(cacheKey)) {
            userHandleList = userService.getUserHandlesByInstanceAndHandle(serviceInstanceUuid, accountUuid);
            userHandleCache.put((serviceInstanceUuid + ":" + accountUuid), userHandleList);
        }

        if (!userHandleList.isEmpty()) {
            User targetUser = userHandleList.get(0).getUser();
            Tenant targetTenant = targetUser.getTenant();
            // With several handles, the tenant comes from the first handle's user and the usage is
            // charged to that tenant's owner.
            if (userHandleList.size() > 1) {
                logger.debug("## More than one users found associated with accountId: " + accountUuid);
                // if mapped to more than one user, associate it to the tenant
                // owner
                targetUser = targetTenant.getOwner();
            }
            usage.setTenantId(targetTenant.getId());
            usage.setUserId(targetUser.getId());
        } else {
            logger.trace("#### No user associated with handle : " + accountUuid);
        }

    }
}

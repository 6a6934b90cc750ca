/*
 * Connects the portal's channels, tenants and users to one cloud service instance: each channel
 * gets a cloud domain, each tenant a sub-domain under it, and each user an account or user in that
 * sub-domain. The cloud ids that result are kept in ChannelHandle, TenantHandle and UserHandle
 * records scoped by the instance UUID. Most methods look up the caller's handle, read its JSON
 * data through CloudPlatformDataUtils.getAccountData, and pass the domain id and account name to
 * CloudService, which makes the remote calls. Setup has an order: the channel domain comes before
 * the tenant domain, and the tenant handle comes before any user account. Resource limits move
 * between the cloud's numeric type codes and the control names of CCPControlNames. The
 * sharedAccount and defaultNetworkOffering settings are stored in the tenant handle's JSON data.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.client.impl.responses.DeleteVolumeResponse;
import com.pelvaro.cloudplatform.client.impl.responses.RegisterResponse;
import com.pelvaro.cloudplatform.client.responses.CloudServiceResponse;
import com.pelvaro.cloudplatform.client.responses.QueryAsyncJobResultResponse;
import com.pelvaro.cloudplatform.model.Account;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.pelvaro.cloudplatform.model.Capability;
import com.pelvaro.cloudplatform.model.Capacity;
import com.pelvaro.cloudplatform.model.Configuration;
import com.pelvaro.cloudplatform.model.Data;
import com.pelvaro.cloudplatform.model.DiskOffering;
import com.pelvaro.cloudplatform.model.Domain;
import com.pelvaro.cloudplatform.model.Event;
import com.pelvaro.cloudplatform.model.Hypervisor;
import com.pelvaro.cloudplatform.model.IpAddress;
import com.pelvaro.cloudplatform.model.Network;
import com.pelvaro.cloudplatform.model.NetworkOffering;
import com.pelvaro.cloudplatform.model.Pod;
import com.pelvaro.cloudplatform.model.ResourceLimit;
import com.pelvaro.cloudplatform.model.Service;
import com.pelvaro.cloudplatform.model.ServiceOffering;
import com.pelvaro.cloudplatform.model.StoragePool;
import com.pelvaro.cloudplatform.model.VM;
import com.pelvaro.cloudplatform.model.VMTemplate;
import com.pelvaro.cloudplatform.model.VPC;
import com.pelvaro.cloudplatform.model.Volume;
import com.pelvaro.cloudplatform.model.Zone;
import com.pelvaro.cloudplatform.utils.CloudPlatformDataUtils;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.vmops.internal.service.CustomFieldService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.model.Channel;
import com.vmops.model.ChannelHandle;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.service.ChannelService;
import com.vmops.service.ServiceInstanceConfigurerService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.CloudServiceException;
import com.vmops.utils.CloudDTOFieldExtractor;

import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.oxm.Unmarshaller;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;

/**
 * The Class CloudManagementServiceImpl.
 * 
 */
public class CloudManagementServiceImpl implements CloudManagementService {

    /** The logger. */
    private Logger                      logger                            = Logger.getLogger(CloudManagementServiceImpl.class);

    /** The cloud service. */
    private CloudService                cloudService;

    /** The unmarshaller. */
    @Autowired
    @Qualifier("cloudMarshaller")
    private Unmarshaller                unmarshaller;

    /** The channel service. */
    @Autowired
    ChannelService                      channelService;

    /** The tenant service. */
    @Autowired
    private TenantService               tenantService;

    /** The user service. */
    @Autowired
    private UserService                 userService;

    /**
     * Gives the control map for an account type in this instance, keyed by CCPControlNames names.
     * It is read for the sharedAccount flag and as the default limits when setUserControls or
     * setAccountControls get no controls.
     */
    @Autowired
    private ServiceInstanceConfigurerService    serviceInstanceConfigurerService;

    /** The Constant API_KEY. */
    private String                      API_KEY                           = "apiKey";

    /** The Constant SECRET_KEY. */
    private String                      SECRET_KEY                        = "secretKey";

    /** The service provider user and channel name seprator. */
    private String                      serviceProviderUserAndChannelNameSeprator =   "@";
    
    /**
     * Used once, to save the tenant owner with portal privileges after createCloudAccount creates
     * that owner's account on the shared-account path.
     */
    @Autowired
    protected PrivilegeService privilegeService;

    
    /** the Service Instance details */
    private ServiceInstanceConfiguration                serviceInstanceConfiguration;

    @Autowired
    protected CustomFieldService customFieldService;
    
    /**
     * Resolves the error text thrown by destroyVM when the VM is still starting.
     */
    @Resource(name = "messageSource")
    private MessageSource messageSource;
    
    /**
     * Each constant's name() is a literal key in control maps and in the tenant handle's JSON
     * data. Renaming a constant therefore changes the keys that are read and written, and data
     * already stored under the old name is no longer found.
     */
    public enum CCPControlNames {
        perAccountVmCount,
        perAccountPublicIPCount,
        perAccountVolumeCount,
        perAccountSnapshotCount,
        perAccountTemplateCount,
        perUserVmCount,
        perUserPublicIPCount,
        perUserVolumeCount,
        perUserSnapshotCount,
        perUserTemplateCount,
        defaultNetworkOffering,
        sharedAccount
    }
    /**
     * Copied from the instance configuration at construction. Every handle lookup and every new
     * handle is scoped by it, so the same user or tenant can hold separate cloud identities for
     * different service instances.
     */
    private String                      serviceInstanceUuid;

    /**
     * Passed as the account type argument to cloudService.createUser. createAccount picks USERTYPE
     * or DOMAINADMINTYPE from the user's roles, createTenantDomain uses DOMAINADMINTYPE for the
     * owner, and createAdminAccount uses ADMINTYPE.
     */
    private static final Long USERTYPE = 0L;
    private static final Long ADMINTYPE = 1L;
    private static final Long DOMAINADMINTYPE = 2L;
    
    /**
     * Maps each limit kind to the string code the cloud's resource-limit calls take, and that
     * listResourceLimits returns as getResourceType. mapAccountUserControls looks up limits by
     * these exact strings, so the codes must match what the cloud reports.
     */
    public enum Resource_Limit_Types {
        VM_LIMIT("0"), PUBLIC_IP_LIMIT("1"), VOLUME_LIMIT("2"), SNAPSHOT_LIMIT("3"), TEMPLATE_LIMIT("4");

        private String resourceType;

        Resource_Limit_Types(String resourceType) {
            this.resourceType = resourceType;
        }

        public String getResourceType() {
            return resourceType;
        }
    }

    
    /**
     * Leaves cloudService, the instance configuration and serviceInstanceUuid null. Any method
     * that reads them throws NullPointerException unless they are set some other way.
     */
    public CloudManagementServiceImpl() {
    }

    /**
     * Instantiates a new cloud management service impl.
     * 
     * @param serviceInstanceConfiguration
     *            the service instance configuration
     * @param cloudService
     *            the cloud service
     */
    public CloudManagementServiceImpl(ServiceInstanceConfiguration serviceInstanceConfiguration, CloudService cloudService) {
        // The configuration must be non-null, because its instance UUID is read here and kept as
        // the scope for every handle this object touches.
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
        this.serviceInstanceUuid = serviceInstanceConfiguration.getInstanceUUID();
        this.cloudService = cloudService;
    }

    /**
     * Finds the tenant's domain handle and the owner's user handle for this instance, then
     * delegates to the private getLoginUrl. The tenant must already have a handle for this
     * instance, or getHandle is called on null. A tenant with no owner gets a null URL.
     */
    @Override
    public String getLoginUrl(Tenant tenant) {
        return getLoginUrl(tenant.getOwner(), 
                           tenantService.getTenantHandle(tenant.getUuid(), 
                                                         this.serviceInstanceUuid).getHandle(), 
                           tenant.getOwner() == null?null:
                               this.userService.getUserHandleByServiceInstanceUuid(tenant.getOwner().getUuid(), 
                                                                                   this.serviceInstanceUuid));
    }
    
    /**
     * Builds the login URL for any user. The domain comes from the user's tenant handle, not from
     * the domain id stored in the user's own data.
     */
    @Override
    public String getLoginUrl(User user) {
        return getLoginUrl(user, 
                           tenantService.getTenantHandle(user.getTenant().getUuid(), 
                                                         this.serviceInstanceUuid).getHandle(), 
                                                         user==null?null:
                                                             this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                                 this.serviceInstanceUuid));
    }
    /**
     * Creates the channel domain.
     * 
     * @param tenant
     *            the tenant
     */
    private void createChannelDomain(Tenant tenant) {
        // Looks up this channel's handle for the instance. The branch below creates a domain only
        // when none exists, so calling this twice does not create a second channel domain.
        ChannelHandle parentChannelHandle = channelService.getChannelHandleByServiceInstanceUuid(tenant.getSourceChannel().getUuid(), 
                                                                                                 this.serviceInstanceUuid);
        if(parentChannelHandle==null) {
            Channel channel = tenant.getSourceChannel();
            // The domain name joins the channel name, "@" and the instance UUID. For example,
            // channel "sales" on instance "abc" gives "sales@abc". The parent is the instance
            // property parentDomainId, which must be configured or get(...).getValue() throws.
            Domain domain = cloudService.createDomain(channel.getName() + this.serviceProviderUserAndChannelNameSeprator 
                                                      + this.serviceInstanceUuid , 
                                                      this.serviceInstanceConfiguration.getInstanceProperties().get("parentDomainId")
                                                                                       .getValue());
            ChannelHandle channelHandle = new ChannelHandle();
            channelHandle.setChannel(channel);
            // The channel handle stores the new cloud domain id. configureTenantDomain later uses
            // it as the parent of each tenant domain in this channel.
            channelHandle.setHandle(domain.getId());
            channelHandle.setServiceInstanceId(this.serviceInstanceUuid);
            // Saves the handle through channelService, so the re-read in configureTenantDomain can
            // find it.
            channelService.addChannelHandle(channel, channelHandle);
        }
    }

    /**
     * Creates the tenant's cloud domain, then the owner's domain-admin account inside it, then a
     * TenantHandle built from the owner's handle. When the tenant already has a non-blank handle,
     * configureTenantDomain returns null and nothing is created or changed.
     */
    @Override
    public void createTenantDomain(Tenant tenant) {
        Domain domain = configureTenantDomain(tenant);
        if (domain != null) {
            // The owner's account goes into the new domain as DOMAINADMINTYPE. createCloudAccount
            // also attaches the resulting UserHandle to the owner.
            UserHandle userHandle = createCloudAccount(tenant.getOwner(), domain.getId(), DOMAINADMINTYPE);

            //create a cloud specific handle and update tenant
            Map<String, String> controls = serviceInstanceConfigurerService.getConfiguration(tenant.getAccountType(), this.serviceInstanceUuid);
            boolean isSharedAccount = false;
            // Only a value equal to "true", ignoring case, turns sharing on. For example, "TRUE"
            // enables it, while a missing key, a null map or "yes" leaves it false.
            // createCloudAccount reads the flag the same way.
            if (controls != null && controls.get(CCPControlNames.sharedAccount.name()) != null && "true"
                    .compareToIgnoreCase(controls.get(CCPControlNames.sharedAccount.name())) == 0) {
                isSharedAccount = true;
            }

            TenantHandle tenantHandle = new TenantHandle();
            tenantHandle.setApiCredentials(userHandle.getApiCredentials());
            // The tenant handle's id is read back from the owner's account data, which
            // createCloudAccount built with the domain id passed in. It also takes over the
            // owner's API keys and raw data JSON.
            Data data = CloudPlatformDataUtils.getAccountData(userHandle);
            tenantHandle.setHandle(data.getCloudStackDomainId());
            tenantHandle.setData(userHandle.getData());
            tenantHandle.setServiceInstanceId(this.serviceInstanceUuid);
            tenantHandle.setTenant(tenant);
            tenantHandle.setShared(isSharedAccount);
            // The handle is only added to the tenant in memory here. Saving the tenant is up to
            // the caller.
            tenant.addHandle(tenantHandle);
        }
    }

    /**
     * Configure tenant domain.
     * 
     * @param tenant
     *            the tenant
     * @return the domain
     */
    private Domain configureTenantDomain(Tenant tenant) {
        // Makes sure the channel domain exists first, creating it if needed, and then creates the
        // tenant's own domain beneath it. It returns null when the tenant already has a usable
        // handle, and createTenantDomain relies on that null to skip account setup.
        logger.info("Creating cloud domain for tenant " + tenant.getAccountId());
        Domain domain = null;
        ChannelHandle parentChannelHandle = channelService.getChannelHandleByServiceInstanceUuid(tenant.getSourceChannel().getUuid(),
                                                                                                 serviceInstanceUuid);
        // When no channel handle exists, it is created and then looked up again. A second miss
        // means the handle was not saved, and this throws instead of creating a tenant domain with
        // no parent.
        if(parentChannelHandle==null) {
            createChannelDomain(tenant);
            parentChannelHandle = channelService.getChannelHandleByServiceInstanceUuid(tenant.getSourceChannel().getUuid(),
                                                                                       this.serviceInstanceUuid);
            if (parentChannelHandle==null) {
                throw new CloudServiceException("Failed to create domains for channels.");
            }
        }
        // A handle whose id is empty or only whitespace counts as missing. For example, an id of "
        // " trims to "" and leads to a new domain.
        if (tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid) == null
                || tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getHandle().trim().equals("")) {
            String parentDomainHandle = parentChannelHandle.getHandle();
            // The tenant domain is named after the account id and placed under the channel domain.
            domain = cloudService.createDomain(tenant.getAccountId(), parentDomainHandle);
            // The cloud's domain path is kept on the tenant. The tenant-level getSSOParams passes
            // it as domainPath.
            tenant.setPath(domain.getPath());
        }
        return domain;
    }

    /**
     * Deletes the tenant's domain by its stored handle id. The tenant must have a handle for this
     * instance.
     */
    @Override
    public void deleteDomain(Tenant tenant) {
        logger.info("Delete cloud domain for tenant " + tenant.getAccountId());
        cloudService
                .deleteDomain(tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getHandle(), true);
    }

    /**
     * Returns true only when the holder exists, has a handle for this instance, and
     * verifyCloudAccount finds an enabled cloud user whose account is enabled in domainId.
     */
    @Override
    public boolean verifyAccount(User holder, String domainId) {
        logger.info("Verifying cloud account for " + holder);
        UserHandle userHandle = holder == null?null:this.userService.getUserHandleByServiceInstanceUuid(holder.getUuid(),this.serviceInstanceUuid);
        Data data = CloudPlatformDataUtils.getAccountData(userHandle);
        return holder != null && userHandle != null
                && verifyCloudAccount(data.getCloudStackUserId(), domainId);
    }

    /**
     * Removes the owner's whole cloud account. deleteCloudAccount does nothing unless the handle
     * and its stored account id are present.
     */
    @Override
    public void deleteAccount(Tenant tenant) {
        logger.info("Deleting cloud account for tenant " + tenant.getAccountId());
        UserHandle userHandle = tenant.getOwner() == null?null:userService.getUserHandleByServiceInstanceUuid(tenant.getOwner().getUuid(), 
                                                                                                            this.serviceInstanceUuid);
        deleteCloudAccount(userHandle);
    }

    /**
     * Removes only the cloud user by its stored user id and leaves the account in place. A user
     * without a handle for this instance is skipped.
     */
    @Override
    public void deleteUser(User user) {
        UserHandle userHandle = user == null?null:userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                 this.serviceInstanceUuid);
        if (userHandle != null) {
            Data data = CloudPlatformDataUtils.getAccountData(userHandle);
            logger.info("Deleting cloud stack user, id: " + data.getCloudStackUserId());
            cloudService.removeUser(data.getCloudStackUserId());
        }
    }

    /**
     * Creates a cloud account for a user joining an existing tenant. ROLE_ACCOUNT_CLOUD_MANAGEMENT
     * gives type 2 and ROLE_USER_CLOUD_MANAGEMENT gives type 0, checked in that order. A user with
     * neither role gets no account, and neither does one whose tenant has no handle yet, so
     * createTenantDomain must run before this.
     */
    @Override
    public void createAccount(User user) {
        logger.info("Creating cloud account for user " + user.getUsername());

        Long type = USERTYPE;
        if (userService.hasAuthority(user, "ROLE_ACCOUNT_CLOUD_MANAGEMENT")){
            type = DOMAINADMINTYPE; //Domain Admin
        } else if (userService.hasAuthority(user, "ROLE_USER_CLOUD_MANAGEMENT")) {
            type = USERTYPE;
        } else {
            return;
        }

        // Returns without an error when the tenant has no domain for this instance, so callers
        // cannot tell "skipped" from "created".
        if (tenantService.getTenantHandle(user.getTenant().getUuid(), this.serviceInstanceUuid) == null) {
            return;
        }

        // The account goes into the tenant's domain, found through the tenant handle's id.
        UserHandle userHandle = createCloudAccount(user, tenantService.getTenantHandle(user.getTenant().getUuid(), this.serviceInstanceUuid)
                                                                                      .getHandle(), type);

        user.addHandle(userHandle);
    }

    @Override
    public void deleteAccount(User user) {
        logger.info("Deleting cloud account for user " + user.getUsername());
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                      this.serviceInstanceUuid);
        deleteCloudAccount(userHandle);
    }

    /**
     * Locks the account by the account name stored in the user's data, in the domain taken from
     * the tenant handle. It does this only when the handle exists and the stored account id is not
     * blank.
     */
    @Override
    public void lockAccount(User user) {
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                      this.serviceInstanceUuid);
        if (userHandle != null) {
            String domainId = tenantService.getTenantHandle(user.getTenant().getUuid(), this.serviceInstanceUuid).getHandle();
            Data data = CloudPlatformDataUtils.getAccountData(userHandle);
            // This guard also requires data to be non-null, unlike the matching guards in
            // enableAccount and disableAccount.
            if (domainId != null && data != null && data.getCloudStackAccountId() != null
                    && !data.getCloudStackAccountId().trim().equals("")) {
                cloudService.lockAccount(data.getAccountName(), domainId);
            }
        }
    }

    /**
     * Re-enables the account with the same lookups and guards as lockAccount.
     */
    @Override
    public void enableAccount(User user) {
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                      this.serviceInstanceUuid);
        if (userHandle != null) {
            String domainId = tenantService.getTenantHandle(user.getTenant().getUuid(), this.serviceInstanceUuid).getHandle();
            Data data = CloudPlatformDataUtils.getAccountData(userHandle);
            if (domainId != null && data.getCloudStackAccountId() != null
                    && !data.getCloudStackAccountId().trim().equals("")) {
                cloudService.enableAccount(data.getAccountName(), domainId);
            }
        }
    }

    /**
     * Disables the account with the same lookups and guards as lockAccount.
     */
    @Override
    public void disableAccount(User user) {
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                      this.serviceInstanceUuid);
        if (userHandle != null) {
            String domainId = tenantService.getTenantHandle(user.getTenant().getUuid(), this.serviceInstanceUuid).getHandle();
            Data data = CloudPlatformDataUtils.getAccountData(userHandle);
            if (domainId != null && data.getCloudStackAccountId() != null
                    && !data.getCloudStackAccountId().trim().equals("")) {
                cloudService.disableAccount(data.getAccountName(), domainId);
            }
        }
    }

    /**
     * Gives the SSO parameters for the tenant owner, using the tenant's domain handle and the
     * domain path stored on the tenant by configureTenantDomain.
     */
    @Override
    public String getSSOParams(Tenant tenant) {
        return getSSOParams(tenant.getOwner(), 
                            tenantService.getTenantHandle(tenant.getUuid(), 
                                                          this.serviceInstanceUuid).getHandle(), 
                            tenant.getPath(), 
                            tenant.getOwner()==null?null:
                                this.userService.getUserHandleByServiceInstanceUuid(tenant.getOwner().getUuid(), 
                                                                                    this.serviceInstanceUuid));
    }

    /**
     * Gives the SSO parameters for any user, with the domain path taken from the user's tenant.
     */
    @Override
    public String getSSOParams(User user) {
        return getSSOParams(user, 
                            tenantService.getTenantHandle(user.getTenant().getUuid(), 
                                                          this.serviceInstanceUuid).getHandle(), 
                            user.getTenant().getPath(), 
                            user==null?null:
                                this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                    this.serviceInstanceUuid));
    }
      
    /**
     * Creates the cloud account.
     * 
     * @param user
     *            the user
     * @param domainId
     *            the domain id
     * @param type
     *            the type
     * @return the user handle
     */
    private UserHandle createCloudAccount(User user, String domainId, Long type) {
        // Passing a null username makes the four-argument version use the portal username as the
        // cloud user name.
        return createCloudAccount(user, domainId, type, null);
    }
    
    /**
     * Creates the cloud account.
     * 
     * @param user
     *            the user
     * @param domainId
     *            the domain id
     * @param type
     *            the type
     * @param username
     *            the cloud user name, or null to use the user's own name
     * @return the user handle
     */
    private UserHandle createCloudAccount(User user, String domainId, Long type, String username) {
        // The cloud password is the first ten characters of the user's authorization string at
        // index 0. That string must be at least ten characters long, or substring throws
        // StringIndexOutOfBoundsException.
        String vmopsPassword = user.getAuthorization(0L).substring(0, 10);
        String firstName = user.getFirstName();
        String lastName = user.getLastName();
        // Missing first or last names are replaced with "unknown", so both create calls always get
        // non-null names.
        if (firstName == null) {
            firstName = "unknown";
        }
        if (lastName == null) {
            lastName = "unknown";
        }
        Account account;
        
        // The shared-account flag is read again from the configuration for the user's tenant
        // account type, using the same case-insensitive "true" test as createTenantDomain.
        Map<String, String> controls = this.serviceInstanceConfigurerService.getConfiguration(user.getTenant().getAccountType(), this.serviceInstanceUuid);
        boolean isSharedAccount = false;
        if (controls != null && controls.get(CCPControlNames.sharedAccount.name()) != null && "true".compareToIgnoreCase(controls.get(CCPControlNames.sharedAccount.name())) == 0) 
            isSharedAccount = true;

        
        // A caller-supplied name wins. createAdminAccount uses this to add the instance suffix to
        // the portal username.
        String userName = (username == null ? user.getUsername() : username);
        
        com.pelvaro.cloudplatform.model.User vmopsUser = null;
        String accountId;
        String accountName;
        // The shared path is taken only for users who are not the tenant owner. Such a user is
        // added to the owner's existing cloud account instead of getting one of their own. The
        // owner always takes the else branch, so their account is created there.
        if (isSharedAccount && !userIsTheTenantOwner(user)){
            //Scenario here, user A logs in and tried to configure account A and creates a new user B. 
            //User B logs in to CCP and creates an instance. The owner of domain D1 is A. Instance is created in domain D1.
           
            //get the cloudstack account db id for the tenant owner
            UserHandle cloudAccountForTenant = this.userService.getUserHandleByServiceInstanceUuid(user.getTenant().getOwner().getUuid(), this.serviceInstanceUuid);
            // When the owner has no handle yet, the owner's account is made first. That is done by
            // calling createAccount, which calls back into this method; the owner is the tenant
            // owner, so the inner call takes the non-shared branch and does not come back here.
            if (cloudAccountForTenant == null) {
                // Create a cloud acccount for owner.
                // To get the cloudstack db id of the tenant owner.
                final User tenantOwner = user.getTenant().getOwner(); 
                createAccount(tenantOwner);
                // Saves the owner, whose new handle is now attached, with portal privileges. The
                // next line can then find the handle through userService.
                this.privilegeService.runAsPortal(new PrivilegedAction<User>() {
                    @Override
                    public User run(){
                        return CloudManagementServiceImpl.this.userService.save(tenantOwner);
                    }
                });
            }
            
            //Now create the user with tenant owner's account.
            cloudAccountForTenant = userService.getUserHandleByServiceInstanceUuid(user.getTenant().getOwner().getUuid(), this.serviceInstanceUuid);
            // The account id and account name come from the owner's data. The new user's handle
            // therefore points at the owner's account, not at an account of its own.
            Data data = CloudPlatformDataUtils.getAccountData(cloudAccountForTenant);
            String domainAdminAccount = data.getAccountName();
            // Adds a user to the owner's existing account in domainId, with the same derived
            // password and defaulted names as the other branch.
            vmopsUser = cloudService.createUserWithExistingAccount(userName, vmopsPassword, firstName, 
                                                                   lastName, user.getEmail(), 
                                                                   domainAdminAccount, domainId, user.getTimeZone());
           accountId = data.getCloudStackAccountId();
           accountName =  domainAdminAccount;
        } else {
            //create a account and a user in that account.
            account = cloudService.createUser(userName, vmopsPassword, firstName, lastName, user.getEmail(), domainId, type, null, user.getTimeZone());
            
            // createUser makes both an account and a user. The user is then looked up by username
            // within the domain, and the first match is taken. This depends on usernames being
            // unique in a domain; an empty result makes get(0) throw.
            List<com.pelvaro.cloudplatform.model.User> usersList = cloudService.listUsers(null, domainId, userName, null);
            //unique username per domain, so get the 0th element
            vmopsUser = usersList.get(0);
            // In this branch the handle's account id comes from the created account, and the
            // account name is the cloud user's username.
            accountId = account.getId();
            accountName =  vmopsUser.getUsername();
        }
                
        // Registers the cloud user to get a fresh API key pair. The pair is stored in a
        // LinkedHashMap, so apiKey always comes before secretKey when the map is iterated.
        RegisterResponse response = cloudService.registerUser(vmopsUser.getId());
        // The Data JSON holds the cloud user id, account id, domain id and account name. It is how
        // the other methods of this class learn which cloud identity a handle stands for.
        Data data = new Data(vmopsUser.getId(), accountId, domainId , accountName);
        JSONObject dataJson = JSONObject.fromObject(data);
        Map<String, String> apiCredentialMap = new LinkedHashMap<String, String>();
        apiCredentialMap.put(this.API_KEY, response.getUserkeys().getApiKey());
        apiCredentialMap.put(this.SECRET_KEY, response.getUserkeys().getSecretKey());
        UserHandle userHandle = new UserHandle(user, this.serviceInstanceUuid, apiCredentialMap, dataJson.toString());
        // The handle's own id is the account id. On the shared path that is the owner's account
        // id.
        userHandle.setHandle(accountId);
        
        // The handle is attached to the user but not saved. createAccount and createAdminAccount
        // add it again, and the caller is responsible for saving.
        user.addHandle(userHandle);
        return userHandle;
    }

    /**
     * Verify cloud account.
     * 
     * @param userId
     *            the user id
     * @param domainId
     *            the domain id
     * @return true, if successful
     */
    private boolean verifyCloudAccount(String userId, String domainId) {
        // First checks that an enabled cloud user with this id exists. An empty or null result
        // means false without checking the account.
        List<com.pelvaro.cloudplatform.model.User> users = cloudService
                .listUsers(userId, null, null, CloudManagementService.UserState.enabled);
        if (users == null || users.size() <= 0) {
            return false;
        } else {
            com.pelvaro.cloudplatform.model.User user = users.get(0);
            // Then asks for an enabled account with that user's account name in domainId. Any
            // non-empty result means the account is valid there.
            List<com.pelvaro.cloudplatform.model.Account> accounts = cloudService.listAccounts(null,
                                                                                               user.getAccount(),
                                                                                               domainId,
                                                                                               CloudManagementService.AccountState.enabled);
            return !(accounts == null || accounts.size() <= 0);
        }
    }

    /**
     * Gets the login url.
     * 
     * @param user
     *            the user
     * @param domainId
     *            the domain id
     * @param userHandle
     *            the user handle
     * @return the login url
     */
    private String getLoginUrl(User user, String domainId, UserHandle userHandle) {
        // Asks the cloud for a login URL for the handle's account name, signed with the instance's
        // ssoKey property. With no handle it logs and returns null.
        if (userHandle != null) {
            Data data = CloudPlatformDataUtils.getAccountData(userHandle);
            String ssoKey = this.serviceInstanceConfiguration.getInstanceProperties().get("ssoKey").getValue();
            String url = cloudService.getLoginUrl(data.getAccountName(),
                    ssoKey, domainId);
            // Appends the user's time zone offset as a tz parameter. Using "&" relies on the URL
            // from cloudService already having a query string.
            url = url + "&tz=" + user.getTimeZoneOffset();
            return url;
        } else {
            this.logger.debug("Invalid UserHandle passed, returning null.");
            return null;
        }
    }

    /**
     * Gets the sSO params.
     * 
     * @param user
     *            the user
     * @param domainId
     *            the domain id
     * @param domainPath
     *            the domain path
     * @param userHandle
     *            the user handle
     * @return the sSO params
     */
    private String getSSOParams(User user, String domainId, String domainPath, UserHandle userHandle) {
        // Returns SSO parameters only when a handle exists and its stored cloud user id is not
        // blank. Otherwise it logs and returns null.
        Data data = CloudPlatformDataUtils.getAccountData(userHandle);
        if (userHandle != null && !data.getCloudStackUserId().trim().equals("")) {
            return cloudService.getSSOParams(data.getAccountName(), 
                                             this.serviceInstanceConfiguration.getInstanceProperties().get("ssoKey").getValue(), 
                                             domainId, domainPath);
        } else {
            this.logger.debug("Invalid UserHandle passed, returning null.");
            return null;
        }
    }

    /**
     * Maps each running VM in the tenant's domain from id to display name. A null list gives an
     * empty map, and VMs sharing an id keep only the last display name.
     */
    @Override
    public Map<String, String> listRunningVMs(Tenant tenant) {
        List<VM> vms = cloudService.listVirtualMachines(tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getHandle(), 
                                                        CloudManagementService.VMState.running);
        // A HashMap, so the iteration order of the returned entries is not the order the cloud
        // listed them in.
        Map<String, String> vmMap = new HashMap<String, String>();
        if (vms != null) {
            for (VM vm : vms) {
                vmMap.put(vm.getId(), vm.getDisplayName());
            }
        }
        return vmMap;
    }

    /**
     * Lists the tenant domain's VMs with a null state argument. The tenant needs a handle for this
     * instance.
     */
    @Override
    public List<VM> listVMs(Tenant tenant) {
        List<VM> vms = cloudService
                .listVirtualMachines(tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getHandle(), 
                                     null);
        return vms;

    }
    
    /**
     * Paged form of listVMs. page and perPage are passed through unchanged.
     */
    @Override
    public List<VM> listVMs(Tenant tenant, Integer page, Integer perPage) {
        return cloudService
                .listVirtualMachines(tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getHandle(), 
                                     null, page, perPage);
    }

    /**
     * Returns the cloud's list for one VM id. destroyVM uses it to check the VM's state.
     */
    @Override
    public List<VM> listVMById(String vmId) {
        List<VM> vms = cloudService.listVirtualMachineById(vmId);
        return vms;
    }
    
    @Override
    public List<VM> listVMById(String vmId, Integer page, Integer perPage){
        return cloudService.listVirtualMachineById(vmId, page, perPage);
    }

    @Override
    public List<IpAddress> listPublicIp() {
        List<IpAddress> ips = cloudService.listPublicIpAddresses();
        return ips;
    }
    
    @Override
    public List<IpAddress> listPublicIp(Integer page, Integer perPage) {
        return cloudService.listPublicIpAddresses(page, perPage);
    }

    @Override
    public List<Volume> listVolume() {
        List<Volume> volumes = cloudService.listVolumes();
        return volumes;
    }
    
    @Override
    public List<Volume> listVolume(Integer page, Integer perPage) {
        return cloudService.listVolumes(page, perPage);
    }

    /**
     * Returns the cloud's result for a job id such as those returned by stopVM, startVM or
     * destroyVM.
     */
    @Override
    public QueryAsyncJobResultResponse queryAsyncJobRes(String jobid) {
        QueryAsyncJobResultResponse result = cloudService.queryAsyncJobResult(jobid);
        return result;
    }

    /**
     * Fetches templates and then removes, in place, every template whose type equals "SYSTEM"
     * ignoring case. The list from cloudService must therefore support Iterator.remove.
     */
    @Override
    public List<VMTemplate> listVMTemplates(VMTemplateFilter filter, String zoneId, String templateId) {
        List<VMTemplate> vmTemplates = cloudService.listTemplates(filter, zoneId, templateId);
        
        // Filter out the system VMTemplates from list.
        Iterator<VMTemplate> vmTemplatesIterator = vmTemplates.iterator();
        // Iterator.remove is used instead of List.remove inside a for-each, which would throw
        // ConcurrentModificationException.
        while(vmTemplatesIterator.hasNext()){
            VMTemplate vmt = vmTemplatesIterator.next();
            if ("SYSTEM".compareToIgnoreCase(vmt.getTemplatetype()) == 0){
                vmTemplatesIterator.remove();
            }
        }
        
        return vmTemplates;
    }

    /**
     * Paged form with the same SYSTEM filter. It is applied after paging, so a page can hold fewer
     * than perPage entries.
     */
    @Override
    public List<VMTemplate> listVMTemplates(VMTemplateFilter filter, String zoneId, String templateId, Integer page,
            Integer perPage) {
        List<VMTemplate> vmTemplates = cloudService.listTemplates(filter, zoneId, templateId, page, perPage);
        
        // Filter out the system VMTemplates from list.
        Iterator<VMTemplate> vmTemplatesIterator = vmTemplates.iterator();
        while(vmTemplatesIterator.hasNext()){
            VMTemplate vmt = vmTemplatesIterator.next();
            if ("SYSTEM".compareToIgnoreCase(vmt.getTemplatetype()) == 0){
                vmTemplatesIterator.remove();
            }
        }
        
        return vmTemplates;
    }

    /**
     * Creates a network on behalf of the effective tenant. When tenantParam names a different
     * tenant, that tenant's owner becomes the acting user, so the network lands in that tenant's
     * domain under the owner's account.
     */
    @Override
    public Network createNetwork(User user, Tenant tenant,
                                 String tenantParam,
                                 String zoneId, String vpcId, String networkOfferingId, 
                                 String name, String displayText, String gateway, String netmask, String networkDomain, String vlan) {
        
        // tenantParam is a key for tenantService.get. A null tenantParam keeps the caller's own
        // tenant and user.
        Tenant effectiveTenant = tenant;
        if (tenantParam != null) {
            effectiveTenant = this.tenantService.get(tenantParam);
        }
        User effectiveUser = user;
        // Switching tenants also switches the user, because the account name must belong to the
        // target tenant's domain.
        if (!effectiveTenant.equals(tenant)) {
            effectiveUser = effectiveTenant.getOwner();
        }
        
        // A null effective user gives a null handle here.
        UserHandle userHandle = effectiveUser == null?null:this.userService.getUserHandleByServiceInstanceUuid(effectiveUser.getUuid(),
                                                                                                               serviceInstanceUuid);

       
       /* Require gateway and netmask only for virtual router */
       
        String gatewayValue = gateway;
        // Gateway and netmask are kept as given unless the offering check below clears them.
        String netmaskValue = netmask;
        // Outside a VPC, the offering's services decide whether gateway and netmask are sent. If
        // any service's first provider has a non-blank name other than VirtualRouter (ignoring
        // case), both become null and stay null. For example, services provided by VirtualRouter
        // and by some other provider clear them.
        if(!StringUtils.isNotBlank(vpcId)) {
            NetworkOffering networkOffering = cloudService.listNetworkOfferings(networkOfferingId,null).get(0);
            List<Service> services = networkOffering.getServices();
            for(Service service : services) {
                String providerName = service.getProviders().get(0).getName();
                if (StringUtils.isNotBlank(providerName)){
                    if(!providerName.equalsIgnoreCase("VirtualRouter")){
                        gatewayValue = null;
                        netmaskValue = null;
                    }
                }
            }
        }
        
        // Reads the account name from the effective user's data. The network is created under that
        // account in the effective tenant's domain.
        Data data = CloudPlatformDataUtils.getAccountData(this.userService.getUserHandleByServiceInstanceUuid(effectiveUser.getUuid(), 
                                                                                                              serviceInstanceUuid));
        
        
        return cloudService.createNetwork(data.getAccountName(), 
                                          tenantService.getTenantHandle(effectiveTenant.getUuid(), 
                                                                       serviceInstanceUuid).getHandle(), 
                                                                      zoneId, vpcId, networkOfferingId, name, displayText, 
                                                                      gatewayValue, netmaskValue, networkDomain, vlan, 
                                                                      userHandle);
    }

    /**
     * Picks the effective tenant and user the same way as createNetwork, then delegates to the
     * private deployVM in one transaction.
     */
    @Override
    @Transactional
    public AsyncJob deployVM(Tenant currentTenant, 
                             String tenantParam,
                             User user,
                             String serviceofferingid, 
                             String templateId, 
                             String zoneId, String displayname,
                             String name, String group, String hypervisor, String diskOfferingId, String keypair,
                             String diskSize, String keyboard, String subscriptionId, String networkIds, 
                             String securityGroupIds, String userData, String ipAddress, String ipToNetworkList) {
        
        // A non-null tenantParam loads another tenant. If it differs from currentTenant, that
        // tenant's owner deploys instead of the caller.
        Tenant effectiveTenant = currentTenant;
        if (tenantParam != null) {
            effectiveTenant = this.tenantService.get(tenantParam);
        }
        User effectiveUser = user;
        if (!effectiveTenant.equals(currentTenant)) {
            effectiveUser = effectiveTenant.getOwner();
        }
        
        return deployVM(effectiveTenant, effectiveUser, serviceofferingid, 
                        templateId, zoneId, displayname, name, group, hypervisor, 
                        diskOfferingId, networkIds, securityGroupIds, keypair, 
                        diskSize, keyboard, userData, ipAddress, ipToNetworkList);
    }
    
    
    /**
     * Deploy vm.
     * 
     * @param tenant
     *            the tenant
     * @param user
     *            the user
     * @param serviceofferingid
     *            the serviceofferingid
     * @param templateId
     *            the template id
     * @param zoneId
     *            the zone id
     * @param displayname
     *            the displayname
     * @param name
     *            the name
     * @param group
     *            the group
     * @param hypervisor
     *            the hypervisor
     * @return the async job
     */
    private AsyncJob deployVM(Tenant tenant, User user, String serviceofferingid, String templateId,
            String zoneId, String displayname, String name, String group, String hypervisor,
            String diskOfferingId, String networkIds, String securityGroupIds, String keypair,
            String diskSize, String keyboard, String userData, String ipAddress, String ipToNetworkList) {
        // Looks up the target zone by id. For a Basic zone the network ids are dropped before the
        // deploy call. An empty zone list leaves them as given.
        List<Zone> zones =  cloudService.listZones(null, zoneId, null);
        
        // Basic zones take no network ids
        if (!zones.isEmpty()) {
            if (zones.get(0).getNetworkType() == Zone.NetworkType.Basic) {
                networkIds = null;
            }
        }
 
        // The user's handle gives the account name and is passed on to deployVirtualMachine with
        // the request.
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                      this.serviceInstanceUuid);
        
        Data data = CloudPlatformDataUtils.getAccountData(userHandle);
        
        // userData is passed on base-64 encoded
        String userDataEncoded=null;
        
        // Null, empty or whitespace-only user data becomes null. Anything else is Base64-encoded
        // from the platform default charset; for example "hi" becomes "aGk=".
        if(!StringUtils.isBlank(userData)) {
            userDataEncoded = new String (org.apache.commons.codec.binary.Base64.encodeBase64(userData.getBytes()));
        } 
        
        // The VM goes into the tenant's domain under the user's account name. The returned
        // AsyncJob tracks the deployment.
        return cloudService.deployVirtualMachine(serviceofferingid, 
                                                 templateId, zoneId, networkIds, 
                                                 securityGroupIds, 
                                                 tenantService.getTenantHandle(tenant.getUuid(), 
                                                                              this.serviceInstanceUuid).getHandle(), 
                                                 data.getAccountName(), displayname, 
                                                 name, group, hypervisor, diskOfferingId,
                                                 keypair, diskSize, keyboard, 
                                                 userHandle, userDataEncoded, 
                                                 ipAddress, ipToNetworkList);
    }

    /**
     * Creates a volume under the user's account in the tenant's domain, passing the user's handle
     * and the requested size on to cloudService.
     */
    @Override
    public AsyncJob createVolume(User user, Tenant tenant, String name, String diskOfferingId, String zoneId, Integer diskSize)
            throws CloudServiceException {
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                      this.serviceInstanceUuid);
        Data data = CloudPlatformDataUtils.getAccountData(userHandle);
        AsyncJob result = cloudService.createVolume(name, data.getAccountName(), diskOfferingId, 
                                                    tenantService.getTenantHandle(tenant.getUuid(), 
                                                                                  this.serviceInstanceUuid).getHandle(), 
                                                    zoneId, userHandle, diskSize);
        return result;
    }
    
    /**
     * Returns the cloud job id for the stop. queryAsyncJobRes can follow its progress.
     */
    @Override
    public String stopVM(String vmId) {
        String jobId = cloudService.stopVirtualMachine(vmId);
        return jobId;
    }

    @Override
    public String startVM(String vmId) {
        String jobId = cloudService.startVirtualMachine(vmId);
        return jobId;
    }

    @Override
    public String rebootVM(String vmId) {
        String jobId = cloudService.rebootVirtualMachine(vmId);
        return jobId;
    }

    /**
     * Refuses to destroy a VM whose first listed state equals "starting" ignoring case, and throws
     * CloudServiceException with the message resolved for a null locale. A VM that is not listed
     * is still passed to destroyVirtualMachine.
     */
    @Override
    public String destroyVM(String vmId) {
       List<VM> vms =  listVMById(vmId);
        if(vms != null && vms.size()>0) {
            if(vms.get(0).getState().equalsIgnoreCase(CloudManagementService.VMState.starting.toString())) {
                throw new CloudServiceException(this.messageSource.getMessage("error.message.terminate.subscription.failed.vm.starting", null, null));
            }
        }
        String jobId = cloudService.destroyVirtualMachine(vmId);
        return jobId;
    }

    /**
     * Sends the given fields to updateVirtualMachine and returns the updated VM.
     */
    @Override
    public VM updateVM(String id, String displayname, String group, Boolean haenable, String ostypeid) {
        VM virtualmachine = cloudService.updateVirtualMachine(id, displayname, group, haenable, ostypeid);
        return virtualmachine;
    }

    @Override
    public String attachIsoToVM(String id, String virtualmachineid) {
        String jobId = cloudService.attachIso(id, virtualmachineid);
        return jobId;
    }

    @Override
    public String detachIsoFromVM(String virtualmachineid) {
        String jobId = cloudService.detachIso(virtualmachineid);
        return jobId;
    }

    @Override
    public String resetPasswordForVM(String id) {
        String jobId = cloudService.resetPasswordForVirtualMachine(id);
        return jobId;
    }

    @Override
    public VM changeServiceForVM(String virtualMachineId, String serviceOfferingId) {
        return this.cloudService.changeServiceForVirtualMachine(virtualMachineId,
                serviceOfferingId);
    }

    /**
     * Delete cloud account.
     * 
     * @param account
     *            the user handle of the account
     */
    private void deleteCloudAccount(UserHandle account) {
        // Removes the entire cloud account named by the handle's stored account id. This requires
        // a handle with a non-null id and a non-blank account id. For a user created on the shared
        // path, that id is the tenant owner's account.
        Data data = CloudPlatformDataUtils.getAccountData(account);
        if (account != null && account.getId() != null
                && !(data.getCloudStackAccountId() == null
                        || data.getCloudStackAccountId().trim().equals(""))) {
            cloudService.removeAccount(data.getCloudStackAccountId());
        }
    }

    /**
     * Lists networks for the user's account name in the tenant's domain. When the user has no
     * handle or its account id is blank, it returns null, not an empty list.
     */
    @Override
    public List<Network> listNetworks(Tenant tenant, User user) {
        UserHandle account = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                   serviceInstanceUuid);
        List<Network> networks = null;
        Data data = CloudPlatformDataUtils.getAccountData(account);
        // The trimmed check treats an account id of only spaces as absent, the same as in the
        // other three listNetworks forms.
        if (account != null && data.getCloudStackAccountId() != null
                && !data.getCloudStackAccountId().trim().equals("")) {
            networks = cloudService.listNetworks(data.getAccountName(),
                                                 tenantService.getTenantHandle(tenant.getUuid(), 
                                                                               this.serviceInstanceUuid).getHandle(),
                                                                               null);
        }
        return networks;
    }
   
    /**
     * Paged form with the same null-return rule. The two null arguments fill filter slots that
     * this form does not use.
     */
    @Override
    public List<Network> listNetworks(Tenant tenant, User user, Integer page, Integer perPage) {
        UserHandle account = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                   serviceInstanceUuid);
        List<Network> networks = null;
        Data data = CloudPlatformDataUtils.getAccountData(account);
        if (account != null && data.getCloudStackAccountId() != null
                && !data.getCloudStackAccountId().trim().equals("")) {
            networks = cloudService.listNetworks(data.getAccountName(),
                                                 tenantService.getTenantHandle(tenant.getUuid(), 
                                                                               this.serviceInstanceUuid).getHandle(),
                                                                               null, null, null, page, perPage);
        }
        return networks;
    }
    
    /**
     * Same as the first form, with the cloud's type filter passed through.
     */
    @Override
    public List<Network> listNetworks(Tenant tenant, User user, String type) {
        UserHandle account = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                   serviceInstanceUuid);
        List<Network> networks = null;
        Data data = CloudPlatformDataUtils.getAccountData(account);
        if (account != null && data.getCloudStackAccountId() != null
                && !data.getCloudStackAccountId().trim().equals("")) {
            networks = cloudService.listNetworks(data.getAccountName(),
                                                 tenantService.getTenantHandle(tenant.getUuid(), 
                                                                               this.serviceInstanceUuid).getHandle(),
                                                                               type);
        }
        return networks;
    }
   
    @Override
    public List<Network> listNetworks(Tenant tenant, User user, String type, Integer page, Integer perPage) {
        UserHandle account = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                   serviceInstanceUuid);
        List<Network> networks = null;
        Data data = CloudPlatformDataUtils.getAccountData(account);
        if (account != null && data.getCloudStackAccountId() != null
                && !data.getCloudStackAccountId().trim().equals("")) {
            networks = cloudService.listNetworks(data.getAccountName(),
                                                 tenantService.getTenantHandle(tenant.getUuid(), 
                                                                               this.serviceInstanceUuid).getHandle(),
                                                                               type, null, null, page, perPage);
        }
        return networks;
    }
   

    /**
     * Returns the cloud's network offerings unchanged.
     */
    @Override
    public List<NetworkOffering> listNetworkOfferings() {
        return cloudService.listNetworkOfferings();
    }

    @Override
    public List<ServiceOffering> listServiceOfferings() {
        return cloudService.listServiceOfferings();
    }
    
    @Override
    public List<ServiceOffering> listServiceOfferings(Integer page, Integer perPage) {
        return cloudService.listServiceOfferings(page, perPage);
    }

    @Override
    public List<ServiceOffering> listServiceOfferings(String virtualmachineid) {
        return cloudService.listServiceOfferings(virtualmachineid);
    }
    
    @Override
    public List<ServiceOffering> listServiceOfferings(String virtualmachineid, Integer page, Integer perPage) {
        return cloudService.listServiceOfferings(virtualmachineid, page, perPage);
    }

    @Override
    public List<DiskOffering> listDiskOfferings() {
        return cloudService.listDiskOfferings();
    }
    
    @Override
    public List<DiskOffering> listDiskOfferings(String diskOfferingId, Integer page, Integer perPage) {
        return cloudService.listDiskOfferings(diskOfferingId, page, perPage);
    }

    /**
     * Flattens zone objects into field-name/value maps with CloudDTOFieldExtractor.
     */
    @Override
    public List<Map<String, String>> listZones() {
        List<Zone> zones = cloudService.listZones();
        return CloudDTOFieldExtractor.createCloudDTOList(zones);
    }
    
    @Override
    public List<Map<String, String>> listZones(Integer page, Integer perPage) {
        List<Zone> zones = cloudService.listZones(page, perPage);
        return CloudDTOFieldExtractor.createCloudDTOList(zones);
    }
        

    /**
     * Unpaged and unbounded; it ends with the same login-event filtering as the full form.
     */
    @Override
    public List<Event> listEvents() throws CloudServiceException {
       return this.listEvents(null, null);
    }

    @Override
    public List<Event> listEvents(Integer page, Integer perPage)
            throws CloudServiceException {
        return this.listEvents(page, perPage, null, null);
    }
    
    /**
     * Formats each bound as "yyyy-MM-dd HH:mm:ss" in the JVM default time zone. A null date leaves
     * that bound unset. Login events are removed from the result.
     */
    @Override
    public List<Event> listEvents(Integer page, Integer perPage, Date startDate, Date endDate)
            throws CloudServiceException {

        String fmtStartDate = null;

        if (startDate != null){
            // A new SimpleDateFormat is made for each bound, because SimpleDateFormat instances
            // are not thread-safe and this service may be called concurrently.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fmtStartDate = sdf.format(startDate);
        }
        
        String fmtEndDate = null;
        if (endDate != null){
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            fmtEndDate = sdf.format(endDate);
        }
        List<Event> events = cloudService.listEvents(page, perPage, fmtStartDate, fmtEndDate);
        return filterEvents(events);
    }

    /**
     * Returns a new list, so the cloud's list is never changed. A null input gives an empty list.
     */
    private List<Event> filterEvents(List<Event> rawEvents) {
        List<Event> filteredEvents = new ArrayList<Event>();
        
        //nothing to return
        if(rawEvents==null)
            return filteredEvents;
        
        //Filter out login events.
        for(Event rawEvent:rawEvents) {
            // The match is exact and case-sensitive: only the type "USER.LOGIN" is dropped.
            if("USER.LOGIN".equals(rawEvent.getType()))
                continue;
            filteredEvents.add(rawEvent);
        }
           
        return filteredEvents;
    }

    @Override
    public List<Map<String, String>> listZones(String domainId, String zoneId, Boolean available) {
        return this.listZones(domainId, zoneId, available, null, null);
    }
    
    /**
     * Passes domain, zone, availability and paging through, then flattens the zones into maps.
     */
    @Override
    public List<Map<String, String>> listZones(String domainId, String zoneId, Boolean available, Integer page, Integer perPage) {
        List<Zone> zones = cloudService.listZones(domainId, zoneId, available, page, perPage);
        return CloudDTOFieldExtractor.createCloudDTOList(zones);
    }

    /**
     * Flattens the hypervisors into maps. listHypervisorObjects returns the same data as objects.
     */
    @Override
    public List<Map<String, String>> listHypervisors(String zoneId) {
        List<Hypervisor> hypervisors = listHypervisorObjects(zoneId);
        return CloudDTOFieldExtractor.createCloudDTOList(hypervisors);
    }

    @Override
    public List<Hypervisor> listHypervisorObjects(String zoneId) {
        return cloudService.listHypervisors(zoneId);
    }
    
    /**
     * Orders dates ascending using Date.compareTo. A null argument throws NullPointerException.
     */
    class DateCompare implements Comparator<Date> {
        
        @Override
        public int compare(Date arg0, Date arg1) {
            return arg0.compareTo(arg1);
        }
    }

    /**
     * Passes account, domain and zone filters straight to cloudService.
     */
    @Override
    public List<Pod> listPods(String accountName, String domainId, String zoneId) {
        return cloudService.listPods(accountName, domainId, zoneId);
    }
    
    @Override
    public List<Pod> listPods(String accountName, String domainId, String zoneId, Integer page, Integer perPage){
        return cloudService.listPods(accountName, domainId, zoneId, page, perPage);
    }

    /**
     * Passes host, pod, zone and type filters straight to cloudService.
     */
    @Override
    public List<Capacity> listCapacity(String hostId, String podId, String zoneId, String type) {
        return cloudService.listCapacity(hostId, podId, zoneId, type);
    }
    
    @Override
    public List<Capacity> listCapacity(String hostId, String podId, String zoneId, String type, Integer page, Integer perPage){
        return cloudService.listCapacity(hostId, podId, zoneId, type, page, perPage);
    }

    /**
     * Creates an admin-type account in domain id "1". Its cloud username is the portal username
     * plus "@" plus the instance UUID; for example, user "ops" on instance "abc" becomes
     * "ops@abc".
     */
    @Override
    @Transactional 
    public void createAdminAccount(User user) {
        // The suffix keeps cloud usernames separate when the same portal user is set up on more
        // than one instance.
        UserHandle userHandle = createCloudAccount(user, "1", this.ADMINTYPE,
                user.getUsername() + this.serviceProviderUserAndChannelNameSeprator + this.serviceInstanceUuid);
        // Sets the instance UUID on the handle again, although the UserHandle constructor in
        // createCloudAccount already received it.
        userHandle.setServiceInstanceUuid(this.serviceInstanceUuid);
        user.addHandle(userHandle);
       
    }

    /**
     * Lists the virtual machines.
     * 
     * @param domainId
     *            domain id for the user
     * @param account
     *            the account name
     * @param state
     *            the virtual machine state
     * @return the virtual machines
     */
    @Override
    public List<VM> listVirtualMachines(String domainId, String account, CloudManagementService.VMState state) throws CloudServiceException {
        // Lists VMs filtered by domain, account and state, passed through unchanged.
        return cloudService.listVirtualMachines(domainId, account, state);
    }

    @Override
    public List<VM> listVirtualMachines(String domainId, String account, CloudManagementService.VMState state, Integer page, Integer perPage)
            throws CloudServiceException {
        return cloudService.listVirtualMachines(domainId, account, state, page, perPage);
    }

    @Override
    public void beforeCreateNetwork(Tenant tenant, String tenantParam,
                                    User user, 
                                    Boolean billingInfoRequired, 
                                    Boolean createCloudAccount)
            throws CloudServiceException {
        
        if (createCloudAccount) return;
    }

    /**
     * Called after a vm was deployed.
     * 
     * @param userTenant
     *            the user tenant
     * @param user
     *            the user
     * @param subscriptionId
     *            the subscription id
     * @param serviceofferingid
     *            the serviceofferingid
     * @param jobId
     *            the job id
     * @param vmId
     *            the vm id
     * @param response
     *            the response
     */
    @Override
    @Transactional  
    public void afterDeployVM(Tenant userTenant, User user,
                              String subscriptionId, 
                              String serviceofferingid, String jobId,
                              String vmId, String response)
            throws CloudServiceException {
    }

    /**
     * Stops all running vms of the tenant.
     * 
     * @param tenant
     *            the tenant
     */
    @Override
    public void stopAllVM(Tenant tenant) {
        // Sends a stop request for every VM listed as running in the tenant's domain. Job ids are
        // discarded, so this returns before the VMs have stopped.
        List<VM> vms = cloudService.listVirtualMachines(tenantService.getTenantHandle(tenant.getUuid(), 
                                                                                      this.serviceInstanceUuid).getHandle(), 
                                                                                      CloudManagementService.VMState.running);
        if (vms != null) {
            // An exception from one stop ends the loop, and later VMs are not stopped.
            for (VM vm : vms) {
                cloudService.stopVirtualMachine(vm.getId());
            }
        }
    }

    /**
     * After recover vm.
     * 
     * @param userTenant
     *            the user tenant
     * @param user
     *            the user
     * @param oldSubscription
     *            the old subscription
     * @param serviceofferingid
     *            the serviceofferingid
     * @param vmInstanceId
     *            the vm instance id
     */
    @Override
    public void afterRecoverVM(Tenant userTenant, User user,
                               Subscription oldSubscription, String serviceofferingid,
                               String vmInstanceId) throws CloudServiceException {
    }

   
    /**
     * Builds a map from resource type code to its max. When the account argument is null, the
     * limits are read at domain level. Several entries with the same type code keep the last max.
     */
    @Override
    public Map<String, String> listDomainResourceLimits(String domainId, String resourceType) {
        List<ResourceLimit> resLimits = this.cloudService.listResourceLimits(domainId, null, resourceType);
        Map<String, String> resLimitMap = new HashMap<String, String>();

        // The keys are codes such as "0" or "2", which mapAccountUserControls turns into control
        // names.
        for (ResourceLimit rs : resLimits) {
            resLimitMap.put(rs.getResourceType(), rs.getMax());
        }

        return resLimitMap;
    }

    /**
     * List resource limits of user.
     * 
     * @param domainId
     *            domain id
     * @param account
     *            the account
     * @param resourceType
     *            resource type 0 -> VM, 1 -> Public IP, 2->volume,
     *            3->snapshot,4->template Supported types are 0, 1, 2, 3, 4
     * @return the resource limit
     * */
    @Override
    public Map<String, String> listUserResourceLimits(String domainId, String account, String resourceType) {
        List<ResourceLimit> resLimits = this.cloudService.listResourceLimits(domainId, account, resourceType);
        Map<String, String> resLimitMap = new HashMap<String, String>();

        for (ResourceLimit rs : resLimits) {
            resLimitMap.put(rs.getResourceType(), rs.getMax());
        }
        return resLimitMap;
    }

    /**
     * Sets one domain-level limit and passes a null account. Errors are logged and not rethrown,
     * so one failing type does not stop updateDomainResourceLimits from setting the others.
     */
    private void setResLimit(String resType, String Account, String domainId, Long limit) {
        try {
            this.cloudService.updateResourceLimit(resType, null, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating " + resType + " limit", e);
        }
    }
    
    /**
     * Each null argument leaves that limit unchanged. Non-null ones are applied in the order VM,
     * IP, volume, snapshot, template.
     */
    @Override
    public void updateDomainResourceLimits(String domainId, Long vmlimit, Long iplimit, Long volumelimit, Long snapshotlimit, Long templatelimit) {
        // Update VM resource limit
        if (vmlimit != null) {
            setResLimit(Resource_Limit_Types.VM_LIMIT.getResourceType(), null, domainId, vmlimit);
        }

        // Update IP resource limit
        if (iplimit != null) {
            setResLimit(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType(), null, domainId, iplimit);
        }

        // Update Volume resource limit.
        if (volumelimit != null) {
            setResLimit(Resource_Limit_Types.VOLUME_LIMIT.getResourceType(), null, domainId, volumelimit);
        }

        // Update Snapshot resource limit.
        if (snapshotlimit != null) {
            setResLimit(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType(), null, domainId, snapshotlimit);
        }

        // Update Template resource limit.
        if (templatelimit != null) {
            setResLimit(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType(), null, domainId, templatelimit);
        }
    }

    /**
     * Sets the cloud API credentials (apiKey and secretKey) on the user's handle, registering new keys
     * when the cloud user has none yet.
     * 
     * @param user
     *            the user
     * @return the user handle holding the API credentials
     * @throws CloudServiceException
     *             if the user has no cloud account
     */
    @Override
    @Transactional
    public UserHandle getCloudApiKey(User user) throws CloudServiceException {
        // Makes sure the user's handle carries API credentials, reusing the cloud user's existing
        // keys when it has any.
        UserHandle userHandle = user == null?null:this.userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                                      this.serviceInstanceUuid);

        if (userHandle == null) {
            // A user with no handle for this instance cannot get keys, and the caller gets an
            // exception instead of null.
            throw new CloudServiceException("user " + user.getUsername() + " doesn't have cloud account yet");
        }
        Tenant tenant = user.getTenant();
        Data data = CloudPlatformDataUtils.getAccountData(userHandle);
        // Looks up the cloud user by the id stored in the handle's data. An empty list is treated
        // the same as a user with no keys.
        List<com.pelvaro.cloudplatform.model.User> usersList =cloudService.listUsers(data.getCloudStackUserId(), null, null, null);
       //the user's own cloud id, so get the 0th element
        com.pelvaro.cloudplatform.model.User vmopsUser = usersList.isEmpty() ? null : usersList.get(0);
        
        // Registers new keys when no cloud user is found or it has no API key. Registering changes
        // the cloud user's keys, so they are fetched this way only when none exist.
        if (vmopsUser == null || vmopsUser.getApiKey() == null) {
            RegisterResponse response = cloudService.registerUser(data.getCloudStackUserId());
            Map<String, String> apiCredentialMap = new LinkedHashMap<String, String>();
            apiCredentialMap.put(this.API_KEY, response.getUserkeys().getApiKey());
            apiCredentialMap.put(this.SECRET_KEY, response.getUserkeys().getSecretKey());
            userHandle.setApiCredentials(apiCredentialMap);
        } else {
            // The existing keys are copied in apiKey then secretKey order, the same layout as
            // createCloudAccount.
            Map<String, String> apiCredentialMap = new LinkedHashMap<String, String>();
            apiCredentialMap.put(this.API_KEY, vmopsUser.getApiKey());
            apiCredentialMap.put(this.SECRET_KEY, vmopsUser.getSecretKey());
            userHandle.setApiCredentials(apiCredentialMap);
        }
        // The credentials are only set on the handle. Any saving depends on the surrounding
        // transaction and the caller.
        return userHandle;
    }

    /**
     * List capabilities provided by the cloud.
     * 
     * @return the capability object
     */
    @Override
    public Capability listCapabilities() {
        // Gives the cloud's capabilities. listVPCs reads the cloud version from them.
        return cloudService.listCapabilities();
    }

    /**
     * List configuration provided by the cloud.
     * 
     * @return the configuration list
     */
    @Override
    public List<Configuration> listConfigurations(String name) {
        return cloudService.listConfigurations(name);
    }

    /**
     * Checks if is cloud stack 22 x.
     * 
     * @param cloudStackVersion
     *            the cloud stack version
     * @return true, if is cloud stack 22 x
     */
    @Override
    public boolean isCloudStack22X(String cloudStackVersion) {
        String whitelist = new String("[2][.][2][.][1-9][0-9][.].*");
        String blaclist = new String("[2][.][2][.]([0-9]|[1][0-2])[.].*");
        // String.matches must match the whole string, which is why both patterns end with ".*" for
        // any build suffix.
        if (cloudStackVersion.matches(whitelist)) {
            if (cloudStackVersion.matches(blaclist)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if is cloud stack acton or above.
     * 
     * @param cloudStackVersion
     *            the cloud stack version
     * @return true, if is cloud stack acton or above
     */
    @Override
    public boolean isCloudStackActonOrAbove(String cloudStackVersion) {
        String whitelist = new String("([3-9]|[1-9][0-9])[.]([0-9]|[1-9][0-9])[.]([0-9]|[1-9][0-9]).*");
        String blacklist = new String("[3][.][0][.][0][.].*");
        if (cloudStackVersion.matches(whitelist)) {
            if (cloudStackVersion.matches(blacklist)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if is cloud stack burbank or above.
     * 
     * @param cloudStackVersion
     *            the cloud stack version
     * @return true, if is cloud stack burbank or above
     */
    @Override
    public boolean isCloudStackBurbankOrAbove(String cloudStackVersion) {

        //3.0.[0-4].x -> (blacklisted)
        //3.0.[5-9].x -> (allowed)
        //3.[1-9].x.x -> (allowed)

        String whitelist = new String("([3-9]|[1-9][0-9])[.]([0-9]|[1-9][0-9])[.]([0-9]|[1-9][0-9]).*");
        String blacklist = new String("[3][.][0][.][0-4][.].*");
        if (cloudStackVersion.matches(whitelist)) {
            if (cloudStackVersion.matches(blacklist)) {
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Restores a virtual machine.
     * 
     * @param vmId
     *            id of the virtual machine to restore
     * 
     * @return the job id
     */
    @Override
    public String restoreVM(String vmId) {
        // Returns the cloud job id for the restore.
        String jobId = cloudService.restoreVirtualMachine(vmId);
        return jobId;
    }

    /**
     * Checks if the user has the specified authority
     * 
     * @param user
     *            User.
     * @param authority
     *            the authority.
     * @return Boolean.
     * */
    protected boolean userHasPrivilegeOf(final User user, final String authority) {
        // Compares authority strings exactly and case-sensitively. The first match returns true,
        // and a user with no authorities gives false.
        for (GrantedAuthority auth : user.getAuthorities()) {
            if (auth.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    protected boolean userHasAccountAdminPrivilege(final User user) {
        // Checks for the exact authority string "ROLE_ACCOUNT_ADMIN".
        return userHasPrivilegeOf(user, "ROLE_ACCOUNT_ADMIN");
    }
    
    /**
     * Checks if this user is the owner of the tenant.
     * 
     * @param user
     *            User.
     * @return Boolean.
     * */    
    protected boolean userIsTheTenantOwner(User user) {
        // Uses User.equals against the tenant's owner. A tenant with no owner gives false, and the
        // user must belong to a tenant.
        return user.equals(user.getTenant().getOwner());
    }
    /**
     * Inits the cloud service.
     */
    private void initializedCloudService() {
        // Reads the instance's apiKey and secretKey properties. Both must be configured, or
        // get(...).getValue() throws.
        String adminKey = this.serviceInstanceConfiguration.getInstanceProperties().get("apiKey").getValue();
        String secretKey = this.serviceInstanceConfiguration.getInstanceProperties().get("secretKey").getValue();
        
        // Gets the root system user and its handle for this instance. A handle is created only
        // when none exists, so an existing root handle keeps its old keys.
        User rootUser = this.userService.getSystemUser(UserService.Handle.ROOT);
        UserHandle userHandle = rootUser == null?null:
                                  this.userService.getUserHandleByServiceInstanceUuid(rootUser.getUuid(), this.serviceInstanceUuid);
        // The new root handle uses fixed Data values and handle id "1" for both the user and its
        // tenant.
        if (userHandle==null) {
            Data data = new Data("2", "2", "1", "admin");
            JSONObject dataJson = JSONObject.fromObject(data);
            Map<String, String> apiCredentialMap = new LinkedHashMap<String, String>();
            apiCredentialMap.put(this.API_KEY, adminKey);
            apiCredentialMap.put(this.SECRET_KEY, secretKey);
            userHandle = new UserHandle(rootUser, this.serviceInstanceUuid, apiCredentialMap, dataJson.toString());
            userHandle.setHandle("1");
            
            // The root tenant also gets a handle with the same admin credentials, attached in
            // memory only.
            TenantHandle tenantHandle = new TenantHandle(rootUser.getTenant(), this.serviceInstanceUuid, apiCredentialMap);
            tenantHandle.setHandle("1");
            rootUser.getTenant().addHandle(tenantHandle);
            
            rootUser.addHandle(userHandle);
        }
        // Runs every time, whether or not a handle was added.
        this.userService.updateInternalUser(rootUser);
    }
    
    private void setPortalAsCurrentUser() {
        // Authenticates as the portal system user with that user's authorities and no credentials.
        // The service calls below then run with the portal's rights.
        User portal = this.userService.getSystemUser(UserService.Handle.PORTAL);
        Authentication auth = new UsernamePasswordAuthenticationToken(portal, null, portal.getAuthorities());
        SecurityContextHolder.getContext().setAuthentication(auth);
    }
    
    private void unsetPortalAsCurrentUser() {
        // Clears the authentication again, leaving the context empty as it was before
        // setPortalAsCurrentUser.
        SecurityContextHolder.getContext().setAuthentication(null);
    }
    
    @Override
    public void initializeCloudService() {
        // Any exception is logged and swallowed, so startup continues even if the root handle
        // could not be prepared.
        try {
            boolean isServerStartup = false;
            // When no authentication is present, the call is treated as server startup and runs as
            // the portal. A caller that is already authenticated keeps its own identity.
            if (SecurityContextHolder.getContext().getAuthentication() == null) {
                isServerStartup = true;
                setPortalAsCurrentUser();
            }
            
            initializedCloudService();
            
            // Only clears the context that this method set up, so an existing caller's
            // authentication is left alone.
            if (isServerStartup) {
                unsetPortalAsCurrentUser();
            }
        } catch (Exception e) {
            logger.error(" initializedCloudService cloudstack may not work", e);  
        }
    }
    
    @Override
    public List<Map<String, String>> listDomains() {
        // Flattens the cloud's domains into field-name/value maps.
        List<Domain> domains = cloudService.listDomains();
        return CloudDTOFieldExtractor.createCloudDTOList(domains);
    }

    @Override
    public List<VPC> listVPCs() {
        // All null arguments: no id, listAll, zone or paging filter.
        return this.listVPCs(null, null, null, null, null);
    }

    @Override
    public List<VPC> listVPCs(String vpcId, Boolean listAll, String zoneId, Integer page, Integer perPage) {
        // VPCs need CloudStack Burbank or above; otherwise return an empty list.
        if (!isCloudStackBurbankOrAbove(this.listCapabilities().getCloudstackversion())){
            // Versions below the Burbank threshold give an empty list without calling listVPCs.
            // Each call fetches capabilities again to read the version.
            return new ArrayList<VPC>();
        }
        
        return cloudService.listVPCs(vpcId, listAll, zoneId, page, perPage);
    }

    @Override
    public Map<String, String> getAccountControls(Tenant tenant, String resourceType) {
        // Combines the domain-level limits from the cloud with two settings from the tenant
        // handle's JSON data. It requires a tenant handle for this instance.
        logger.info("getAccountControls for tenant ) " + tenant.getAccountId());
        
        // A null resource type asks for every limit type in the tenant's domain, which then get
        // perAccount names.
        Map<String, String> limitMap = listDomainResourceLimits(this.tenantService.getTenantHandle(tenant.getUuid(), 
                                                                                                   this.serviceInstanceUuid).getHandle(), 
                                                                null); 
        Map<String,String> accountControlsMap = mapAccountUserControls(true, limitMap);
        //retrieving the data JSON string of the tenant
        String tenantDataJsonStr = this.tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getData();

        // With empty or null data, neither defaultNetworkOffering nor sharedAccount is added to
        // the result.
        if (StringUtils.isNotEmpty(tenantDataJsonStr)) {
            JSONObject tenantDataJsonObj = (JSONObject) JSONSerializer.toJSON(tenantDataJsonStr);

            String defaultNetworkOffering = null;
            
            try {
                logger.trace("Obtaining default network offering defined for tenant");
                // getString throws JSONException for a missing key. The catch turns a missing
                // default network offering into "".
                defaultNetworkOffering = tenantDataJsonObj.getString(CCPControlNames.defaultNetworkOffering.name());
                accountControlsMap.put(CCPControlNames.defaultNetworkOffering.name(), defaultNetworkOffering);
            } catch (JSONException je) {
                logger.trace("No default network offering defined for tenant. Renturning blank");
                accountControlsMap.put(CCPControlNames.defaultNetworkOffering.name(), "");
            }
            
            String isSharedAccount = null;
            try {
                logger.trace("Obtaining sharedaccount defined for tenant");
                // A missing sharedAccount key is left out of the result instead of being set to a
                // default.
                isSharedAccount = tenantDataJsonObj.getString(CCPControlNames.sharedAccount.name());
                accountControlsMap.put(CCPControlNames.sharedAccount.name(), isSharedAccount);
            } catch (JSONException je) {
                logger.trace("No sharedaccount defined for tenant");
            }
        } 
        return accountControlsMap;
    }
    
    /**
     * Copies only the limit codes present in limitMap, renamed to perAccount names when isTenant
     * is true and perUser names otherwise. For example, {"0":"20","2":"-1"} with isTenant true
     * gives {perAccountVmCount=20, perAccountVolumeCount=-1}.
     */
    private Map<String, String> mapAccountUserControls(boolean isTenant, Map<String,String> limitMap){
        // create map containing no of resources limit values corresponding to the cloudstack queried values.
        Map<String, String> mapResourceLimits = new HashMap<String,String>();
        
        // Codes other than the five in Resource_Limit_Types are dropped.
        if(isTenant) {
            if(limitMap.get(Resource_Limit_Types.VM_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perAccountVmCount.name(), limitMap.get(Resource_Limit_Types.VM_LIMIT.getResourceType()));
            
            if(limitMap.get(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perAccountPublicIPCount.name(), limitMap.get(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType()));
            
            if(limitMap.get(Resource_Limit_Types.VOLUME_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perAccountVolumeCount.name(), limitMap.get(Resource_Limit_Types.VOLUME_LIMIT.getResourceType()));
            
            if(limitMap.get(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perAccountSnapshotCount.name(), limitMap.get(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType()));
            if(limitMap.get(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perAccountTemplateCount.name(), limitMap.get(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType()));
        } else {
            if(limitMap.get(Resource_Limit_Types.VM_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perUserVmCount.name(), limitMap.get(Resource_Limit_Types.VM_LIMIT.getResourceType()));
            
            if(limitMap.get(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perUserPublicIPCount.name(), limitMap.get(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType()));
            
            if(limitMap.get(Resource_Limit_Types.VOLUME_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perUserVolumeCount.name(), limitMap.get(Resource_Limit_Types.VOLUME_LIMIT.getResourceType()));
            
            if(limitMap.get(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perUserSnapshotCount.name(), limitMap.get(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType()));
            if(limitMap.get(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType())!=null)
            mapResourceLimits.put(CCPControlNames.perUserTemplateCount.name(), limitMap.get(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType()));
        }
        // The debug line prints the finished map for both the tenant and the user case.
        logger.debug("getAccount/UserControls: " + mapResourceLimits);
        return mapResourceLimits;
    }
    
    @Override
    public Map<String, String> getUserControls(User user, String resourceType) {
        // Reads account-level limits using the domain id and account name stored in the user's own
        // data, then renames them with perUser names.
        UserHandle account = user == null?null:userService.getUserHandleByServiceInstanceUuid(user.getUuid(), 
                                                                                              this.serviceInstanceUuid);
        Data data = CloudPlatformDataUtils.getAccountData(account);
    
        logger.info("getUserControls for user: " + data.getCloudStackDomainId());
        // A null resource type asks for every limit type for that account.
        Map<String, String> limitMap = listUserResourceLimits(data.getCloudStackDomainId(), 
                                                              data.getAccountName(), 
                                                              null);
        
        return mapAccountUserControls(false, limitMap);
    }
    
    @Override
    public void setUserControls(User user, Map<String, String> controls){
        // Updates five account-level limits for the user, each in its own try so one failure does
        // not block the rest.
        UserHandle account = user == null?null:userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                              this.serviceInstanceUuid);
        Data data = CloudPlatformDataUtils.getAccountData(account);
        
        String domainId = data.getCloudStackDomainId();
        String accountId = data.getAccountName();
        
        Map<String, String> currentControls = null;
        Map<String, String> proposedControls = null;
        
        // With no controls given, the configured controls for the account type become the proposed
        // values and there are no current values. getConvertedLimits then uses them as they are.
        if (controls == null){
            // no controls given: apply the configured controls for the account type
            proposedControls= this.serviceInstanceConfigurerService.getConfiguration(user.getTenant().getAccountType(), 
                                                                                     this.serviceInstanceUuid);
        } else {
            // With explicit controls, the current limits are read first so getConvertedLimits can
            // compare against them.
            currentControls = getUserControls(user, null); 
            proposedControls = controls;
        }
    
        // Each key goes through getConvertedLimits before the update. This call sits outside the
        // try, so its exceptions reach the caller.
        Long limit = getConvertedLimits(CCPControlNames.perUserVmCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.VM_LIMIT.getResourceType(), accountId, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perUserPublicIPCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType(), accountId, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perUserVolumeCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.VOLUME_LIMIT.getResourceType(), accountId, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perUserSnapshotCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType(), accountId, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perUserTemplateCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType(), accountId, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
    }

    /**
     * Chooses the limit to apply for one control key from the current and proposed maps.
     */
    private long getConvertedLimits(String key,
                                    Map<String, String> current,
                                    Map<String, String> proposed){
        Long limit = null;

        
        // without current controls the proposed limit is used as is
        if (current == null && proposed != null){
            // Without current values the proposed value is parsed as it is. The proposed map must
            // then contain the key, since Long.parseLong(null) throws NumberFormatException.
            return Long.parseLong(proposed.get(key));
        }
        
        // A missing value on either side becomes -1.
        Long currentLimit = current != null && current.get(key) != null? Long.parseLong(current.get(key)) : new Long(-1);
        Long targetLimit = proposed != null && proposed.get(key) != null? Long.parseLong(proposed.get(key)) : new Long(-1);
        // When both are set, the larger wins, so this step never lowers a limit. For example,
        // current 10 and proposed 25 give 25; current 10 and proposed 5 give 10.
        if (-1 != targetLimit && -1 != currentLimit) {
            limit =  targetLimit >= currentLimit? targetLimit : currentLimit;
        } else {
            // If either side is -1, the result is -1. For example, current -1 and proposed 5 give
            // -1.
            limit = new Long(-1);
        }
        
        return limit;
    }
    @Override
    public void setAccountControls(Tenant tenant, Map<String, String> controls) {
        // Sets domain-level limits for the tenant's domain, taken from the owner's data, and then
        // saves sharedAccount and defaultNetworkOffering into the tenant handle's JSON.
        UserHandle account = tenant.getOwner() == null?null:userService.getUserHandleByServiceInstanceUuid(tenant.getOwner().getUuid(),
                                                                                                          this.serviceInstanceUuid);
        Data data = CloudPlatformDataUtils.getAccountData(account);
        String domainId = data.getCloudStackDomainId();

        Map<String, String> currentControls = null;
        Map<String, String> proposedControls = null;
        
        // With no controls given, the configured controls for the account type are used as they
        // are. Otherwise they are merged with getAccountControls.
        if (controls == null){
            // no controls given: apply the configured controls for the account type
            proposedControls= this.serviceInstanceConfigurerService.getConfiguration(tenant.getAccountType(), 
                                                                                     this.serviceInstanceUuid);
        } else {
            currentControls = getAccountControls(tenant, null); 
            proposedControls = controls;
        }

        // Each limit is updated with a null account, so it applies to the whole domain, not to one
        // account.
        Long limit = getConvertedLimits(CCPControlNames.perAccountVmCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.VM_LIMIT.getResourceType(), null, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perAccountPublicIPCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.PUBLIC_IP_LIMIT.getResourceType(), null, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perAccountVolumeCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.VOLUME_LIMIT.getResourceType(), null, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perAccountSnapshotCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.SNAPSHOT_LIMIT.getResourceType(), null, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        limit = getConvertedLimits(CCPControlNames.perAccountTemplateCount.name(), currentControls, proposedControls);
        try {
            this.cloudService.updateResourceLimit(Resource_Limit_Types.TEMPLATE_LIMIT.getResourceType(), null, domainId, limit);
        } catch (Exception e) {
            logger.error("Error updating resource limits", e);
        }
        
        //retrieving the data JSON string of the tenant
        String tenantDataJsonStr = this.tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid).getData();
        // The tenant handle's data must parse as a JSON object for this cast to succeed.
        JSONObject tenantDataJsonObj = (JSONObject) JSONSerializer.toJSON(tenantDataJsonStr);
        boolean updatetenant = false;
        // A sharedAccount value is copied as given. With no proposal, false is stored, so leaving
        // the key out turns sharing off.
        if ( proposedControls != null &&  proposedControls.get(CCPControlNames.sharedAccount.name()) != null) {
            tenantDataJsonObj.put(CCPControlNames.sharedAccount.name(), proposedControls.get(CCPControlNames.sharedAccount.name()));
            updatetenant = true;
        } else {
            tenantDataJsonObj.put(CCPControlNames.sharedAccount.name(), false);
            updatetenant = true;
        }
        
        // With no proposed default network offering, "" is stored, which clears any earlier value.
        if ( proposedControls != null && proposedControls.get(CCPControlNames.defaultNetworkOffering.name()) != null){
            tenantDataJsonObj.put(CCPControlNames.defaultNetworkOffering.name(), proposedControls.get(CCPControlNames.defaultNetworkOffering.name()));
            updatetenant = true;
        } else {
            tenantDataJsonObj.put(CCPControlNames.defaultNetworkOffering.name(), "");
            updatetenant = true;
        }
        // Both branches above set updatetenant, so the tenant is always updated at this point.
        if (updatetenant) {
            tenantDataJsonStr = tenantDataJsonObj.toString();
            TenantHandle tenantHandle = this.tenantService.getTenantHandle(tenant.getUuid(), this.serviceInstanceUuid);
            tenantHandle.setData(tenantDataJsonStr);
            // getString turns the stored value into text, so boolean false becomes "false". Only
            // "true", ignoring case, marks the handle as shared.
            tenantHandle.setShared((tenantDataJsonObj.getString(CCPControlNames.sharedAccount.name())).equalsIgnoreCase("true") ? true : false);
            // Saves the tenant, whose handle now has the new data and shared flag.
            this.tenantService.update(tenant);
        }
    }
    
    @Override
    public DeleteVolumeResponse deleteVolume(String id, User user) {
        // Passes the user's handle, or null when the user has none for this instance, along with
        // the volume id.
        UserHandle userHandle = user == null?null:userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                 this.serviceInstanceUuid);
        return this.cloudService.deleteVolume(id, userHandle);
    }
    
    @Override
    public AsyncJob deleteNetwork(String id, User user) {
        // Passes the user's handle, or null, along with the network id, and returns the cloud's
        // job.
        UserHandle userHandle = user == null?null:userService.getUserHandleByServiceInstanceUuid(user.getUuid(),
                                                                                                 this.serviceInstanceUuid);
        return this.cloudService.deleteNetwork(id, userHandle);
    }
    
    @Override
    public Collection<String> listStoragePoolTypes(){
        // Collects the distinct pool types across all storage pools. Order is not kept, and a null
        // type appears at most once.
        List<StoragePool> pools = this.cloudService.listStoragePools(null, null);
        Set<String> poolType = new HashSet<String>();
        for (StoragePool pool : pools) {
            poolType.add(pool.getType());
        }
        return poolType;
    }
    
    @Override
    public Collection<String> listStoragePoolTags(){
        // Each pool's tag string is added whole, not split, so differing tag strings stay separate
        // entries.
        List<StoragePool> pools = this.cloudService.listStoragePools(null, null);
        Set<String> poolTags = new HashSet<String>();
        for (StoragePool pool : pools) {
            poolTags.add(pool.getTags());
        }
        return poolTags;
    }

    @Override
    public CloudServiceResponse invokeCSApi(String command, List<NameValuePair> params, String signature, String key) {
        // Forwards the command, parameters, signature and key to cloudService without changing
        // them.
        return this.cloudService.invokeCSApi(command, params, signature, key);
    }

}

/*
 * Defines the application-level contract for driving a cloud management back end: tenant domains
 * and accounts, single sign-on login data, VM lifecycle, networks, offerings, zones, templates,
 * events, resource limits and volumes. Its methods take the application's Tenant, User and
 * Subscription objects. The lower-level CloudService in the same package instead takes plain
 * account names, domain ids and a UserHandle, and reuses the enums nested here. Most list
 * operations come as an unpaged overload plus one taking boxed page and perPage values.
 * Long-running calls such as deployVM, createVolume and deleteNetwork return an AsyncJob, and
 * queryAsyncJobRes takes a job id and returns a QueryAsyncJobResultResponse.
 */
package com.pelvaro.cloudplatform.client;

import com.pelvaro.cloudplatform.client.impl.responses.DeleteVolumeResponse;
import com.pelvaro.cloudplatform.client.responses.CloudServiceResponse;
import com.pelvaro.cloudplatform.client.responses.QueryAsyncJobResultResponse;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.pelvaro.cloudplatform.model.Capability;
import com.pelvaro.cloudplatform.model.Capacity;
import com.pelvaro.cloudplatform.model.Configuration;
import com.pelvaro.cloudplatform.model.DiskOffering;
import com.pelvaro.cloudplatform.model.Event;
import com.pelvaro.cloudplatform.model.Hypervisor;
import com.pelvaro.cloudplatform.model.IpAddress;
import com.pelvaro.cloudplatform.model.Network;
import com.pelvaro.cloudplatform.model.NetworkOffering;
import com.pelvaro.cloudplatform.model.Pod;
import com.pelvaro.cloudplatform.model.ServiceOffering;
import com.pelvaro.cloudplatform.model.VM;
import com.pelvaro.cloudplatform.model.VMTemplate;
import com.pelvaro.cloudplatform.model.VPC;
import com.pelvaro.cloudplatform.model.Volume;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.service.exceptions.CloudServiceException;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.springframework.security.access.prepost.PreAuthorize;

/**
 * User, Tenant and Subscription here come from com.vmops.model. CloudService returns a User from
 * com.pelvaro.cloudplatform.model, a different class with the same simple name, so check the
 * import when moving code between the two interfaces.
 */
public interface CloudManagementService {

    //-------Account methods related to Domain------------
    void createTenantDomain(Tenant tenant);
    /**
     * Takes the whole Tenant and returns nothing. CloudService.deleteDomain instead takes a domain
     * id and a primitive cleanup flag and returns an AsyncJob.
     */
    void deleteDomain(Tenant tenant);

    //-------Account methods related to Account------------
    void deleteAccount(Tenant tenant);
    /**
     * disableAccount, lockAccount and enableAccount all return void here, although
     * CloudService.disableAccount and lockAccount return an AsyncJob, so callers of this interface
     * get no job back.
     */
    void disableAccount(final User user);
    void lockAccount(final User user);
    void enableAccount(final User user);
    boolean verifyAccount(final User user, final String domainId);
    void createAccount(final User user);
    void createAdminAccount(final User user);
    /**
     * Overloads deleteAccount(Tenant), so a call with a bare null literal is ambiguous and does
     * not compile; cast null to Tenant or User.
     */
    void deleteAccount(final User user);
    /**
     * With Spring method security enabled, this expression is checked before the call. It passes
     * when the tenant's owner has the caller's username, or when the caller holds any one of the
     * three listed roles; otherwise the call is refused with an access-denied exception.
     */
    @PreAuthorize("#tenant.owner.username == principal.username or hasAnyRole('ROLE_ACCOUNT_ADMIN','ROLE_ACCOUNT_CRUD','ROLE_CLOUD_MANAGEMENT')")
    String getLoginUrl(Tenant tenant);
    /**
     * Stricter than the Tenant overload: both conditions must hold and no role overrides them. For
     * example, a caller with ROLE_ACCOUNT_ADMIN asking for another user's URL is refused, as is
     * the owner when the user's tenant id is not 1.
     */
    @PreAuthorize("#user.username == principal.username and #user.tenant.id == 1")
    String getLoginUrl(User user);

    /**
     * Repeats the getLoginUrl(Tenant) expression as a separate string, so editing one leaves the
     * other unchanged.
     */
    @PreAuthorize("#tenant.owner.username == principal.username or hasAnyRole('ROLE_ACCOUNT_ADMIN','ROLE_ACCOUNT_CRUD','ROLE_CLOUD_MANAGEMENT')")
    String getSSOParams(Tenant tenant);
    String getSSOParams(User user);
    Capability listCapabilities();
    /**
     * Version checks take the version string that listCapabilities reports.
     */
    boolean isCloudStack22X(final String cloudStackVersion);
    boolean isCloudStackActonOrAbove(final String cloudStackVersion);
    boolean isCloudStackBurbankOrAbove(final String cloudStackVersion);

    //-------List methods------------
    Map<String, String> listRunningVMs(Tenant tenant);
    List<VM> listVMs(Tenant tenant);
    List<VM> listVMById(String id);
    /**
     * page and perPage are boxed Integers, so a caller can pass null for either.
     */
    List<VM> listVMs(Tenant tenant, Integer page, Integer perPage);
    List<VM> listVMById(String id, Integer page, Integer perPage);
    List<IpAddress> listPublicIp();
    List<IpAddress> listPublicIp(Integer page, Integer perPage);
    List<Volume> listVolume();
    List<Volume> listVolume(Integer page, Integer perPage);
    //Query Async job status
    QueryAsyncJobResultResponse queryAsyncJobRes(String jobId);


    /**
     * Enums nested in an interface are implicitly public and static. CloudService refers to
     * VMTemplateFilter, AccountState, UserState and VMState through this interface.
     */
    enum VolumeState {
        Allocated,
        Creating,
        Ready,
        Expunging,
        Destroy;
    }

    enum NetworkState {
        Destroy
    }

    /**
     * The lower-case constant names are matched exactly by Enum.valueOf and returned as written by
     * name(), so any string mapped to or from these values must keep that case.
     */
    enum VMTemplateFilter {
        featured,
        self,
        selfexecutable,
        executable,
        community;
    }

    enum AccountState {
        enabled,
        disabled,
        locked;
    }

    /**
     * Has the same three constants as AccountState but is a separate type, so neither can stand in
     * for the other. CloudService.listUsers takes UserState, while listAccounts takes
     * AccountState.
     */
    enum UserState {
        enabled,
        disabled,
        locked
    }

    /**
     * Constant names mix case, with Stopping capitalised and the rest lower-case. valueOf and
     * name() use each name exactly as written, so a state string must match that spelling.
     */
    enum VMState {
        starting,
        running,
        stopped,
        Stopping,
        migrating,
        error,
        unknown,
        shutdowned,
        destroyed,
        expunging;
    }

    //-------Network Methods------------

    List<Network> listNetworks(Tenant tenant, User user);
    List<Network> listNetworks(Tenant tenant, User user, Integer page, Integer perPage);
    List<Network> listNetworks(Tenant tenant, User user, String type);
    List<Network> listNetworks(Tenant tenant, User user, String type, Integer page, Integer perPage);
    /**
     * Takes a Tenant object plus a separate tenantParam string and nine positional strings. They
     * follow the same relative order, zoneId through vlan, that CloudService.createNetwork uses,
     * but because all are Strings a swapped pair still compiles.
     */
    Network createNetwork(final User user, final Tenant tenant,
                          final String tenantParam, final String zoneId, final String vpcId, final String networkOfferingId,
                          String name, String displayText, String gateway, String netmask, String networkDomain, String vlan);

    //-------End Network Methods------------


    //-------Template related Methods------------
    List<NetworkOffering> listNetworkOfferings();

    List<ServiceOffering> listServiceOfferings();
    List<ServiceOffering> listServiceOfferings(Integer page, Integer perPage);
    List<ServiceOffering> listServiceOfferings(String virtualmachineid);
    List<ServiceOffering> listServiceOfferings(String virtualmachineid, Integer page, Integer perPage);

    List<DiskOffering> listDiskOfferings();
    List<DiskOffering> listDiskOfferings(String diskOfferingId, Integer page, Integer perPage);

    /**
     * Zones come back as String-to-String maps here, while CloudService.listZones returns Zone
     * objects.
     */
    List<Map<String, String>> listZones();
    List<Configuration> listConfigurations(String name);

    List<Map<String, String>> listZones(Integer page, Integer perPage);
    List<Map<String, String>> listZones(String domainId, String zoneId, Boolean available);
    List<Map<String, String>> listZones(String domainId, String zoneId, Boolean available, Integer page, Integer perPage);


    List<VMTemplate> listVMTemplates(VMTemplateFilter filter, String zoneId, String templateId);
    List<VMTemplate> listVMTemplates(VMTemplateFilter filter, String zoneId, String templateId, Integer page, Integer perPage);


    //-------End Template related Methods------------


    //-------VM Management Methods------------
    AsyncJob deployVM(Tenant currentTenant, String tenantParam, User user, String serviceofferingid,String templateId,String zoneId,String displayname,
            String name,String group, String hypervisor, String diskOfferingId,String keypair, String diskSize,
            String keyboard, String subscriptionId, String networkIds, String securityGroupIds, String userData, String ipAddress, String ipToNetworkList);
    
    // Lifecycle related functions
    String stopVM(String id);
    /**
     * Each lifecycle call takes only a VM id, returns a String and declares no checked exception.
     * The matching CloudService methods declare CloudServiceException.
     */
    String startVM(String id);
    String rebootVM(String id);
    String destroyVM(String id);
    String restoreVM(String id);
    // Update the VM displayname and so
    VM updateVM(String id, String displayName, String group, Boolean haEnabled, String osTypeId);
    // Attach/Detach ISOs
    String attachIsoToVM(String isoId, String vmId);
    String detachIsoFromVM(String vmId);

    // Reset password for VM
    String resetPasswordForVM(String vmId);

    //-------End VM Management Methods ------------
    List<Map<String, String>> listHypervisors(String zoneId);
    List<Hypervisor> listHypervisorObjects(String zoneId);

    @Deprecated
    List<Event> listEvents() throws CloudServiceException;
    List<Event> listEvents(Integer page, Integer perPage) throws CloudServiceException;
    /**
     * Takes java.util.Date bounds, while CloudService.listEvents takes its start and end dates as
     * Strings, so a Date has to be turned into a String to reach that method.
     */
    List<Event> listEvents(final Integer page, final Integer perPage, final Date startDate, final Date endDate) throws CloudServiceException;

    List<Pod> listPods(String accountName,String domainId,String zoneId);
    List<Pod> listPods(String accountName,String domainId,String zoneId,Integer page, Integer perPage);

    List<Capacity> listCapacity(String hostId,String podId,String zoneId,String type);
    List<Capacity> listCapacity(String hostId,String podId,String zoneId,String type, Integer page, Integer perPage);

    /**
     * The fully qualified return type is the same VM class as the import. This is one of the few
     * methods here that declare CloudServiceException, alongside listEvents, the wrapper methods,
     * getCloudApiKey and createVolume.
     */
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(final String domainId, final String account,
                                                                final VMState vmState)
            throws CloudServiceException;
    List<VM> listVirtualMachines(String domainId, String account, VMState vmState, Integer page, Integer perPage)
            throws CloudServiceException;

    // Wrapper methods for in memory calls
    void afterDeployVM(final Tenant tenant, final User user, final String subscriptionId,
                       final String serviceOfferingId,final String jobId, final String vmId,
                       final String response) throws CloudServiceException;
    void afterRecoverVM(final Tenant tenant, final User user, final Subscription oldSubscription,
                        final String serviceOfferingId, final String vmInstanceId) throws CloudServiceException;
    void beforeCreateNetwork(final Tenant tenant, final String tenantParam, final User user, final Boolean billingInfoRequired, final Boolean createCloudAccount) throws CloudServiceException;
    // ------- End wrapper methods -------

    void stopAllVM(final Tenant tenant);

    VM changeServiceForVM(final String vmId, final String serviceOfferingId);

    void deleteUser(final User user);

    // Limits
    Map<String, String> getAccountControls(Tenant tenant, String resourceType);
    Map<String, String> getUserControls(User user, String resourceType);
    Map<String, String> listDomainResourceLimits(String domainId, String resourceType);
    Map<String, String> listUserResourceLimits(String domainId, String account, String resourceType);

    void setAccountControls(Tenant tenant, Map<String, String> controls);
    void setUserControls(User user, Map<String, String> controls);

    /**
     * Each of the five limits is a boxed Long and may be null. CloudService.updateResourceLimit
     * takes one resource type and one Long max per call.
     */
    void updateDomainResourceLimits(String domainId,
                                    final Long vmLimit,
                                    final Long ipLimit,
                                    final Long volumeLimit,
                                    final Long snapshotLimit,
                                    final Long templateLimit) ;

    /**
     * Returns the com.vmops UserHandle type that CloudService takes for per-user operations such
     * as createNetwork, deployVirtualMachine, createVolume, deleteVolume and deleteNetwork.
     */
    UserHandle getCloudApiKey(final User user) throws CloudServiceException;

    // list all the domains for the given account's cloud
    List<Map<String, String>> listDomains();

    // list the vpcs
    List<VPC> listVPCs();
    List<VPC> listVPCs(final String vpcId, final Boolean listAll, final String zoneId, Integer page, Integer perPage);

    void initializeCloudService();

    /**
     * diskSize is an Integer here but a String in deployVM. CloudService.createVolume also takes
     * the size last, as an Integer.
     */
    AsyncJob createVolume(User currentUser,Tenant currentTenant,String name, String diskOfferingId,
            String zoneId, Integer diskSize) throws CloudServiceException;

    /**
     * Takes a User, whereas CloudService.deleteVolume takes a UserHandle, the type getCloudApiKey
     * returns for a User.
     */
    DeleteVolumeResponse deleteVolume(String coreVolumeId, User currentUser);
    
    //delete network
    AsyncJob deleteNetwork(String coreNetworkId, User currentUser);
    Collection<String> listStoragePoolTypes();
    Collection<String> listStoragePoolTags();
    
    /**
     * Has the same parameter list as CloudService.invokeCSApi, with params as Apache HttpClient
     * NameValuePair entries.
     */
    CloudServiceResponse invokeCSApi(String command , List<NameValuePair> params, String signature, String secretKey) ;
}

package com.pelvaro.cloudplatform.client;

import com.pelvaro.cloudplatform.client.impl.responses.DeleteVolumeResponse;
import com.pelvaro.cloudplatform.client.impl.responses.RegisterResponse;
import com.pelvaro.cloudplatform.client.responses.CloudServiceResponse;
import com.pelvaro.cloudplatform.client.responses.QueryAsyncJobResultResponse;
import com.pelvaro.cloudplatform.model.Account;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.pelvaro.cloudplatform.model.Capability;
import com.pelvaro.cloudplatform.model.Capacity;
import com.pelvaro.cloudplatform.model.Configuration;
import com.pelvaro.cloudplatform.model.DiskOffering;
import com.pelvaro.cloudplatform.model.Domain;
import com.pelvaro.cloudplatform.model.Event;
import com.pelvaro.cloudplatform.model.Hypervisor;
import com.pelvaro.cloudplatform.model.IpAddress;
import com.pelvaro.cloudplatform.model.Network;
import com.pelvaro.cloudplatform.model.NetworkOffering;
import com.pelvaro.cloudplatform.model.Pod;
import com.pelvaro.cloudplatform.model.ResourceLimit;
import com.pelvaro.cloudplatform.model.ServiceOffering;
import com.pelvaro.cloudplatform.model.StoragePool;
import com.pelvaro.cloudplatform.model.User;
import com.pelvaro.cloudplatform.model.VM;
import com.pelvaro.cloudplatform.model.VMTemplate;
import com.pelvaro.cloudplatform.model.VPC;
import com.pelvaro.cloudplatform.model.Volume;
import com.pelvaro.cloudplatform.model.Zone;
import com.vmops.model.UserHandle;
import com.vmops.service.exceptions.CloudServiceException;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Cloud-side client. Accounts are addressed by name and domain id, and a user's credentials arrive
 * as a UserHandle. Most calls declare the checked CloudServiceException, while listCapabilities,
 * listConfigurations, listPods, listCapacity, getLoginUrl, getSSOParams, updateResourceLimit and
 * invokeCSApi declare none.
 */
public interface CloudService
{

    // operations related to Domain or Account
    /**
     * Creates a domain.
     *
     * @param name domain name
     * @param parentDomainId parent domain id
     */
    Domain createDomain(final String name, final String parentDomainId) throws CloudServiceException;

    /**
     * List all the domains for the given account's cloud
     * 
     */
    List<Domain> listDomains() throws CloudServiceException;

    // list various offerings, zones, diskofferings, templates
    List<ServiceOffering> listServiceOfferings() throws CloudServiceException;
    /**
     * The paged overloads here name the first argument page. Their CloudManagementService
     * counterparts call it start.
     */
    List<ServiceOffering> listServiceOfferings(final Integer page, final Integer RowCount) throws CloudServiceException;
    List<ServiceOffering> listServiceOfferings(String zoneId) throws CloudServiceException;
    List<ServiceOffering> listServiceOfferings(String zoneId, final Integer page, final Integer RowCount)
        throws CloudServiceException;

    List<DiskOffering> listDiskOfferings() throws CloudServiceException;
    List<DiskOffering> listDiskOfferings(String zoneId, final Integer page, final Integer RowCount) throws CloudServiceException;

    /**
     * List public IPs for the account based on the arguments
     * 
     */
    List<IpAddress> listPublicIpAddresses() throws CloudServiceException;
    List<IpAddress> listPublicIpAddresses(final Integer page, final Integer RowCount) throws CloudServiceException;

    List<Volume> listVolumes() throws CloudServiceException;
    List<Volume> listVolumes(final Integer page, final Integer RowCount) throws CloudServiceException;

    // Create the cloud user
    Account createUser(final String username, final String password, final String firstname, final String lastname, 
                    final String email, final String groupName, final Long domId, final Long roleId, final String timezone) throws CloudServiceException;    
    
    /**
     * Account removal returns an AsyncJob whose completion is tracked later, while removeUser
     * returns a Boolean directly.
     */
    AsyncJob removeAccount(final String accountId)
                throws CloudServiceException;
    
    Boolean removeUser(final String usernameIdd) 
                throws CloudServiceException;
    
    RegisterResponse registerUser(final String usernameId) 
                throws CloudServiceException;
    
    /**
     * The state filter uses CloudManagementService.UserState, so both interfaces share one set of
     * constants.
     */
    List<User> listUsers(final String groupName, final String domId, final String userName, final CloudManagementService.UserState usrState)
                throws CloudServiceException;

    void enableAccount(String accountName, String domainId) throws CloudServiceException;
    /**
     * Disable and lock return an AsyncJob, while enableAccount returns nothing. Only the first two
     * leave a job to follow.
     */
    AsyncJob disableAccount(String accountName, String domain) throws CloudServiceException;
    AsyncJob lockAccount(String accountName, String domain) throws CloudServiceException;
    /**
     * The account state filter uses CloudManagementService.AccountState.
     */
    List<Account> listAccounts(String id, String keyword, String state, CloudManagementService.AccountState accountState) throws CloudServiceException;

    /**
     * @param account The account name of the network owner.
     * @param displayText The display text of the network.
     * @param name The name of the network.
     * @param networkOffering The network offering id.
     * @param zone The Zone associated with the network.
     */
    Network createNetwork(final String account, final String displayText, final String name, final String networkOffering,
                          final String zone, final String gateway, final String netmask, final String startIP, final String endIP,
                          final String vlan, final String domainid, final UserHandle user) throws CloudServiceException;

    List<Network> listNetworks(String id, String keyword, String zoneId) throws CloudServiceException;
    List<Network> listNetworks(String id, String keyword, String zoneId, String type, String Tag, Integer start, Integer rows) throws CloudServiceException;

    List<NetworkOffering> listNetworkOfferings() throws CloudServiceException;
    List<NetworkOffering> listNetworkOfferings(String domainId, Boolean showZone) throws CloudServiceException;
    List<NetworkOffering> listNetworkOfferings(String domainId, Boolean showZone, String name, String tag, Boolean defaultOffering,
            String id, String zoneId, Integer start, Integer rows) throws CloudServiceException;

    List<Zone> listZones(String zoneName, String keyword, Boolean available) throws CloudServiceException;
    List<Zone> listZones(String zoneName, String keyword, Boolean available, final Integer start, final Integer rows) throws CloudServiceException;

    // These ones are only based on Rootadmin/domainAdmin roles
    List<Zone> listZones() throws CloudServiceException;
    /**
     * Same query as listZones(), paged by start and rows.
     */
    List<Zone> listZones(final Integer start, final Integer rows) throws CloudServiceException;

    List<AsyncJob> listAsyncJobs() throws CloudServiceException;
    List<VMTemplate> listTemplates(CloudManagementService.VMTemplateFilter templateFilter, String zoneId, String id) throws CloudServiceException;
    List<VMTemplate> listTemplates(CloudManagementService.VMTemplateFilter templateFilter, String zoneId, String id, final Integer start, final Integer rows) throws CloudServiceException;
    List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter templateFilter, String id) throws CloudServiceException;
    List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter templateFilter, String id, Integer start, Integer rows) throws CloudServiceException;
    List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter templateFilter, String id,Boolean bootable,Boolean ready, Integer start, Integer rows) throws CloudServiceException;
    // Query Async job status
    QueryAsyncJobResultResponse queryAsyncJobResult(String jobId) throws CloudServiceException;

    // VM related
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(final String accountName,
                                                                final CloudManagementService.VMState vmState) throws CloudServiceException;
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachineById(final String id) throws CloudServiceException;

    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(String accountName, CloudManagementService.VMState vmState, Integer start, Integer rows) throws CloudServiceException;
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachineById(final String id, Integer start, Integer rows) throws CloudServiceException;
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(String accountName, String subdomain, CloudManagementService.VMState vmState) throws CloudServiceException;
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(String accountName, String subdomain, CloudManagementService.VMState state, Integer start, Integer rows) throws CloudServiceException;

    /**
     * Nineteen positional strings, in an order unlike CloudManagementService.deployVM. Map
     * arguments by name, since a swapped pair still compiles.
     */
    AsyncJob deployVirtualMachine(String native_name, String service_offering_id, String template_id, String zoneNameOrId,
            String subdomain, String accountname, String networkids,
            String vpcid, String ipaddress,
            String ipv6address, String securitygroupids, String vmname,
            String keyboard, String host, String diskofferingid, UserHandle userhandle, 
            String affgroupids, String affgroupnames, String userdate) throws CloudServiceException;

    String stopVirtualMachine(String coreVmId) throws CloudServiceException;
    String startVirtualMachine(String coreVmId) throws CloudServiceException;
    String rebootVirtualMachine(String coreVmId) throws CloudServiceException;
    String destroyVirtualMachine(String coreVmId) throws CloudServiceException;
    String restoreVirtualMachine(String coreVmId) throws CloudServiceException;

    /**
     * Returns the VM itself. The start, stop, reboot, destroy and restore calls above return a
     * String.
     */
    VM recoverVirtualMachine(final String vmId) throws CloudServiceException;

    VM updateVirtualMachine(final String vmId,final String displayvm, final String group, final Boolean haenable, final String userdata) throws CloudServiceException;
    String attachIso(final String vmId, final String isoId)
        throws CloudServiceException;
    String detachIso(final String vmId)
        throws CloudServiceException;

    String resetPasswordForVirtualMachine(final String vmId)
        throws CloudServiceException;

    VM changeServiceForVirtualMachine(final String vmid, final String serviceOffering)
        throws CloudServiceException;

    /**
     * timestamp is passed as a string, and no checked exception is declared.
     */
    String getLoginUrl(String account, String subdomain, String timestamp);
    String getSSOParams(String accountName, String subdomain, String domainPath, String timestamp);

    // ========== non-tenant level method listed below ===========

    Capability listCapabilities();

    List<Configuration> listConfigurations(final String category);

    /**
     * cleanup is passed as a primitive boolean, so it can never be null.
     */
    AsyncJob deleteDomain(final String account, final boolean cleanup) throws CloudServiceException;

    List<Hypervisor> listHypervisors(final String zoneid) throws CloudServiceException;

    /**
     * Dates are strings here, unlike the Date-based listEvents in CloudManagementService.
     */
    List<Event> listEvents(final Integer page, final Integer size, final String startDate, final String endDate)
        throws CloudServiceException;
    
    List<Pod> listPods(String subdomain, String id, String keyword);
    List<Pod> listPods(String subdomain, String id, String zoneId,Integer start, Integer rows);

    List<Capacity> listCapacity(String subdomain, String type, String CapacityId, String Cluster);
    List<Capacity> listCapacity(String subdomain, String type, String CapacityId, String Cluster, Integer start, Integer rows);

    // ====== methods for limit ======/
    void updateResourceLimit(final String acct,final String doma, final String limitType, final Long amt);

    CloudServiceResponse invokeCSApi(String apiCommand, List<NameValuePair> params, String csUser,
            String password);
  
    
    /**
     * Adds a user to an account that already exists, found by account name and domain id. It
     * returns a User rather than an Account.
     */
    User createUserWithExistingAccount(String username, String password,
            String firstName, String lastName, String email,
            String accountName, String domainId, String timezone)
                    throws CloudServiceException;

    /**
     * The two-argument form applies no resource type filter.
     */
    List<ResourceLimit> listResourceLimits(String domainId, String accountId)
            throws CloudServiceException;

    List<ResourceLimit> listResourceLimits(String domainId, String accountId,
            String resourceType) throws CloudServiceException;
    
    /**
     * deviceId is a boxed Integer and may be null.
     */
    AsyncJob createVolume(
                 String zoneName, String diskOfferingId,
                String account, String diskOfferingName, String vmId, UserHandle userHandle, Integer deviceId)
            throws CloudServiceException;

    // list the vpcs
    List<VPC> listVPCs() throws CloudServiceException;
    List<VPC> listVPCs(final String zoneId, final Boolean restartRequired, final String state, Integer start,
            Integer rows) throws CloudServiceException;

    /**
     * Offered only in paged form.
     */
    List<StoragePool> listStoragePools(Integer page, Integer rows) throws CloudServiceException;

    /**
     * Acts on behalf of the user given by the UserHandle.
     */
    DeleteVolumeResponse deleteVolume(String cloudStackVolumeId, UserHandle userHandle) throws CloudServiceException;

    /**
     * Returns an AsyncJob, so deletion is tracked through the job.
     */
    AsyncJob deleteNetwork(String coreNetworkId, UserHandle currentUser) throws CloudServiceException;

 
}

/*
 * Declares the lower-level client for the cloud management API. It covers domain and account
 * creation, user registration, listing of offerings, zones, templates, ISOs, networks, VMs,
 * events, pods, capacity, resource limits, VPCs and storage pools, plus VM, volume and network
 * operations. Callers identify owners by account name and domain id and pass a UserHandle for
 * per-user actions, where CloudManagementService works with Tenant and User objects. State and
 * template-filter values use the enums nested in CloudManagementService. Lists mostly pair an
 * unpaged form with one taking boxed page and rows. Long-running calls return an AsyncJob, and
 * queryAsyncJobResult takes a job id.
 */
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
 * Most methods declare the checked CloudServiceException. listCapabilities, listConfigurations,
 * getLoginUrl, getSSOParams, listPods, listCapacity, updateResourceLimit and invokeCSApi declare
 * none.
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
     * Paging arguments are named rows here and perPage in CloudManagementService; both are boxed
     * Integers.
     */
    List<ServiceOffering> listServiceOfferings(final Integer page, final Integer rows) throws CloudServiceException;
    List<ServiceOffering> listServiceOfferings(String virtualMachineId) throws CloudServiceException;
    List<ServiceOffering> listServiceOfferings(String virtualMachineId, final Integer page, final Integer rows)
        throws CloudServiceException;

    List<DiskOffering> listDiskOfferings() throws CloudServiceException;
    /**
     * An id filter exists only together with page and rows, which as boxed Integers accept null.
     */
    List<DiskOffering> listDiskOfferings(String id, final Integer page, final Integer rows) throws CloudServiceException;

    /**
     * List public IPs for the account based on the arguments
     * 
     */
    List<IpAddress> listPublicIpAddresses() throws CloudServiceException;
    List<IpAddress> listPublicIpAddresses(final Integer page, final Integer rows) throws CloudServiceException;

    List<Volume> listVolumes() throws CloudServiceException;
    List<Volume> listVolumes(final Integer page, final Integer rows) throws CloudServiceException;

    // Create the cloud user
    Account createUser(final String username, final String password, final String firstname, final String lastname, 
                    final String email, final String domainId, final Long accountType, final Long roleId, final String timezone) throws CloudServiceException;    
    
    /**
     * Returns an AsyncJob, whereas removeUser returns a Boolean and registerUser a
     * RegisterResponse, so account removal is the only one of the three that yields a job.
     */
    AsyncJob removeAccount(final String accountId)
                throws CloudServiceException;
    
    Boolean removeUser(final String userId) 
                throws CloudServiceException;
    
    RegisterResponse registerUser(final String userId) 
                throws CloudServiceException;
    
    /**
     * Returns the cloudplatform model User, a different class from the com.vmops User that
     * CloudManagementService takes.
     */
    List<User> listUsers(final String id, final String domainId, final String username, final CloudManagementService.UserState state)
                throws CloudServiceException;

    /**
     * Returns void, while disableAccount and lockAccount, taking the same account name and domain
     * id, return an AsyncJob.
     */
    void enableAccount(String accountName, String domainId) throws CloudServiceException;
    AsyncJob disableAccount(String accountName, String domainId) throws CloudServiceException;
    AsyncJob lockAccount(String accountName, String domainId) throws CloudServiceException;
    List<Account> listAccounts(String id, String name, String domainId, CloudManagementService.AccountState state) throws CloudServiceException;

    /**
     * @param account The account name of the network owner.
     * @param displayText The display text of the network.
     * @param name The name of the network.
     * @param networkOfferingId The network offering id.
     * @param zoneId The Zone associated with the network.
     */
    Network createNetwork(final String account, final String domainId, final String zoneId, final String vpcId,
                          final String networkOfferingId, final String name, final String displayText, final String gateway,
                          final String netmask, final String networkDomain, final String vlan, final UserHandle user) throws CloudServiceException;

    /**
     * The seven-argument overload adds vpcId and tags filters plus paging; the three-argument form
     * has neither.
     */
    List<Network> listNetworks(String account, String domainId, String type) throws CloudServiceException;
    List<Network> listNetworks(String account, String domainId, String type, String vpcId, String tags, Integer page, Integer rows) throws CloudServiceException;

    List<NetworkOffering> listNetworkOfferings() throws CloudServiceException;
    /**
     * forVpc is a boxed Boolean. The nine-argument overload adds zone, guest IP type, source NAT,
     * VLAN and state filters, taking sourceNatSupported as a Boolean but specifyVlan as a String.
     */
    List<NetworkOffering> listNetworkOfferings(String id, Boolean forVpc) throws CloudServiceException;
    List<NetworkOffering> listNetworkOfferings(String id, Boolean forVpc, String zoneId, String guestIpType, Boolean sourceNatSupported,
            String specifyVlan, String state, Integer page, Integer rows) throws CloudServiceException;

    /**
     * Returns Zone objects, where CloudManagementService.listZones with the same three filters
     * returns String-to-String maps.
     */
    List<Zone> listZones(String domainId, String id, Boolean available) throws CloudServiceException;
    List<Zone> listZones(String domainId, String id, Boolean available, final Integer page, final Integer rows) throws CloudServiceException;

    // These ones are only based on Rootadmin/domainAdmin roles
    List<Zone> listZones() throws CloudServiceException;
    /**
     * Same query as listZones(), paged by page and rows.
     */
    List<Zone> listZones(final Integer page, final Integer rows) throws CloudServiceException;

    List<AsyncJob> listAsyncJobs() throws CloudServiceException;
    List<VMTemplate> listTemplates(CloudManagementService.VMTemplateFilter templateFilter, String zoneId, String id) throws CloudServiceException;
    List<VMTemplate> listTemplates(CloudManagementService.VMTemplateFilter templateFilter, String zoneId, String id, final Integer page, final Integer rows) throws CloudServiceException;
    /**
     * Takes the same VMTemplateFilter as listTemplates. The six-argument form adds bootable and
     * ready as boxed Booleans.
     */
    List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter templateFilter, String zoneId) throws CloudServiceException;
    List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter templateFilter, String zoneId, Integer page, Integer rows) throws CloudServiceException;
    List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter templateFilter, String zoneId,Boolean bootable,Boolean ready, Integer page, Integer rows) throws CloudServiceException;
    // Query Async job status
    QueryAsyncJobResultResponse queryAsyncJobResult(String jobId) throws CloudServiceException;

    // VM related
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(final String domainId,
                                                                final CloudManagementService.VMState vmState) throws CloudServiceException;
    /**
     * Returns a List even though it selects by a single id.
     */
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachineById(final String id) throws CloudServiceException;

    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(String domainId, CloudManagementService.VMState vmState, Integer page, Integer rows) throws CloudServiceException;
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachineById(final String id, Integer page, Integer rows) throws CloudServiceException;
    /**
     * These overloads insert an account name between domainId and the VMState; the two-argument
     * forms filter only by domain and state.
     */
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(String domainId, String account, CloudManagementService.VMState vmState) throws CloudServiceException;
    List<com.pelvaro.cloudplatform.model.VM> listVirtualMachines(String domainId, String account, CloudManagementService.VMState state, Integer page, Integer rows) throws CloudServiceException;

    /**
     * Nineteen positional arguments, in an order unlike CloudManagementService.deployVM. Map
     * arguments by name, since a swapped pair still compiles.
     */
    AsyncJob deployVirtualMachine(String serviceOfferingId, String templateId, String zoneId, String networkIds,
            String securityGroupIds, String domainId, String account,
            String displayName, String name,
            String group, String hypervisor, String diskOfferingId,
            String keypair, String size, String keyboard, UserHandle user, 
            String userData, String ipAddress, String ipToNetworkList) throws CloudServiceException;

    /**
     * Each lifecycle call takes the VM id and returns a String, whereas recoverVirtualMachine
     * returns a VM.
     */
    String stopVirtualMachine(String coreVmId) throws CloudServiceException;
    String startVirtualMachine(String coreVmId) throws CloudServiceException;
    String rebootVirtualMachine(String coreVmId) throws CloudServiceException;
    String destroyVirtualMachine(String coreVmId) throws CloudServiceException;
    String restoreVirtualMachine(String coreVmId) throws CloudServiceException;

    VM recoverVirtualMachine(final String vmId) throws CloudServiceException;

    /**
     * haEnable is a boxed Boolean and may be null. The argument order matches
     * CloudManagementService.updateVM.
     */
    VM updateVirtualMachine(final String vmId,final String displayName, final String group, final Boolean haEnable, final String osTypeId) throws CloudServiceException;
    /**
     * Takes the ISO id first and the VM id second, while the other VM calls here take the VM id
     * first or alone.
     */
    String attachIso(final String isoId, final String vmId)
        throws CloudServiceException;
    String detachIso(final String vmId)
        throws CloudServiceException;

    String resetPasswordForVirtualMachine(final String vmId)
        throws CloudServiceException;

    VM changeServiceForVirtualMachine(final String vmId, final String serviceOfferingId)
        throws CloudServiceException;

    /**
     * The SSO key is passed as a string, and no checked exception is declared.
     */
    String getLoginUrl(String account, String ssoKey, String domainId);
    /**
     * Adds a domainPath argument that getLoginUrl lacks; both keep the account, ssoKey, domainId
     * order.
     */
    String getSSOParams(String account, String ssoKey, String domainId, String domainPath);

    // ========== non-tenant level method listed below ===========

    Capability listCapabilities();

    List<Configuration> listConfigurations(final String name);

    /**
     * cleanup is a primitive boolean, so it cannot be null, unlike the boxed Boolean flags
     * elsewhere in this interface.
     */
    AsyncJob deleteDomain(final String domainId, final boolean cleanup) throws CloudServiceException;

    List<Hypervisor> listHypervisors(final String zoneId) throws CloudServiceException;

    /**
     * Takes start and end dates as Strings and names the page size size rather than rows.
     */
    List<Event> listEvents(final Integer page, final Integer size, final String startDate, final String endDate)
        throws CloudServiceException;
    
    /**
     * The second argument is named id here but domainId in CloudManagementService.listPods, which
     * uses the same three-string order.
     */
    List<Pod> listPods(String accountName, String id, String zoneId);
    List<Pod> listPods(String accountName, String id, String zoneId,Integer page, Integer rows);

    /**
     * All four filters are Strings in the order hostId, podId, zoneId, type, so a misordered call
     * still compiles.
     */
    List<Capacity> listCapacity(String hostId, String podId, String zoneId, String type);
    List<Capacity> listCapacity(String hostId, String podId, String zoneId, String type, Integer page, Integer rows);

    // ====== methods for limit ======/
    void updateResourceLimit(final String resourceType,final String account, final String domainId, final Long max);

    CloudServiceResponse invokeCSApi(String command, List<NameValuePair> params, String signature,
            String secretKey);
  
    
    /**
     * Unlike createUser, takes an existing account name instead of account type and role ids, and
     * returns a User rather than an Account.
     */
    User createUserWithExistingAccount(String username, String password,
            String firstName, String lastName, String email,
            String accountName, String domainId, String timezone)
                    throws CloudServiceException;

    /**
     * Returns ResourceLimit objects; the overload below also narrows by resourceType.
     */
    List<ResourceLimit> listResourceLimits(String domainId, String account)
            throws CloudServiceException;

    List<ResourceLimit> listResourceLimits(String domainId, String account,
            String resourceType) throws CloudServiceException;
    
    /**
     * size is a boxed Integer and may be null.
     */
    AsyncJob createVolume(
                 String name, String account,
                String diskOfferingId, String domainId, String zoneId, UserHandle userHandle, Integer size)
            throws CloudServiceException;

    // list the vpcs
    List<VPC> listVPCs() throws CloudServiceException;
    /**
     * listAll is a boxed Boolean; the no-argument listVPCs has neither filters nor paging.
     */
    List<VPC> listVPCs(final String id, final Boolean listAll, final String zoneId, Integer page,
            Integer rows) throws CloudServiceException;

    /**
     * Only a paged form exists, while CloudManagementService.listStoragePoolTypes and
     * listStoragePoolTags return string collections without paging.
     */
    List<StoragePool> listStoragePools(Integer page, Integer rows) throws CloudServiceException;

    /**
     * Returns a DeleteVolumeResponse, whereas deleteNetwork, which also takes an id and a
     * UserHandle, returns an AsyncJob.
     */
    DeleteVolumeResponse deleteVolume(String cloudStackVolumeId, UserHandle userHandle) throws CloudServiceException;

    AsyncJob deleteNetwork(String coreNetworkId, UserHandle currentUser) throws CloudServiceException;

 
}

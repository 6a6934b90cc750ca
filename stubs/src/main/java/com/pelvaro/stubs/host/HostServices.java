// Stand-in for the portal host's services that the connector autowires (TenantService, UserService,
// ChannelService, ServiceInstanceConfigurerService, APIRegistryService, PrivilegeService, CustomFieldService,
// SubscriptionService, ActorService): one in-memory store of tenants, users with roles and handles, channels,
// account-type controls and API handles that answers for all of them.
package com.pelvaro.stubs.host;

import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.CustomFieldService;
import com.vmops.internal.service.PrivilegeService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.APIHandle;
import com.vmops.model.Channel;
import com.vmops.model.ChannelHandle;
import com.vmops.model.Tenant;
import com.vmops.model.TenantHandle;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.service.APIRegistryService;
import com.vmops.service.ChannelService;
import com.vmops.service.ServiceInstanceConfigurerService;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Keeps tenants, users, channel handles and API handles in in-memory maps and answers the host
 * interfaces from them, with most methods synchronized on this object. The constructor seeds
 * tenant "system" with the users root and portal; each id is the map size plus one, so the first
 * tenant gets 1. Named lookups (tenant, user, get, getUserByParam, which accepts only "username")
 * throw IllegalArgumentException on a miss, while handle lookups return null. getConfiguration
 * ignores the instance uuid and returns a copy of the account type's controls. runAsPortal sets
 * portal as the Spring Security authentication and restores the previous one in a finally block;
 * getActor falls back to portal when no User principal is set.
 */
public class HostServices implements TenantService, UserService, ChannelService, ServiceInstanceConfigurerService,
        APIRegistryService, PrivilegeService, CustomFieldService, SubscriptionService, ActorService {

    /** Resource type of the subscriptions each usage type is reported for. */
    private static final Map<String, String> USAGE_RESOURCE_TYPES = new HashMap<String, String>();
    static {
        for (String type : new String[] {"RUNNING_VM", "ALLOCATED_VM"}) {
            USAGE_RESOURCE_TYPES.put(type, "VirtualMachine");
        }
        for (String type : new String[] {"VOLUME", "ROOT_VOLUME"}) {
            USAGE_RESOURCE_TYPES.put(type, "Volume");
        }
        for (String type : new String[] {"NETWORK_OFFERING", "NETWORK_BYTES_SENT", "NETWORK_BYTES_RECEIVED"}) {
            USAGE_RESOURCE_TYPES.put(type, "Network");
        }
    }

    private final Map<String, Tenant> tenants = new LinkedHashMap<String, Tenant>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, ChannelHandle> channelHandles = new HashMap<String, ChannelHandle>();
    private final Map<String, APIHandle> apiHandles = new HashMap<String, APIHandle>();
    private final Map<String, Map<String, String>> controlsByAccountType;
    private final Channel channel = new Channel(UUID.randomUUID().toString(), "Direct");

    /**
     * Seeds the system tenant (id 1) with the host's own users root and portal.
     */
    public HostServices(Map<String, Map<String, String>> controlsByAccountType) {
        this.controlsByAccountType = controlsByAccountType;
        Tenant system = addTenant("system", "System");
        system.setOwner(addUser("root", system, "ROLE_ROOT", "ROLE_ACCOUNT_ADMIN", "ROLE_CLOUD_MANAGEMENT"));
        addUser("portal", system, "ROLE_ROOT", "ROLE_CLOUD_MANAGEMENT");
    }

    public synchronized Tenant addTenant(String name, String accountType) {
        if (tenants.containsKey(name)) {
            throw new IllegalArgumentException("tenant " + name + " exists");
        }
        Tenant tenant = new Tenant();
        tenant.setId(Long.valueOf(tenants.size() + 1));
        tenant.setUuid(UUID.randomUUID().toString());
        tenant.setParam(tenant.getUuid());
        tenant.setName(name);
        tenant.setAccountId(name);
        tenant.setAccountType(accountType);
        tenant.setSourceChannel(channel);
        tenants.put(name, tenant);
        return tenant;
    }

    /** A tenant and its owner, an account admin with cloud management. */
    public synchronized Tenant addTenant(String name, String accountType, String owner) {
        Tenant tenant = addTenant(name, accountType);
        tenant.setOwner(addUser(owner, tenant, "ROLE_ACCOUNT_ADMIN", "ROLE_ACCOUNT_CLOUD_MANAGEMENT"));
        return tenant;
    }

    public synchronized User addUser(String username, Tenant tenant, String... roles) {
        if (users.containsKey(username)) {
            throw new IllegalArgumentException("user " + username + " exists");
        }
        User user = new User();
        user.setId(Long.valueOf(users.size() + 1));
        user.setUuid(UUID.randomUUID().toString());
        user.setUsername(username);
        user.setTenant(tenant);
        user.setFirstName(username);
        user.setLastName(tenant.getName());
        user.setEmail(username + "@" + tenant.getName() + ".example");
        user.setTimeZone("GMT");
        user.setAuthorities(AuthorityUtils.createAuthorityList(roles));
        users.put(username, user);
        return user;
    }

    public synchronized Tenant tenant(String name) {
        Tenant tenant = tenants.get(name);
        if (tenant == null) {
            throw new IllegalArgumentException("unknown tenant " + name);
        }
        return tenant;
    }

    public synchronized User user(String username) {
        User user = users.get(username);
        if (user == null) {
            throw new IllegalArgumentException("unknown user " + username);
        }
        return user;
    }

    /** The host's API proxy answers on these handles (group name -> URL suffix) for the instance. */
    public synchronized void registerAPIHandles(String serviceInstanceUuid, Map<String, String> handles) {
        for (Map.Entry<String, String> handle : handles.entrySet()) {
            apiHandles.put(handle.getKey() + "/" + serviceInstanceUuid,
                    new APIHandle(handle.getKey(), handle.getValue(), serviceInstanceUuid));
        }
    }

    // TenantService

    public synchronized Tenant get(String param) {
        for (Tenant tenant : tenants.values()) {
            if (param.equals(tenant.getParam())) {
                return tenant;
            }
        }
        throw new IllegalArgumentException("no tenant with param " + param);
    }

    public synchronized TenantHandle getTenantHandle(String tenantUuid, String serviceInstanceUuid) {
        TenantHandle found = null;
        for (Tenant tenant : tenants.values()) {
            if (tenant.getUuid().equals(tenantUuid)) {
                for (TenantHandle handle : tenant.getHandles()) {
                    if (serviceInstanceUuid.equals(handle.getServiceInstanceId())) {
                        found = handle;
                    }
                }
            }
        }
        return found;
    }

    public synchronized void update(Tenant tenant) {
        tenants.put(tenant.getName(), tenant);
    }

    // UserService

    public synchronized UserHandle getUserHandleByServiceInstanceUuid(String userUuid, String serviceInstanceUuid) {
        UserHandle found = null;
        for (User user : users.values()) {
            if (user.getUuid().equals(userUuid)) {
                for (UserHandle handle : user.getHandles()) {
                    if (serviceInstanceUuid.equals(handle.getServiceInstanceUuid())) {
                        found = handle;
                    }
                }
            }
        }
        return found;
    }

    public synchronized List<UserHandle> getUserHandlesByInstanceAndHandle(String serviceInstanceUuid, String handle) {
        Map<User, UserHandle> found = new LinkedHashMap<User, UserHandle>();
        for (User user : users.values()) {
            for (UserHandle userHandle : user.getHandles()) {
                if (serviceInstanceUuid.equals(userHandle.getServiceInstanceUuid()) && handle.equals(userHandle.getHandle())) {
                    found.put(user, userHandle);
                }
            }
        }
        return new ArrayList<UserHandle>(found.values());
    }

    public synchronized User getSystemUser(Handle handle) {
        return users.get(handle == Handle.ROOT ? "root" : "portal");
    }

    public synchronized User getUserByParam(String param, String value, boolean includeRemoved) {
        if (!"username".equals(param) || !users.containsKey(value)) {
            throw new IllegalArgumentException("no user with " + param + " " + value);
        }
        return users.get(value);
    }

    public boolean hasAuthority(User user, String authority) {
        for (GrantedAuthority granted : user.getAuthorities()) {
            if (granted.getAuthority().equals(authority)) {
                return true;
            }
        }
        return false;
    }

    public synchronized User save(User user) {
        users.put(user.getUsername(), user);
        return user;
    }

    public void updateInternalUser(User user) {
        save(user);
    }

    // ChannelService

    public synchronized ChannelHandle getChannelHandleByServiceInstanceUuid(String channelUuid, String serviceInstanceUuid) {
        return channelHandles.get(channelUuid + "/" + serviceInstanceUuid);
    }

    public synchronized void addChannelHandle(Channel channel, ChannelHandle channelHandle) {
        channelHandles.put(channel.getUuid() + "/" + channelHandle.getServiceInstanceId(), channelHandle);
    }

    // ServiceInstanceConfigurerService: the same controls for every instance

    public Map<String, String> getConfiguration(String accountType, String serviceInstanceUuid) {
        Map<String, String> controls = controlsByAccountType.get(accountType);
        return controls == null ? null : new HashMap<String, String>(controls);
    }

    // APIRegistryService

    public synchronized APIHandle getAPIHandleByName(String name, String serviceInstanceUuid) {
        return apiHandles.get(name + "/" + serviceInstanceUuid);
    }

    // PrivilegeService

    public <T> T runAsPortal(PrivilegedAction<T> action) {
        Authentication previous = SecurityContextHolder.getContext().getAuthentication();
        User portal = getSystemUser(Handle.PORTAL);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(portal, null, portal.getAuthorities()));
        try {
            return action.run();
        } finally {
            SecurityContextHolder.getContext().setAuthentication(previous);
        }
    }

    // SubscriptionService

    public String getResourceType(String serviceUuid, String usageTypeName) {
        return USAGE_RESOURCE_TYPES.get(usageTypeName);
    }

    // ActorService: the logged-in user, else the portal

    public User getActor() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null && auth.getPrincipal() instanceof User ? (User) auth.getPrincipal()
                : getSystemUser(Handle.PORTAL);
    }
}

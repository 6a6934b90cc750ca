/*
 * Exercises each job of the connector through the host: connecting, tenant and user lifecycles,
 * VM, volume and network subscriptions, metadata, the API proxy, single sign-on, views, events,
 * async post-processing, direct management calls and the adapter. The fixtures connector, host,
 * services and cms and helpers such as registeredTenant, registeredUser, provision, vm, api,
 * params, signed, field and as come from ConnectorTestBase. Most tests register their own tenant
 * under a distinct name, so they read only data they created themselves.
 */
package com.pelvaro.cloudplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.jobs.AsyncPostProcessing;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.pelvaro.cloudplatform.viewresolver.CloudPlatformViewResolverImpl;
import com.pelvaro.cloudstack.service.impl.CloudStackCloudService;
import com.pelvaro.cloudstack.service.impl.CloudStackCloudServiceFactory;
import com.pelvaro.cpbm.platform.bootstrap.service.BootstrapActivator;
import com.pelvaro.cpbm.platform.model.EventData;
import com.pelvaro.cpbm.platform.model.SsoObject;
import com.pelvaro.cpbm.platform.spi.APIResponseObject;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.pelvaro.cpbm.platform.spi.ResourceComponent;
import com.pelvaro.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.View;
import com.pelvaro.cpbm.platform.spi.ViewResolver;
import com.pelvaro.stubs.host.Host;
import com.vmops.model.Event;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.UserService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

/**
 * One test per job of the connector, through the connector as the stand-in host joins it.
 */
public class ConnectorJobsTest extends ConnectorTestBase {

    /**
     * Checks that the connector reports itself up, exposes its API handle, and hands out each of
     * its eight handlers.
     */
    @Test
    public void connectsTheInstance() {
        assertTrue(connector.getStatus());
        // singletonMap means exactly one handle, CCP-API to cloudapi; adding a second handle makes
        // this fail.
        assertEquals(Collections.singletonMap("CCP-API", "cloudapi"), connector.getAPIHandles());
        for (Object handler : new Object[] {connector.getAccountLifeCycleHandler(), connector.getUserLifeCycleHandler(),
                connector.getSubscriptionLifecycleHandler(), connector.getAPIHandler("CCP-API"),
                connector.getMetadataRegistry(), connector.getEventCollector(), connector.getViewResolver(),
                connector.getSSOHandler()}) {
            assertNotNull(handler);
        }
        // the host's root user got the cloud's admin account for the instance
        assertEquals("1", services.getTenantHandle(services.getSystemUser(UserService.Handle.ROOT).getTenant()
                .getUuid(), Host.INSTANCE_UUID).getHandle());
    }

    /**
     * Walks a tenant through restrict, reactivate, suspend, reactivate, controls and terminate,
     * checking the owner's cloud account after each step.
     */
    @Test
    public void tenantLifecycle() {
        Tenant tenant = registeredTenant("life");
        // The tenant's handle for this instance is the cloud domain id, which findDomain looks up
        // again by id.
        String domain = services.getTenantHandle(tenant.getUuid(), Host.INSTANCE_UUID).getHandle();
        assertEquals("life", findDomain(domain).get("name"));
        AccountLifecycleHandler handler = connector.getAccountLifeCycleHandler();
        // restrict and suspend both leave the owner failing verifyAccount; reactivate restores it
        // each time.
        handler.restrict(tenant);
        assertFalse(cms.verifyAccount(tenant.getOwner(), domain));
        handler.reactivate(tenant);
        assertTrue(cms.verifyAccount(tenant.getOwner(), domain));
        handler.suspend(tenant);
        assertFalse(cms.verifyAccount(tenant.getOwner(), domain));
        // Reactivated again, so the control and termination steps start from an active tenant.
        handler.reactivate(tenant);

        // With null controls the per-account VM limit reads 20; a map then sets it to 30.
        handler.setControls(tenant, null);
        assertEquals("20", handler.getControls(tenant).get("perAccountVmCount"));
        handler.setControls(tenant, Collections.singletonMap("perAccountVmCount", "30"));
        assertEquals("30", handler.getControls(tenant).get("perAccountVmCount"));

        // terminate removes the domain itself, so findDomain finds nothing.
        handler.terminate(tenant);
        assertNull(findDomain(domain));
    }

    /**
     * Same cycle as for tenants, applied to one user inside a tenant's domain.
     */
    @Test
    public void userLifecycle() {
        Tenant tenant = registeredTenant("users");
        String domain = services.getTenantHandle(tenant.getUuid(), Host.INSTANCE_UUID).getHandle();
        User user = registeredUser("carol", tenant);
        assertTrue(cms.verifyAccount(user, domain));
        UserLifecycleHandler handler = connector.getUserLifeCycleHandler();
        handler.restrict(user);
        assertFalse(cms.verifyAccount(user, domain));
        handler.reactivate(user);
        assertTrue(cms.verifyAccount(user, domain));
        handler.suspend(user);
        assertFalse(cms.verifyAccount(user, domain));
        handler.reactivate(user);

        // With null controls the per-user VM limit reads 5; a map then sets it to 8.
        handler.setControls(user, null);
        assertEquals("5", handler.getControls(user).get("perUserVmCount"));
        handler.setControls(user, Collections.singletonMap("perUserVmCount", "8"));
        assertEquals("8", handler.getControls(user).get("perUserVmCount"));

        // Terminating the user disables only that user's account; the tenant owner still verifies
        // in the same domain.
        handler.terminate(user);
        assertFalse(cms.verifyAccount(user, domain));
        assertTrue(cms.verifyAccount(tenant.getOwner(), domain));
    }

    /**
     * Provisions a VM, checks it is valid, changes its offering and destroys it.
     */
    @Test
    public void virtualMachineSubscription() {
        User user = registeredUser("dave", registeredTenant("vms"));
        // Configuration data is a JSON string of offering, template, zone and display name; the
        // subscription's resource handle is the cloud VM id used below.
        Subscription vm = provision(user, "VirtualMachine",
                "{serviceOfferingUuid:'so-small',templateUuid:'tpl-linux',zoneUuid:'zone-adv',displayName:'web'}");
        String id = vm.getActiveHandle().getResourceHandle();
        assertEquals("web", cms.listVMById(id).get(0).getDisplayName());
        SubscriptionLifecycleHandler handler = connector.getSubscriptionLifecycleHandler();
        assertTrue(handler.validate(vm));

        // Only the offering key is given, so update moves the VM from so-small to so-large.
        vm.setConfigurationData("{serviceOfferingUuid:'so-large'}");
        handler.update(vm);
        assertEquals("so-large", field(cms.listVMById(id).get(0), "serviceofferingid"));

        // destroy deactivates the handle, yet the VM is still listed, now in state Destroyed.
        handler.destroy(vm);
        assertFalse(vm.getHandle().isActive());
        assertEquals("Destroyed", cms.listVMById(id).get(0).getState());
    }

    /**
     * validate is true for live volume and network subscriptions and false once destroy has run on
     * them.
     */
    @Test
    public void volumeAndNetworkSubscriptions() {
        User user = registeredUser("erin", registeredTenant("storage"));
        SubscriptionLifecycleHandler handler = connector.getSubscriptionLifecycleHandler();
        Subscription volume = provision(user, "Volume", "{name:'data',diskOfferingUuid:'do-small',zoneUuid:'zone-adv'}");
        Subscription network = provision(user, "Network",
                "{name:'tier1',displayText:'tier 1',zoneUuid:'zone-adv',networkOfferingUuid:'no-vr'}");
        assertTrue(handler.validate(volume));
        assertTrue(handler.validate(network));
        handler.destroy(volume);
        handler.destroy(network);
        assertFalse(handler.validate(volume));
        assertFalse(handler.validate(network));
    }

    /**
     * Checks that the registry maps display names to ids and narrows choices by zone, VPC and
     * parent template.
     */
    @Test
    public void metadata() {
        MetadataRegistry registry = connector.getMetadataRegistry();
        // Both lookups map the display name Advanced Zone to the id zone-adv.
        assertEquals("zone-adv", registry.getDiscriminatorValues("zoneUuid").get("Advanced Zone"));
        assertEquals("zone-adv", registry.getFilterValues(null, null, "zoneUuid").get("Advanced Zone"));
        Map<String, String> zone = Collections.singletonMap("zoneUuid", "zone-adv");

        // Collects each template's id against its parent's id: tpl-linux-web-php derives from
        // tpl-linux, and tpl-systemvm must be absent.
        Map<String, String> parents = new HashMap<String, String>();
        for (ResourceComponent template : registry.getResourceComponentValues("VirtualMachine", "templateUuid", null,
                null, new HashMap<String, String>(), zone)) {
            parents.put(template.getValue(), template.getParent().getValue());
        }
        assertEquals("tpl-linux", parents.get("tpl-linux-web-php"));
        assertFalse(parents.containsKey("tpl-systemvm"));

        List<ResourceComponent> vpcs = registry.getResourceComponentValues("Network", "vpcId", null, null,
                new HashMap<String, String>(), zone);
        // The first VPC choice is the __NO_VPC__ entry, followed by two real VPCs for three in
        // all.
        assertEquals("__NO_VPC__", vpcs.get(0).getValue());
        assertEquals(3, vpcs.size());
        // With __NO_VPC__ chosen, exactly one network offering, no-vr, remains.
        List<ResourceComponent> offerings = registry.getResourceComponentValues("Network", "networkOfferingUuid", null,
                null, Collections.singletonMap("vpcId", "__NO_VPC__"), zone);
        assertEquals("no-vr", offerings.get(0).getValue());
        assertEquals(1, offerings.size());

        assertEquals("KVM", registry.getResourceComponentValues("VirtualMachine", "hypervisorType").get(0).getName());
        assertEquals("so-small", registry.getResourceComponent("VirtualMachine", "serviceOfferingUuid", "so-small")
                .getValue());
    }

    /**
     * Calls the API proxy three ways: with a session key, signed with the user's keys, and through
     * the console path.
     */
    @Test
    public void apiProxy() throws Exception {
        User user = registeredUser("frank", registeredTenant("proxy"));
        // A session-key call asking for JSON returns 200, and the body contains the zone id.
        APIResponseObject session = api(user, false, params("command", "listZones", "sessionKey", "k", "response", "json"));
        assertEquals(200, session.getStatus());
        assertTrue(session.getBody(), session.getBody().contains("zone-adv"));

        // The user's apiKey and secretKey come from its handle for this instance; the second call
        // passes through signed with that secret key and carries no session key.
        Map<String, String> keys = services.getUserHandleByServiceInstanceUuid(user.getUuid(), Host.INSTANCE_UUID)
                .getApiCredentials();
        APIResponseObject signedCall = api(user, false, signed(params("command", "listVirtualMachines", "apikey",
                keys.get("apiKey")), keys.get("secretKey")));
        assertEquals(200, signedCall.getStatus());

        String vm = vm(user);
        // With the flag set to true, a thumbnail request is answered with a 302 whose Location
        // names the VM.
        APIResponseObject console = api(user, true, params("cmd", "thumbnail", "vm", vm, "sessionKey", "k"));
        assertEquals(302, console.getStatus());
        assertTrue(console.getHeaders().get("Location").contains(vm));
    }

    /**
     * Logs a user in through SSO and replays the returned parameters against the API.
     */
    @Test
    public void singleSignOn() throws Exception {
        User user = registeredUser("grace", registeredTenant("sso"));
        SsoObject sso = connector.getSSOHandler().handleLogin(user);
        // The SSO string is JSON whose ssoData holds the login URL and an ampersand-separated
        // parameter string.
        JSONObject data = JSONObject.fromObject(sso.getSsoString()).getJSONObject("ssoData");
        assertEquals("/portal/client/apis/cloudapi", data.getString("loginURL"));

        Map<String, String> login = params("response", "json");
        // Each name=value pair is split on the equals sign, and its value is URL-decoded as UTF-8
        // before being added to the request.
        for (String param : data.getString("ssoParams").split("&")) {
            login.put(param.split("=")[0], URLDecoder.decode(param.split("=")[1], "UTF-8"));
        }
        // Replaying those parameters returns 200 and a body containing a session key.
        APIResponseObject reply = api(user, false, login);
        assertEquals(reply.getBody(), 200, reply.getStatus());
        assertTrue(reply.getBody(), reply.getBody().contains("sessionkey"));
    }

    /**
     * Checks the root user's resource, settings and console views.
     */
    @Test
    public void views() throws Exception {
        User root = services.getSystemUser(UserService.Handle.ROOT);
        ViewResolver resolver = connector.getViewResolver();
        // Resource and settings view URLs end with the instance uuid and the root tenant's uuid as
        // query parameters.
        String scope = "serviceInstanceUUID=instance-1&tenant=" + root.getTenant().getUuid();
        assertTrue(resolver.listResourceViews(root).get(0).getUrl().endsWith(scope));
        assertTrue(resolver.resolveUserSettingsView(root).getUrl().endsWith(scope));
        // The console view is fetched through as(root, ...); it opens as a window, and its URL
        // carries command=login.
        View console = as(root, () -> resolver.getConsoleView(root));
        assertEquals(View.ViewMode.WINDOW, console.getMode());
        assertTrue(console.getUrl(), console.getUrl().contains("command=login"));
    }

    /**
     * Registers a tenant, then finds the domain creation event among the collected events.
     */
    @Test
    public void events() throws Exception {
        registeredTenant("eventful");
        EventData created = null;
        // Lists events up to now and keeps the last one whose subject mentions domain eventful; if
        // none matches, created stays null and the next assertion throws.
        for (EventData event : connector.getEventCollector().listEvents(null, new Date()).getEvents()) {
            if (event.getSubject().contains("domain eventful")) {
                created = event;
            }
        }
        assertEquals("DOMAIN.CREATE", created.getCategory());
        assertEquals(Event.Severity.INFORMATION, created.getSeverity());
        // the cloud's system account acts for the host's root user
        assertEquals("root", created.getUser().getUsername());
    }

    /**
     * Runs the async post-processing job once and checks that the VM's deployment appears among
     * the async jobs.
     */
    @Test
    public void asyncPostProcessing() {
        String vm = vm(registeredUser("heidi", registeredTenant("jobs")));
        // The cloudService bean is built from the connector context with the host configuration;
        // the job receives it, cms and the host services before run.
        CloudService cloudService = (CloudService) host.getConnectorContext().getBean("cloudService",
                host.getConfiguration());
        AsyncPostProcessing job = new AsyncPostProcessing();
        job.setCloudService(cloudService);
        job.setCloudManagementService(cms);
        job.setTenantService(services);
        job.setSubscriptionService(services);
        // run is given null; afterwards the VM's id must be the resource id of some listed async
        // job.
        job.run(null);
        boolean deployed = false;
        for (AsyncJob asyncJob : cloudService.listAsyncJobs()) {
            // The |= keeps deployed true once any job matches.
            deployed |= vm.equals(asyncJob.getId());
        }
        assertTrue(deployed);
    }

    /**
     * Drives the management service directly on one VM and tenant, then checks keys, version,
     * admin accounts and a raw API call.
     */
    @Test
    public void cloudManagementCalls() {
        Tenant tenant = registeredTenant("direct");
        User user = registeredUser("ivan", tenant);
        String vm = vm(user);
        // Stop, start, reboot, ISO attach and detach, password reset, offering change and rename
        // each act on the same VM.
        cms.stopVM(vm);
        assertEquals("Stopped", cms.listVMById(vm).get(0).getState());
        cms.startVM(vm);
        assertNotNull(cms.rebootVM(vm));
        // VM has no isoid getter, so the value is read through field after attach and after
        // detach.
        cms.attachIsoToVM("iso-tools", vm);
        assertEquals("iso-tools", field(cms.listVMById(vm).get(0), "isoid"));
        cms.detachIsoFromVM(vm);
        assertNull(field(cms.listVMById(vm).get(0), "isoid"));
        assertNotNull(cms.resetPasswordForVM(vm));
        assertEquals("so-medium", field(cms.changeServiceForVM(vm, "so-medium"), "serviceofferingid"));
        assertEquals("renamed", cms.updateVM(vm, "renamed", null, null, null).getDisplayName());
        // stopAllVM acts on the whole tenant, so the VM reads Stopped again.
        cms.stopAllVM(tenant);
        assertEquals("Stopped", cms.listVMById(vm).get(0).getState());

        // getCloudApiKey must return the same apiKey that the user handle holds.
        assertEquals(services.getUserHandleByServiceInstanceUuid(user.getUuid(), Host.INSTANCE_UUID)
                .getApiCredentials().get("apiKey"), cms.getCloudApiKey(user).getApiCredentials().get("apiKey"));
        assertTrue(cms.isCloudStackActonOrAbove(cms.listCapabilities().getCloudstackversion()));
        // A fresh user given an admin cloud account gains a handle for the instance.
        User admin = services.addUser("judy", tenant, "ROLE_USER");
        cms.createAdminAccount(admin);
        assertNotNull(services.getUserHandleByServiceInstanceUuid(admin.getUuid(), Host.INSTANCE_UUID));
        // The pairs go into an ArrayList, which, unlike the fixed-size Arrays.asList, can grow;
        // invokeCSApi gets the command, these pairs, null and the secret key, and must answer HTTP
        // 200.
        List<NameValuePair> listZones = new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("command", "listZones"), new BasicNameValuePair("apikey", "admin-api-key")));
        assertEquals(200, cms.invokeCSApi("listZones", listZones, null, "admin-secret-key").getHttpStatus());
    }

    /**
     * The adapter bean initializes the sibling connector; its view resolver must be this package's
     * resolver, and its console URL must equal the management service's login URL.
     */
    @Test
    public void adapterWrapsTheSiblingConnector() {
        User user = registeredUser("kate", registeredTenant("sibling"));
        CloudStackCloudService sibling = (CloudStackCloudService) adapter().initialize(host.getConfiguration());
        ViewResolver resolver = sibling.getViewResolver();
        assertTrue(resolver instanceof CloudPlatformViewResolverImpl);
        assertTrue(resolver.listResourceViews(user).get(0).getUrl().endsWith(
                "serviceInstanceUUID=instance-1&tenant=" + user.getTenant().getUuid()));
        assertEquals(sibling.getCloudManagementService().getLoginUrl(user), resolver.getConsoleView(user).getUrl());
    }

    @Test
    public void adapterWithoutSiblingGivesNull() {
        // Registers null under cloudStackConnector so the adapter finds no sibling and returns
        // null; finally re-registers a new factory so later tests find it again.
        BootstrapActivator.registerService(CloudConnectorFactory.class.getName(), "cloudStackConnector", null);
        try {
            assertNull(adapter().initialize(host.getConfiguration()));
        } finally {
            BootstrapActivator.registerService(CloudConnectorFactory.class.getName(), "cloudStackConnector",
                    new CloudStackCloudServiceFactory());
        }
    }

    /**
     * Looks up the adapter bean by name in the host's connector context.
     */
    private static CloudConnectorFactory<?> adapter() {
        return (CloudConnectorFactory<?>) host.getConnectorContext().getBean("cloudPlatformCloudServiceAdapter");
    }

    /**
     * Scans listDomains in order for a matching id and returns null when none matches, which
     * tenantLifecycle uses to confirm termination; id must not be null, since it is dereferenced.
     */
    private static Map<String, String> findDomain(String id) {
        for (Map<String, String> domain : cms.listDomains()) {
            if (id.equals(domain.get("id"))) {
                return domain;
            }
        }
        return null;
    }
}

/*
 * Exercises the connector's rules and error paths on the host that ConnectorTestBase starts.
 * Provisioning requests go through provision, and cloud state is read back through cms and field.
 * API calls go through api and vote. Settings are changed with setting and put back in finally
 * blocks. One tenant and one user, registered once before any test, are shared by most tests, so
 * those tests add resources to the same cloud account. Some tests build CloudService or
 * CloudManagementService proxies with java.lang.reflect.Proxy to control what the cloud returns
 * and to record which methods are called.
 */
package com.pelvaro.cloudplatform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.model.Event;
import com.pelvaro.cloudplatform.model.Network;
import com.pelvaro.cloudplatform.model.VM;
import com.pelvaro.cloudplatform.service.impl.EventCollectorImpl;
import com.pelvaro.cpbm.platform.model.EventData;
import com.pelvaro.cpbm.platform.model.SsoObject;
import com.pelvaro.cpbm.platform.spi.APIAccessDecisionVoter;
import com.pelvaro.cpbm.platform.spi.APIAccessDecisionVoter.AccessVote;
import com.pelvaro.cpbm.platform.spi.APICall;
import com.pelvaro.cpbm.platform.spi.APIResponseObject;
import com.pelvaro.stubs.host.Host;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.CloudServiceException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.security.access.AccessDeniedException;

/**
 * The rules and error paths the connector's jobs rest on.
 */
public class ConnectorRulesTest extends ConnectorTestBase {

    private static Tenant tenant;
    private static User user;

    @BeforeClass
    public static void registerUser() {
        tenant = registeredTenant("rules");
        user = registeredUser("lena", tenant);
    }

    @Test
    public void keyboardOutsideTheAllowListFallsBackToTheConfiguredDefault() {
        // the cloud refuses unknown keyboards, so these deploy only if the handler replaces or drops them
        assertNotNull(provision(user, "VirtualMachine", "{serviceOfferingUuid:'so-small',templateUuid:'tpl-linux',"
                + "zoneUuid:'zone-adv',keyboard:'xx'}").getActiveHandle());
        // setting returns the value it replaced (null when there was none), so the finally block
        // can put the previous locale back even if the provision below fails.
        String locale = setting("default.vm.locale", "zz");
        try {
            assertNotNull(provision(user, "VirtualMachine", "{serviceOfferingUuid:'so-small',"
                    + "templateUuid:'tpl-linux',zoneUuid:'zone-adv',keyboard:'yy'}").getActiveHandle());
        } finally {
            setting("default.vm.locale", locale);
        }
    }

    @Test
    public void customDiskSizeOverTheMaximumIsRefused() {
        // Each row is a subscription type and its request. The VM asks for diskSize as a string
        // and the Volume for size as a number, and 1025 is one over the 1024 GB limit the error
        // message must name.
        for (String[] request : new String[][] {
                {"VirtualMachine", "{serviceOfferingUuid:'so-small',templateUuid:'tpl-linux',zoneUuid:'zone-adv',"
                        + "diskOfferingUuid:'do-custom',diskSize:'1025'}"},
                {"Volume", "{name:'big',diskOfferingUuid:'do-custom',zoneUuid:'zone-adv',size:1025}"}}) {
            try {
                provision(user, request[0], request[1]);
                fail(request[0] + " over the maximum custom disk size was provisioned");
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("1024 GB"));
            }
        }
        // a size given for a fixed-size offering is dropped
        String volume = provision(user, "Volume", "{name:'fixed',diskOfferingUuid:'do-small',zoneUuid:'zone-adv',"
                + "size:1025}").getActiveHandle().getResourceHandle();
        // The assertion runs only for the listed volume whose id is the new handle. Its size is
        // text in bytes: 5L << 30 = 5368709120, which is 5 GB and not the 1025 asked for.
        for (com.pelvaro.cloudplatform.model.Volume listed : cms.listVolume()) {
            if (listed.getId().equals(volume)) {
                assertEquals(String.valueOf(5L << 30), field(listed, "size"));
            }
        }
    }

    @Test
    public void noVpcMarkerCreatesANetworkOutsideAnyVpc() {
        // The '__NO_VPC__' value asks for no VPC, so the created network's vpcid field must read
        // null.
        Network network = network(provision(user, "Network", "{name:'novpc',zoneUuid:'zone-adv',"
                + "networkOfferingUuid:'no-vr',vpcId:'__NO_VPC__'}"));
        assertNull(field(network, "vpcid"));
    }

    @Test
    public void gatewayAndNetmaskAreKeptOnlyForVirtualRouterOfferings() {
        // The string ends with the closing brace, so it must be appended last to each request.
        String addressing = "gateway:'10.1.2.1',netmask:'255.255.255.0'}";
        Network external = network(provision(user, "Network", "{name:'ext',zoneUuid:'zone-adv',"
                + "networkOfferingUuid:'no-ext'," + addressing));
        // With the no-ext offering the requested gateway is not kept, while the no-vr offering
        // below keeps both gateway and netmask.
        assertNotEquals("10.1.2.1", field(external, "gateway"));
        Network routed = network(provision(user, "Network", "{name:'routed',zoneUuid:'zone-adv',"
                + "networkOfferingUuid:'no-vr'," + addressing));
        assertEquals("10.1.2.1", field(routed, "gateway"));
        assertEquals("255.255.255.0", field(routed, "netmask"));
    }

    @Test
    public void validateDeactivatesTheHandleOfAVmDestroyedOnTheCloud() {
        Subscription vm = provision(user, "VirtualMachine", "{serviceOfferingUuid:'so-small',templateUuid:'tpl-linux',"
                + "zoneUuid:'zone-adv'}");
        SubscriptionHandle handle = vm.getActiveHandle();
        // Destroys the VM directly on the cloud, so the subscription still holds an active handle
        // when validate runs.
        cms.destroyVM(handle.getResourceHandle());
        // validate reports false for the missing VM and also deactivates the handle, which gains a
        // deactivation time, so the subscription then has no active handle.
        assertFalse(connector.getSubscriptionLifecycleHandler().validate(vm));
        assertFalse(handle.isActive());
        assertNotNull(handle.getDeactivatedAt());
        assertNull(vm.getActiveHandle());
    }

    @Test
    public void whitelistWinsOverBlacklist() {
        // listZones is on both lists, while deployVirtualMachine is only blacklisted. listZones is
        // granted because the whitelist wins. listVolumes is denied because a non-empty whitelist
        // refuses anything it does not name.
        String whitelist = setting("apiWhitelist", "listZones");
        String blacklist = setting("apiBlacklist", "listZones,deployVirtualMachine");
        try {
            assertEquals(AccessVote.GRANTED, vote("listZones"));
            assertEquals(AccessVote.DENIED, vote("listVolumes"));
            // An empty whitelist turns the allow-list off. Only the blacklist then applies, so
            // deployVirtualMachine is denied and listVolumes is granted.
            setting("apiWhitelist", "");
            assertEquals(AccessVote.DENIED, vote("deployVirtualMachine"));
            assertEquals(AccessVote.GRANTED, vote("listVolumes"));
            // no whitelist setting at all: the blacklist still holds
            host.getConfiguration().getInstanceProperties().remove("apiWhitelist");
            assertEquals(AccessVote.DENIED, vote("deployVirtualMachine"));
        } finally {
            setting("apiWhitelist", whitelist);
            setting("apiBlacklist", blacklist);
        }
    }

    @Test
    public void callsWithNeitherSignatureNorSessionKeyGet401InXmlOrJson() throws Exception {
        // The call carries neither a signature nor a sessionKey and no response parameter, so the
        // reply comes as XML. Its root element is the lower-cased command followed by "response",
        // and it holds errorcode 401.
        APIResponseObject xml = api(user, false, params("command", "listZones"));
        assertEquals(401, xml.getStatus());
        assertEquals("text/xml", xml.getHeaders().get("Content-Type"));
        assertTrue(xml.getBody(), xml.getBody().matches("(?s)<\\?xml.*<listzones.*<errorcode>401</errorcode>.*"));

        // With response=json the error sits under listzonesresponse with a fixed errortext, and
        // the body must not carry a cloud version field.
        APIResponseObject json = api(user, false, params("command", "listZones", "response", "json"));
        assertEquals(401, json.getStatus());
        JSONObject error = JSONObject.fromObject(json.getBody()).getJSONObject("listzonesresponse");
        assertEquals(401, error.getInt("errorcode"));
        assertEquals("unable to verify user credentials and/or request signature", error.getString("errortext"));
        assertFalse(json.getBody().contains("cloudstackversion"));

        // a command that is no API name does not name the reply
        xml = api(user, false, params("command", "list zones"));
        // "list zones" with a space names no command, so the root is the generic errorresponse in
        // both XML and JSON.
        assertTrue(xml.getBody(), xml.getBody().matches("(?s)<\\?xml[^>]*>\\s*<errorresponse .*</errorresponse>\\s*"));
        json = api(user, false, params("command", "list zones", "response", "json"));
        assertEquals(401, JSONObject.fromObject(json.getBody()).getJSONObject("errorresponse").getInt("errorcode"));
    }

    @Test
    public void usersOfASharedAccountGetTheirOwnApiKeysAndARemovedCloudUserNone() {
        // A Corporate tenant, unlike the Retail tenants made by registeredTenant, is used to check
        // that a member's cloud user has keys of its own.
        Tenant corporate = services.addTenant("shared", "Corporate", "shared-admin");
        connector.getAccountLifeCycleHandler().register(corporate, null);
        User member = registeredUser("mia", corporate);
        String memberKey = services.getUserHandleByServiceInstanceUuid(member.getUuid(), Host.INSTANCE_UUID)
                .getApiCredentials().get("apiKey");
        // The apiKey stored on the member's user handle must equal the one the cloud reports for
        // that member.
        assertEquals(memberKey, cms.getCloudApiKey(member).getApiCredentials().get("apiKey"));
        cms.deleteUser(member);
        try {
            cms.getCloudApiKey(member);
            fail("a removed cloud user got API keys");
        } catch (CloudServiceException expected) {
            // the cloud no longer knows the user
        }
    }

    @Test
    public void userWithoutCloudAccountGetsAnErrorReply() throws Exception {
        // This user is added with ROLE_USER only and never registered through the user lifecycle
        // handler, so no cloud user exists. The sessionKey 'k' keeps the call off the 401 path for
        // missing credentials, and the reply must be a 500 with the "cloud account setup" text.
        User guest = services.addUser("guest", tenant, "ROLE_USER");
        APIResponseObject reply = api(guest, false, params("command", "listZones", "sessionKey", "k"));
        assertEquals(500, reply.getStatus());
        assertTrue(reply.getBody(), reply.getBody().contains("have cloud account setup yet."));
    }

    @Test
    public void eventLevelsBecomeSeveritiesAndDescriptionsGiveReferenceIds() throws Exception {
        // The collector is built outside the Spring context, so its user service must be set
        // before initialize. That way the event usernames can be mapped back to host users.
        EventCollectorImpl collector = new EventCollectorImpl();
        collector.setUserService(services);
        collector.initialize(cloudManagementServiceListing(event("VOLUME.DELETE", "ERROR", "Deleted volume 42"),
                event("NET.RULEADD", "WARN", "Added rule id:17"), event("VM.START", "INFO", "Started vm id:abc"),
                event("VM.STOP", "DEBUG", "Stopped vm 7")), host.getConfiguration());
        List<EventData> events = collector.listEvents(null, new Date()).getEvents();
        // Events come back in listing order, and levels map one to one: ERROR to CRITICAL, WARN to
        // ALERT, INFO to INFORMATION, and DEBUG to no severity.
        assertEquals(com.vmops.model.Event.Severity.CRITICAL, events.get(0).getSeverity());
        // The resource id is the number in the description: "Deleted volume 42" gives 42 and
        // "Added rule id:17" gives 17. "Started vm id:abc" has no number, so it gives "0". The
        // type prefix sets the category: VOLUME.DELETE gives VOLUME and NET.RULEADD gives PORT
        // FORWARDING RULE.
        assertEquals("42", events.get(0).getAttributes().get("RESOURCE_ID"));
        assertEquals("VOLUME", events.get(0).getCategory());
        assertEquals(com.vmops.model.Event.Severity.ALERT, events.get(1).getSeverity());
        assertEquals("17", events.get(1).getAttributes().get("RESOURCE_ID"));
        assertEquals("PORT FORWARDING RULE", events.get(1).getCategory());
        assertEquals(com.vmops.model.Event.Severity.INFORMATION, events.get(2).getSeverity());
        assertEquals("0", events.get(2).getAttributes().get("RESOURCE_ID"));
        assertNull(events.get(3).getSeverity());
        // the username with the instance suffix is the host's user
        assertEquals(user, events.get(0).getUser());
    }

    @Test
    public void loginEventsAreFilteredOut() throws Exception {
        // The SSO string is JSON whose ssoData.ssoParams is a query string. Each name=value pair
        // is URL-decoded into the login parameters replayed through the API proxy.
        SsoObject sso = connector.getSSOHandler().handleLogin(user);
        Map<String, String> login = params();
        for (String param : JSONObject.fromObject(sso.getSsoString()).getJSONObject("ssoData").getString("ssoParams")
                .split("&")) {
            login.put(param.split("=")[0], URLDecoder.decode(param.split("=")[1], "UTF-8"));
        }
        assertEquals(200, api(user, false, login).getStatus());
        // The raw cloudService bean for this configuration sees the USER.LOGIN event the login
        // made, while cms must leave it out of its own listing.
        CloudService cloudService = (CloudService) host.getConnectorContext().getBean("cloudService",
                host.getConfiguration());
        assertTrue(types(cloudService.listEvents(null, null, null, null)).contains("USER.LOGIN"));
        assertFalse(types(cms.listEvents(null, null, null, null)).contains("USER.LOGIN"));
    }

    @Test
    public void startingVmIsNotDestroyed() {
        // A VM in the Starting state must not be destroyed. The proxy records every method name
        // called and answers only listVirtualMachineById, with this VM. Every other call gets
        // null.
        VM starting = new VM();
        starting.setId("vm-1");
        starting.setState("Starting");
        List<String> calls = new ArrayList<String>();
        CloudService cloud = (CloudService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CloudService.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getName().equals("listVirtualMachineById") ? Arrays.asList(starting) : null;
                });
        // Passing the proxy as a bean argument makes this management service talk to the proxy
        // instead of the host's cloud.
        CloudManagementService starter = (CloudManagementService) host.getConnectorContext()
                .getBean("cloudManagementService", host.getConfiguration(), cloud);
        try {
            starter.destroyVM("vm-1");
            fail("a starting VM was destroyed");
        } catch (CloudServiceException expected) {
            // The refusal message comes from the connector's message source, and
            // destroyVirtualMachine must never have been called.
            assertEquals(host.getConnectorContext().getMessage(
                    "error.message.terminate.subscription.failed.vm.starting", null, null), expected.getMessage());
        }
        assertFalse(calls.contains("destroyVirtualMachine"));
    }

    @Test
    public void loginUrlOfAUserIsForThatUserInTenantOneOnly() throws Exception {
        User root = services.getSystemUser(UserService.Handle.ROOT);
        // Neither the root system user nor the user itself may fetch this user's login URL, and
        // each attempt must end in AccessDeniedException.
        for (User caller : new User[] {root, user}) {
            try {
                as(caller, () -> cms.getLoginUrl(user));
                fail(caller + " got the login URL of " + user);
            } catch (AccessDeniedException expected) {
                // the user is outside tenant 1, or not the caller
            }
        }
    }

    /**
     * Every voter is asked in turn, but only the last voter's answer is returned, and the result
     * is null when no voter is configured. The call carries no parameters, only the command and
     * the shared user.
     */
    private static AccessVote vote(String command) {
        AccessVote vote = null;
        for (APIAccessDecisionVoter voter : connector.getAPIHandler("CCP-API").getAPIAccessDecisionVoters()) {
            vote = voter.vote(new APICall(command, null, user));
        }
        return vote;
    }

    /**
     * Finds the network whose id is the subscription's resource handle among those the cloud lists
     * for the subscription's tenant and user. It fails the test with an AssertionError when the
     * network is absent.
     */
    private static Network network(Subscription subscription) {
        String id = subscription.getActiveHandle().getResourceHandle();
        for (Network network : cms.listNetworks(subscription.getTenant(), subscription.getUser())) {
            if (network.getId().equals(id)) {
                return network;
            }
        }
        throw new AssertionError("network " + id + " is not listed");
    }

    private static List<String> types(List<Event> events) {
        List<String> types = new ArrayList<String>();
        for (Event event : events) {
            types.add(event.getType());
        }
        return types;
    }

    /** An event as the cloud lists it, made by the user lena of this instance. */
    private static Event event(String type, String level, String description) throws Exception {
        // Each field is written by reflection as a string, and getDeclaredField throws when the
        // Event class has no field of that name. The id is the description itself. The username is
        // the user name joined to the instance UUID with "_", the form the collector maps back to
        // the host user.
        Event event = new Event();
        String[][] fields = {{"id", description}, {"type", type}, {"level", level}, {"description", description},
            {"state", "Completed"}, {"username", "lena_" + Host.INSTANCE_UUID}, {"created", "2026-12-17T10:00:00+0000"}};
        for (String[] value : fields) {
            Field field = Event.class.getDeclaredField(value[0]);
            field.setAccessible(true);
            field.set(event, value[1]);
        }
        return event;
    }

    /** A CloudManagementService whose cloud lists just these events. */
    private static CloudManagementService cloudManagementServiceListing(Event... events) {
        // Every method other than listEvents returns null. Each listEvents call returns a fresh
        // ArrayList, so a caller may change it without touching the events given.
        InvocationHandler listing = (Object proxy, Method method, Object[] args) ->
                method.getName().equals("listEvents") ? new ArrayList<Event>(Arrays.asList(events)) : null;
        return (CloudManagementService) Proxy.newProxyInstance(ConnectorRulesTest.class.getClassLoader(),
                new Class<?>[] {CloudManagementService.class}, listing);
    }
}

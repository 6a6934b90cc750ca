package com.pelvaro.cloudplatform;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.service.impl.CloudPlatformCloudService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.spi.APIHandler;
import com.pelvaro.cpbm.platform.spi.APIResponseObject;
import com.pelvaro.stubs.host.Host;
import com.pelvaro.stubs.host.HostServices;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.utils.CloudDTOFieldExtractor;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Starts the stand-in host once per test class: the stand-in cloud server on a free port, the host context and
 * the connector's real context, joined to one service instance as the host joins it.
 */
public abstract class ConnectorTestBase {

    protected static Host host;
    protected static HostServices services;
    protected static CloudPlatformCloudService connector;
    protected static CloudManagementService cms;

    @BeforeClass
    public static void startHost() throws Exception {
        host = new Host(Collections.singletonMap("publicPort", "0"));
        host.start();
        services = host.getServices();
        connector = (CloudPlatformCloudService) host.getConnector();
        cms = connector.getCloudManagementService();
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /** A Retail tenant and its owner, registered on the cloud. */
    protected static Tenant registeredTenant(String name) {
        Tenant tenant = services.addTenant(name, "Retail", name + "-admin");
        connector.getAccountLifeCycleHandler().register(tenant, null);
        return tenant;
    }

    /** A cloud user of the tenant, registered on the cloud. */
    protected static User registeredUser(String name, Tenant tenant) {
        User user = services.addUser(name, tenant, "ROLE_USER", "ROLE_USER_CLOUD_MANAGEMENT");
        connector.getUserLifeCycleHandler().register(user, null);
        return user;
    }

    protected static Subscription provision(User user, String type, String json) {
        return host.subscribe(user, type, json);
    }

    protected static String vm(User user) {
        return provision(user, "VirtualMachine", "{serviceOfferingUuid:'so-small',templateUuid:'tpl-linux',"
                + "zoneUuid:'zone-adv'}").getActiveHandle().getResourceHandle();
    }

    /** A field of a cloud object as text. */
    protected static String field(Object cloudObject, String name) {
        return CloudDTOFieldExtractor.createCloudDTO(cloudObject).get(name);
    }

    /** Sets an instance setting and returns the one it replaces (null when there was none). */
    protected static String setting(String name, String value) {
        Map<String, ServiceInstanceProperty> properties = host.getConfiguration().getInstanceProperties();
        ServiceInstanceProperty replaced = properties.put(name, new ServiceInstanceProperty(value));
        return replaced == null ? null : replaced.getValue();
    }

    protected static <T> T as(User user, Callable<T> work) throws Exception {
        return host.as(user, work);
    }

    /** A request through the host's API proxy, at /portal/client/apis/cloudapi[/console], for the user. */
    protected static APIResponseObject api(User user, boolean console, Map<String, String> params) throws Exception {
        MockHttpServletRequest request = host.apiRequest("cloudapi", console);
        request.setParameters(params);
        APIHandler handler = connector.getAPIHandler("CCP-API");
        return as(user, () -> handler.execute(handler.getAPICall(request, user)));
    }

    protected static Map<String, String> params(String... namesAndValues) {
        Map<String, String> params = new TreeMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            params.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return params;
    }

    /** Adds the signature a cloud API client makes with the secret key. */
    protected static Map<String, String> signed(Map<String, String> params, String secretKey) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : new TreeMap<String, String>(params).entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8").replace("+", "%20"));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes("UTF-8"), "HmacSHA1"));
        params.put("signature", Base64.encodeBase64String(mac.doFinal(query.toString().toLowerCase().getBytes("UTF-8"))));
        return params;
    }
}

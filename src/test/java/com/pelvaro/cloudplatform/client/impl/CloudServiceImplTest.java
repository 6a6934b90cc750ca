/*
 * Tests the cloud client bean from the cloud-client Spring context against a CloudServerStub that
 * starts on a free port with admin keys and an SSO key. client asks the context for a cloudService
 * bean configured for the stub's port with a chosen secret key, and handle builds a UserHandle
 * carrying a user's own keys. The server and context are created once for all tests, and stop
 * closes the context before stopping the server.
 */
package com.pelvaro.cloudplatform.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.client.impl.responses.RegisterResponse;
import com.pelvaro.cloudplatform.client.responses.CloudServiceResponse;
import com.pelvaro.cloudplatform.model.Account;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.stubs.cloud.CloudServerStub;
import com.vmops.model.UserHandle;
import com.vmops.service.exceptions.CloudServiceException;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The cloud client's own rules, through the cloudService bean against the stand-in cloud server.
 */
public class CloudServiceImplTest {

    private static CloudServerStub server;
    private static ClassPathXmlApplicationContext context;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the stub pick a free port, which client reads back through getPort.
        server = new CloudServerStub(0, "admin-api-key", "admin-secret-key", "sso-secret-key");
        server.start();
        context = new ClassPathXmlApplicationContext("META-INF/spring/cloud-client.xml");
    }

    @AfterClass
    public static void stop() {
        context.close();
        server.stop();
    }

    /**
     * Each call builds a bean from its own settings. The apiKey is always the admin's and only the
     * secret key varies, so a wrong secret yields a request whose signature the server refuses.
     */
    private static CloudService client(String secretKey) {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("publicProtocol", "http");
        settings.put("publicHost", "127.0.0.1");
        settings.put("publicPort", String.valueOf(server.getPort()));
        settings.put("apiKey", "admin-api-key");
        settings.put("secretKey", secretKey);
        return (CloudService) context.getBean("cloudService",
                new ServiceInstanceConfiguration("instance-1", "service-1", settings));
    }

    private static UserHandle handle(String apiKey, String secretKey) {
        Map<String, String> credentials = new HashMap<String, String>();
        credentials.put("apiKey", apiKey);
        credentials.put("secretKey", secretKey);
        return new UserHandle(null, "instance-1", credentials, null);
    }

    @Test
    public void wrongKeyIsRefusedWithTheServersText() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("command", "listZones"));
        params.add(new BasicNameValuePair("apikey", "admin-api-key"));
        // The last argument signs this raw call with "wrong-key", giving the server's 401 body.
        // The client built with that key below must throw with exactly the errortext found in that
        // body.
        CloudServiceResponse raw = client("admin-secret-key").invokeCSApi("listZones", params, null, "wrong-key");
        assertEquals(401, raw.getHttpStatus());
        try {
            client("wrong-key").listZones();
            fail("a request signed with a wrong key went through");
        } catch (CloudServiceException e) {
            assertTrue(e.getMessage(), raw.getHttpResponseBody().contains("<errortext>" + e.getMessage() + "</errortext>"));
        }
    }

    @Test
    public void listWithoutMatchIsEmptyAndMutable() {
        // A listing that matches nothing must come back as an empty list rather than null, and
        // adding to it must not throw.
        List<Account> accounts = client("admin-secret-key").listAccounts(null, "nobody-has-this-name", null, null);
        assertTrue(accounts.isEmpty());
        accounts.add(null);
    }

    @Test
    public void userHandleCallsAreSignedWithTheUsersKeys() {
        CloudService admin = client("admin-secret-key");
        admin.createUser("volume-owner", "secret", "Volume", "Owner", "owner@example.com", "1", 0L, null, "UTC");
        String userId = admin.listUsers(null, "1", "volume-owner", null).get(0).getId();
        // registerUser returns the new user's own API and secret keys, which the handle below
        // carries.
        RegisterResponse keys = admin.registerUser(userId);
        String diskOfferingId = admin.listDiskOfferings().get(0).getId();
        String zoneId = admin.listZones().get(0).getId();

        // The volume call is signed with the user's keys from the handle, not the admin's, and the
        // job must come back with an id.
        AsyncJob job = admin.createVolume("data", "volume-owner", diskOfferingId, "1", zoneId,
                handle(keys.getUserkeys().getApiKey(), keys.getUserkeys().getSecretKey()), 1);
        assertNotNull(job.getId());
        try {
            // Pairing the user's API key with the admin's secret gives a signature the server
            // refuses, so the call must throw.
            admin.createVolume("data2", "volume-owner", diskOfferingId, "1", zoneId,
                    handle(keys.getUserkeys().getApiKey(), "admin-secret-key"), 1);
            fail("a user-handle call went out with other keys than the user's");
        } catch (CloudServiceException expected) {
        }
    }

    @Test
    public void signedRequestIsForwardedUnchanged() throws Exception {
        CloudService cloud = client("admin-secret-key");
        cloud.createUser("sso-user", "secret", "Sso", "User", "sso@example.com", "1", 0L, null, "UTC");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // getSSOParams returns a signed query string. split with limit 2 keeps any '=' inside a
        // value, and each value is URL-decoded before being passed on.
        for (String pair : cloud.getSSOParams("sso-user", "sso-secret-key", "1", "ROOT").split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.add(new BasicNameValuePair(nameValue[0], URLDecoder.decode(nameValue[1], "UTF-8")));
        }
        // "signed" with no secret key sends the parameters as given, without signing them again.
        // The server must then accept the original signature with a 200 and return a session key.
        CloudServiceResponse response = cloud.invokeCSApi("login", params, "signed", null);
        assertEquals(response.getHttpResponseBody(), 200, response.getHttpStatus());
        assertTrue(response.getHttpResponseBody().contains("<sessionkey>"));
    }
}

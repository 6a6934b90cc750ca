/*
 * Proxies cloud platform API calls. execute sends a request either to a console path or to the
 * general API path; both resolve the acting user, forward the request parameters through
 * invokeCSApi to the cloud service, and turn its reply or any failure into an APIResponseObject.
 * initialize must be called first, because the configuration and services it stores are used by
 * request handling, the voter builder and the error builder. Access control has three layers: a
 * name-based voter built from instance properties, a credential check on the API path, and
 * clearing of the security context after signed calls.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.client.responses.CloudServiceResponse;
import com.pelvaro.cloudplatform.model.ApiErrorObject;
import com.pelvaro.cpbm.platform.admin.service.exceptions.ConnectorManagementServiceException;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.APIAccessDecisionVoter;
import com.pelvaro.cpbm.platform.spi.APICall;
import com.pelvaro.cpbm.platform.spi.APIHandler;
import com.pelvaro.cpbm.platform.spi.APIResponseObject;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.json.JettisonMappedXmlDriver;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.model.UserHandle;
import com.vmops.service.TenantService;
import com.vmops.service.UserService;
import com.vmops.service.exceptions.CloudServiceApiException;
import com.vmops.service.exceptions.CloudServiceException;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

public class CloudPlatformAPIHandler implements APIHandler {

    public static final String APIGROUPNAME = "CCP-API";
    private final static String COMMAND = "command";
    private final static String RESPONSE = "response";
    private final static String JSON = "json";
    /**
     * Name of the request parameter that invokeCSApi appends, carrying the account's api key, when
     * the caller has not supplied one.
     */
    private final static String APIKEY = "apikey";
    /**
     * Message for the 401 error returned when isApiCallAuthorised rejects a call.
     */
    private final static String UNABLE_TO_VERIFY_CREDENTIAL = "unable to verify user credentials and/or request signature";

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected UserService userService;

    private ServiceInstanceConfiguration serviceInstanceConfiguration;

    private CloudManagementService cloudManagementService;

    private CloudService cloudService;

    protected Logger logger = Logger.getLogger(CloudPlatformAPIHandler.class);

    /**
     * Must run before any request is handled, since request handling and getErrorResponse
     * dereference these three collaborators.
     */
    public void initialize(ServiceInstanceConfiguration serviceInstanceConfiguration, CloudManagementService cloudManagementService, CloudService cloudService) {
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
        this.cloudManagementService = cloudManagementService;
        this.cloudService = cloudService;
    }

    /**
     * Builds a new voter on each call from the apiWhitelist and apiBlacklist instance properties.
     * Any exception while reading or parsing a property is swallowed and leaves that list empty,
     * so if neither property can be read the voter permits every API.
     */
    public List<APIAccessDecisionVoter> getAPIAccessDecisionVoters() {
        List<APIAccessDecisionVoter> apiAccessDecisionVoters = new ArrayList<APIAccessDecisionVoter>();
        Set<String> apiWhiteList = new HashSet<String>();
        Set<String> apiBlackList = new HashSet<String>();
        try {
            apiWhiteList = getAPINameSetfromCSV(serviceInstanceConfiguration.getInstanceProperties().get("apiWhitelist").getValue());
        } catch (Exception WhiteListNotFound) {
            // ignore error
        }
        try {
            apiBlackList = getAPINameSetfromCSV(serviceInstanceConfiguration.getInstanceProperties().get("apiBlacklist").getValue());
        } catch (Exception BlackListNotFound) {
            // ignore error
        }

        APIBlacklistWhitelistVoter apiBlacklistWhitelistVoter = new APIBlacklistWhitelistVoter(apiWhiteList, apiBlackList);
        apiAccessDecisionVoters.add(apiBlacklistWhitelistVoter);
        return apiAccessDecisionVoters;
    }

    /**
     * Returns XML unless the response parameter equals json ignoring case; a missing parameter
     * also gives XML. In both formats every occurrence of cloudstackapiproxy in the serialized
     * text is replaced by the lowercased command name, or by error when the command is null or
     * contains a character outside [A-Za-z0-9_]. For example, listZones gives listzones and
     * list-zones gives error.
     */
    public APIResponseObject getErrorResponse(APICall apiCall, CloudServiceApiException ex, int httpStatus) {

        String responseType = getParameterValue(apiCall.getRequest(), RESPONSE);
        String command = apiCall.getApiName();

        // The version is fetched from the management service on every error response, so a failure
        // there propagates out of the error handler itself.
        ApiErrorObject apiErrorObject = new ApiErrorObject(command, ex.getErrorCode(), ex.getMessage(),cloudManagementService.listCapabilities().getCloudstackversion());

        // Generate error message in JSON or XML format depending on the requested response type.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        // The JSON content type set above is overwritten here for XML. If XML serialization
        // throws, the catch restores it and control falls through to the JSON branch below.
        if ((responseType == null) || (responseType.compareToIgnoreCase(JSON) != 0)) {
            headers.put("Content-Type", "text/xml");
            XStream xStream = new XStream();
            xStream.autodetectAnnotations(true);
            xStream.setMode(XStream.NO_REFERENCES);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                Writer writer = new OutputStreamWriter(outputStream, "UTF-8");
                writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
                xStream.toXML(apiErrorObject, writer);
                String xmlString = outputStream.toString("UTF-8");
                if (xmlString != null) {
                    String responseName = "error";
                    if (command != null && command.matches("\\w+")) {
                        responseName = command;
                    }
                    xmlString = xmlString.replace("cloudstackapiproxy", responseName.toLowerCase());
                }
                APIResponseObject apiResponseObject = new APIResponseObject(httpStatus, headers, xmlString);
                return apiResponseObject;
            } catch (Exception ex2) {
                // Ignore this error as we will default to JSON
                headers.put("Content-Type", "application/json");
            }
        }
        XStream xStream = new XStream(new JettisonMappedXmlDriver());
        xStream.autodetectAnnotations(true);
        xStream.setMode(XStream.NO_REFERENCES);
        // The JSON form drops the version field that the XML form keeps.
        xStream.omitField(ApiErrorObject.class, "cloudstackversion");
        String jsonString = xStream.toXML(apiErrorObject);
        if (jsonString != null) {
            String responseName = "error";
            if (command != null && command.matches("\\w+")) {
                responseName = command;
            }
            jsonString = jsonString.replace("cloudstackapiproxy", responseName.toLowerCase());
        }
        APIResponseObject apiResponseObject = new APIResponseObject(httpStatus, headers, jsonString);
        return apiResponseObject;
    }

    /**
     * Takes element 2 of the path split on slashes, finds its first occurrence followed by a
     * slash, and returns what comes after it, or null when nothing follows. For /api/ccp/console
     * the element is ccp and the result is console. For /api/ccp the result is null, because ccp/
     * does not occur. For /api the index 2 lookup throws.
     */
    private String getSubPath(String path) {
        String apiSuffix = path.split("/")[2];
        String splitter = apiSuffix + "/";
        String urlFragment = null;
        int index = path.indexOf(splitter);
        if (index != -1) {
            String subPath = path.substring(index + splitter.length());
            if (subPath.length() > 0) {
                urlFragment = subPath;
            }
        }
        return urlFragment;
    }

    @Override
    public APIResponseObject execute(APICall apiCall) {

        // Only a sub-path of exactly console selects the console handler; console/x or any other
        // remainder goes to handleAPI.
        String path = getSubPath(apiCall.getRequest().getPathInfo());

        if (path != null && path.equals("console")) {
            return handleConsole(apiCall);
        } else {
            return handleAPI(apiCall);
        }
    }

    private APIResponseObject handleAPI(APICall apiCall) {

        HttpServletRequest httpRequest = apiCall.getRequest();
        String command = getParameterValue(httpRequest, COMMAND);
        String tenantParam = getParameterValue(httpRequest, "tenantParam");
        String apiKey = getParameterValue(httpRequest, "");
        String signature = getParameterValue(httpRequest, "signature");
        CloudServiceResponse cloudServiceResponse = null;
        String serviceInstanceUUID = this.serviceInstanceConfiguration.getInstanceUUID();
        APIResponseObject apiResponseObject = null;
        Map<String, String[]> parameterMap = httpRequest.getParameterMap();
        String sessionKey = httpRequest.getParameter("sessionKey");

        // Rejected calls get a 401 error and never reach the cloud service or the finally block
        // below.
        if (!isApiCallAuthorised(command, signature, sessionKey, httpRequest)) {
            CloudServiceApiException apiExeption = new CloudServiceApiException(UNABLE_TO_VERIFY_CREDENTIAL);
            apiExeption.setErrorCode(401);
            apiResponseObject = getErrorResponse(apiCall, apiExeption, 401);
        } else {

            boolean isExternal = isExternalApi(httpRequest, signature);
            User apiUser = null;

            try {

                // Logout skips user resolution and is forwarded with no user, so invokeCSApi adds
                // no stored keys. Here command is non-null, because the authorisation check
                // refuses a null command.
                if ("logout".compareToIgnoreCase(command) == 0) {
                    cloudServiceResponse = invokeCSApi(command, parameterMap, signature, null);
                } else {
                    // For other commands, getApiUser may swap the caller for another tenant's
                    // owner before the call is forwarded.
                    apiUser = getApiUser(serviceInstanceUUID, apiCall.getUser(), tenantParam, parameterMap, apiKey, signature);
                    cloudServiceResponse = processApi(httpRequest, tenantParam, apiUser, command, parameterMap, apiKey, signature);
                }
            } catch (CloudServiceApiException ex) {
                apiResponseObject = getErrorResponse(apiCall, ex, 500);
            } catch (Throwable ex) {
                CloudServiceApiException apiExeption = new CloudServiceApiException("Internal Server Error", ex);
                apiExeption.setErrorCode(500);
                apiResponseObject = getErrorResponse(apiCall, apiExeption, 500);
            } finally {
                // For signed calls, the authentication in the security context is cleared after
                // the call whether it succeeded or failed. Login and logout are the exceptions,
                // and their context is left in place.
                if (isExternal) {
                    /*
                     * don't remove the APIUser from context in case of login and logout api.
                     */
                    if (!("login".compareToIgnoreCase(command) == 0 || "logout".compareToIgnoreCase(command) == 0)) {
                        unsetApiUserAsCurrentUser();
                    }
                }
            }
        }
        // When no error response was built, the cloud service's status, mime type and body are
        // passed through unchanged.
        if (apiResponseObject == null) {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", cloudServiceResponse.getHttpMimeType());
            apiResponseObject = new APIResponseObject(cloudServiceResponse.getHttpStatus(), headers, cloudServiceResponse.getHttpResponseBody());
        }

        return apiResponseObject;

    }

    /**
     * Console requests read the tenant from the tenant parameter and the command from cmd, instead
     * of tenantParam and command. They are always forwarded unsigned, so invokeCSApi attaches the
     * resolved user's stored keys.
     */
    private APIResponseObject handleConsole(APICall apiCall) {

        APIResponseObject apiResponseObject = null;
        HttpServletRequest httpRequest = apiCall.getRequest();
        String tenantParam = getParameterValue(httpRequest, "tenant");
        String apiKey = getParameterValue(httpRequest, "apiKey");
        String cmd = getParameterValue(httpRequest, "cmd");
        String serviceInstanceUUID = this.serviceInstanceConfiguration.getInstanceUUID();
        Map<String, String[]> parameterMap = httpRequest.getParameterMap();
        User apiUser = null;
        CloudServiceResponse cloudServiceResponse = null;

        try {
            apiUser = getApiUser(serviceInstanceUUID, apiCall.getUser(), tenantParam, parameterMap, apiKey, null);
            cloudServiceResponse = processApi(httpRequest, tenantParam, apiUser, cmd, parameterMap, apiKey, null);
        } catch (CloudServiceApiException ex) {
            apiResponseObject = getErrorResponse(apiCall, ex, 500);
        } catch (Exception ex) {
            CloudServiceApiException apiExeption = new CloudServiceApiException("Internal Server Error", ex);
            apiExeption.setErrorCode(500);
            apiResponseObject = getErrorResponse(apiCall, apiExeption, 500);
        }

        if (apiResponseObject == null) {
            // A thumbnail command becomes a 302 redirect, with no body, to the location the cloud
            // service returned. Any other command mirrors the service's status, mime type and
            // body.
            if (cmd.compareToIgnoreCase("thumbnail") == 0) {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Location", cloudServiceResponse.getHttpRedirect());
                apiResponseObject = new APIResponseObject(302, headers, null);
            } else {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", cloudServiceResponse.getHttpMimeType());
                apiResponseObject = new APIResponseObject(cloudServiceResponse.getHttpStatus(), headers, cloudServiceResponse.getHttpResponseBody());
            }
        }
        return apiResponseObject;
    }

    private CloudServiceResponse processApi(HttpServletRequest request, String tenantParam, User apiUser, String command, Map<String, String[]> parameterMap, String apiKey, String signature)
            throws CloudServiceApiException, ConnectorManagementServiceException {

        return invokeCSApi(command, parameterMap, signature, apiUser);
    }

    /**
     * Splits on commas, trims each name and skips blanks, so " listZones, ,deployVirtualMachine "
     * gives {listZones, deployVirtualMachine}. Duplicates collapse in the set, and names keep
     * their case.
     */
    private Set<String> getAPINameSetfromCSV(String apiNameCSV) {
        Set<String> apiNameSet = new HashSet<String>();

        String[] apiNames = apiNameCSV.split(",");
        for (int i = 0; i < apiNames.length; i++) {
            if (!apiNames[i].trim().equals("")) {
                apiNameSet.add(apiNames[i].trim());
            }
        }
        return apiNameSet;
    }

    /**
     * True only when both values are present and the tenant's param differs from the requested
     * one. A null tenantParam means the user acts for their own tenant.
     */
    protected boolean isSurrogatedTenant(Tenant tenant, String tenantParam) {
        return (tenant != null && tenantParam != null && !tenant.getParam().equals(tenantParam));
    }

    /**
     * When a user is present and tenantParam names a different tenant, returns that tenant's
     * owner, so unsigned calls then use the owner's stored keys. Otherwise the user is returned
     * unchanged, including null.
     */
    private User getApiUser(String serviceInstanceUUID, User apiUser, String tenantParam, Map<String, String[]> parameterMap, String apiKey, String signature) throws Exception {

        if (apiUser != null) {
            Tenant currentTenant = apiUser.getTenant();

            if (isSurrogatedTenant(currentTenant, tenantParam)) { // Surrogate case
                apiUser = tenantService.get(tenantParam).getOwner();
            }
        }
        return apiUser;
    }

    private void unsetApiUserAsCurrentUser() {
        // Clears only the authentication and leaves the security context object itself in place.
        SecurityContextHolder.getContext().setAuthentication(null);
    }

    /**
     * A call passes only when it has a non-null command and at least one of a session key or a
     * signature.
     */
    protected boolean isApiCallAuthorised(String command, String signature, String sessionKey, HttpServletRequest request) {
        if (command == null || (sessionKey == null && signature == null)) {
            return false;
        }

        if (!isExternalApi(request, signature) && sessionKey == null && !command.equalsIgnoreCase("login"))
            return false;

        return true;
    }

    private boolean isExternalApi(HttpServletRequest request, String signature) {
        if (signature != null) {
            return true;
        }
        return false;
    }

    private String getParameterValue(HttpServletRequest httpRequest, String parameterName) {
        return httpRequest.getParameter(parameterName);
    }

    /**
     * The API name comes from the command parameter and may be null; on the API path a null
     * command then fails isApiCallAuthorised.
     */
    public APICall getAPICall(HttpServletRequest request, User user) {
        return new APICall(request.getParameter(COMMAND), request, user);
    }

    /**
     * Only the first value of each parameter is forwarded, so a=1&a=2 sends a=1. Signed calls
     * carry no secret key. For unsigned calls with a user, other than logout, the user's account
     * for this service instance must exist and hold both keys, or a CloudServiceApiException is
     * thrown. The secret key is then handed to the cloud service.
     */
    private CloudServiceResponse invokeCSApi(String command, Map<String, String[]> parameterMap, String signature, User user) throws CloudServiceApiException {

        // Forward the request parameters; unsigned calls get the user's api key from the cloud account.
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        Iterator<Map.Entry<String, String[]>> it = parameterMap.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, String[]> entry = it.next();
            String key = entry.getKey();
            String[] values = entry.getValue();
            params.add(new BasicNameValuePair(key, values[0]));
        }

        String apiKey = null;

        String secretKey = null;
        if (signature == null && user != null && "logout".compareToIgnoreCase(command) != 0) {
            UserHandle cloudAccout = userService.getUserHandleByServiceInstanceUuid(user.getUuid(), this.serviceInstanceConfiguration.getInstanceUUID());
            if (cloudAccout != null) {
                apiKey = cloudAccout.getApiCredentials().get("apiKey");
                secretKey = cloudAccout.getApiCredentials().get("secretKey");
            } else {
                throw new CloudServiceApiException("user " + user.getUsername() + " doesn't have cloud account setup yet.");
            }

            if (apiKey != null && secretKey != null) {
                if (!parameterMap.containsKey(APIKEY)) {
                    params.add(new BasicNameValuePair(APIKEY, apiKey));
                }
            } else {
                throw new CloudServiceApiException("user " + user.getUsername() + " doesn't have api or secret key.");
            }
        }

        CloudServiceResponse response = null;
        try {
            // Cloud service failures are rewrapped as CloudServiceApiException, so both handlers
            // report them through getErrorResponse with status 500.
            response = cloudService.invokeCSApi(command, params, signature, secretKey);
        } catch (CloudServiceException ex) {
            throw new CloudServiceApiException(ex);
        }

        return response;
    }
}

/*
 * Turns each service method into one cloud API command. The method's arguments become name/value
 * pairs and pairs() drops the nulls. call() adds command and apikey, signedQuery() sorts and signs
 * the pairs with the secret key, and get() sends a GET and returns status, body, content type and
 * redirect target. A 200 reply is unmarshalled into the requested response class; any other status
 * becomes a CloudServiceException carrying the server's errortext when the body has one.
 * Asynchronous commands go through job(), which copies the reply's id and job id into an AsyncJob
 * that queryAsyncJobResult can poll. Protocol, host, port and the admin key pair are read from the
 * instance configuration on every request, while methods taking a UserHandle sign with that user's
 * keys instead.
 */
package com.pelvaro.cloudplatform.client.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.client.impl.responses.ChangeServiceForVirtualMachineResponse;
import com.pelvaro.cloudplatform.client.impl.responses.CloudStackAsyncResponse;
import com.pelvaro.cloudplatform.client.impl.responses.CreateAccountResponse;
import com.pelvaro.cloudplatform.client.impl.responses.CreateDomainResponse;
import com.pelvaro.cloudplatform.client.impl.responses.CreateNetworkResponse;
import com.pelvaro.cloudplatform.client.impl.responses.CreateUserResponse;
import com.pelvaro.cloudplatform.client.impl.responses.DeleteUserResponse;
import com.pelvaro.cloudplatform.client.impl.responses.DeleteVolumeResponse;
import com.pelvaro.cloudplatform.client.impl.responses.EnableAccountResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListAccountsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListAsyncJobsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListCapabilitiesResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListCapacityResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListConfigurationsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListDiskOfferingsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListDomainsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListEventsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListHypervisorsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListIsosResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListNetworkOfferingsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListNetworksResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListPodsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListPublicIpAddressesResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListResourceLimitsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListServiceOfferingsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListStoragePoolsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListTemplatesResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListUsersResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListVPCsResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListVirtualMachinesResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListVolumesResponse;
import com.pelvaro.cloudplatform.client.impl.responses.ListZonesResponse;
import com.pelvaro.cloudplatform.client.impl.responses.RecoverVirtualMachineResponse;
import com.pelvaro.cloudplatform.client.impl.responses.RegisterResponse;
import com.pelvaro.cloudplatform.client.impl.responses.UpdateResourceLimitResponse;
import com.pelvaro.cloudplatform.client.impl.responses.UpdateVirtualMachineResponse;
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
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.vmops.model.UserHandle;
import com.vmops.service.exceptions.CloudServiceException;

import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.oxm.Unmarshaller;

/**
 * CloudService over the cloud's HTTP API: signed GET requests to /client/api, XML replies read with
 * the cloudMarshaller. Arguments follow what the callers pass, position by position.
 */
public class CloudServiceImpl implements CloudService {

    /**
     * Picks the first errortext element out of a failed reply: DOTALL lets the text span line
     * breaks and the lazy group stops at the first closing tag. For example, "<r><errortext>Bad
     * &amp; id</errortext></r>" gives "Bad &amp; id", which call() unescapes to "Bad & id".
     */
    private static final Pattern ERROR_TEXT = Pattern.compile("<errortext>(.*?)</errortext>", Pattern.DOTALL);

    /**
     * Orders parameters by lower-cased name, matching the lower-casing applied before hashing in
     * signedQuery. For example, "domainId", "apikey" and "command" sort as apikey, command,
     * domainId. Collections.sort is stable, so two pairs with the same name keep their insertion
     * order.
     */
    private static final Comparator<NameValuePair> BY_NAME = new Comparator<NameValuePair>() {
        public int compare(NameValuePair a, NameValuePair b) {
            return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
        }
    };

    /**
     * Field-injected, so the constructor leaves it unset; every call() needs it in place before
     * the first request.
     */
    @Autowired
    @Qualifier("cloudMarshaller")
    private Unmarshaller unmarshaller;

    /**
     * Read through property() on every request; nothing taken from it is kept in this class.
     */
    private final ServiceInstanceConfiguration serviceInstanceConfiguration;

    public CloudServiceImpl(ServiceInstanceConfiguration serviceInstanceConfiguration) {
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
    }

    // ---------- request, signing and reply handling ----------

    private String property(String name) {
        // Assumes each named property is present in the instance properties and returns its value
        // as stored, with no trimming or defaults.
        return serviceInstanceConfiguration.getInstanceProperties().get(name).getValue();
    }

    private String baseUrl() {
        return property("publicProtocol") + "://" + property("publicHost") + ":" + property("publicPort") + "/client/";
    }

    private String[] adminKeys() {
        // Index 0 is the api key that is sent, and index 1 is the secret used only for signing;
        // call() and keys() rely on this order.
        return new String[] { property("apiKey"), property("secretKey") };
    }

    /** The user's keys from the handle's apiCredentials, the admin keys when there is no handle. */
    private String[] keys(UserHandle user) {
        // A null handle falls back to the admin pair. This is how createNetwork, deleteNetwork,
        // deployVirtualMachine, createVolume and deleteVolume act either as the user or as the
        // admin.
        if (user == null) {
            return adminKeys();
        }
        Map<String, String> credentials = user.getApiCredentials();
        // Same order as adminKeys: the api key first, then the secret key.
        return new String[] { credentials.get("apiKey"), credentials.get("secretKey") };
    }

    private static String encode(String value) {
        try {
            // Form encoding writes a space as '+', so replacing it gives "%20". For example, "a b"
            // is sent and signed as "a%20b". A literal '+' in a value is already "%2B" at this
            // point, so the replace leaves it alone.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the Java platform, so this only rewraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Joins the pairs as name=value in list order; names go in unencoded and values are
     * percent-encoded. For example, (command, listZones) then (apikey, k) gives
     * "command=listZones&apikey=k", and an empty list gives "".
     */
    private static String query(List<NameValuePair> params) {
        StringBuilder query = new StringBuilder();
        for (NameValuePair param : params) {
            // The '&' is added only once the builder already holds a pair, so the query never
            // starts with a separator.
            query.append(query.length() == 0 ? "" : "&").append(param.getName()).append('=').append(encode(param.getValue()));
        }
        return query.toString();
    }

    /** The parameters sorted by name, then the HMAC-SHA1 signature of the lower-cased query. */
    private static String signedQuery(List<NameValuePair> params, String secretKey) {
        // Sorts a copy, so the caller's list keeps its order; invokeCSApi passes in its caller's
        // list.
        List<NameValuePair> sorted = new ArrayList<NameValuePair>(params);
        Collections.sort(sorted, BY_NAME);
        // The same sorted string is both signed and sent, so the server sees the parameters in the
        // order that was hashed.
        String query = query(sorted);
        // The whole encoded query is lower-cased before hashing, including values and escapes, so
        // "%2B" is hashed as "%2b". The secret key itself keeps its case.
        byte[] hmac = new HmacUtils(HmacAlgorithms.HMAC_SHA_1, secretKey).hmac(query.toLowerCase());
        // The Base64 signature can contain '+', '/' and '=', so it is encoded too. It is appended
        // after signing, so it is not part of the signed text.
        return query + "&signature=" + encode(Base64.encodeBase64String(hmac));
    }

    /** Name/value pairs from alternating arguments; null values are left out, enums go by name. */
    private static List<NameValuePair> pairs(Object... namesAndValues) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Arguments must come in name/value order; an odd count makes index i + 1 run past the end
        // of the array.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            Object value = namesAndValues[i + 1];
            // Dropping null values lets callers pass every optional argument. listZones()
            // therefore sends only command and apikey. Booleans and numbers go out through
            // toString, for example true as "true" and 42L as "42".
            if (value != null) {
                // An enum goes by name(), so a constant sends its declared name even if its
                // toString says something else.
                params.add(new BasicNameValuePair((String) namesAndValues[i],
                        value instanceof Enum ? ((Enum<?>) value).name() : value.toString()));
            }
        }
        return params;
    }

    private CloudServiceResponse get(String path, String query) {
        try {
            // The query arrives already encoded and, for API calls, signed; nothing is added to it
            // here.
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path + "?" + query).openConnection();
            // Redirects are not followed, so a 3xx comes back as a response whose Location header
            // is recorded below.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            // Status 400 or above is read from the error stream, which may be null; in that case
            // the body stays null.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = null;
            if (in != null) {
                // The "\A" delimiter makes the whole stream a single token; an empty stream gives
                // "" instead of null.
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                body = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
            }
            CloudServiceResponse response = new CloudServiceResponse(status, body);
            response.setHttpMimeType(connection.getContentType());
            response.setHttpRedirect(connection.getHeaderField("Location"));
            return response;
        } catch (Exception e) {
            // Any failure, including a malformed URL or an I/O error, becomes a
            // CloudServiceException carrying only the original message.
            throw new CloudServiceException("Cloud server not reachable: " + e.getMessage());
        }
    }

    /** Sends the command signed with the keys and reads the reply as the given type. */
    private <T> T call(Class<T> type, String[] keys, String command, Object... namesAndValues) {
        List<NameValuePair> params = pairs(namesAndValues);
        // command and apikey are added before signing, so they are covered by the signature. Their
        // position in the list does not matter because signedQuery sorts.
        params.add(new BasicNameValuePair("command", command));
        params.add(new BasicNameValuePair("apikey", keys[0]));
        // Only the api key travels in the query; the secret at keys[1] is used just to compute the
        // HMAC.
        CloudServiceResponse response = get("api", signedQuery(params, keys[1]));
        String body = response.getHttpResponseBody();
        // Any status other than 200 counts as failure, including redirects and other 2xx codes.
        if (response.getHttpStatus() != 200) {
            // A null body is matched as "". Without an errortext the message falls back to, for
            // example, "listZones failed with HTTP status 431".
            Matcher m = ERROR_TEXT.matcher(body == null ? "" : body);
            throw new CloudServiceException(m.find() ? StringEscapeUtils.unescapeXml(m.group(1))
                    : command + " failed with HTTP status " + response.getHttpStatus());
        }
        try {
            // A reply that cannot be parsed, or that unmarshals to another class so that type.cast
            // fails, is reported as "Unreadable <command> reply".
            return type.cast(unmarshaller.unmarshal(new StreamSource(new StringReader(body))));
        } catch (Exception e) {
            throw new CloudServiceException("Unreadable " + command + " reply: " + e.getMessage());
        }
    }

    private <T> T call(Class<T> type, String command, Object... namesAndValues) {
        // Every method without a UserHandle argument goes through this overload and signs with the
        // admin keys.
        return call(type, adminKeys(), command, namesAndValues);
    }

    /**
     * Copies the reply's resource id and job id into an AsyncJob and records the command name in
     * cmd, so the job can be told apart when it is polled later.
     */
    private AsyncJob job(String[] keys, String command, Object... namesAndValues) {
        CloudStackAsyncResponse response = call(CloudStackAsyncResponse.class, keys, command, namesAndValues);
        AsyncJob job = new AsyncJob();
        job.setId(response.getId());
        job.setJobid(response.getJobid());
        job.setCmd(command);
        return job;
    }

    private AsyncJob job(String command, Object... namesAndValues) {
        return job(adminKeys(), command, namesAndValues);
    }

    private static <T> List<T> list(List<T> items) {
        // A reply without the list element gives a new empty, mutable list, so callers never see
        // null from the list methods.
        return items == null ? new ArrayList<T>() : items;
    }

    /** A login command for the account: username, domainid and timestamp signed with the sso key. */
    private static String loginQuery(String account, String ssoKey, String domainId) {
        // "command=login&" is put in front of the signed part, so the command is not hashed and no
        // apikey is added. With the sort, the result reads
        // "command=login&domainid=D&timestamp=T&username=A&signature=S", where T is the current
        // time in milliseconds.
        return "command=login&" + signedQuery(pairs("username", account, "domainid", domainId,
                "timestamp", System.currentTimeMillis()), ssoKey);
    }

    // ---------- domains and accounts ----------

    public Domain createDomain(String name, String parentDomainId) {
        // With a null parentDomainId the parameter is left out entirely.
        return call(CreateDomainResponse.class, "createDomain", "name", name, "parentdomainid", parentDomainId).getDomain();
    }

    public List<Domain> listDomains() {
        // listall is sent as "true".
        return list(call(ListDomainsResponse.class, "listDomains", "listall", true).getDomains());
    }

    public Account createUser(String username, String password, String firstname, String lastname, String email,
            String domainId, Long accountType, Long roleId, String timezone) {
        // Sends createAccount and returns the Account from the reply. accountType and roleId are
        // sent as decimal text and are left out when null.
        return call(CreateAccountResponse.class, "createAccount", "username", username, "password", password,
                "firstname", firstname, "lastname", lastname, "email", email, "domainid", domainId,
                "accounttype", accountType, "roleid", roleId, "timezone", timezone).getAccount();
    }

    public AsyncJob removeAccount(String accountId) {
        // Asynchronous: the returned AsyncJob carries the job id to poll.
        return job("deleteAccount", "id", accountId);
    }

    public Boolean removeUser(String userId) {
        // The reply content is not read. TRUE comes back whenever the call does not throw, so a
        // failure surfaces as CloudServiceException rather than FALSE.
        call(DeleteUserResponse.class, "deleteUser", "id", userId);
        return Boolean.TRUE;
    }

    public RegisterResponse registerUser(String userId) {
        return call(RegisterResponse.class, "registerUserKeys", "id", userId);
    }

    public List<User> listUsers(String id, String domainId, String username, CloudManagementService.UserState state) {
        // A null state leaves the filter out; otherwise the enum's constant name is sent.
        return list(call(ListUsersResponse.class, "listUsers", "id", id, "domainid", domainId, "username", username,
                "state", state).getUsers());
    }

    public void enableAccount(String accountName, String domainId) {
        // Synchronous; the reply is parsed only to check that it is readable.
        call(EnableAccountResponse.class, "enableAccount", "account", accountName, "domainid", domainId);
    }

    public AsyncJob disableAccount(String accountName, String domainId) {
        // Same command as lockAccount; only lock=false separates the two.
        return job("disableAccount", "account", accountName, "domainid", domainId, "lock", false);
    }

    public AsyncJob lockAccount(String accountName, String domainId) {
        // lock=true is the only difference from disableAccount.
        return job("disableAccount", "account", accountName, "domainid", domainId, "lock", true);
    }

    public List<Account> listAccounts(String id, String name, String domainId, CloudManagementService.AccountState state) {
        return list(call(ListAccountsResponse.class, "listAccounts", "id", id, "name", name, "domainid", domainId,
                "state", state).getAccounts());
    }

    public AsyncJob deleteDomain(String domainId, boolean cleanup) {
        // cleanup is a primitive, so it is always sent, as "true" or "false".
        return job("deleteDomain", "id", domainId, "cleanup", cleanup);
    }

    public User createUserWithExistingAccount(String username, String password, String firstName, String lastName,
            String email, String accountName, String domainId, String timezone) {
        // Adds the user to the existing account named by accountName within domainId.
        return call(CreateUserResponse.class, "createUser", "username", username, "password", password,
                "firstname", firstName, "lastname", lastName, "email", email, "account", accountName,
                "domainid", domainId, "timezone", timezone).getUser();
    }

    // ---------- offerings, zones, catalog ----------

    public List<ServiceOffering> listServiceOfferings() {
        return listServiceOfferings(null, null, null);
    }

    public List<ServiceOffering> listServiceOfferings(Integer page, Integer rows) {
        return listServiceOfferings(null, page, rows);
    }

    public List<ServiceOffering> listServiceOfferings(String virtualMachineId) {
        return listServiceOfferings(virtualMachineId, null, null);
    }

    public List<ServiceOffering> listServiceOfferings(String virtualMachineId, Integer page, Integer rows) {
        // All four listServiceOfferings overloads end here; page and pagesize are sent only when
        // given.
        return list(call(ListServiceOfferingsResponse.class, "listServiceOfferings", "virtualmachineid", virtualMachineId,
                "page", page, "pagesize", rows).getServiceofferings());
    }

    public List<DiskOffering> listDiskOfferings() {
        return listDiskOfferings(null, null, null);
    }

    public List<DiskOffering> listDiskOfferings(String id, Integer page, Integer rows) {
        // Both listDiskOfferings overloads end here; with all arguments null only command and
        // apikey are sent.
        return list(call(ListDiskOfferingsResponse.class, "listDiskOfferings", "id", id, "page", page, "pagesize", rows)
                .getDiskofferings());
    }

    public List<IpAddress> listPublicIpAddresses() {
        return listPublicIpAddresses(null, null);
    }

    public List<IpAddress> listPublicIpAddresses(Integer page, Integer rows) {
        // listall=true is always sent; paging is optional.
        return list(call(ListPublicIpAddressesResponse.class, "listPublicIpAddresses", "listall", true, "page", page,
                "pagesize", rows).getPublicipaddresses());
    }

    public List<Volume> listVolumes() {
        return listVolumes(null, null);
    }

    public List<Volume> listVolumes(Integer page, Integer rows) {
        // listall=true is always sent; paging is optional.
        return list(call(ListVolumesResponse.class, "listVolumes", "listall", true, "page", page, "pagesize", rows)
                .getVolumes());
    }

    public List<Zone> listZones(String domainId, String id, Boolean available) {
        return listZones(domainId, id, available, null, null);
    }

    public List<Zone> listZones(String domainId, String id, Boolean available, Integer page, Integer rows) {
        // All four listZones overloads end here; available goes out as "true" or "false" when set.
        return list(call(ListZonesResponse.class, "listZones", "domainid", domainId, "id", id, "available", available,
                "page", page, "pagesize", rows).getZones());
    }

    public List<Zone> listZones() {
        return listZones(null, null, null, null, null);
    }

    public List<Zone> listZones(Integer page, Integer rows) {
        return listZones(null, null, null, page, rows);
    }

    public List<VMTemplate> listTemplates(CloudManagementService.VMTemplateFilter filter, String zoneId, String id) {
        return listTemplates(filter, zoneId, id, null, null);
    }

    public List<VMTemplate> listTemplates(CloudManagementService.VMTemplateFilter filter, String zoneId, String id,
            Integer page, Integer rows) {
        // A null filter defaults to executable here. listIsos has no such default, so a null
        // isofilter is simply left out.
        return list(call(ListTemplatesResponse.class, "listTemplates", "templatefilter",
                filter == null ? CloudManagementService.VMTemplateFilter.executable : filter, "zoneid", zoneId, "id", id,
                "page", page, "pagesize", rows).getTemplates());
    }

    public List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter filter, String zoneId) {
        return listIsos(filter, zoneId, null, null, null, null);
    }

    public List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter filter, String zoneId, Integer page,
            Integer rows) {
        return listIsos(filter, zoneId, null, null, page, rows);
    }

    public List<VMTemplate> listIsos(CloudManagementService.VMTemplateFilter filter, String zoneId, Boolean bootable,
            Boolean ready, Integer page, Integer rows) {
        // bootable and ready map to bootable and isready; any null argument is omitted.
        return list(call(ListIsosResponse.class, "listIsos", "isofilter", filter, "zoneid", zoneId, "bootable", bootable,
                "isready", ready, "page", page, "pagesize", rows).getIsos());
    }

    public Capability listCapabilities() {
        // Takes no arguments, so only command and apikey are signed.
        return call(ListCapabilitiesResponse.class, "listCapabilities").getCapability();
    }

    public List<Configuration> listConfigurations(String name) {
        return list(call(ListConfigurationsResponse.class, "listConfigurations", "name", name).getConfigurations());
    }

    public List<Hypervisor> listHypervisors(String zoneId) {
        return list(call(ListHypervisorsResponse.class, "listHypervisors", "zoneid", zoneId).getHypervisors());
    }

    public List<Event> listEvents(Integer page, Integer size, String startDate, String endDate) {
        // size goes out as pagesize. Dates are passed as text without parsing, and listall=true is
        // always added.
        return list(call(ListEventsResponse.class, "listEvents", "page", page, "pagesize", size, "startdate", startDate,
                "enddate", endDate, "listall", true).listEvents());
    }

    public List<Pod> listPods(String accountName, String id, String zoneId) {
        return listPods(accountName, id, zoneId, null, null);
    }

    public List<Pod> listPods(String accountName, String id, String zoneId, Integer page, Integer rows) {
        // Only id, zoneid and paging are sent for this command.
        return list(call(ListPodsResponse.class, "listPods", "id", id, "zoneid", zoneId, "page", page, "pagesize", rows)
                .getPods());
    }

    public List<Capacity> listCapacity(String hostId, String podId, String zoneId, String type) {
        return listCapacity(hostId, podId, zoneId, type, null, null);
    }

    public List<Capacity> listCapacity(String hostId, String podId, String zoneId, String type, Integer page,
            Integer rows) {
        // type is passed through as given text; every null argument is omitted.
        return list(call(ListCapacityResponse.class, "listCapacity", "hostid", hostId, "podid", podId, "zoneid", zoneId,
                "type", type, "page", page, "pagesize", rows).getCapacities());
    }

    public List<StoragePool> listStoragePools(Integer page, Integer rows) {
        return list(call(ListStoragePoolsResponse.class, "listStoragePools", "page", page, "pagesize", rows)
                .getStoragePools());
    }

    public List<AsyncJob> listAsyncJobs() {
        return list(call(ListAsyncJobsResponse.class, "listAsyncJobs", "listall", true).getAsyncJobs());
    }

    public QueryAsyncJobResultResponse queryAsyncJobResult(String jobId) {
        // Takes the jobid from an AsyncJob returned by job() or from a start/stop method.
        return call(QueryAsyncJobResultResponse.class, "queryAsyncJobResult", "jobid", jobId);
    }

    // ---------- limits ----------

    public void updateResourceLimit(String resourceType, String account, String domainId, Long max) {
        // max is sent as decimal text and is left out when null.
        call(UpdateResourceLimitResponse.class, "updateResourceLimit", "resourcetype", resourceType, "account", account,
                "domainid", domainId, "max", max);
    }

    public List<ResourceLimit> listResourceLimits(String domainId, String account) {
        return listResourceLimits(domainId, account, null);
    }

    public List<ResourceLimit> listResourceLimits(String domainId, String account, String resourceType) {
        // resourceType is left out when null, which the two-argument overload always passes.
        return list(call(ListResourceLimitsResponse.class, "listResourceLimits", "domainid", domainId, "account", account,
                "resourcetype", resourceType).getResourcelimit());
    }

    // ---------- networks and VPCs ----------

    public Network createNetwork(String account, String domainId, String zoneId, String vpcId, String networkOfferingId,
            String name, String displayText, String gateway, String netmask, String networkDomain, String vlan,
            UserHandle user) {
        // Signs with the user's keys when a handle is given. displaytext falls back to name, so
        // name "web" with a null displayText sends displaytext=web.
        return call(CreateNetworkResponse.class, keys(user), "createNetwork", "account", account, "domainid", domainId,
                "zoneid", zoneId, "vpcid", vpcId, "networkofferingid", networkOfferingId, "name", name,
                "displaytext", displayText == null ? name : displayText, "gateway", gateway, "netmask", netmask,
                "networkdomain", networkDomain, "vlan", vlan).getNetwork();
    }

    public List<Network> listNetworks(String account, String domainId, String type) {
        return list(call(ListNetworksResponse.class, "listNetworks", "account", account, "domainid", domainId,
                "type", type).getNetworks());
    }

    public List<Network> listNetworks(String account, String domainId, String type, String vpcId, String tags,
            Integer page, Integer rows) {
        // listall=true is added only when both account and domainId are null; otherwise the
        // parameter is omitted rather than sent as false.
        return list(call(ListNetworksResponse.class, "listNetworks", "account", account, "domainid", domainId,
                "type", type, "vpcid", vpcId, "tags", tags, "page", page, "pagesize", rows,
                "listall", account == null && domainId == null ? Boolean.TRUE : null).getNetworks());
    }

    public List<NetworkOffering> listNetworkOfferings() {
        return listNetworkOfferings(null, null);
    }

    public List<NetworkOffering> listNetworkOfferings(String id, Boolean forVpc) {
        return listNetworkOfferings(id, forVpc, null, null, null, null, null, null, null);
    }

    public List<NetworkOffering> listNetworkOfferings(String id, Boolean forVpc, String zoneId, String guestIpType,
            Boolean sourceNatSupported, String specifyVlan, String state, Integer page, Integer rows) {
        // Every filter is optional; specifyVlan and state are passed as text.
        return list(call(ListNetworkOfferingsResponse.class, "listNetworkOfferings", "id", id, "forvpc", forVpc,
                "zoneid", zoneId, "guestiptype", guestIpType, "sourcenatsupported", sourceNatSupported,
                "specifyvlan", specifyVlan, "state", state, "page", page, "pagesize", rows).getNetworkOfferings());
    }

    public AsyncJob deleteNetwork(String networkId, UserHandle user) {
        // Asynchronous and signed with the user's keys when a handle is given.
        return job(keys(user), "deleteNetwork", "id", networkId);
    }

    public List<VPC> listVPCs() {
        // The no-argument form asks for all VPCs with listall=true.
        return listVPCs(null, Boolean.TRUE, null, null, null);
    }

    public List<VPC> listVPCs(String id, Boolean listAll, String zoneId, Integer page, Integer rows) {
        return list(call(ListVPCsResponse.class, "listVPCs", "id", id, "listall", listAll, "zoneid", zoneId,
                "page", page, "pagesize", rows).getVpcs());
    }

    // ---------- virtual machines and volumes ----------

    public List<VM> listVirtualMachines(String domainId, CloudManagementService.VMState state) {
        return listVirtualMachines(domainId, null, state, null, null);
    }

    public List<VM> listVirtualMachineById(String id) {
        return listVirtualMachineById(id, null, null);
    }

    public List<VM> listVirtualMachines(String domainId, CloudManagementService.VMState state, Integer page,
            Integer rows) {
        return listVirtualMachines(domainId, null, state, page, rows);
    }

    public List<VM> listVirtualMachineById(String id, Integer page, Integer rows) {
        // Filters by id only, with optional paging.
        return list(call(ListVirtualMachinesResponse.class, "listVirtualMachines", "id", id, "page", page,
                "pagesize", rows).getVms());
    }

    public List<VM> listVirtualMachines(String domainId, String account, CloudManagementService.VMState state) {
        return listVirtualMachines(domainId, account, state, null, null);
    }

    public List<VM> listVirtualMachines(String domainId, String account, CloudManagementService.VMState state,
            Integer page, Integer rows) {
        // The other listVirtualMachines overloads end here with account or paging set to null.
        return list(call(ListVirtualMachinesResponse.class, "listVirtualMachines", "domainid", domainId,
                "account", account, "state", state, "page", page, "pagesize", rows).getVms());
    }

    public AsyncJob deployVirtualMachine(String serviceOfferingId, String templateId, String zoneId, String networkIds,
            String securityGroupIds, String domainId, String account, String displayName, String name, String group,
            String hypervisor, String diskOfferingId, String keypair, String size, String keyboard, UserHandle user,
            String userData, String ipAddress, String ipToNetworkList) {
        // Asynchronous, signed with the user's keys or the admin keys. Every null optional
        // argument, such as keypair or userdata, is left out of the signed query.
        return job(keys(user), "deployVirtualMachine", "serviceofferingid", serviceOfferingId, "templateid", templateId,
                "zoneid", zoneId, "networkids", networkIds, "securitygroupids", securityGroupIds, "domainid", domainId,
                "account", account, "displayname", displayName, "name", name, "group", group, "hypervisor", hypervisor,
                "diskofferingid", diskOfferingId, "keypair", keypair, "size", size, "keyboard", keyboard,
                "userdata", userData, "ipaddress", ipAddress, "iptonetworklist", ipToNetworkList);
    }

    public String stopVirtualMachine(String vmId) {
        // Only the job id is returned; the reply's resource id is dropped.
        return job("stopVirtualMachine", "id", vmId).getJobid();
    }

    public String startVirtualMachine(String vmId) {
        return job("startVirtualMachine", "id", vmId).getJobid();
    }

    public String rebootVirtualMachine(String vmId) {
        return job("rebootVirtualMachine", "id", vmId).getJobid();
    }

    public String destroyVirtualMachine(String vmId) {
        return job("destroyVirtualMachine", "id", vmId).getJobid();
    }

    public String restoreVirtualMachine(String vmId) {
        // This command takes the VM as virtualmachineid, not as id.
        return job("restoreVirtualMachine", "virtualmachineid", vmId).getJobid();
    }

    public VM recoverVirtualMachine(String vmId) {
        // Synchronous: the reply carries the recovered VM itself.
        return call(RecoverVirtualMachineResponse.class, "recoverVirtualMachine", "id", vmId).getVirtualmachine();
    }

    public VM updateVirtualMachine(String vmId, String displayName, String group, Boolean haEnable, String osTypeId) {
        // Only the non-null fields are sent, so a null argument leaves that attribute out of the
        // request.
        return call(UpdateVirtualMachineResponse.class, "updateVirtualMachine", "id", vmId, "displayname", displayName,
                "group", group, "haenable", haEnable, "ostypeid", osTypeId).getVirtualmachine();
    }

    public String attachIso(String isoId, String vmId) {
        // The ISO goes as id and the VM as virtualmachineid.
        return job("attachIso", "id", isoId, "virtualmachineid", vmId).getJobid();
    }

    public String detachIso(String vmId) {
        return job("detachIso", "virtualmachineid", vmId).getJobid();
    }

    public String resetPasswordForVirtualMachine(String vmId) {
        return job("resetPasswordForVirtualMachine", "id", vmId).getJobid();
    }

    public VM changeServiceForVirtualMachine(String vmId, String serviceOfferingId) {
        // Synchronous: the reply carries the VM with its new offering.
        return call(ChangeServiceForVirtualMachineResponse.class, "changeServiceForVirtualMachine", "id", vmId,
                "serviceofferingid", serviceOfferingId).getVirtualmachine();
    }

    public AsyncJob createVolume(String name, String account, String diskOfferingId, String domainId, String zoneId,
            UserHandle user, Integer size) {
        // size is sent as decimal text when given; signed with the user's keys or the admin keys.
        return job(keys(user), "createVolume", "name", name, "account", account, "diskofferingid", diskOfferingId,
                "domainid", domainId, "zoneid", zoneId, "size", size);
    }

    public DeleteVolumeResponse deleteVolume(String volumeId, UserHandle user) {
        // Returns the reply object itself rather than a model object.
        return call(DeleteVolumeResponse.class, keys(user), "deleteVolume", "id", volumeId);
    }

    // ---------- single sign-on and the API proxy ----------

    public String getLoginUrl(String account, String ssoKey, String domainId) {
        // Full URL: the base URL, then "api?", then the login query.
        return baseUrl() + "api?" + loginQuery(account, ssoKey, domainId);
    }

    public String getSSOParams(String account, String ssoKey, String domainId, String domainPath) {
        // Gives the same login query as getLoginUrl, without the base URL.
        return loginQuery(account, ssoKey, domainId);
    }

    /**
     * Forwards a request: as received when it carries a signature, else signed with the secret key when
     * one is given, else unsigned (session requests). Requests without a command go to the console.
     */
    public CloudServiceResponse invokeCSApi(String command, List<NameValuePair> params, String signature,
            String secretKey) {
        boolean api = false;
        for (NameValuePair param : params) {
            // Any parameter named exactly "command" (case-sensitive) routes the request to the API
            // path.
            api |= "command".equals(param.getName());
        }
        // With no signature and a secret key, the pairs are sorted and signed. Otherwise they go
        // out in the caller's order, unchanged apart from value encoding, so a supplied signature
        // pair travels as received.
        return get(api ? "api" : "console",
                signature == null && secretKey != null ? signedQuery(params, secretKey) : query(params));
    }
}

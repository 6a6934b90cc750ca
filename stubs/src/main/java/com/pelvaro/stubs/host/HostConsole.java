// Stand-in for the portal host's user interface: a console that reads one command a line from stdin, does
// the host's part of it (its tenants, users and subscriptions, the API proxy, the scheduler) through the
// connector joined by Host, and prints what came back.
package com.pelvaro.stubs.host;

import com.pelvaro.cpbm.platform.model.EventResultSet;
import com.pelvaro.cpbm.platform.model.UsageResultSet;
import com.pelvaro.cpbm.platform.spi.APIAccessDecisionVoter;
import com.pelvaro.cpbm.platform.spi.APICall;
import com.pelvaro.cpbm.platform.spi.APIHandler;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnector;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.ViewResolver;
import com.vmops.model.Subscription;
import com.vmops.model.Tenant;
import com.vmops.model.User;
import com.vmops.service.UserService;
import com.vmops.utils.CloudDTOFieldExtractor;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.mock.web.MockHttpServletRequest;

public class HostConsole {

    interface Command {
        Object run(Map<String, String> args, List<String> words) throws Exception;
    }

    private static final List<String> NOT_API_PARAMETERS = Arrays.asList("as", "params");

    private final Host host;
    private final HostServices services;
    private final PrintStream out;
    private final Map<String, String[]> usages = new LinkedHashMap<String, String[]>();
    private final Map<String, Command> commands = new HashMap<String, Command>();
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<String, Subscription>();

    public HostConsole(Host host, PrintStream out) {
        this.host = host;
        this.services = host.getServices();
        this.out = out;
        add("help", "", "this list", (a, w) -> usages());
        add("status", "", "connector status and API handles", (a, w) -> map("status", connector().getStatus(),
                "apiHandles", connector().getAPIHandles()));
        add("tenant", "name=acme [type=Retail|Corporate] [owner=acme-admin]", "add a tenant and its owner to the host",
                (a, w) -> services.addTenant(need(a, "name"), opt(a, "type", "Retail"),
                        opt(a, "owner", need(a, "name") + "-admin")));
        add("register", "tenant=acme", "register the tenant on the cloud", (a, w) -> {
            Tenant tenant = tenant(a);
            accounts().register(tenant, services.getConfiguration(tenant.getAccountType(), Host.INSTANCE_UUID));
            return tenant.getHandles();
        });
        for (String step : new String[] {"restrict", "suspend", "reactivate", "terminate"}) {
            add(step, "tenant=acme", step + " the tenant's cloud account", (a, w) -> {
                AccountLifecycleHandler.class.getMethod(step, Tenant.class).invoke(accounts(), tenant(a));
                return "ok";
            });
        }
        add("controls", "tenant=acme [defaults] [perAccountVmCount=30 ...]",
                "set the given controls (or the account type's), then print the tenant's controls", (a, w) -> {
                    if (w.contains("defaults") || !extra(a, "tenant").isEmpty()) {
                        accounts().setControls(tenant(a), w.contains("defaults") ? null : extra(a, "tenant"));
                    }
                    return accounts().getControls(tenant(a));
                });
        add("user", "name=bob tenant=acme [roles=ROLE_USER,ROLE_USER_CLOUD_MANAGEMENT]", "add a user to the host",
                (a, w) -> services.addUser(need(a, "name"), tenant(a),
                        opt(a, "roles", "ROLE_USER,ROLE_USER_CLOUD_MANAGEMENT").split(",")));
        add("user-register", "user=bob", "create the user's cloud account", (a, w) -> {
            User user = user(a);
            users().register(user, services.getConfiguration(user.getTenant().getAccountType(), Host.INSTANCE_UUID));
            return user;
        });
        for (String step : new String[] {"restrict", "suspend", "reactivate", "terminate"}) {
            add("user-" + step, "user=bob", step + " the user's cloud account", (a, w) -> {
                UserLifecycleHandler.class.getMethod(step, User.class).invoke(users(), user(a));
                return "ok";
            });
        }
        add("user-controls", "user=bob [defaults] [perUserVmCount=3 ...]",
                "set the given controls (or the account type's), then print the user's controls", (a, w) -> {
                    if (w.contains("defaults") || !extra(a, "user").isEmpty()) {
                        users().setControls(user(a), w.contains("defaults") ? null : extra(a, "user"));
                    }
                    return users().getControls(user(a));
                });
        add("provision", "sub=vm1 type=VirtualMachine|Volume|Network user=bob json={...}",
                "subscribe the user to a resource", (a, w) -> provision(a));
        add("destroy", "sub=vm1", "destroy the subscription's resource", (a, w) -> {
            connector().getSubscriptionLifecycleHandler().destroy(subscription(a));
            return subscription(a).getHandle();
        });
        add("validate", "sub=vm1", "check the subscription's resource", (a, w) -> map(
                "valid", connector().getSubscriptionLifecycleHandler().validate(subscription(a)),
                "handle", subscription(a).getHandle()));
        add("update", "sub=vm1 json={\"serviceOfferingUuid\":\"..\"}", "change the subscription", (a, w) -> {
            subscription(a).setConfigurationData(need(a, "json"));
            connector().getSubscriptionLifecycleHandler().update(subscription(a));
            return subscription(a).getActiveHandle();
        });
        add("discriminators", "name=zoneUuid", "discriminator values", (a, w) ->
                connector().getMetadataRegistry().getDiscriminatorValues(need(a, "name")));
        add("filters", "name=zoneUuid", "filter values", (a, w) ->
                connector().getMetadataRegistry().getFilterValues(null, null, need(a, "name")));
        add("components", "type=VirtualMachine name=templateUuid [zoneUuid=..] [vpcId=..] [short]",
                "resource component values (short: the two-argument form)", (a, w) -> w.contains("short")
                        ? connector().getMetadataRegistry().getResourceComponentValues(need(a, "type"), need(a, "name"))
                        : connector().getMetadataRegistry().getResourceComponentValues(need(a, "type"), need(a, "name"),
                                null, null, pick(a, "vpcId"), pick(a, "zoneUuid")));
        add("component", "type=VirtualMachine name=zoneUuid value=ID", "one resource component", (a, w) ->
                connector().getMetadataRegistry().getResourceComponent(need(a, "type"), need(a, "name"),
                        need(a, "value")));
        add("api", "as=bob [console] command=listZones [response=json] [sessionKey=..] [params=a=1&b=2] [name=value ...]",
                "a request through the host's API proxy", (a, w) -> api(a, w));
        add("voters", "command=deployVirtualMachine", "how the API voters vote on a command", (a, w) -> {
            List<String> votes = new ArrayList<String>();
            for (APIAccessDecisionVoter voter : apiHandler().getAPIAccessDecisionVoters()) {
                votes.add(voter.getClass().getSimpleName() + ": "
                        + voter.vote(new APICall(need(a, "command"), null, actor(a))));
            }
            return votes;
        });
        add("sso", "user=bob", "single sign-on data for the user", (a, w) ->
                connector().getSSOHandler().handleLogin(user(a)));
        add("views", "user=bob", "the connector's views for the user", (a, w) ->
                views(connector().getViewResolver(), user(a)));
        add("events", "[yyyy-MM-dd HH:mm:ss]", "cloud events from the marker (default: a day ago) to now",
                (a, w) -> {
                    EventResultSet events = connector().getEventCollector()
                            .listEvents(w.isEmpty() ? null : String.join(" ", w), new Date());
                    List<Object> lines = new ArrayList<Object>(events.getEvents());
                    lines.add("next marker: " + events.getMarker());
                    return lines;
                });
        add("usage", "[marker]", "usage records from the marker (a row offset) on", (a, w) -> {
            if (connector().getUsageCollector() == null) {
                return "no usage collector: the cloud is older than 3.0.1";
            }
            UsageResultSet usage = connector().getUsageCollector()
                    .collect(w.isEmpty() ? null : w.get(0), new Date());
            List<Object> lines = new ArrayList<Object>(usage.getUsages());
            lines.add("next marker: " + usage.getMarker());
            return lines;
        });
        add("asyncjobs", "", "run the scheduler's async post-processing pass, then list the cloud's async jobs",
                (a, w) -> asyncJobs());
        add("cms", "<method> [arg ...] [as=user]", "call a CloudManagementService method (tenants, users, subscriptions "
                + "by name; null; maps and API parameters as a=1&b=2; dates as yyyy-MM-ddTHH:mm:ss)", (a, w) -> cms(w));
        add("adapter", "user=bob", "views of the sibling connector wrapped by the adapter", (a, w) -> {
            CloudConnectorFactory<?> adapter = (CloudConnectorFactory<?>) host.getConnectorContext()
                    .getBean("cloudPlatformCloudServiceAdapter");
            CloudConnector sibling = (CloudConnector) adapter.initialize(host.getConfiguration());
            return sibling == null ? "no sibling connector registered" : views(sibling.getViewResolver(), user(a));
        });
        add("quit", "", "leave", null);
    }

    /**
     * Arguments name=value replace settings of host/settings.properties (e.g. publicPort=18081).
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> overrides = new HashMap<String, String>();
        for (String arg : args) {
            overrides.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        Host host = new Host(overrides);
        host.start();
        try {
            new HostConsole(host, System.out).run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")));
        } finally {
            host.stop();
        }
    }

    public void run(BufferedReader in) throws Exception {
        out.println("Stand-in host: connector joined to instance " + Host.INSTANCE_UUID + "; type help");
        boolean echo = System.console() == null;
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.trim().isEmpty()) {
                if (echo) {
                    out.println("> " + line.trim());
                }
                execute(line.trim());
            }
        }
    }

    /**
     * Runs one command line for the user it names (as=, else the subscription's, user= or the tenant's
     * owner, else root) and prints what came back, or the error.
     */
    public void execute(String line) {
        String name = line.split("\\s+")[0];
        Map<String, String> args = new LinkedHashMap<String, String>();
        List<String> words = new ArrayList<String>();
        String rest = line.substring(name.length());
        int json = rest.indexOf(" json=");
        if (json >= 0) {
            args.put("json", rest.substring(json + 6).trim());
            rest = rest.substring(0, json);
        }
        for (String token : rest.trim().split("\\s+")) {
            int eq = token.indexOf('=');
            if (eq > 0 && (!name.equals("cms") || token.startsWith("as="))) {
                args.put(token.substring(0, eq), token.substring(eq + 1));
            } else if (!token.isEmpty()) {
                words.add(token);
            }
        }
        Command command = commands.get(name);
        try {
            if (command == null) {
                throw new IllegalArgumentException("unknown command " + name + " (try help)");
            }
            Object result = host.as(actor(args), () -> command.run(args, words));
            if (result instanceof Collection) {
                for (Object item : (Collection<?>) result) {
                    out.println(describe(item, 0));
                }
            } else if (result instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) result).entrySet()) {
                    out.println(entry.getKey() + ": " + describe(entry.getValue(), 1));
                }
            } else {
                out.println(describe(result, 0));
            }
        } catch (Exception e) {
            Throwable cause = e;
            while ((cause instanceof InvocationTargetException || cause.getMessage() == null)
                    && cause.getCause() != null) {
                cause = cause.getCause();
            }
            out.println("error: " + cause.getClass().getSimpleName() + ": " + cause.getMessage());
        }
    }

    private void add(String name, String arguments, String help, Command command) {
        usages.put(name, new String[] {arguments, help});
        commands.put(name, command);
    }

    private List<String> usages() {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<String, String[]> usage : usages.entrySet()) {
            lines.add(usage.getKey() + " " + usage.getValue()[0] + (usage.getValue()[0].isEmpty() ? "" : " ")
                    + "-- " + usage.getValue()[1]);
        }
        return lines;
    }

    private Object provision(Map<String, String> a) {
        if (subscriptions.containsKey(need(a, "sub"))) {
            throw new IllegalArgumentException("subscription " + a.get("sub") + " exists");
        }
        Subscription subscription = host.subscribe(user(a), need(a, "type"), need(a, "json"));
        subscriptions.put(a.get("sub"), subscription);
        return subscription.getHandles();
    }

    private Object api(Map<String, String> a, List<String> words) throws Exception {
        MockHttpServletRequest request = host.apiRequest(services.getAPIHandleByName("CCP-API", Host.INSTANCE_UUID)
                .getHandle(), words.contains("console"));
        for (Map.Entry<String, String> arg : a.entrySet()) {
            if (!NOT_API_PARAMETERS.contains(arg.getKey())) {
                request.addParameter(arg.getKey(), arg.getValue());
            }
        }
        for (Map.Entry<String, String> param : query(opt(a, "params", "")).entrySet()) {
            request.addParameter(param.getKey(), param.getValue());
        }
        APIHandler handler = apiHandler();
        APICall call = handler.getAPICall(request, actor(a));
        for (APIAccessDecisionVoter voter : handler.getAPIAccessDecisionVoters()) {
            if (voter.vote(call) == APIAccessDecisionVoter.AccessVote.DENIED) {
                return "403: " + call.getApiName() + " is not allowed through the API proxy";
            }
        }
        return handler.execute(call);
    }

    private Map<String, Object> views(ViewResolver resolver, User user) {
        Map<String, Object> views = new LinkedHashMap<String, Object>();
        views.put("resource views", resolver.listResourceViews(user));
        views.put("user settings view", resolver.resolveUserSettingsView(user));
        try {
            views.put("console view", resolver.getConsoleView(user));
        } catch (RuntimeException e) {
            views.put("console view", "refused: " + e.getMessage());
        }
        return views;
    }

    private Object asyncJobs() throws Exception {
        // the scheduler gives the job the instance's cloud client and the host's services, then runs it
        Object cloudService = host.getConnectorContext().getBean("cloudService", host.getConfiguration());
        Object job = Class.forName("com.pelvaro.cloudplatform.jobs.AsyncPostProcessing").newInstance();
        BeanWrapperImpl wrapper = new BeanWrapperImpl(job);
        wrapper.setPropertyValue("cloudService", cloudService);
        wrapper.setPropertyValue("cloudManagementService", cloudManagementService());
        wrapper.setPropertyValue("tenantService", services);
        wrapper.setPropertyValue("subscriptionService", services);
        job.getClass().getMethod("run", Class.forName("org.quartz.JobExecutionContext")).invoke(job, (Object) null);
        return cloudService.getClass().getMethod("listAsyncJobs").invoke(cloudService);
    }

    private Object cms(List<String> words) throws Exception {
        if (words.isEmpty()) {
            throw new IllegalArgumentException("cms needs a method name");
        }
        Object cms = cloudManagementService();
        List<String> values = words.subList(1, words.size());
        for (Method method : cms.getClass().getMethods()) {
            if (method.getName().equals(words.get(0)) && method.getParameterTypes().length == values.size()) {
                Object[] arguments = new Object[values.size()];
                try {
                    for (int i = 0; i < arguments.length; i++) {
                        arguments[i] = convert(values.get(i), method.getParameterTypes()[i]);
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
                Object result = method.invoke(cms, arguments);
                return method.getReturnType() == void.class ? "ok" : result;
            }
        }
        throw new IllegalArgumentException("no CloudManagementService method " + words.get(0) + " taking "
                + values.size() + " argument(s) like " + values);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(String value, Class<?> type) throws Exception {
        if (value.equals("null")) {
            return null;
        } else if (type == String.class) {
            return value;
        } else if (type == Tenant.class) {
            return services.tenant(value);
        } else if (type == User.class) {
            return services.user(value);
        } else if (type == Subscription.class && subscriptions.containsKey(value)) {
            return subscriptions.get(value);
        } else if (type == Integer.class || type == int.class) {
            return Integer.valueOf(value);
        } else if (type == Long.class || type == long.class) {
            return Long.valueOf(value);
        } else if ((type == Boolean.class || type == boolean.class) && value.matches("true|false")) {
            return Boolean.valueOf(value);
        } else if (type == Date.class) {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(value);
        } else if (type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, value);
        } else if (type == Map.class) {
            return query(value);
        } else if (type == List.class) {
            List<Object> pairs = new ArrayList<Object>();
            Class<?> pair = Class.forName("org.apache.http.message.BasicNameValuePair");
            for (Map.Entry<String, String> param : query(value).entrySet()) {
                pairs.add(pair.getConstructor(String.class, String.class).newInstance(param.getKey(), param.getValue()));
            }
            return pairs;
        }
        throw new IllegalArgumentException(value + " is no " + type.getSimpleName());
    }

    /** a=1&b=2 (URL-encoded values) as a map */
    private static Map<String, String> query(String query) throws Exception {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String param : query.split("&")) {
            int eq = param.indexOf('=');
            if (eq > 0) {
                params.put(param.substring(0, eq), URLDecoder.decode(param.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /**
     * Text of a result: host and connector objects by their properties, cloud objects by their fields.
     */
    static String describe(Object value, int depth) {
        if (value instanceof Tenant && depth > 0) {
            return ((Tenant) value).getName();
        } else if (value instanceof Subscription) {
            return "subscription " + ((Subscription) value).getId();
        } else if (value == null || value instanceof User && depth > 0 || value instanceof CharSequence
                || value instanceof Number || value instanceof Boolean || value instanceof Enum || value instanceof Date) {
            return String.valueOf(value);
        } else if (value instanceof Map) {
            Map<Object, String> texts = new LinkedHashMap<Object, String>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                texts.put(entry.getKey(), describe(entry.getValue(), depth + 1));
            }
            return texts.toString();
        } else if (value instanceof Collection) {
            List<String> texts = new ArrayList<String>();
            for (Object item : (Collection<?>) value) {
                texts.add(describe(item, depth + 1));
            }
            return texts.toString();
        }
        String className = value.getClass().getName();
        if (className.startsWith("com.pelvaro.cloudplatform.")) {
            return value.getClass().getSimpleName() + new TreeMap<String, String>(
                    CloudDTOFieldExtractor.createCloudDTO(value));
        } else if (!className.startsWith("com.pelvaro.") && !className.startsWith("com.vmops.")) {
            return String.valueOf(value);
        }
        Map<String, String> properties = new TreeMap<String, String>();
        try {
            for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class)
                    .getPropertyDescriptors()) {
                Object propertyValue = property.getReadMethod() == null ? null : property.getReadMethod().invoke(value);
                if (propertyValue != null) {
                    properties.put(property.getName(), describe(propertyValue, depth + 1));
                }
            }
        } catch (Exception e) {
            return String.valueOf(value);
        }
        return value.getClass().getSimpleName() + properties;
    }

    private User actor(Map<String, String> a) {
        if (a.containsKey("as")) {
            return services.user(a.get("as"));
        } else if (subscriptions.containsKey(a.get("sub"))) {
            return subscriptions.get(a.get("sub")).getUser();
        } else if (a.containsKey("user")) {
            return services.user(a.get("user"));
        } else if (a.containsKey("tenant")) {
            return services.tenant(a.get("tenant")).getOwner();
        }
        return services.getSystemUser(UserService.Handle.ROOT);
    }

    private CloudConnector connector() {
        return host.getConnector();
    }

    private AccountLifecycleHandler accounts() {
        return connector().getAccountLifeCycleHandler();
    }

    private UserLifecycleHandler users() {
        return connector().getUserLifeCycleHandler();
    }

    private APIHandler apiHandler() {
        return connector().getAPIHandler("CCP-API");
    }

    private Object cloudManagementService() throws Exception {
        return connector().getClass().getMethod("getCloudManagementService").invoke(connector());
    }

    private Tenant tenant(Map<String, String> a) {
        return services.tenant(need(a, "tenant"));
    }

    private User user(Map<String, String> a) {
        return services.user(need(a, "user"));
    }

    private Subscription subscription(Map<String, String> a) {
        Subscription subscription = subscriptions.get(need(a, "sub"));
        if (subscription == null) {
            throw new IllegalArgumentException("unknown subscription " + a.get("sub"));
        }
        return subscription;
    }

    private static String need(Map<String, String> a, String name) {
        if (!a.containsKey(name)) {
            throw new IllegalArgumentException("missing " + name + "=");
        }
        return a.get(name);
    }

    private static String opt(Map<String, String> a, String name, String otherwise) {
        return a.containsKey(name) ? a.get(name) : otherwise;
    }

    /** the named argument alone, as a map (empty when absent) */
    private static Map<String, String> pick(Map<String, String> a, String name) {
        Map<String, String> picked = new HashMap<String, String>();
        if (a.containsKey(name)) {
            picked.put(name, a.get(name));
        }
        return picked;
    }

    /** the arguments but the named ones and as= */
    private static Map<String, String> extra(Map<String, String> a, String name) {
        Map<String, String> extra = new LinkedHashMap<String, String>(a);
        extra.remove(name);
        extra.remove("as");
        return extra;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}

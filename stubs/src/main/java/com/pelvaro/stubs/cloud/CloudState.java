// Stand-in for the cloud management server (a server that commands other machines is not rebuilt: a plain
// in-memory stand-in). Its state (seeded from cloud/catalog.txt) and the API commands, each reply computed from it.
package com.pelvaro.stubs.cloud;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

final class CloudState {

    /** Commands answered with an id and a job id; their job is finished at once. */
    private static final Set<String> ASYNC = new HashSet<String>(Arrays.asList("deployVirtualMachine", "createVolume",
            "deleteAccount", "disableAccount", "deleteDomain", "deleteNetwork", "startVirtualMachine",
            "stopVirtualMachine", "rebootVirtualMachine", "destroyVirtualMachine", "restoreVirtualMachine", "attachIso",
            "detachIso", "resetPasswordForVirtualMachine"));
    /** The event type each acting command records. */
    private static final Map<String, String> EVENTS = new HashMap<String, String>();
    static {
        for (String pair : ("createDomain=DOMAIN.CREATE deleteDomain=DOMAIN.DELETE createAccount=ACCOUNT.CREATE "
                + "deleteAccount=ACCOUNT.DELETE enableAccount=ACCOUNT.ENABLE disableAccount=ACCOUNT.DISABLE "
                + "createUser=USER.CREATE deleteUser=USER.DELETE registerUserKeys=REGISTER.USER.KEY login=USER.LOGIN "
                + "logout=USER.LOGOUT createVolume=VOLUME.CREATE deleteVolume=VOLUME.DELETE "
                + "createNetwork=NETWORK.CREATE deleteNetwork=NETWORK.DELETE deployVirtualMachine=VM.CREATE "
                + "startVirtualMachine=VM.START stopVirtualMachine=VM.STOP rebootVirtualMachine=VM.REBOOT "
                + "destroyVirtualMachine=VM.DESTROY restoreVirtualMachine=VM.RESTORE recoverVirtualMachine=VM.RECOVER "
                + "updateVirtualMachine=VM.UPDATE attachIso=ISO.ATTACH detachIso=ISO.DETACH "
                + "resetPasswordForVirtualMachine=VM.RESETPASSWORD changeServiceForVirtualMachine=VM.UPGRADE "
                + "updateResourceLimit=RESOURCE.LIMIT.UPDATE").split(" ")) {
            EVENTS.put(pair.split("=")[0], pair.split("=")[1]);
        }
    }
    /** Resource limit types by number, and the configuration names (max.account.X) of the account defaults. */
    private static final String[] LIMIT_NAMES = {"user_vm", "public_ip", "volume", "snapshot", "template", "project",
        "network", "vpc", "cpu", "memory", "primary_storage", "secondary_storage"};
    private static final String[] LIMIT_CONFIGS = {"user.vms", "public.ips", "volumes", "snapshots", "templates",
        "projects", "networks", "vpcs", "cpus", "memory", "primary.storage", "secondary.storage"};
    private static final List<String> KEYBOARDS = Arrays.asList("de", "de-ch", "es", "fi", "fr", "fr-be", "fr-ch",
            "is", "it", "jp", "nl-be", "no", "pt", "uk", "us");
    /** States of removed VMs, volumes and networks (still listed, no longer counted). */
    private static final Set<String> GONE = new HashSet<String>(Arrays.asList("Destroyed", "Expunging", "Destroy"));

    /**
     * All objects live only in memory, keyed by kind and then id, and are rebuilt from the catalog
     * on each construction; nothing survives a restart as it does in the real server's database.
     */
    private final Map<String, Map<String, Node>> db = new HashMap<String, Map<String, Node>>();
    /** Session key -> user id. */
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private int seq;

    CloudState(String adminApiKey, String adminSecretKey) {
        load("/cloud/catalog.txt");
        for (Node u : select(null, "user", "adminkeys")) {
            u.set("apikey", adminApiKey).set("secretkey", adminSecretKey);
        }
        for (Node n : all("networkoffering").values()) {
            n.set("_sourcenatsupported", hasService(n, "SourceNat"));
        }
        for (Node n : all("network").values()) {
            n.set("service", all("networkoffering").get(n.get("networkofferingid")).f.get("service"));
        }
    }

    /** Runs the command; records its event and, for async commands, its finished job. */
    Node execute(Call c) {
        String type = EVENTS.get(c.command);
        boolean async = ASYNC.contains(c.command);
        try {
            Node body = run(c);
            if (type != null) {
                event(c, type, "INFO", c.command + " completed" + describe(c.subject));
            }
            // The job is recorded as already finished, so queryAsyncJobResult never answers
            // jobstatus 0 (pending) here, unlike the real server, which reports 0 while the job
            // still runs.
            return async ? job(c, body, null) : body;
        } catch (ApiError e) {
            if (type != null) {
                event(c, type, "ERROR", c.command + " failed" + describe(c.subject) + ": " + e.getMessage());
            }
            if (e.inJob && async) {
                return job(c, null, e);
            }
            throw e;
        }
    }

    private Node run(Call c) {
        switch (c.command) {
        case "login": return login(c);
        case "logout":
            sessions.remove(c.get("sessionkey"));
            return reply().set("description", "success");
        case "listCapabilities": return reply().set("capability", all("capability").values().iterator().next());
        case "createDomain": return createDomain(c);
        case "listDomains": return list(c, "domain", select(c, "domain", "id", "name", "parentdomainid"));
        case "deleteDomain": return deleteDomain(c);
        case "createAccount": return createUser(c, true);
        case "createUser": return createUser(c, false);
        case "deleteAccount": {
            Node account = subject(c, find(c, "account", c.req("id")));
            check(!account.is("system"), "The system account can't be removed");
            purge(Collections.singleton(account.get("domainid")), account.get("name"));
            return reply().set("success", "true");
        }
        case "deleteUser": {
            Node user = subject(c, find(c, "user", c.req("id")));
            check(!user.is("adminkeys"), "The system user can't be removed");
            all("user").remove(user.get("id"));
            sessions.values().removeAll(Collections.singleton(user.get("id")));
            return reply().set("success", "true");
        }
        case "registerUserKeys": {
            Node user = subject(c, find(c, "user", c.req("id"))).set("apikey", key()).set("secretkey", key());
            return reply().set("userkeys", new Node("userkeys").set("apikey", user.get("apikey"))
                    .set("secretkey", user.get("secretkey")));
        }
        case "listUsers": return list(c, "user", select(c, "user", "id", "domainid", "username", "state", "account"));
        case "listAccounts":
            return list(c, "account", select(c, "account", "id", "name", "domainid", "state", "accounttype"));
        case "enableAccount": return accountState(c, "enabled");
        case "disableAccount": return accountState(c, c.flag("lock") ? "locked" : "disabled");
        case "listServiceOfferings": {
            List<Node> l = select(c, "serviceoffering", "id", "name");
            if (c.get("virtualmachineid") != null) {
                l.remove(all("serviceoffering").get(find(c, "virtualmachine", c.get("virtualmachineid"))
                        .get("serviceofferingid")));
            }
            return list(c, "serviceoffering", l);
        }
        case "listDiskOfferings": return list(c, "diskoffering", select(c, "diskoffering", "id", "name"));
        case "listNetworkOfferings":
            find(c, "zone", c.get("zoneid"));
            return list(c, "networkoffering", select(c, "networkoffering", "id", "name", "forvpc", "guestiptype",
                    "specifyvlan", "state", "sourcenatsupported"));
        case "listZones": return list(c, "zone", select(c, "zone", "id", "name", "networktype"));
        case "listPods": return list(c, "pod", select(c, "pod", "id", "name", "zoneid"));
        case "listVPCs": return list(c, "vpc", select(c, "vpc", "id", "name", "zoneid"));
        case "listStoragePools":
            return list(c, "storagepool", select(c, "storagepool", "id", "name", "zoneid", "type"));
        case "listConfigurations":
            return list(c, "configuration", select(c, "configuration", "name", "category"));
        case "listHypervisors": {
            find(c, "zone", c.get("zoneid"));
            Map<String, Node> byName = new LinkedHashMap<String, Node>();
            for (Node h : select(c, "hypervisor", "zoneid")) {
                byName.put(h.get("name"), h);
            }
            return list(c, "hypervisor", new ArrayList<Node>(byName.values()));
        }
        case "listCapacity": return capacity(c);
        case "listPublicIpAddresses": return list(c, "publicipaddress", select(c, "publicipaddress", "id", "ipaddress",
                "zoneid", "account", "domainid", "associatednetworkid=networkid"));
        case "listVolumes": return list(c, "volume", select(c, "volume", "id", "name", "type", "zoneid",
                "virtualmachineid", "account", "domainid"));
        case "listNetworks": return list(c, "network", select(c, "network", "id", "account", "domainid", "zoneid",
                "vpcid", "type=guestiptype", "tags"));
        case "listVirtualMachines": return list(c, "virtualmachine", select(c, "virtualmachine", "id", "name",
                "domainid", "account", "state", "zoneid"));
        case "listTemplates": return templates(c, "template", c.req("templatefilter"));
        case "listIsos": return templates(c, "iso", c.get("isofilter") == null ? "all" : c.get("isofilter"));
        case "listEvents": return events(c);
        case "listAsyncJobs": return list(c, "asyncjobs", select(c, "asyncjobs", "account", "domainid"));
        case "queryAsyncJobResult": {
            Node job = find(c, "asyncjobs", c.req("jobid"));
            return reply().set("jobid", job.get("jobid")).set("jobstatus", job.get("jobstatus"))
                    .set("jobresultcode", job.get("_jobresultcode")).set("jobresulttype", "object")
                    .set("jobresult", job.f.get("_result"));
        }
        case "listResourceLimits": return resourceLimits(c, false);
        case "updateResourceLimit": return resourceLimits(c, true);
        case "createVolume": {
            String name = c.req("name");
            Node zone = find(c, "zone", c.req("zoneid"));
            Node offering = find(c, "diskoffering", c.req("diskofferingid"));
            Node account = owner(c);
            long gb = size(c, offering);
            checkLimit(account, 2, "volume");
            return reply().set("volume", subject(c, volume(name, "DATADISK", gb, zone, offering, null, account)).copy());
        }
        case "deleteVolume": {
            Node volume = subject(c, find(c, "volume", c.req("id")));
            check(!GONE.contains(volume.get("state")), "volume with id " + volume.get("id") + " not found");
            check(volume.get("virtualmachineid") == null, "Please specify a volume that is not attached to any VM.");
            volume.set("state", "Destroy");
            return reply().set("success", "true").set("displaytext", "Volume " + volume.get("name") + " deleted");
        }
        case "createNetwork": return createNetwork(c);
        case "deleteNetwork": return deleteNetwork(c);
        case "deployVirtualMachine": return deploy(c);
        case "startVirtualMachine": return vmReply(vm(c, "id", "Stopped", "Running").set("state", "Running"), false);
        case "stopVirtualMachine": return vmReply(vm(c, "id", "Running", "Stopped").set("state", "Stopped"), false);
        case "rebootVirtualMachine": return vmReply(vm(c, "id", "Running"), false);
        case "destroyVirtualMachine":
            return vmReply(vm(c, "id", "Running", "Stopped", "Error").set("state", "Destroyed"), false);
        case "recoverVirtualMachine": return vmReply(vm(c, "id", "Destroyed").set("state", "Stopped"), false);
        case "restoreVirtualMachine": {
            Node vm = vm(c, "virtualmachineid", "Running", "Stopped");
            return vmReply(vm, vm.is("passwordenabled"));
        }
        case "resetPasswordForVirtualMachine": return vmReply(vm(c, "id", "Stopped"), true);
        case "updateVirtualMachine": {
            Node vm = vm(c, "id");
            vm.set("displayname", c.get("displayname") != null ? c.get("displayname") : vm.get("displayname"))
                    .set("haenable", c.get("haenable") != null ? "" + c.flag("haenable") : vm.get("haenable"))
                    .set("group", c.get("group") != null ? c.get("group") : vm.get("group"))
                    .set("guestosid", c.get("ostypeid") != null ? c.get("ostypeid") : vm.get("guestosid"));
            return vmReply(vm, false);
        }
        case "changeServiceForVirtualMachine": {
            Node vm = vm(c, "id", "Running", "Stopped");
            return vmReply(service(vm, find(c, "serviceoffering", c.req("serviceofferingid"))), false);
        }
        case "attachIso": {
            Node iso = find(c, "iso", c.req("id"));
            Node vm = vm(c, "virtualmachineid", "Running", "Stopped");
            check(inZone(iso, vm.get("zoneid")), "ISO " + iso.get("name") + " is not available in zone "
                    + vm.get("zonename"));
            checkJob(vm.get("isoid") == null, "Virtual machine " + vm.get("name") + " already has ISO "
                    + vm.get("isoname") + " attached: detach it first");
            return vmReply(attach(vm, iso), false);
        }
        case "detachIso": {
            Node vm = vm(c, "virtualmachineid", "Running", "Stopped");
            checkJob(vm.get("isoid") != null, "Virtual machine " + vm.get("name") + " has no ISO attached");
            return vmReply(vm.set("isoid", null).set("isoname", null).set("isodisplaytext", null), false);
        }
        // Only the commands in this switch exist; every other command of the real server, such as
        // registering a template or taking a snapshot, gets this 432 reply.
        default:
            throw new ApiError(432, "The given command " + c.command + " does not exist or it is not available for user",
                    false);
        }
    }

    // ---- users, accounts, domains, sessions

    private Node login(Call c) {
        String key = key();
        // A session made here stays valid until logout or until its user is deleted or purged; the
        // timeout returned below is never enforced, while the real server ends idle sessions.
        sessions.put(key, subject(c, c.user).get("id"));
        return reply().set("sessionkey", key).set("username", c.user.get("username")).set("userid", c.user.get("id"))
                .set("domainid", c.user.get("domainid")).set("account", c.user.get("account"))
                .set("timeout", config("session.timeout", 1800));
    }

    Node sessionUser(String key) {
        String id = sessions.get(key);
        return id == null ? null : all("user").get(id);
    }

    Node userByApiKey(String apiKey) {
        return first(select(null, "user", "apikey=" + apiKey));
    }

    /** The user named so in the domain given by id, else by path ("/" or absent: ROOT). */
    Node loginUser(String username, String domainId, String domainPath) {
        String path = domainPath == null || "/".equals(domainPath) ? "ROOT"
                : "ROOT/" + domainPath.replaceAll("^/+|/+$", "");
        for (Node u : all("user").values()) {
            Node d = all("domain").get(u.get("domainid"));
            if (username.equals(u.get("username")) && (domainId != null ? d.get("id").equals(domainId)
                    : path.equalsIgnoreCase(d.get("path")))) {
                return u;
            }
        }
        return null;
    }

    private Node createDomain(Call c) {
        String name = c.req("name");
        Node parent = find(c, "domain", c.get("parentdomainid") == null ? "1" : c.get("parentdomainid"));
        for (Node d : all("domain").values()) {
            check(!parent.get("id").equals(d.get("parentdomainid")) || !name.equalsIgnoreCase(d.get("name")),
                    "Domain with name " + name + " already exists for the parent id=" + parent.get("id"));
        }
        return reply().set("domain", subject(c, add(new Node("domain").set("id", newId()).set("name", name)
                .set("path", parent.get("path") + "/" + name).set("parentdomainid", parent.get("id")))));
    }

    private Node deleteDomain(Call c) {
        Node domain = subject(c, find(c, "domain", c.req("id")));
        check(!"1".equals(domain.get("id")), "Can't delete the ROOT domain");
        Set<String> ids = new HashSet<String>(Collections.singleton(domain.get("id")));
        for (boolean grown = true; grown;) {
            grown = false;
            for (Node d : all("domain").values()) {
                grown |= ids.contains(d.get("parentdomainid")) && ids.add(d.get("id"));
            }
        }
        boolean empty = ids.size() == 1;
        for (Node a : all("account").values()) {
            empty &= !ids.contains(a.get("domainid"));
        }
        checkJob(empty || c.flag("cleanup"), "Domain " + domain.get("path") + " still has accounts or subdomains: "
                + "remove them first, or pass cleanup=true");
        purge(ids, null);
        all("domain").keySet().removeAll(ids);
        return reply().set("success", "true");
    }

    /** createAccount (a new account named after the user unless "account" is given) or createUser (an existing one). */
    private Node createUser(Call c, boolean newAccount) {
        String username = c.req("username");
        String password = c.req("password");
        String[] names = {c.req("firstname"), c.req("lastname"), c.req("email")};
        Node domain = find(c, "domain", c.get("domainid") == null ? "1" : c.get("domainid"));
        String name = c.get("account") == null ? username : c.get("account");
        check(loginUser(username, domain.get("id"), null) == null, "The user " + username + " already exists in domain "
                + domain.get("path"));
        Node account = accountIn(domain.get("id"), newAccount ? name : c.req("account"));
        if (newAccount) {
            String type = c.req("accounttype");
            check(type.matches("[012]"), "Invalid accounttype " + type + ": use 0 (user), 1 (admin) or 2 (domain admin)");
            check(account == null, "The account " + name + " already exists in domain " + domain.get("path"));
            account = add(new Node("account").set("id", newId()).set("name", name).set("accounttype", type)
                    .set("domainid", domain.get("id")).set("domain", domain.get("name")).set("state", "enabled")
                    .set("_account", name));
        }
        check(account != null, "Unable to find account " + name + " in domain " + domain.get("id"));
        Node user = add(new Node("user").set("id", newId()).set("username", username)
                .set("account", account.get("name")).set("accountid", account.get("id"))
                .set("domainid", domain.get("id")).set("firstname", names[0]).set("lastname", names[1])
                .set("email", names[2]).set("state", "enabled")
                .set("timezone", c.get("timezone")).set("_password", password));
        return reply().set(newAccount ? "account" : "user", subject(c, newAccount ? account : user));
    }

    /** enabled, locked (VMs keep running) or disabled (running VMs are stopped). */
    private Node accountState(Call c, String state) {
        Node account = c.get("id") != null ? find(c, "account", c.get("id"))
                : accountIn(c.req("domainid"), c.req("account"));
        check(account != null && visible(c, account), "Unable to find account " + c.get("account") + " in domain "
                + c.get("domainid"));
        check(!account.is("system"), "The system account can't be " + state);
        subject(c, account).set("state", state);
        for (Node vm : all("virtualmachine").values()) {
            if ("disabled".equals(state) && owns(account, vm) && "Running".equals(vm.get("state"))) {
                vm.set("state", "Stopped");
            }
        }
        return reply().set("account", account);
    }

    private Node accountIn(String domainId, String name) {
        return first(select(null, "account", "domainid=" + domainId, "name=" + name));
    }

    private static boolean owns(Node account, Node n) {
        return account.get("domainid").equals(n.own("domainid"))
                && account.get("name").equalsIgnoreCase(n.own("account"));
    }

    /** The account named by account+domainid, else the caller's; it must be enabled. */
    private Node owner(Call c) {
        if (c.get("account") == null) {
            return c.account;
        }
        Node a = accountIn(c.req("domainid"), c.get("account"));
        check(a != null && visible(c, a), "Unable to find account " + c.get("account") + " in domain "
                + c.get("domainid"));
        if (!"enabled".equals(a.get("state"))) {
            throw new ApiError(530, "The owner account " + a.get("name") + " is " + a.get("state"), false);
        }
        return a;
    }

    /** Removes the accounts (all in the domains, or the one named) with their users and everything they own. */
    private void purge(Set<String> domainIds, String account) {
        for (String kind : new String[] {"account", "user", "virtualmachine", "volume", "network", "publicipaddress",
            "resourcelimit"}) {
            for (Iterator<Node> it = all(kind).values().iterator(); it.hasNext();) {
                Node n = it.next();
                if (domainIds.contains(n.own("domainid"))
                        && (account == null || account.equalsIgnoreCase(n.own("account")))) {
                    it.remove();
                }
            }
        }
        sessions.values().retainAll(all("user").keySet());
    }

    // ---- catalog listings

    private static boolean hasService(Node offering, String service) {
        for (Node s : offering.list("service")) {
            if (service.equalsIgnoreCase(s.get("name"))) {
                return true;
            }
        }
        return false;
    }

    /** A provider other than VirtualRouter (an external device) runs one of the offering's services. */
    private static boolean external(Node offering) {
        for (Node s : offering.list("service")) {
            if (!"VirtualRouter".equalsIgnoreCase(s.list("provider").get(0).get("name"))) {
                return true;
            }
        }
        return false;
    }

    long config(String name, long dflt) {
        Node n = first(select(null, "configuration", "name=" + name));
        return n == null ? dflt : Long.parseLong(n.get("value"));
    }

    /**
     * Seeded use plus what the running VMs (memory 0, CPU 1), live volumes (allocated storage 3) and public IPs
     * (8) take.
     */
    private Node capacity(Call c) {
        List<Node> l = new ArrayList<Node>();
        for (Node cap : select(c, "capacity", "zoneid", "podid", "type")) {
            long used = Long.parseLong(cap.get("capacityused"));
            int type = Integer.parseInt(cap.get("type"));
            for (Node vm : all("virtualmachine").values()) {
                if (cap.get("zoneid").equals(vm.get("zoneid")) && "Running".equals(vm.get("state")) && type < 2) {
                    used += type == 0 ? Long.parseLong(vm.get("memory")) << 20
                            : Long.parseLong(vm.get("cpunumber")) * Long.parseLong(vm.get("cpuspeed"));
                }
            }
            for (Node v : all("volume").values()) {
                if (type == 3 && cap.get("zoneid").equals(v.get("zoneid")) && !GONE.contains(v.get("state"))) {
                    used += Long.parseLong(v.get("size"));
                }
            }
            for (Node ip : all("publicipaddress").values()) {
                used += type == 8 && cap.get("zoneid").equals(ip.own("zoneid")) ? 1 : 0;
            }
            l.add(cap.copy().set("capacityused", used));
        }
        return list(c, "capacity", l);
    }

    private Node templates(Call c, String kind, String filter) {
        List<Node> l = new ArrayList<Node>();
        for (Node t : select(c, kind, "id", "name", "bootable", "isready")) {
            if (takes(c, t, filter) && (c.get("zoneid") == null || inZone(t, c.get("zoneid")))) {
                l.add(t);
            }
        }
        return list(c, kind, l);
    }

    /** Whether the template (or ISO) passes the templatefilter / isofilter. */
    private static boolean takes(Call c, Node t, String filter) {
        boolean admin = "1".equals(c.account.get("accounttype"));
        boolean mine = c.account.get("name").equalsIgnoreCase(t.own("account"));
        switch (filter) {
        case "featured": return t.is("featured");
        case "community": return t.is("public") && !t.is("featured");
        case "self": case "selfexecutable": return mine;
        case "executable": return t.is("isready") && (admin || mine || t.is("public"));
        case "sharedexecutable": return admin;
        case "all": return true;
        default: throw ApiError.bad("Invalid filter " + filter + ": use featured, self, selfexecutable, "
                + "sharedexecutable, executable, community or all");
        }
    }

    private static boolean inZone(Node template, String zoneId) {
        return zoneId.equals(template.get("zoneid")) || template.is("crosszones");
    }

    // ---- events, jobs, limits

    private Node events(Call c) {
        Date from = date(c, "startdate");
        Date to = date(c, "enddate");
        List<Node> l = new ArrayList<Node>();
        for (Node e : select(c, "event", "id", "type", "level", "account", "domainid")) {
            long t = Long.parseLong(e.get("_time")) / 1000 * 1000;
            if ((from == null || t >= from.getTime()) && (to == null || t <= to.getTime())) {
                l.add(0, e);
            }
        }
        return list(c, "event", l);
    }

    /** "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd", GMT. */
    private static Date date(Call c, String name) {
        String v = c.get(name);
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = v == null ? null : format.parse(v, pos);
            if (v == null || d != null && pos.getIndex() == v.length()) {
                return d;
            }
        }
        throw ApiError.bad("Unable to parse " + name + " " + v + ": use yyyy-MM-dd HH:mm:ss");
    }

    private void event(Call c, String type, String level, String description) {
        String[] owner = owner(c.subject, c);
        long now = System.currentTimeMillis();
        add(new Node("event").set("id", newId()).set("type", type).set("level", level).set("description", description)
                .set("state", "Completed").set("username", c.user == null ? null : c.user.get("username"))
                .set("account", owner[0]).set("domainid", owner[1]).set("created", time(now)).set("_time", now));
    }

    /** Account name and domain id of what the command acted on, else of the caller. */
    private static String[] owner(Node subject, Call c) {
        Node n = subject != null && subject.own("domainid") != null ? subject : c.account;
        return new String[] {n == null ? null : n.own("account"), n == null ? null : n.own("domainid")};
    }

    private static String describe(Node n) {
        String name = n == null ? null : n.get("name") != null ? n.get("name") : n.get("username");
        return n == null ? "" : " for " + n.kind + (name == null ? "" : " " + name)
                + (n.get("id") == null ? "" : " (id " + n.get("id") + ")");
    }

    /** Records the finished (or failed) job and answers its id and the id of what it acted on. */
    private Node job(Call c, Node result, ApiError failure) {
        String jobId = newId();
        String id = c.subject != null ? c.subject.get("id") : c.get("id") != null ? c.get("id")
                : c.get("virtualmachineid");
        String[] owner = owner(c.subject, c);
        all("asyncjobs").put(jobId, new Node("asyncjobs").set("id", id).set("jobid", jobId).set("cmd", c.command)
                .set("jobstatus", failure == null ? 1 : 2).set("_jobresultcode", failure == null ? 0 : failure.code)
                .set("_result", failure == null ? result : reply().set("errorcode", failure.code)
                        .set("errortext", failure.getMessage()))
                .set("_account", owner[0]).set("_domainid", owner[1]));
        return reply().set("id", id).set("jobid", jobId);
    }

    /** listResourceLimits, or updateResourceLimit: of the account when one is named, else of the domain. */
    private Node resourceLimits(Call c, boolean update) {
        String domainId = find(c, "domain", c.get("domainid") == null ? c.account.get("domainid") : c.get("domainid"))
                .get("id");
        String account = c.get("account");
        if (account == null && !update && "0".equals(c.account.get("accounttype"))) {
            account = c.account.get("name");
        }
        if (account != null) {
            Node a = accountIn(domainId, account);
            check(a != null && visible(c, a), "Unable to find account " + account + " in domain " + domainId);
            account = a.get("name");
        }
        if (update) {
            int type = limitType(c.req("resourcetype"));
            long max = c.num("max", -1);
            check(max >= -1, "Invalid max " + max + ": use -1 for no limit");
            subject(c, new Node("resourcelimit").set("resourcetype", type).set("max", max).set("account", account)
                    .set("domainid", domainId));
            all("resourcelimit").put(domainId + "/" + account + "/" + type, c.subject);
            return reply().set("resourcelimit", c.subject);
        }
        List<Node> l = new ArrayList<Node>();
        for (int t = 0; t < LIMIT_NAMES.length; t++) {
            if (c.get("resourcetype") == null || limitType(c.get("resourcetype")) == t) {
                l.add(limit(domainId, account, t));
            }
        }
        return list(c, "resourcelimit", l);
    }

    /** The limit set, else the default: max.account.X for accounts, none (-1) for domains. */
    private Node limit(String domainId, String account, int type) {
        Node set = all("resourcelimit").get(domainId + "/" + account + "/" + type);
        return set != null ? set : new Node("resourcelimit").set("resourcetype", type)
                .set("max", account == null ? -1 : config("max.account." + LIMIT_CONFIGS[type], -1))
                .set("account", account).set("domainid", domainId);
    }

    private static int limitType(String v) {
        check(v.matches("\\d{1,2}") && Integer.parseInt(v) < LIMIT_NAMES.length, "Invalid resourcetype " + v
                + ": use 0 to " + (LIMIT_NAMES.length - 1));
        return Integer.parseInt(v);
    }

    /** Refuses one more object of the kind when the account's or its domain's limit is reached. */
    private void checkLimit(Node account, int type, String kind) {
        String domainId = account.get("domainid");
        for (String name : new String[] {account.get("name"), null}) {
            long max = Long.parseLong(limit(domainId, name, type).get("max"));
            int used = 0;
            for (Node n : all(kind).values()) {
                used += domainId.equals(n.own("domainid")) && !GONE.contains(n.get("state"))
                        && (name == null || name.equalsIgnoreCase(n.own("account"))) ? 1 : 0;
            }
            if (max >= 0 && used >= max) {
                throw new ApiError(530, "Maximum number of resources of type '" + LIMIT_NAMES[type] + "' for "
                        + (name == null ? "" : "account name=" + name + " in ") + "domain id=" + domainId
                        + " has been exceeded.", false);
            }
        }
    }

    // ---- volumes and networks

    /** The size in GB: the offering's, or for a custom offering the "size" given. */
    private static long size(Call c, Node offering) {
        long gb = offering.is("iscustomized") ? c.num("size", 0) : Long.parseLong(offering.get("disksize"));
        check(gb > 0, "A positive size in GB is required for the custom disk offering " + offering.get("name"));
        return gb;
    }

    private Node volume(String name, String type, long gb, Node zone, Node offering, Node vm, Node account) {
        return add(new Node("volume").set("id", newId()).set("name", name)
                .set("state", vm == null ? "Allocated" : "Ready").set("type", type).set("size", gb << 30)
                .set("zoneid", zone.get("id")).set("diskofferingid", offering == null ? null : offering.get("id"))
                .set("virtualmachineid", vm == null ? null : vm.get("id")).set("_account", account.get("name"))
                .set("_domainid", account.get("domainid")));
    }

    private Node createNetwork(Call c) {
        Node offering = find(c, "networkoffering", c.req("networkofferingid"));
        Node zone = find(c, "zone", c.req("zoneid"));
        String name = c.req("name");
        String vpcId = c.get("vpcid");
        String gateway = c.get("gateway");
        String netmask = c.get("netmask");
        Node account = owner(c);
        check(!"Basic".equals(zone.get("networktype")), "Networks can't be created in the Basic zone "
                + zone.get("name"));
        check("Enabled".equals(offering.get("state")), "Network offering " + offering.get("name") + " is not enabled");
        check(vpcId == null || zone.get("id").equals(find(c, "vpc", vpcId).get("zoneid")), "VPC " + vpcId
                + " is not in zone " + zone.get("id"));
        check((vpcId != null) == offering.is("forvpc"), "Network offering " + offering.get("name")
                + (vpcId == null ? " is for VPC networks only" : " can't be used for VPC networks"));
        check(vpcId != null || !external(offering) || gateway == null && netmask == null, "Network offering "
                + offering.get("name") + " uses an external provider: gateway and netmask can't be given");
        check((gateway == null) == (netmask == null), "gateway and netmask must be given together");
        check(gateway == null || (gateway + "." + netmask).matches("(\\d{1,3}\\.){7}\\d{1,3}"), "Invalid gateway "
                + gateway + " or netmask " + netmask);
        check(c.get("vlan") == null || offering.is("specifyvlan"), "Can't specify vlan; network offering "
                + offering.get("name") + " says specifyVlan=false");
        checkLimit(account, 6, "network");
        return reply().set("network", subject(c, network(account, zone, offering, name, vpcId, gateway, netmask))
                .copy());
    }

    /** A new network, with a source NAT public IP when its offering has SourceNat. */
    private Node network(Node account, Node zone, Node offering, String name, String vpcId, String gateway,
            String netmask) {
        int n = ++seq % 250;
        Node net = add(new Node("network").set("id", newId()).set("name", name).set("state", "Allocated")
                .set("zoneid", zone.get("id")).set("networkofferingid", offering.get("id")).set("vpcid", vpcId)
                .set("account", account.get("name")).set("domainid", account.get("domainid"))
                .set("gateway", gateway == null ? "10.1." + n + ".1" : gateway)
                .set("netmask", netmask == null ? "255.255.255.0" : netmask).set("service", offering.f.get("service"))
                .set("_guestiptype", offering.get("guestiptype")).set("_tags", offering.get("_tags")));
        if (hasService(offering, "SourceNat")) {
            // The source NAT address is built from the same counter in a fixed range, rather than
            // taken from the zone's configured public IP ranges as on the real server.
            add(new Node("publicipaddress").set("id", newId()).set("ipaddress", "203.0.113." + (n + 2))
                    .set("_zoneid", zone.get("id")).set("_account", account.get("name"))
                    .set("_domainid", account.get("domainid")).set("_networkid", net.get("id")));
        }
        return net;
    }

    private Node deleteNetwork(Call c) {
        Node net = subject(c, find(c, "network", c.req("id")));
        check(!GONE.contains(net.get("state")), "network with id " + net.get("id") + " not found");
        for (Node vm : all("virtualmachine").values()) {
            for (Node nic : vm.list("nic")) {
                checkJob(!net.get("id").equals(nic.get("networkid")) || GONE.contains(vm.get("state")), "Network "
                        + net.get("name") + " still has virtual machine " + vm.get("name") + ": destroy it first");
            }
        }
        net.set("state", "Destroy");
        all("publicipaddress").values().removeAll(select(null, "publicipaddress", "networkid=" + net.get("id")));
        return reply().set("success", "true");
    }

    // ---- virtual machines

    private Node deploy(Call c) {
        Node offering = find(c, "serviceoffering", c.req("serviceofferingid"));
        String templateId = c.req("templateid");
        Node template = find(c, all("template").containsKey(templateId) ? "template" : "iso", templateId);
        Node zone = find(c, "zone", c.req("zoneid"));
        Node account = owner(c);
        boolean iso = "iso".equals(template.kind);
        check(inZone(template, zone.get("id")) && template.is("isready") && template.is("bootable"), template.kind
                + " " + template.get("name") + " is not ready and bootable in zone " + zone.get("name"));
        Node disk = c.get("diskofferingid") == null ? null : find(c, "diskoffering", c.get("diskofferingid"));
        check(!iso || disk != null, "Installing from ISO requires a disk offering to be specified for the root disk");
        long gb = disk == null ? 0 : size(c, disk);
        String keyboard = c.get("keyboard");
        check(keyboard == null || KEYBOARDS.contains(keyboard), "Unable to find keyboard layout " + keyboard
                + "; use one of " + KEYBOARDS);
        String hypervisor = hypervisor(c, zone);
        String name = c.get("name");
        check(name == null || name.matches("[a-zA-Z]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?"), "Invalid name " + name
                + ": 1 to 63 letters, digits and '-', starting with a letter and not ending with '-'");
        for (Node vm : all("virtualmachine").values()) {
            check(!owns(account, vm) || !vm.get("name").equalsIgnoreCase(name) || GONE.contains(vm.get("state")),
                    "The vm with hostname " + name + " already exists in account " + account.get("name"));
        }
        check(c.get("userdata") == null || c.get("userdata").matches("[A-Za-z0-9+/]*={0,2}")
                && c.get("userdata").length() % 4 == 0, "User data is not base64 encoded");
        // This stub keeps no registered SSH key pairs, so any keypair parameter is refused,
        // whereas the real server looks it up among the account's key pairs.
        check(c.get("keypair") == null, "A key pair with name " + c.get("keypair") + " was not found for account "
                + account.get("name"));
        List<Node> networks = networks(c, zone, account);
        checkLimit(account, 0, "virtualmachine");
        String id = newId();
        name = name == null ? "VM-" + id : name;
        // The startvm parameter is ignored, so every deployed VM starts out Running, unlike the
        // real server, where startvm=false leaves it Stopped.
        Node vm = add(new Node("virtualmachine").set("id", id).set("name", name)
                .set("displayname", c.get("displayname") == null ? name : c.get("displayname"))
                .set("account", account.get("name")).set("domainid", account.get("domainid"))
                .set("created", time(System.currentTimeMillis())).set("state", "Running").set("haenable", "false")
                .set("group", c.get("group")).set("zoneid", zone.get("id")).set("zonename", zone.get("name"))
                .set("templateid", template.get("id")).set("templatename", template.get("name"))
                .set("templatedisplaytext", template.get("displaytext"))
                .set("passwordenabled", template.is("passwordenabled")).set("guestosid", template.get("ostypeid"))
                .set("hypervisor", hypervisor).set("_keyboard", keyboard).set("_userdata", c.get("userdata")));
        if (iso) {
            attach(vm, template);
        }
        service(vm, offering);
        for (int i = 0; i < networks.size(); i++) {
            vm.list("nic").add(nic(networks.get(i), i == 0, i == 0 ? c.get("ipaddress") : null));
        }
        // A root disk made from a template is always 20 GB here, rather than the template's own
        // size or a given root disk size as on the real server.
        volume("ROOT-" + id, "ROOT", iso ? gb : 20, zone, iso ? disk : null, vm, account);
        if (!iso && disk != null) {
            volume("DATA-" + id, "DATADISK", gb, zone, disk, vm, account);
        }
        return vmReply(subject(c, vm), vm.is("passwordenabled"));
    }

    private String hypervisor(Call c, Node zone) {
        String wanted = c.get("hypervisor");
        Node h = first(select(null, "hypervisor", "zoneid=" + zone.get("id"), "name=" + (wanted == null ? "" : wanted)));
        check(h != null, "Hypervisor " + wanted + " is not available in zone " + zone.get("name"));
        return h.get("name");
    }

    /**
     * The zone's shared network (Basic zone); else the networks given; else the account's first network in the
     * zone, created with the default offering when it has none.
     */
    private List<Node> networks(Call c, Node zone, Node account) {
        List<Node> l = new ArrayList<Node>();
        boolean basic = "Basic".equals(zone.get("networktype"));
        for (String id : basic || c.get("networkids") == null ? new String[0] : c.get("networkids").split(",")) {
            Node net = find(c, "network", id.trim());
            check(!GONE.contains(net.get("state")) && zone.get("id").equals(net.get("zoneid")), "Network " + id
                    + " is not available in zone " + zone.get("name"));
            l.add(net);
        }
        for (Node net : all("network").values()) {
            if (l.isEmpty() && zone.get("id").equals(net.get("zoneid")) && !GONE.contains(net.get("state"))
                    && (basic ? "Shared".equals(net.own("guestiptype")) : owns(account, net))) {
                l.add(net);
            }
        }
        for (Node offering : select(null, "networkoffering", "default")) {
            if (l.isEmpty() && !basic) {
                l.add(network(account, zone, offering, account.get("name") + "-network", null, null, null));
            }
        }
        return l;
    }

    private Node nic(Node net, boolean isDefault, String ip) {
        String gateway = net.set("state", "Implemented").get("gateway");
        byte[] mac = new byte[4];
        random.nextBytes(mac);
        return new Node("nic").set("id", newId()).set("networkid", net.get("id")).set("netmask", net.get("netmask"))
                .set("gateway", gateway).set("ipaddress", ip != null ? ip
                        : gateway.substring(0, gateway.lastIndexOf('.') + 1) + (++seq % 250 + 2))
                .set("traffictype", "Guest").set("type", net.own("guestiptype")).set("isdefault", isDefault)
                .set("macaddress", String.format("02:00:%02x:%02x:%02x:%02x", mac[0], mac[1], mac[2], mac[3]));
    }

    /** The VM found by the parameter (the command's subject), which must be in one of the states, if any given. */
    private Node vm(Call c, String param, String... states) {
        Node vm = subject(c, find(c, "virtualmachine", c.req(param)));
        checkJob(states.length == 0 || Arrays.asList(states).contains(vm.get("state")), "Unable to run " + c.command
                + ": virtual machine " + vm.get("name") + " is in state " + vm.get("state"));
        return vm;
    }

    private Node vmReply(Node vm, boolean newPassword) {
        return reply().set("virtualmachine", vm.copy().set("password", newPassword ? key().substring(0, 10) : null));
    }

    private static Node service(Node vm, Node offering) {
        return vm.set("serviceofferingid", offering.get("id")).set("serviceofferingname", offering.get("name"))
                .set("cpunumber", offering.get("cpunumber")).set("cpuspeed", offering.get("cpuspeed"))
                .set("memory", offering.get("memory"));
    }

    private static Node attach(Node vm, Node iso) {
        return vm.set("isoid", iso.get("id")).set("isoname", iso.get("name"))
                .set("isodisplaytext", iso.get("displaytext"));
    }

    // ---- generic helpers

    Map<String, Node> all(String kind) {
        if (!db.containsKey(kind)) {
            db.put(kind, new LinkedHashMap<String, Node>());
        }
        return db.get(kind);
    }

    private Node add(Node n) {
        all(n.kind).put(n.get("id"), n);
        return n;
    }

    /** The visible object of the kind with that id (none asked for: null); else a 431 "not found". */
    Node find(Call c, String kind, String id) {
        Node n = id == null ? null : all(kind).get(id);
        check(id == null || n != null && visible(c, n), kind + " with id " + id + " not found");
        return n;
    }

    private static Node subject(Call c, Node n) {
        c.subject = n;
        return n;
    }

    private static void check(boolean ok, String text) {
        if (!ok) {
            throw ApiError.bad(text);
        }
    }

    /** A failure inside the command's async job. */
    private static void checkJob(boolean ok, String text) {
        if (!ok) {
            throw ApiError.fail(text);
        }
    }

    /** Admins see all; domain admins what is in their domain or below; users what their account owns. */
    private boolean visible(Call c, Node n) {
        String type = c == null || c.account == null ? "1" : c.account.get("accounttype");
        String domainId = n.own("domainid");
        if ("2".equals(type) && domainId != null) {
            Node d = all("domain").get(domainId);
            return d != null && (d.get("path") + "/").startsWith(all("domain").get(c.account.get("domainid"))
                    .get("path") + "/");
        }
        return "1".equals(type) || domainId == null || owns(c.account, n);
    }

    /**
     * The visible objects of the kind whose fields equal (ignoring case) the parameters given: "param" or
     * "param=field" filter on a parameter of the call; with no call, "field" keeps those whose field is true and
     * "field=value" those with that value (any, when empty).
     */
    private List<Node> select(Call c, String kind, String... filters) {
        List<Node> l = new ArrayList<Node>();
        for (Node n : all(kind).values()) {
            boolean match = visible(c, n);
            for (String filter : filters) {
                String[] pf = filter.split("=", 2);
                String want = c != null ? c.get(pf[0]) : pf.length > 1 ? pf[1] : "true";
                match &= want == null || want.isEmpty() || want.equalsIgnoreCase(n.own(c != null ? pf[pf.length - 1] : pf[0]));
            }
            if (match) {
                l.add(n);
            }
        }
        return l;
    }

    /** A list reply: the total count, then the items of the page asked (page from 1, pagesize). */
    private Node list(Call c, String item, List<Node> items) {
        long size = c.num("pagesize", config("default.page.size", 500));
        long page = c.num("page", 1);
        check(page >= 1, "Invalid parameter page value=" + page);
        int from = size <= 0 ? 0 : (int) Math.min(items.size(), (page - 1) * size);
        int to = size <= 0 ? items.size() : (int) Math.min(items.size(), from + size);
        Node r = reply().set("count", items.size());
        r.f.put(item, new ArrayList<Node>(items.subList(from, to)));
        return r;
    }

    private static Node first(List<Node> l) {
        return l.isEmpty() ? null : l.get(0);
    }

    private static Node reply() {
        return new Node("reply");
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private String key() {
        byte[] b = new byte[64];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    /**
     * Reads the catalog: one object a line, "kind|field=value|...". Network offerings list their services as
     * "service=Name:Provider[:capability=value],...". Objects without an id are kept by their line order.
     */
    private void load(String resource) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(resource),
                    StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null;) {
                String[] parts = line.trim().split("\\|");
                if (parts.length < 2 || parts[0].startsWith("#")) {
                    continue;
                }
                Node n = new Node(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] kv = parts[i].split("=", 2);
                    for (String spec : "service".equals(kv[0]) ? kv[1].split(",") : new String[0]) {
                        String[] s = spec.split("[:=]");
                        Node service = new Node("service").set("name", s[0]);
                        service.list("provider").add(new Node("provider").set("name", s[1]));
                        for (int j = 2; j + 1 < s.length; j += 2) {
                            service.list("capability").add(new Node("capability").set("name", s[j])
                                    .set("value", s[j + 1]));
                        }
                        n.list("service").add(service);
                    }
                    n.set(kv[0], "service".equals(kv[0]) ? n.f.get("service") : kv[1]);
                }
                all(n.kind).put(n.get("id") != null ? n.get("id") : String.valueOf(all(n.kind).size()), n);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("Can't read the catalog " + resource, e);
        }
    }
}

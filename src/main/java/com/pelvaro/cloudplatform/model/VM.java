/*
 * Holds one virtual machine: identity, owner, zone and host placement, template and ISO, offering
 * and sizing, usage counters, job state, and its nics and security groups. Almost every field has
 * a setter, but getters exist only for id, state, display name, nics and security groups. Method
 * names are camel case over lower-case fields, so setZoneId writes zoneid; code that matches by
 * name must use the method names.
 */
package com.pelvaro.cloudplatform.model;

import java.util.List;

/**
 * A virtual machine, filled child by child by VMConverter.
 */
public class VM {

    private String id;
    private String domainid;
    private String name;
    private String publicmacaddress;
    /**
     * Kept as the reply's text, with no date parsing.
     */
    private String created;
    private String state;
    private String account;
    private String ipaddress;
    /**
     * Boolean objects here, like passwordenabled and forvirtualnetwork, stay null when never set
     * instead of reading as false.
     */
    private Boolean haenable;
    /**
     * The display name is separate from name; updateVM in the tests changes this one.
     */
    private String displayname;
    private String zoneid;
    /**
     * group and groupid are separate strings, the first from setGroup, the second from setGroupId.
     */
    private String group;
    private String groupid;
    private String zonename;
    private String hostid;
    private String hostname;
    private String templateid;
    private String templatename;
    private String templatedisplaytext;
    private Boolean passwordenabled;
    private String password;
    /**
     * No getter exists; the tests read it through field(vm, "serviceofferingid"), so a rename must
     * be followed there.
     */
    private String serviceofferingid;
    private String serviceofferingname;
    /**
     * CPU count, speed and memory are Long, while cpuused below is a String, so usage is kept as
     * text.
     */
    private Long cpunumber;
    private Long cpuspeed;
    private Long memory;
    private String cpuused;
    /**
     * Read and write counters are held apart; each has its own setter.
     */
    private Long networkkbsread;
    private Long networkkbswrite;
    private String networkgrouplist;
    /**
     * The tests read isoid through field to see it set by an ISO attach and null after a detach,
     * so its name is relied on.
     */
    private String isoid;
    private String isoname;
    /**
     * Job id and job status are both strings, even though the status looks numeric.
     */
    private String jobid;
    private String jobstatus;
    private String hypervisor;
    private String instancename;
    private Boolean forvirtualnetwork;
    private String rootdevicetype;
    private String rootdeviceid;
    private String guestosid;
    private String isodisplaytext;
    /**
     * Null until setNics is called.
     */
    private List<Nic> nics;
    /**
     * Null until setSecuritygroups is called.
     */
    private List<SecurityGroup> securitygroups;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDomainId(String domainid) {
        this.domainid = domainid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPublicmacaddress(String publicmacaddress) {
        this.publicmacaddress = publicmacaddress;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    /**
     * Raw state text, e.g. Stopped or Destroyed, which the tests compare as strings.
     */
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Writes ipaddress, the VM's address, distinct from each nic's own ipaddress.
     */
    public void setIpAddress(String ipaddress) {
        this.ipaddress = ipaddress;
    }

    public void setHaEnable(Boolean haenable) {
        this.haenable = haenable;
    }

    public String getDisplayName() {
        return displayname;
    }

    public void setDisplayName(String displayname) {
        this.displayname = displayname;
    }

    public void setZoneId(String zoneid) {
        this.zoneid = zoneid;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public void setGroupId(String groupid) {
        this.groupid = groupid;
    }

    public void setZoneName(String zonename) {
        this.zonename = zonename;
    }

    /**
     * hostid and hostname are set separately and are not checked against each other.
     */
    public void setHostId(String hostid) {
        this.hostid = hostid;
    }

    public void setHostName(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Template id, name and display text come from three setters and may disagree if set
     * piecemeal.
     */
    public void setTemplateId(String templateid) {
        this.templateid = templateid;
    }

    public void setTemplateName(String templatename) {
        this.templatename = templatename;
    }

    public void setTemplateDisplayText(String templatedisplaytext) {
        this.templatedisplaytext = templatedisplaytext;
    }

    /**
     * Boxed flag, null until set.
     */
    public void setPasswordEnabled(Boolean passwordenabled) {
        this.passwordenabled = passwordenabled;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setServiceOfferingId(String serviceofferingid) {
        this.serviceofferingid = serviceofferingid;
    }

    public void setServiceOfferingName(String serviceofferingname) {
        this.serviceofferingname = serviceofferingname;
    }

    public void setCpuNumber(Long cpunumber) {
        this.cpunumber = cpunumber;
    }

    public void setCpuSpeed(Long cpuspeed) {
        this.cpuspeed = cpuspeed;
    }

    public void setMemory(Long memory) {
        this.memory = memory;
    }

    /**
     * Takes usage as text, not a number.
     */
    public void setCpuused(String cpuused) {
        this.cpuused = cpuused;
    }

    public void setNetworkkbsread(Long networkkbsread) {
        this.networkkbsread = networkkbsread;
    }

    public void setNetworkkbswrite(Long networkkbswrite) {
        this.networkkbswrite = networkkbswrite;
    }

    public void setNetworkgrouplist(String networkgrouplist) {
        this.networkgrouplist = networkgrouplist;
    }

    public void setIsoid(String isoid) {
        this.isoid = isoid;
    }

    public void setIsoname(String isoname) {
        this.isoname = isoname;
    }

    public void setJobid(String jobid) {
        this.jobid = jobid;
    }

    public void setJobstatus(String jobstatus) {
        this.jobstatus = jobstatus;
    }

    public void setHypervisor(String hypervisor) {
        this.hypervisor = hypervisor;
    }

    public void setInstanceName(String instancename) {
        this.instancename = instancename;
    }

    /**
     * Boxed flag, null until set.
     */
    public void setForVirtualNetwork(Boolean forvirtualnetwork) {
        this.forvirtualnetwork = forvirtualnetwork;
    }

    /**
     * rootdevicetype and rootdeviceid are plain strings set one at a time.
     */
    public void setRootDeviceType(String rootdevicetype) {
        this.rootdevicetype = rootdevicetype;
    }

    public void setRootDeviceId(String rootdeviceid) {
        this.rootdeviceid = rootdeviceid;
    }

    public void setGuestOsId(String guestosid) {
        this.guestosid = guestosid;
    }

    public void setIsoDisplayText(String isodisplaytext) {
        this.isodisplaytext = isodisplaytext;
    }

    /**
     * Returns the stored list itself, so changes made by the caller show in this VM.
     */
    public List<Nic> getNics() {
        return nics;
    }

    /**
     * Stores the given reference without copying, so later edits to the caller's list show here.
     */
    public void setNics(List<Nic> nics) {
        this.nics = nics;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<SecurityGroup> getSecuritygroups() {
        return securitygroups;
    }

    /**
     * Stores the reference as given; passing null clears the groups.
     */
    public void setSecuritygroups(List<SecurityGroup> securitygroups) {
        this.securitygroups = securitygroups;
    }
}

/*
 * Holds the eighteen string settings for a virtual machine deployment request, covering offerings,
 * template, zone, naming, networking, security groups, key pair, disk size, ISO, user data and IP
 * address. Every value is kept as an unparsed string, including numeric-looking ones such as the
 * disk size and list-like ones such as the network and security group ids. Any format checking,
 * number conversion or splitting therefore happens wherever the bean is read.
 */
package com.pelvaro.cloudplatform.provision.request.model;

public class DeployVM {

	private String serviceOfferingUuid;
	private String templateUuid;
	private String zoneUuid;
	private String diskOfferingUuid;
	private String displayName;
	private String group;
	private String hypervisorType;
	private String keyboard;
	private String name;
	private String hostName;
	/**
	 * A single string, so the separator convention for several ids is whatever the code reading
	 * this field expects, since the bean imposes none.
	 */
	private String networkIds;
	/**
	 * Like networkIds, a plain string with no structure enforced here.
	 */
	private String securitygroupIds;
	private String keypair;
	/**
	 * Stored as text; converting it to a number, and handling an empty or non-numeric value, is
	 * left to the code that reads it.
	 */
	private String diskSize;
	private String isoUuid;
	private String userData;
	private String ipAddress;
	/**
	 * A plain string, so the pairing of addresses with networks is not checked or split here.
	 */
	private String ipToNetworkList;
	
	
	
	public String getServiceOfferingUuid() {
		return serviceOfferingUuid;
	}

	public void setServiceOfferingUuid(String serviceOfferingUuid) {
		this.serviceOfferingUuid = serviceOfferingUuid;
	}

	public String getTemplateUuid() {
		return templateUuid;
	}

	public void setTemplateUuid(String templateUuid) {
		this.templateUuid = templateUuid;
	}

	public String getZoneUuid() {
		return zoneUuid;
	}

	public void setZoneUuid(String zoneUuid) {
		this.zoneUuid = zoneUuid;
	}

	public String getDiskOfferingUuid() {
		return diskOfferingUuid;
	}

	public void setDiskOfferingUuid(String diskOfferingUuid) {
		this.diskOfferingUuid = diskOfferingUuid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getHypervisorType() {
		return hypervisorType;
	}

	public void setHypervisorType(String hypervisorType) {
		this.hypervisorType = hypervisorType;
	}

	public String getKeyboard() {
		return keyboard;
	}

	public void setKeyboard(String keyboard) {
		this.keyboard = keyboard;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getNetworkIds() {
		return networkIds;
	}

	public void setNetworkIds(String networkIds) {
		this.networkIds = networkIds;
	}

	public String getSecuritygroupIds() {
		return securitygroupIds;
	}

	public void setSecuritygroupIds(String securitygroupIds) {
		this.securitygroupIds = securitygroupIds;
	}

	public String getKeypair() {
		return keypair;
	}

	public void setKeypair(String keypair) {
		this.keypair = keypair;
	}

	public String getDiskSize() {
		return diskSize;
	}

	public void setDiskSize(String diskSize) {
		this.diskSize = diskSize;
	}

	public String getIsoUuid() {
		return isoUuid;
	}

	public void setIsoUuid(String isoUuid) {
		this.isoUuid = isoUuid;
	}

	public String getUserData() {
		return userData;
	}

	public void setUserData(String userData) {
		this.userData = userData;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpToNetworkList() {
		return ipToNetworkList;
	}

	public void setIpToNetworkList(String ipToNetworkList) {
		this.ipToNetworkList = ipToNetworkList;
	}

	/**
	 * Leaves every field null, so any value not set through a setter reaches readers as null
	 * rather than as an empty string.
	 */
	public DeployVM() {
		
	}

	/**
	 * Assigns all eighteen arguments to their fields in declared order. Because every parameter is
	 * a String, an argument passed in the wrong position compiles without error, so callers must
	 * follow this exact parameter order.
	 */
	public DeployVM(String serviceOfferingUuid, String templateUuid, String zoneUuid, String diskOfferingUuid,
			String displayName, String group, String hypervisorType, String keyboard, String name, String hostName,
			String networkIds, String securitygroupIds, String keypair, String diskSize, String isoUuid, String userData, String ipAddress,
			String ipToNetworkList) {
		super();
		this.serviceOfferingUuid = serviceOfferingUuid;
		this.templateUuid = templateUuid;
		this.zoneUuid = zoneUuid;
		this.diskOfferingUuid = diskOfferingUuid;
		this.displayName = displayName;
		this.group = group;
		this.hypervisorType = hypervisorType;
		this.keyboard = keyboard;
		this.name = name;
		this.hostName = hostName;
		this.networkIds = networkIds;
		this.securitygroupIds = securitygroupIds;
		this.keypair = keypair;
		this.diskSize = diskSize;
		this.isoUuid = isoUuid;
		this.userData = userData;
		this.ipAddress=ipAddress;
		this.ipToNetworkList = ipToNetworkList;
		
	}
	
}

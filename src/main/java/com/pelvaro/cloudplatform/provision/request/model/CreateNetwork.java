/*
 * Carries the nine string settings for a network creation request, from zone, VPC and offering
 * through gateway, netmask, domain and VLAN, as a plain bean that does no validation or
 * conversion. It can be filled through the no-argument constructor and setters, or all at once
 * through the full constructor.
 */
package com.pelvaro.cloudplatform.provision.request.model;

public class CreateNetwork {
	private String zoneUuid;
	private String vpcId;
	private String networkOfferingUuid;
	private String name;
	private String displayText;
	private String gateway;
	private String netmask;
	private String networkDomain;
	private String vlan;

	public String getZoneUuid() {
		return zoneUuid;
	}

	public void setZoneUuid(String zoneUuid) {
		this.zoneUuid = zoneUuid;
	}

	public String getVpcId() {
		return vpcId;
	}

	public void setVpcId(String vpcId) {
		this.vpcId = vpcId;
	}

	public String getNetworkOfferingUuid() {
		return networkOfferingUuid;
	}

	public void setNetworkOfferingUuid(String networkOfferingUuid) {
		this.networkOfferingUuid = networkOfferingUuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayText() {
		return displayText;
	}

	public void setDisplayText(String displayText) {
		this.displayText = displayText;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public String getNetmask() {
		return netmask;
	}

	public void setNetmask(String netmask) {
		this.netmask = netmask;
	}

	public String getNetworkDomain() {
		return networkDomain;
	}

	public void setNetworkDomain(String networkDomain) {
		this.networkDomain = networkDomain;
	}

	public String getVlan() {
		return vlan;
	}

	public void setVlan(String vlan) {
		this.vlan = vlan;
	}

	
	/**
	 * Leaves every field null, so any value that is never set reaches readers as null.
	 */
	public CreateNetwork() {
		
	}
	/**
	 * Assigns each argument straight to its field in the declared order. All of them are strings,
	 * so a caller that swaps two adjacent ones, such as gateway and netmask, still compiles and
	 * stores them in the wrong fields.
	 */
	public CreateNetwork(String zoneUuid, String vpcId,	String networkOfferingUuid, String name, String displayText, String gateway,
			String netmask, String networkDomain, String vlan) {
		this.zoneUuid = zoneUuid;
		this.vpcId = vpcId;
		this.networkOfferingUuid = networkOfferingUuid;
		this.name = name;
		this.displayText = displayText;
		this.gateway = gateway;
		this.netmask = netmask;
		this.networkDomain = networkDomain;
		this.vlan=vlan;
	}
		
	
}

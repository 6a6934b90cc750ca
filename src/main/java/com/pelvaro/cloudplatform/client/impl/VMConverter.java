/*
 * Reads one virtualmachine element into a VM: unmarshal loops over its children and matches each
 * element name to a VM setter. For each nested securitygroup or nic child it builds a
 * SecurityGroup or Nic and appends it to a list created up front. Text values are stored as
 * strings, except the flag and counter fields, which are parsed to Boolean or Long. canConvert
 * ties the converter to the exact VM class. Every moveDown is paired with a moveUp, so the reader
 * is left on the element it started on.
 */
package com.pelvaro.cloudplatform.client.impl;

import com.pelvaro.cloudplatform.model.Nic;
import com.pelvaro.cloudplatform.model.SecurityGroup;
import com.pelvaro.cloudplatform.model.VM;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;

public class VMConverter implements Converter {

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
	}

	@SuppressWarnings("unchecked")
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		VM newVM = new VM();
		// The nic and security group lists are created before parsing so the adds further down
		// never meet null, and a VM with neither kind of child returns two empty lists.
		newVM.setNics(new ArrayList<Nic>());
		newVM.setSecuritygroups(new ArrayList<SecurityGroup>());
		// On any other root element the loop is skipped, and the returned VM has only the two
		// empty lists.
		if ("virtualmachine".equals(reader.getNodeName())) {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
					// Single-valued fields are set through setters, so if an element name repeats,
					// the last occurrence wins; names not listed here fall through and are
					// ignored.
					if ("id".equals(reader.getNodeName())) {
						newVM.setId(reader.getValue());
					}
					else if ("domainid".equals(reader.getNodeName())) {
						newVM.setDomainId(reader.getValue());
					}
					else if ("name".equals(reader.getNodeName())) {
						newVM.setName(reader.getValue());
					}
					else if ("publicmacaddress".equals(reader.getNodeName())) {
						newVM.setPublicmacaddress(reader.getValue());
					}
					else if ("created".equals(reader.getNodeName())) {
						newVM.setCreated(reader.getValue());
					}
					else if ("state".equals(reader.getNodeName())) {
						newVM.setState(reader.getValue());
					}
					else if ("account".equals(reader.getNodeName())) {
						newVM.setAccount(reader.getValue());
					}
					else if ("ipaddress".equals(reader.getNodeName())) {
						newVM.setIpAddress(reader.getValue());
					}
					else if ("haenable".equals(reader.getNodeName())) {
						// Boolean.valueOf yields true only for the text true in any letter case;
						// anything else, including an empty value, gives false.
						newVM.setHaEnable(Boolean.valueOf(reader.getValue()));
					}
					else if ("displayname".equals(reader.getNodeName())) {
						newVM.setDisplayName(reader.getValue());
					}
					else if ("zoneid".equals(reader.getNodeName())) {
						newVM.setZoneId(reader.getValue());
					}
					else if ("group".equals(reader.getNodeName())) {
						newVM.setGroup(reader.getValue());
					}
					else if ("groupid".equals(reader.getNodeName())) {
						newVM.setGroupId(reader.getValue());
					}
					else if ("zonename".equals(reader.getNodeName())) {
						newVM.setZoneName(reader.getValue());
					}
					else if ("hostid".equals(reader.getNodeName())) {
						newVM.setHostId(reader.getValue());
					}
					else if ("hostname".equals(reader.getNodeName())) {
						newVM.setHostName(reader.getValue());
					}
					else if ("templateid".equals(reader.getNodeName())) {
						newVM.setTemplateId(reader.getValue());
					}
					else if ("templatename".equals(reader.getNodeName())) {
						newVM.setTemplateName(reader.getValue());
					}
					else if ("templatedisplaytext".equals(reader.getNodeName())) {
						newVM.setTemplateDisplayText(reader.getValue());
					}
					else if ("passwordenabled".equals(reader.getNodeName())) {
						newVM.setPasswordEnabled(Boolean.valueOf(reader.getValue()));
					}
					else if ("password".equals(reader.getNodeName())) {
						newVM.setPassword(reader.getValue());
					}
					else if ("serviceofferingid".equals(reader.getNodeName())) {
						newVM.setServiceOfferingId(reader.getValue());
					}
					else if ("serviceofferingname".equals(reader.getNodeName())) {
						newVM.setServiceOfferingName(reader.getValue());
					}
					else if ("cpunumber".equals(reader.getNodeName())) {
						// Long.valueOf throws NumberFormatException for text that is empty, has a
						// decimal point, or exceeds the long range, e.g. 1.5 or
						// 99999999999999999999, and nothing here catches it, so it ends the whole
						// unmarshal.
						newVM.setCpuNumber(Long.valueOf(reader.getValue()));
					}
					else if ("cpuspeed".equals(reader.getNodeName())) {
						newVM.setCpuSpeed(Long.valueOf(reader.getValue()));
					}
					else if ("memory".equals(reader.getNodeName())) {
						newVM.setMemory(Long.valueOf(reader.getValue()));
					}
					else if ("cpuused".equals(reader.getNodeName())) {
						// cpuused is stored as raw text, so it is not subject to the numeric
						// parsing used for the neighbouring counters.
						newVM.setCpuused(reader.getValue());
					}
					else if ("networkkbsread".equals(reader.getNodeName())) {
						newVM.setNetworkkbsread(Long.valueOf(reader.getValue()));
					}
					else if ("networkkbswrite".equals(reader.getNodeName())) {
						newVM.setNetworkkbswrite(Long.valueOf(reader.getValue()));
					}
					else if ("networkgrouplist".equals(reader.getNodeName())) {
						newVM.setNetworkgrouplist(reader.getValue());
					}
					else if ("isoid".equals(reader.getNodeName())) {
						newVM.setIsoid(reader.getValue());
					}
					else if ("isoname".equals(reader.getNodeName())) {
						newVM.setIsoname(reader.getValue());
					}
					else if ("jobid".equals(reader.getNodeName())) {
						newVM.setJobid(reader.getValue());
					}
					else if ("jobstatus".equals(reader.getNodeName())) {
						newVM.setJobstatus(reader.getValue());
					}
					else if ("hypervisor".equals(reader.getNodeName())) {
						newVM.setHypervisor(reader.getValue());
					}
					else if ("instancename".equals(reader.getNodeName())) {
						newVM.setInstanceName(reader.getValue());
					}
					else if ("forvirtualnetwork".equals(reader.getNodeName())) {
						newVM.setForVirtualNetwork(Boolean.valueOf(reader.getValue()));
					}
					else if ("rootdevicetype".equals(reader.getNodeName())) {
						newVM.setRootDeviceType(reader.getValue());
					}
					else if ("rootdeviceid".equals(reader.getNodeName())) {
						newVM.setRootDeviceId(reader.getValue());
					}
					else if ("guestosid".equals(reader.getNodeName())) {
						newVM.setGuestOsId(reader.getValue());
					}
					else if ("isodisplaytext".equals(reader.getNodeName())) {
						newVM.setIsoDisplayText(reader.getValue());
					}
					else if ("securitygroup".equals(reader.getNodeName())) {
						SecurityGroup sg = new SecurityGroup();
					    while(reader.hasMoreChildren()) {
					    	reader.moveDown();
							String nodeName=reader.getNodeName();
							if("id".equals(nodeName)){
								sg.setId(reader.getValue());
							}
							else if("account".equals(nodeName)){
								sg.setAccount(reader.getValue());
							}
							else if("description".equals(nodeName)){
								sg.setDescription(reader.getValue());
							}
							else if("domain".equals(nodeName)){
								sg.setDomain(reader.getValue());
							}
							else if("domainid".equals(nodeName)){
								sg.setDomainid(reader.getValue());
							}
							else if("name".equals(nodeName)){
								sg.setName(reader.getValue());
							}
							reader.moveUp();
					    }
					   // Each securitygroup element becomes a separate list entry, so two groups
					   // in the XML give two entries in document order, even if their ids repeat.
					   newVM.getSecuritygroups().add(sg);
					}
					else if ("nic".equals(reader.getNodeName())) {
						Nic nic = new Nic();
					    while(reader.hasMoreChildren()) {
					    	reader.moveDown();
							String nodeName=reader.getNodeName();
							if("id".equals(nodeName)){
								nic.setId(reader.getValue());
							}
							else if("networkid".equals(nodeName)){
								nic.setNetworkid(reader.getValue());
							}
							else if("netmask".equals(nodeName)){
								nic.setNetmask(reader.getValue());
							}
							else if("gateway".equals(nodeName)){
								nic.setGateway(reader.getValue());
							}
							else if("ipaddress".equals(nodeName)){
								nic.setIpaddress(reader.getValue());
							}
							else if("traffictype".equals(nodeName)){
								nic.setTrafficType(reader.getValue());
							}
							else if("type".equals(nodeName)){
								nic.setType(reader.getValue());
							}
							else if("isdefault".equals(nodeName)){
								nic.setIsDefault(Boolean.valueOf(reader.getValue()));
							}
							else if("macaddress".equals(nodeName)){
								nic.setMacaddress(reader.getValue());
							}
							else if("broadcasturi".equals(nodeName)){
								nic.setBroadcastUri(reader.getValue());
							}
							else if("isolationuri".equals(nodeName)){
								nic.setIsolationUri(reader.getValue());
							}
							reader.moveUp();
					    }
					   // Nics are appended in document order, one per nic element, and fields
					   // absent from the XML keep whatever the Nic constructor sets.
					   newVM.getNics().add(nic);
					}
				
				// Closes the child opened by the moveDown at the top of the loop; it runs for
				// matched and unmatched names alike, which keeps the reader aligned with the next
				// sibling.
				reader.moveUp();
				
			}
		}
		return newVM;
	}

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class type) {
		// The comparison uses equals on the Class, so subclasses of VM are not claimed by this
		// converter.
		if (type.equals(VM.class)) {
			return true;
		} else {
			return false;
		}
	}
}

/*
 * Answers platform metadata queries by listing cloud entities through the two injected clients and
 * reshaping them into name-to-id maps or ResourceComponent lists. The entities are zones, domains,
 * offerings, public addresses, volumes, templates, ISOs, hypervisors, storage pool types and tags,
 * and VPCs. getDiscriminatorValues and the two-argument getResourceComponentValues dispatch on a
 * case-insensitive name. The six-argument overload accepts only three resource types, applies the
 * zone filter and the VPC context, and attaches parent components to templates and ISOs. Template
 * lookups share the allTemplates cache, which is filled on first use and grown on later calls.
 * Every lookup dereferences the client fields, so they must be assigned, normally through the
 * four-argument constructor, before any query.
 */
package com.pelvaro.cloudplatform.service.impl;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudManagementService.VMTemplateFilter;
import com.pelvaro.cloudplatform.client.CloudService;
import com.pelvaro.cloudplatform.model.DiskOffering;
import com.pelvaro.cloudplatform.model.Domain;
import com.pelvaro.cloudplatform.model.Hypervisor;
import com.pelvaro.cloudplatform.model.IpAddress;
import com.pelvaro.cloudplatform.model.Network;
import com.pelvaro.cloudplatform.model.NetworkOffering;
import com.pelvaro.cloudplatform.model.Service;
import com.pelvaro.cloudplatform.model.ServiceOffering;
import com.pelvaro.cloudplatform.model.VMTemplate;
import com.pelvaro.cloudplatform.model.VPC;
import com.pelvaro.cloudplatform.model.Volume;
import com.pelvaro.cloudplatform.model.Zone;
import com.pelvaro.cloudplatform.utils.TemplateUtils;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.APIHandler;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.pelvaro.cpbm.platform.spi.MetadataRegistry;
import com.pelvaro.cpbm.platform.spi.ResourceComponent;
import com.vmops.utils.CloudDTOFieldExtractor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Stateful across calls: besides the clients it keeps the allTemplates cache, so one instance
 * accumulates every template and ISO it has ever been asked about.
 */
public class MetadataRegistryImpl implements MetadataRegistry {
    /**
     * Package-private client handles; cloudService and cloudManagementService serve the entity
     * lists, and only the four-argument constructor assigns them in this class.
     */
    CloudService cloudService;
    CloudManagementService cloudManagementService;
    Connector connector;
    APIHandler apiHandler;
    ServiceInstanceConfiguration serviceInstanceConfiguration;

    // Key value pairs from resource components
    private final String zoneResourceComponentNameField = "name";
    private final String zoneResourceComponentValueField = "id";
    private final String domainResourceComponentNameField = "name";
    private final String domainResourceComponentValueField = "id";
    private final String serviceOfferingResourceComponentNameField = "name";
    private final String serviceOfferingResourceComponentValueField = "id";
    private final String diskOfferingResourceComponentNameField = "name";
    private final String diskOfferingResourceComponentValueField = "id";
    private final String ipAddressResourceComponentNameField = "ipaddress";
    private final String ipAddressResourceComponentValueField = "id";
    private final String volumeResourceComponentNameField = "name";
    private final String volumeResourceComponentValueField = "id";
    private final String networkOfferingResourceComponentNameField = "name";
    private final String networkOfferingResourceComponentValueField = "id";
    private final String templateResourceComponentNameField = "name";
    private final String templateResourceComponentValueField = "id";
    private final String isoResourceComponentNameField = "name";
    private final String isoResourceComponentValueField = "id";
    private final String hypervisorResourceComponentNameField = "name";
    /**
     * Hypervisors have no separate id, so their name doubles as the component value, giving
     * name-to-name pairs.
     */
    private final String hypervisorResourceComponentValueField = "name";
    /**
     * Key in an extracted field map whose value names the parent entry;
     * convertToResourceComponentList matches it against other entries' name field, not their id.
     */
    private final String parentFieldName = "sourcetemplateid";
    private final String vpcResourceComponentNameField = "name";
    private final String vpcResourceComponentValueField = "id";
    /**
     * Id of the synthetic "No VPC" entry added to the vpcId listing; when it comes back as context
     * vpcId, the network offering branch switches to the conserve-mode-only rule.
     */
    private final String vpcNoneDummyId = "__NO_VPC__";

    /**
     * Cache of templates and ISOs used to resolve effective parents; an empty set triggers a full
     * reload in getEffectiveParentHierarchyForVmTemplates, and the shown code never removes
     * entries.
     */
    private Set<VMTemplate> allTemplates = new HashSet<VMTemplate>();

    /**
     * Leaves every client null; any lookup made before the fields are assigned will fail on
     * dereference.
     */
    public MetadataRegistryImpl() {
    }

    public MetadataRegistryImpl(CloudManagementService cloudManagementService,
            CloudService cloudService, APIHandler apiHandler,
            ServiceInstanceConfiguration serviceInstanceConfiguration) {
        this.cloudManagementService = cloudManagementService;
        this.cloudService = cloudService;
        this.apiHandler = apiHandler;
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
    }

    /**
     * Constant names are the discriminator keys callers send; most methods compare them
     * case-insensitively, but the six-argument getResourceComponentValues uses valueOf, which
     * needs the exact spelling.
     */
    public static enum Discriminators {
        zoneUuid, DOMAIN, serviceOfferingUuid, diskOfferingUuid,IP_ADDRESS,VOLUME,
        networkOfferingUuid, templateUuid, isoUuid, hypervisorType, isHaEnabled, guestOsName, isRedundantRouterServiceEnabled, isVlanEnabled, poolType, size, volumeTags, isPublic, isFeatured, isSshKeyEnabled, vpcId, isCrossZonesEnabled, networkType
    };

    /**
     * Pairs each constant with the property key string it stands for, for example API_KEY with
     * "apiKey".
     */
    public static enum InstanceConfigProperties {
        PUBLIC_PROTOCOL("publicProtocol"), PUBLIC_HOST("publicHost"), PUBLIC_PORT("publicPort"), CLOUD_JDBC_HOST(
                "cloud.jdbc.host"), CLOUD_JDBC_USERNAME("cloud.jdbc.username"), CLOUD_JDBC_PASSWORD(
                "cloud.jdbc.password"), CLOUD_JDBC_DATABASE_SCHEMA(
                "cloud.jdbc.database.schemaname"), CLOUD_USAGE_JDBC_HOST(
                "cloud.usage.jdbc.host"), CLOUD_USAGE_JDBC_USERNAME(
                "cloud.usage.jdbc.username"), CLOUD_USAGE_JDBC_PASSWORD(
                "cloud.usage.jdbc.password"), CLOUD_USAGE_JDBC_DATABASE_SCHEMA(
                "cloud.usage.jdbc.database.schemaname"), SSO_KEY("ssoKey"), API_KEY(
                "apiKey"), SECRET_KEY("secretKey"), PARENT_DOMAIN_ID(
                "parentDomainId"), ADMIN_SERVER_LIST("adminServerList"), NON_ADMIN_SERVER_LIST(
                "nonAdminServerList"), API_PROXY_SUFFIX("apiProxySuffix"), API_WHITE_LIST(
                "apiWhitelist"), API_BLACK_LIST("apiBlacklist"), DEFAULT_VM_LOCALE(
                "default.vm.locale"), MAX_CUSTOM_DISK_OFFERING_SIZE(
                "max.custom.disk.offering.size");

        String name;

        /**
         * Returns the property key given at construction, which differs from the enum's own
         * name(), e.g. "cloud.jdbc.host" versus CLOUD_JDBC_HOST.
         */
        public String getName() {
            return name;
        }

        private InstanceConfigProperties(String description) {
            this.name = description;
        }
    };

    /**
     * The only values the six-argument getResourceComponentValues accepts, compared
     * case-sensitively through toString.
     */
    public static enum ResourceType {
        VirtualMachine, Network, Volume
    };

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvaro.cpbm.platform.spi.MetadataRegistry#getResourceTypeValues
     * (java.lang.String, java.lang.String, java.lang.String, java.util.Map,
     * java.util.Map)
     */
    @Override
    public Map<String, String> getResourceTypeValues(String tenantHandle,
            String userHandle, String name, Map<String, String> context,
            Map<String, String> filters) {
        // TODO:implement this method
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvaro.cpbm.platform.spi.MetadataRegistry#getFilterValues(java
     * .lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public Map<String, String> getFilterValues(String tenantHandle,
            String userHandle, String name) {
        // A blank name yields null rather than an empty map; any other name gets a map, which
        // stays empty unless the name is zoneUuid (any case).
        Map<String, String> filterMap = null;
        if (StringUtils.isBlank(name)) {
            return filterMap;
        }
        filterMap = new HashMap<String, String>();
        if (name.equalsIgnoreCase(Discriminators.zoneUuid.name())) {
            List<Zone> zoneList = cloudService.listZones();
            for (Zone zone : zoneList) {
                filterMap.put(zone.getName(), zone.getId());
            }
        }
        return filterMap;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvaro.cpbm.platform.spi.MetadataRegistry#getDiscriminatorValues(java
     * .lang.String)
     */
    @Override
    public Map<String, String> getDiscriminatorValues(String name) {
        // Returns null for a blank name, otherwise a display-name-to-id map; an unmatched name
        // gives an empty map, and entities sharing a name collapse to the last one listed.
        Map<String, String> discriminatorMap = null;
        if (StringUtils.isBlank(name)) {
            return discriminatorMap;
        }
        discriminatorMap = new HashMap<String, String>();
        // Each check is a separate if rather than an else-if, but the names differ, so at most one
        // branch fills the map for a given input.
        if (name.equalsIgnoreCase(Discriminators.DOMAIN.name())) {
            List<Domain> domainList = cloudService.listDomains();
            for (Domain domain : domainList) {
                discriminatorMap.put(domain.getName(), domain.getId());
            }

        }
        if (name.equalsIgnoreCase(Discriminators.serviceOfferingUuid.name())) {
            List<ServiceOffering> soList = cloudService.listServiceOfferings();
            for (ServiceOffering so : soList) {
                discriminatorMap.put(so.getName(), so.getId());
            }

        }
        if (name.equalsIgnoreCase(Discriminators.diskOfferingUuid.name())) {
            List<DiskOffering> doList = cloudService.listDiskOfferings();
            for (DiskOffering diskOffering : doList) {
                discriminatorMap
                        .put(diskOffering.getName(), diskOffering.getId());
            }
        }
        if (name.equalsIgnoreCase(Discriminators.IP_ADDRESS.name())) {
            List<IpAddress> ipAdressList =
            		cloudService.listPublicIpAddresses();
            for (IpAddress ipAddress : ipAdressList) {
                discriminatorMap
                        .put(ipAddress.getIpaddress(), ipAddress.getId());
            }
        }
        if (name.equalsIgnoreCase(Discriminators.VOLUME.name())) {
            List<Volume> volumeList = cloudService.listVolumes();
            for (Volume volume : volumeList) {
                discriminatorMap.put(volume.getName(), volume.getId());
            }
        }
        if (name.equalsIgnoreCase(Discriminators.networkOfferingUuid.name())) {
            List<NetworkOffering> netowrkOfferingList = cloudService
                    .listNetworkOfferings();
            for (NetworkOffering networkOffering : netowrkOfferingList) {
                discriminatorMap.put(networkOffering.getName(),
                        networkOffering.getId());
            }
        }
        if (name.equalsIgnoreCase(Discriminators.templateUuid.name())) {
            List<VMTemplate> templateList = cloudService.listTemplates(null,
                    null, null);
            for (VMTemplate template : templateList) {
                discriminatorMap.put(template.getName(), template.getId());
            }
            // Adds the synthetic user-defined template entry after the real templates, so it
            // overwrites a real template that happens to carry the same name.
            discriminatorMap.put(TemplateUtils.USER_DEFINED_TEMPLATE_NAME,
                    TemplateUtils.USER_DEFINED_TEMPLATE_ROOT_ID);
        }
        if (name.equalsIgnoreCase(Discriminators.zoneUuid.name())) {
            List<Zone> zoneList = cloudService.listZones();
            for (Zone zone : zoneList) {
                discriminatorMap.put(zone.getName(), zone.getId());
            }
        }
        // The bootable flag of ISOs is not considered here
        if (name.equalsIgnoreCase(Discriminators.isoUuid.name())) {
            // Lists ISOs with no filter arguments, so nothing is narrowed by zone or visibility
            // here.
            List<VMTemplate> templateList = cloudService.listIsos(null, null);
            for (VMTemplate template : templateList) {
        	discriminatorMap.put(template.getName(),
        		template.getId());
        	discriminatorMap.put(TemplateUtils.USER_DEFINED_ISO_NAME,
        		TemplateUtils.USER_DEFINED_TEMPLATE_ROOT_ID);
            }
        }
        // Boolean-valued discriminators have no backing entity list; they all get the fixed pair
        // "true" and "false" as both names and values.
        if (name.equalsIgnoreCase(Discriminators.isHaEnabled.name())
                || name.equalsIgnoreCase(
                		Discriminators.isRedundantRouterServiceEnabled.name())
               	|| name.equalsIgnoreCase(Discriminators.isVlanEnabled.name())
               	|| name.equalsIgnoreCase(Discriminators.isPublic.name())
               	|| name.equalsIgnoreCase(Discriminators.isFeatured.name())
                || name.equalsIgnoreCase(Discriminators.isSshKeyEnabled.name())
                || name.equalsIgnoreCase(Discriminators.isCrossZonesEnabled.name())) {
            discriminatorMap.put("true", "true");
            discriminatorMap.put("false", "false");
        }
        if (name.equalsIgnoreCase(Discriminators.poolType.name())) {
            Collection<String> poolTypes = cloudManagementService
                    .listStoragePoolTypes();
            for (String poolType : poolTypes) {
                discriminatorMap.put(poolType, poolType);
            }
        }
        if (name.equalsIgnoreCase(Discriminators.volumeTags.name())) {
            Collection<String> poolTags = cloudManagementService
                    .listStoragePoolTags();
            for (String poolTag : poolTags) {
            	// Blank storage tags are dropped so that the map gets no empty key.
            	if (StringUtils.isNotBlank(poolTag))
            		discriminatorMap.put(poolTag, poolTag);
            }
        }
        // The hypervisor name is both key and value, matching
        // hypervisorResourceComponentValueField.
        if (name.equalsIgnoreCase(Discriminators.hypervisorType.name())) {
            Collection<Hypervisor> hypervisors = cloudManagementService
                    .listHypervisorObjects(null);
            for (Hypervisor hypervisor : hypervisors) {
                discriminatorMap.put(hypervisor.getName(), hypervisor.getName());
            }
        }

        return discriminatorMap;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.pelvaro.cpbm.platform.spi.MetadataRegistry#getResourceComponentValues
     * (java.lang.String, java.lang.String)
     */
    @Override
    public List<ResourceComponent> getResourceComponentValues(
            String resourceType, String name) {
        // Null unless both arguments are non-blank; each returned component carries the
        // resourceType as given and null for its last two constructor arguments.
        List<ResourceComponent> resourceComponentList = null;
        if (!StringUtils.isBlank(resourceType)
                && !StringUtils.isBlank(name)) {
            resourceComponentList = new ArrayList<ResourceComponent>();
            ResourceComponent resourceComponent = null;
            if (name.equalsIgnoreCase(Discriminators.DOMAIN.name())) {
                List<Domain> domainList = cloudService.listDomains();
                for (Domain domain : domainList) {
                    resourceComponent = new ResourceComponent(resourceType,
                            domain.getName(), domain.getId(), null, null);
                    resourceComponentList.add(resourceComponent);
                }

            }
            if (name.equalsIgnoreCase(Discriminators.serviceOfferingUuid.name())) {
                List<ServiceOffering> soList = cloudService
                        .listServiceOfferings();
                for (ServiceOffering so : soList) {
                    resourceComponent = new ResourceComponent(resourceType,
                            so.getName(), so.getId(), null, null);
                    resourceComponentList.add(resourceComponent);
                }

            }
            if (name.equalsIgnoreCase(Discriminators.diskOfferingUuid.name())) {
                List<DiskOffering> doList = cloudService.listDiskOfferings();
                for (DiskOffering diskOffering : doList) {
                    resourceComponent = new ResourceComponent(resourceType,
                            diskOffering.getName(), diskOffering.getId(), null,
                            null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            if (name.equalsIgnoreCase(Discriminators.IP_ADDRESS.name())) {
                List<IpAddress> ipAdressList = cloudService.listPublicIpAddresses();
                for (IpAddress ipAddress : ipAdressList) {
                    resourceComponent = new ResourceComponent(resourceType,
                    		ipAddress.getIpaddress(), ipAddress.getId(), null,
                            null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            if (name.equalsIgnoreCase(Discriminators.VOLUME.name())) {
                List<Volume> volumeList = cloudService.listVolumes();
                for (Volume volume : volumeList) {
                    resourceComponent = new ResourceComponent(resourceType,
                    		volume.getName(), volume.getId(), null,
                            null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            if (name.equalsIgnoreCase(Discriminators.networkOfferingUuid.name())) {
                List<NetworkOffering> netowrkOfferingList = cloudService
                        .listNetworkOfferings();
                for (NetworkOffering networkOffering : netowrkOfferingList) {
                    resourceComponent = new ResourceComponent(resourceType,
                    		networkOffering.getName(), networkOffering.getId(),
                            null, null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            // Appends the user-defined template component after the real templates; templateUuid,
            // hypervisorType and isoUuid form one else-if chain, while the other branches are
            // independent ifs.
            if (name.equalsIgnoreCase(Discriminators.templateUuid.name())) {
                List<VMTemplate> templateList = cloudService.listTemplates(
                        null, null, null);
                for (VMTemplate template : templateList) {
                    resourceComponent = new ResourceComponent(resourceType,
                            template.getName(), template.getId(), null, null);
                    resourceComponentList.add(resourceComponent);
                }
                resourceComponentList.add(getUserDefinedResourceComponent(
                		templateResourceComponentNameField,
                		templateResourceComponentValueField));
            }
            else if (name.equalsIgnoreCase(Discriminators.hypervisorType.name())) {
                // This overload lists hypervisors from cloudService, whereas
                // getDiscriminatorValues uses cloudManagementService.listHypervisorObjects.
                List<Hypervisor> hypervisorList = cloudService
                        .listHypervisors(null);
                for (Hypervisor hypervisor : hypervisorList) {
                    resourceComponent = new ResourceComponent(resourceType,
                            hypervisor.getName(), hypervisor.getName(), null,
                            null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            else if (name.equalsIgnoreCase(Discriminators.isoUuid.name())) {
                List<VMTemplate> isoList = cloudService.listIsos(null, null);
                for (VMTemplate iso : isoList) {
                    // Keeps only ISOs whose domain equals "ROOT" ignoring case and that are
                    // bootable. For example, a bootable ISO in domain "root" is kept, but a
                    // non-bootable one in "ROOT" is dropped.
                    if (("ROOT".compareToIgnoreCase(iso.getDomain()) == 0)
                            && iso.getBootable()) {
                        resourceComponent = new ResourceComponent(resourceType,
                                iso.getName(), iso.getId(), null, null);
                        resourceComponentList.add(resourceComponent);
                    }
                }
                // The user-defined entry is built from the same template DTO as for templates,
                // using the ISO name and id field keys.
                resourceComponentList.add(getUserDefinedResourceComponent(
                		isoResourceComponentNameField,
                		isoResourceComponentValueField));
            }
            if (name.equalsIgnoreCase(Discriminators.poolType.name())) {
                Collection<String> poolTypes = cloudManagementService
                        .listStoragePoolTypes();
                for (String poolType : poolTypes) {
                    resourceComponent = new ResourceComponent(resourceType,
                            poolType, poolType, null, null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            // Unlike getDiscriminatorValues, blank pool tags are not filtered here.
            if (name.equalsIgnoreCase(Discriminators.volumeTags.name())) {
                Collection<String> poolTags = cloudManagementService
                        .listStoragePoolTags();
                for (String poolTag : poolTags) {
                    resourceComponent = new ResourceComponent(resourceType,
                            poolTag, poolTag, null, null);
                    resourceComponentList.add(resourceComponent);
                }
            }
            return resourceComponentList;
        }
        return resourceComponentList;
    }

    /**
     * Returns an empty list, never null, when the resource type is not VirtualMachine, Volume or
     * Network, or when the name is neither a special template alias nor a Discriminators constant
     * handled in the switch.
     */
    @Override
    public List<ResourceComponent> getResourceComponentValues(
            String resourceType, String name, String tenantHandle,
            String userHandle, Map<String, String> context,
            Map<String, String> filters) {
        List<ResourceComponent> resourceComponents = new ArrayList<ResourceComponent>();
        Set<VMTemplate> templates;
        Set<VMTemplate> isos;
        // Exact, case-sensitive match against the three ResourceType names, so "virtualmachine"
        // falls through to the empty result.
        if (ResourceType.VirtualMachine.toString().equals(resourceType) || (ResourceType.Volume.toString().equals(resourceType)) || (ResourceType.Network.toString().equals(resourceType))) {
            // These four aliases are matched ignoring case before the enum lookup; each lists one
            // template or ISO category in the filter's zone and attaches effective parents.
            if (name.equalsIgnoreCase("myTemplates")) {
                templates = new HashSet<VMTemplate>();
                templates.addAll(cloudManagementService.listVMTemplates(VMTemplateFilter.selfexecutable,
                        filters.get(Discriminators.zoneUuid.name()), null));
                getEffectiveParentHierarchyForVmTemplates(resourceType, resourceComponents, templates, templateResourceComponentNameField,
                        templateResourceComponentValueField);
                return resourceComponents;
            } else if (name.equalsIgnoreCase("myFeaturedTemplates")) {
                templates = new HashSet<VMTemplate>();
                templates.addAll(cloudManagementService.listVMTemplates(VMTemplateFilter.featured,
                        filters.get(Discriminators.zoneUuid.name()), null));
                getEffectiveParentHierarchyForVmTemplates(resourceType, resourceComponents, templates, templateResourceComponentNameField,
                        templateResourceComponentValueField);
                return resourceComponents;
            } else if (name.equalsIgnoreCase("myISOs")) {
                isos = new HashSet<VMTemplate>();
                isos.addAll(cloudService.listIsos(VMTemplateFilter.selfexecutable,
                        filters.get(Discriminators.zoneUuid.name())));
                getEffectiveParentHierarchyForVmTemplates(resourceType, resourceComponents, isos, isoResourceComponentNameField,
                        isoResourceComponentValueField);
                return resourceComponents;
            } else if (name.equalsIgnoreCase("myFeaturedISOs")) {
                isos = new HashSet<VMTemplate>();
                isos.addAll(cloudService.listIsos(VMTemplateFilter.executable,
                        filters.get(Discriminators.zoneUuid.name())));
                getEffectiveParentHierarchyForVmTemplates(resourceType, resourceComponents, isos, isoResourceComponentNameField,
                        isoResourceComponentValueField);
                return resourceComponents;
            }
            // Probes valueOf so that an unknown name returns the empty list instead of throwing;
            // valueOf is case-sensitive, so "zoneuuid" is rejected here.
            try {
                Discriminators.valueOf(name);
            } catch (Exception ex) {
                return resourceComponents;
            }
            // Constants without a case, such as isHaEnabled or size, leave resourceComponents
            // empty.
            switch (Discriminators.valueOf(name)) {
                case zoneUuid:
                    resourceComponents = convertToResourceComponentList(resourceType, zoneResourceComponentNameField,
                            zoneResourceComponentValueField, cloudManagementService.listZones());
                    break;
                case DOMAIN:
                    resourceComponents = convertToResourceComponentList(resourceType, domainResourceComponentNameField,
                            domainResourceComponentValueField, cloudManagementService.listDomains());
                    break;
                case serviceOfferingUuid:
                    resourceComponents = convertToResourceComponentList(resourceType,
                            serviceOfferingResourceComponentNameField, serviceOfferingResourceComponentValueField,
                            CloudDTOFieldExtractor.createCloudDTOList(cloudManagementService.listServiceOfferings()));
                    break;
                case diskOfferingUuid:
                    resourceComponents = convertToResourceComponentList(resourceType,
                            diskOfferingResourceComponentNameField, diskOfferingResourceComponentValueField,
                            CloudDTOFieldExtractor.createCloudDTOList(cloudManagementService.listDiskOfferings()));
                    break;
                case IP_ADDRESS:
                    resourceComponents = convertToResourceComponentList(resourceType,
                    		ipAddressResourceComponentNameField, ipAddressResourceComponentValueField,
                            CloudDTOFieldExtractor.createCloudDTOList(cloudService.listPublicIpAddresses()));
                    break;
                case VOLUME:
                    resourceComponents = convertToResourceComponentList(resourceType,
                    		volumeResourceComponentNameField, volumeResourceComponentValueField,
                            CloudDTOFieldExtractor.createCloudDTOList(cloudManagementService.listVolume()));
                    
                    break;
                case networkOfferingUuid:
                    // The offerings kept for the VPC context; vpcId comes from context, not
                    // filters, and picks one of three rules below.
                    List<NetworkOffering> offeringsValid = new ArrayList<NetworkOffering>();
                    String vpcId = context.get(Discriminators.vpcId.toString());
                    // Rule for a real VPC: an offering is dropped only when both the VPC and the
                    // offering provide "Lb".
                    if (StringUtils.isNotBlank(vpcId) && !vpcId.equalsIgnoreCase(vpcNoneDummyId)) {
                        //Check if the VPC Has Offerings with LB Service
                        boolean vpcHasLB = false;
                        // Scans every network in the VPC for a service named exactly "Lb"
                        // (case-sensitive); one match anywhere sets vpcHasLB.
                        List<Network> networks = cloudService.listNetworks(null, null, null, vpcId, null, null,
                                null);
                        if (networks != null) {
                            for (Network network : networks) {
                                List<Service> services = network.getServices();
                                if (services != null) {
                                    for (Service service : services) {
                                        if (service.getName().equals("Lb")) {
                                            vpcHasLB = true;
                                        }
                                    }
                                }
                            }
                        }
                        //Check the LB services of the returned Offerings
                        List<NetworkOffering> offeringsForVPC = cloudService.listNetworkOfferings(null, true,
                                filters.get(Discriminators.zoneUuid.name()), "Isolated", true, "false", "Enabled",
                                null, null);
                        // Lists Isolated, Enabled offerings in the filter zone with the second
                        // argument true, then checks each offering's own services for "Lb".
                        for (NetworkOffering no : offeringsForVPC) {
                            boolean offeringHasLB = false;
                            List<Service> services = no.getServices();
                            if (services != null) {
                                for (Service service : services) {
                                    if (service.getName().equals("Lb")) {
                                        offeringHasLB = true;
                                    }
                                }
                            }
                            // Example: if some VPC network has Lb, offering A with Lb is skipped
                            // and offering B without it is kept; if no network has Lb, A and B are
                            // both kept.
                            if (!(vpcHasLB && offeringHasLB)) {
                                offeringsValid.add(no);
                            }
                        }

                    } else if (StringUtils.isNotBlank(vpcId) && vpcId.equalsIgnoreCase(vpcNoneDummyId)) {
                        // "No VPC" rule: offerings are listed with the second argument false, and
                        // only those in conserve mode are kept.
                        List<NetworkOffering> allOfferings = cloudService.listNetworkOfferings(null, false,
                                filters.get("zoneUuid"), "Isolated", true, "false", "Enabled", null, null);
                        for (NetworkOffering networkOffering : allOfferings) {
                        	if(networkOffering.isConserveMode()){
                        		offeringsValid.add(networkOffering);
                        	}
                        }	
                    } else if(StringUtils.isBlank(vpcId)){
                        // With no VPC context, every listed offering is accepted unchecked; the
                        // literal "zoneUuid" is the same key as Discriminators.zoneUuid.name().
                        offeringsValid = cloudService.listNetworkOfferings(null, null,
                                filters.get("zoneUuid"), "Isolated", true, "false", "Enabled", null, null);

                    }
                    // A vpcId that matches none of the three rules cannot occur, because the
                    // conditions cover blank, the dummy id and every other value.
                    resourceComponents = convertToResourceComponentList(resourceType,
                            networkOfferingResourceComponentNameField, networkOfferingResourceComponentValueField,
                            CloudDTOFieldExtractor.createCloudDTOList(offeringsValid));
                    break;
                case templateUuid:
                    // Union of featured and self-executable templates in the zone; overlap is
                    // removed only as far as VMTemplate's equals and hashCode allow.
                    templates = new HashSet<VMTemplate>();
                    templates.addAll(cloudManagementService.listVMTemplates(VMTemplateFilter.featured,
                            filters.get(Discriminators.zoneUuid.name()), null));
                    templates.addAll(cloudManagementService.listVMTemplates(VMTemplateFilter.selfexecutable,
                            filters.get(Discriminators.zoneUuid.name()), null));
                    getEffectiveParentHierarchyForVmTemplates(resourceType, resourceComponents, templates, templateResourceComponentNameField,
                            templateResourceComponentValueField);
                    break;
                case hypervisorType:
                    List<Hypervisor> hypervisors = new ArrayList<Hypervisor>();
                    hypervisors.addAll(cloudManagementService.listHypervisorObjects(filters.get("zoneUuid")));
                    // The only caller that asks for parent linking; hypervisor entries without a
                    // sourcetemplateid value are left parentless.
                    resourceComponents.addAll(convertToResourceComponentList(resourceType,
                            hypervisorResourceComponentNameField, hypervisorResourceComponentValueField,
                            CloudDTOFieldExtractor.createCloudDTOList(hypervisors), true));
                    break;
                // ISO union of the executable and self-executable filters, then the same
                // effective-parent resolution as templates.
                case isoUuid:
                    isos = new HashSet<VMTemplate>();
                    isos.addAll(cloudService.listIsos(VMTemplateFilter.executable, filters.get(Discriminators.zoneUuid.name())));
                    isos.addAll(cloudService.listIsos(VMTemplateFilter.selfexecutable, filters.get(Discriminators.zoneUuid.name())));
                    getEffectiveParentHierarchyForVmTemplates(resourceType, resourceComponents, isos, isoResourceComponentNameField,
                            isoResourceComponentValueField);
                    break;
                // Inserts the dummy "No VPC" entry at index 0 so that it comes first; the
                // insertion needs listVPCs to return a modifiable list.
                case vpcId:
                    List<VPC> vpcList = cloudManagementService.listVPCs(null, true, filters.get(Discriminators.zoneUuid.name()), null, null);
                    VPC noneVPC = new VPC();
                    noneVPC.setId(vpcNoneDummyId);
                    noneVPC.setName("No VPC");
                    vpcList.add(0, noneVPC);
                    List<Map<String, String>> vpcMap = CloudDTOFieldExtractor.createCloudDTOList(vpcList);
                    resourceComponents = convertToResourceComponentList(resourceType, vpcResourceComponentNameField,
                            vpcResourceComponentValueField, vpcMap);
                    break;
            }
        }
        // Reached by all switch cases and by the unsupported resource types.
        return resourceComponents;
    }
    
    /**
     * Appends one component per template to resourceComponents and returns nothing; each
     * component's parent is built from the template that TemplateUtils.getEffectiveTemplate
     * resolves from the cached set.
     */
    private void getEffectiveParentHierarchyForVmTemplates(String resourceType, List<ResourceComponent> resourceComponents,
            Set<VMTemplate> templates, String nameField, String valueField) {
        // The first call loads all featured and self-executable templates and executable and
        // self-executable ISOs with no zone filter; on that call the passed templates themselves
        // are not added, so lookups rely on them being among the fetched ones.
        if (allTemplates.isEmpty()) {
            allTemplates.addAll(cloudManagementService.listVMTemplates(VMTemplateFilter.featured, null, null));
            allTemplates.addAll(cloudManagementService.listVMTemplates(VMTemplateFilter.selfexecutable, null, null));
            allTemplates.addAll(cloudService.listIsos(VMTemplateFilter.executable, null));
            allTemplates.addAll(cloudService.listIsos(VMTemplateFilter.selfexecutable, null));
        } else {
            // Later calls add the passed set, so the cache grows with each query and keeps entries
            // from earlier zones.
            allTemplates.addAll(templates);
        }
        for (VMTemplate vmTemplate : templates) {
            // The id-to-template map is rebuilt from the whole cache for every template in the
            // loop.
            VMTemplate effectiveTemplate = TemplateUtils.getEffectiveTemplate(vmTemplate.getId(), converToMap(allTemplates));
            Map<String, String> vmTemplateMap = CloudDTOFieldExtractor.createCloudDTO(vmTemplate);
            Map<String, String> effectiveTemplateMap = CloudDTOFieldExtractor.createCloudDTO(effectiveTemplate);
            ResourceComponent resourceComponent = new ResourceComponent(resourceType, vmTemplateMap.get(nameField),
                    vmTemplateMap.get(valueField), vmTemplateMap);
            ResourceComponent effectiveParentResourceComponent = new ResourceComponent(resourceType, effectiveTemplateMap.get(nameField),
                    effectiveTemplateMap.get(valueField), effectiveTemplateMap);
            // Every component gets a parent, even when the effective template resolves to the
            // template itself.
            resourceComponent.setParent(effectiveParentResourceComponent);
            resourceComponents.add(resourceComponent);
        }
    }

    /**
     * Builds one component per field map, naming it by resourceComponentNameField and valuing it
     * by resourceComponentValueField, with the full map attached as attributes.
     */
    public List<ResourceComponent> convertToResourceComponentList(
            String resourceType, String resourceComponentNameField,
            String resourceComponentValueField,
            Collection<Map<String, String>> resourceComponentAttributesMap,
            boolean createParentHierarchy) {
        // Index from name-field value to component, used only when parents are linked so that a
        // name shared by several maps, or a parent built earlier, maps to one object.
        Map<String, ResourceComponent> resourceComponentMap = new HashMap<String, ResourceComponent>();
        List<ResourceComponent> resourceComponents = new ArrayList<ResourceComponent>();
            ResourceComponent resourceComponent = null;
            // Example: maps c (sourcetemplateid p) then p give [c, p] with c's parent set to the
            // same p object, because building c registers p and the loop then reuses it.
            if (createParentHierarchy) {
                for (Map<String, String> resourceComponentAttributes : resourceComponentAttributesMap) {
                    resourceComponent = null;
                    // A repeated name reuses the earlier object, so the list can hold the same
                    // instance more than once.
                    if (resourceComponentMap.get(
                            resourceComponentAttributes.get(resourceComponentNameField)) != null) {
                        resourceComponent = resourceComponentMap.get(
                                resourceComponentAttributes.get(resourceComponentNameField));
                    } else {
                        resourceComponent = new ResourceComponent(resourceType,
                                resourceComponentAttributes.get(
                                        resourceComponentNameField),
                                resourceComponentAttributes.get(
                                        resourceComponentValueField),
                                resourceComponentAttributes);
                        resourceComponentMap.put(resourceComponentAttributes.get(
                                resourceComponentNameField), resourceComponent);
                        // Missing or blank parent values mark the component as a root.
                        String parentFieldValue = resourceComponentAttributes.get(parentFieldName);
                        if (StringUtils.isNotBlank(parentFieldValue)) {
                            buildhierarchy(resourceComponent, parentFieldValue,
                                    resourceType, resourceComponentNameField,
                                    resourceComponentValueField,
                                    resourceComponentMap,
                                    resourceComponentAttributesMap);
                        } else {
                            resourceComponent.setParent(null);
                        }
                    }
                    // Added whether new or reused, so the list length always equals the number of
                    // input maps.
                    resourceComponents.add(resourceComponent);
                }
            } else {
                // Without parent linking each map becomes its own component, duplicates included,
                // in input order.
                for (Map<String, String> resourceComponentAttributes : resourceComponentAttributesMap) {
                    resourceComponent = new ResourceComponent(resourceType,
                            resourceComponentAttributes.get(
                                    resourceComponentNameField),
                            resourceComponentAttributes.get(
                                    resourceComponentValueField),
                            resourceComponentAttributes);
                    resourceComponents.add(resourceComponent);
                }
            }
         
        return resourceComponents;
    }

    /**
     * Links resourceComponent to the entry whose name field equals parentFieldValue, creating and
     * registering that parent if needed and recursing up through its own sourcetemplateid; returns
     * the component passed in.
     */
    private ResourceComponent buildhierarchy(
            ResourceComponent resourceComponent, String parentFieldValue,
            String resourceType, String resourceComponentNameField,
            String resourceComponentValueField,
            Map<String, ResourceComponent> resourceComponentMap,
            Collection<Map<String, String>> resourceComponentAttributesMap) {
        if (StringUtils.isBlank(parentFieldValue)) {
            resourceComponent.setParent(null);
        } else if (resourceComponentMap.get(parentFieldValue) != null) {
            // A parent already in the index is linked directly, which also ends the recursion when
            // a chain loops back to an earlier entry.
            ResourceComponent parentResourceComponent = resourceComponentMap.get(
                    parentFieldValue);
            resourceComponent.setParent(parentResourceComponent);
        } else {
            // Scans every input map, so when several share the parent name each creates a new
            // component, the last one ends up as the parent and in the index, and an unmatched
            // name leaves the parent unset.
            for (Map<String, String> resourceComponentAttributes : resourceComponentAttributesMap) {
                if (parentFieldValue.equals(resourceComponentAttributes.get(
                        resourceComponentNameField))) {
                    ResourceComponent parentResourceComponent = new ResourceComponent(
                            resourceType,
                            resourceComponentAttributes.get(
                                    resourceComponentNameField),
                            resourceComponentAttributes.get(
                                    resourceComponentValueField),
                            resourceComponentAttributes);
                    // Registering before recursing lets the outer loop and later lookups reuse
                    // this parent instead of building a copy.
                    resourceComponentMap.put(resourceComponentAttributes.get(
                            resourceComponentNameField), parentResourceComponent);
                    String grandParentFieldValue = resourceComponentAttributes.get(parentFieldName);
                    resourceComponent.setParent(parentResourceComponent);
                    // Climbs one generation per call; a blank grandparent value ends the climb by
                    // clearing the parent's parent.
                    buildhierarchy(parentResourceComponent, grandParentFieldValue,
                            resourceType, resourceComponentNameField,
                            resourceComponentValueField, resourceComponentMap,
                            resourceComponentAttributesMap);
                }
            }
        }
        return resourceComponent;
    }


    /**
     * Convenience overload that never links parents.
     */
    public List<ResourceComponent> convertToResourceComponentList(
            String resourceType, String resourceComponentNameField,
            String resourceComponentValueField,
            Collection<Map<String, String>> resourceComponentAttributesMap) {
        return convertToResourceComponentList(resourceType, resourceComponentNameField, resourceComponentValueField,
                resourceComponentAttributesMap, false);
    }

    @Override
    public ResourceComponent getResourceComponent(String resourceType,
            String resourceComponent, String componentValue) {
        ResourceComponent resourceComponentObj = null;
        // Null when any argument is blank; otherwise a bare component with a null attribute map,
        // built without consulting either client.
        if (!StringUtils.isBlank(resourceType)
                && !StringUtils.isBlank(resourceComponent) && !StringUtils.isBlank(componentValue)) {
            resourceComponentObj = new ResourceComponent(resourceType,
                    resourceComponent, componentValue, null);
            return resourceComponentObj;
        }
        return resourceComponentObj;
    }

    /**
     * Indexes templates by id for getEffectiveTemplate; a null set gives an empty map, and
     * templates sharing an id keep the last one iterated.
     */
    private Map<String, VMTemplate> converToMap(Set<VMTemplate> vmTemplates) {
        Map<String, VMTemplate> vmTemplateMap = new HashMap<String, VMTemplate>();
        if (vmTemplates != null) {
            for (VMTemplate vmTemplate : vmTemplates) {
                vmTemplateMap.put(vmTemplate.getId(), vmTemplate);
            }
        }
        return vmTemplateMap;
    }

    private ResourceComponent getUserDefinedResourceComponent(
            String resourceComponentNameField,
            String resourceComponentValueField) {
        // Always typed VirtualMachine and built from the user-defined template DTO, whatever
        // resource type or ISO field names the caller passes.
        Map<String, String> vmTemplateMap = CloudDTOFieldExtractor.createCloudDTO(TemplateUtils.USER_DEFINED_TEMPLATE);
        ResourceComponent resourceComponent = new ResourceComponent(
                ResourceType.VirtualMachine.toString(),
                vmTemplateMap.get(resourceComponentNameField),
                vmTemplateMap.get(resourceComponentValueField), vmTemplateMap);
        return resourceComponent;

    }
    
}

/*
 * Turns subscriptions into cloud resources and tears them down again. provision parses the
 * subscription's JSON configuration into a VM, volume or network request, checks keyboard and disk
 * size against instance properties, calls CloudManagementService, and attaches a
 * SubscriptionHandle holding the returned id and a ResourceType constant name. destroy and update
 * accept only an exact constant name, taken from the handle and from the subscription
 * respectively, while provision and validate match names ignoring case. validate looks the
 * resource up and deactivates the active handle when it is in a terminal state. Build it with the
 * two-argument constructor; the other services come from Spring autowiring.
 */
package com.pelvaro.cloudplatform.lifecycle;

import com.pelvaro.cloudplatform.client.CloudManagementService;
import com.pelvaro.cloudplatform.client.CloudManagementService.NetworkState;
import com.pelvaro.cloudplatform.client.CloudManagementService.VMState;
import com.pelvaro.cloudplatform.client.CloudManagementService.VolumeState;
import com.pelvaro.cloudplatform.model.AsyncJob;
import com.pelvaro.cloudplatform.model.DiskOffering;
import com.pelvaro.cloudplatform.model.Network;
import com.pelvaro.cloudplatform.model.VM;
import com.pelvaro.cloudplatform.model.Volume;
import com.pelvaro.cloudplatform.provision.request.model.CreateNetwork;
import com.pelvaro.cloudplatform.provision.request.model.CreateVolume;
import com.pelvaro.cloudplatform.provision.request.model.DeployVM;
import com.pelvaro.cloudplatform.service.impl.MetadataRegistryImpl.ResourceType;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceProperty;
import com.pelvaro.cpbm.platform.spi.SubscriptionLifecycleHandler;
import com.vmops.internal.service.ActorService;
import com.vmops.internal.service.SubscriptionService;
import com.vmops.model.Subscription;
import com.vmops.model.SubscriptionHandle;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class CloudPlatformSubscriptionLifecycleHandler implements SubscriptionLifecycleHandler {
    private Logger logger = Logger.getLogger(CloudPlatformSubscriptionLifecycleHandler.class);

    /**
     * Filled by Spring autowiring, never by either constructor.
     */
    @Autowired
    SubscriptionService subscriptionService;
    /**
     * Supplies the actor stamped on each created or deactivated handle.
     */
    @Autowired
    ActorService actorService;
    /**
     * Set only by the two-argument constructor, like the configuration below; the no-argument
     * constructor leaves both null.
     */
    CloudManagementService cloudManagementService;
    ServiceInstanceConfiguration serviceInstanceConfiguration;
    /**
     * Read once from the configuration in the two-argument constructor and stored on every handle
     * provision creates.
     */
    String serviceInstanceUuid = null;
    
    //Keyboard layouts accepted for a VM.
    private static List<String> ALLOWED_KEYBOARDS = Arrays.asList("de", "de-ch", 
            "es", "fi", "fr", "fr-be", "fr-ch", "is", "it", "jp", "nl-be", 
            "no", "pt", "uk", "us");
    
    /**
     * Leaves the management service, configuration and instance UUID null; the lifecycle methods
     * then throw NullPointerException once they reach those fields.
     */
    public CloudPlatformSubscriptionLifecycleHandler() {
        
    }
    
    public CloudPlatformSubscriptionLifecycleHandler(CloudManagementService cloudManagementService, ServiceInstanceConfiguration serviceInstanceConfiguration) {
        this.cloudManagementService = cloudManagementService;
        this.serviceInstanceConfiguration = serviceInstanceConfiguration;
        // The configuration must be non-null here, as its instance UUID is read immediately.
        this.serviceInstanceUuid = serviceInstanceConfiguration.getInstanceUUID();
    }

    @Override
    public void provision(Subscription subscription) {
        String data = subscription.getConfigurationData();
        String resourceTypeName = subscription.getResourceType().getResourceTypeName();
        
        // Text that parses to a JSON array fails the JSONObject cast with ClassCastException. A
        // type name matching none of the three branches below provisions nothing and adds no
        // handle.
        JSONObject json = (JSONObject)JSONSerializer.toJSON(data);
        
        // Type names are matched without regard to case here; the handle gets the enum constant
        // name, which destroy uses. Update needs the exact enum constant name.
        if (resourceTypeName.equalsIgnoreCase(ResourceType.VirtualMachine.toString())) {
            // toBean copies the JSON keys onto matching DeployVM properties.
            DeployVM deployVM = (DeployVM) JSONObject.toBean(json, DeployVM.class);
            
            // An ISO id, when given, replaces the template id as the image passed to deployVM.
            String templateUuid = deployVM.getTemplateUuid();
            if (deployVM.getIsoUuid() != null) {
                templateUuid = deployVM.getIsoUuid();
            }
            
            String keyboard = null;
            // A requested layout is used only if its trimmed form is in the list; e.g. " fr "
            // becomes "fr", while "xx" or null falls back to the instance default.
            if (deployVM.getKeyboard() != null && ALLOWED_KEYBOARDS.contains(deployVM.getKeyboard().trim())) {
                keyboard = deployVM.getKeyboard().trim();
            } else {
                // The property default.vm.locale must be configured, or get returns null and
                // getValue throws NullPointerException. A blank default is kept unchanged, while a
                // non-blank one outside the list is replaced by null, e.g. "xx" gives null.
                keyboard = serviceInstanceConfiguration.getInstanceProperties().get("default.vm.locale").getValue();
                //Drop a configured default that is not an allowed keyboard
                if (StringUtils.isNotBlank(keyboard) && !ALLOWED_KEYBOARDS.contains(keyboard.trim())) {
                    keyboard = null;
                }
            }
            
            // The offering is looked up only when an id is given; only the first entry of the
            // returned list is checked, and an empty or null list skips the size check.
            if (StringUtils.isNotBlank(deployVM.getDiskOfferingUuid())) {
                List<DiskOffering> diskOfferings = cloudManagementService.listDiskOfferings(deployVM.getDiskOfferingUuid(), null, null);
                if (diskOfferings != null && !(diskOfferings.isEmpty())) {
                    //Ensure custom disk size is never greater than the maximum custom disk size configured.
                    if (diskOfferings.get(0).getIscustomized()) {
                        Map<String, ServiceInstanceProperty> instancePropertyMap = serviceInstanceConfiguration.getInstanceProperties();
                        // Requires the property max.custom.disk.offering.size to exist, even if
                        // blank, or getValue throws.
                        String maxCustomDiskSize = instancePropertyMap.get("max.custom.disk.offering.size").getValue();
                        // Both values are parsed as whole GB; e.g. size 200 with maximum 100
                        // throws, while 100 with maximum 100 passes. A blank size or blank maximum
                        // skips the check, and non-numeric text throws NumberFormatException.
                        if (StringUtils.isNotBlank(deployVM.getDiskSize()) && StringUtils.isNotBlank(maxCustomDiskSize) && Integer.parseInt(deployVM.getDiskSize()) > Integer.parseInt(maxCustomDiskSize)) {
                            throw new IllegalArgumentException("The provided disk size is greater than maximum custom disk size allowed which is " + maxCustomDiskSize + " GB.");
                        }
                    }
                }
            }
            
            // Passes the chosen image id and keyboard computed above, together with the tenant,
            // its UUID, and the subscription id as a string.
            AsyncJob result = cloudManagementService.deployVM(subscription.getTenant(), subscription.getTenant().getUuid(), 
                    subscription.getUser(), deployVM.getServiceOfferingUuid(), templateUuid, deployVM.getZoneUuid(), 
                    deployVM.getDisplayName(), deployVM.getHostName(), deployVM.getGroup(), deployVM.getHypervisorType(),
                    deployVM.getDiskOfferingUuid(), deployVM.getKeypair(), deployVM.getDiskSize(), keyboard, subscription.getId().toString(),
                    deployVM.getNetworkIds(), deployVM.getSecuritygroupIds(), deployVM.getUserData(), deployVM.getIpAddress(),
                    deployVM.getIpToNetworkList());
            
            // The handle stores the id of the returned AsyncJob and the VirtualMachine constant
            // name, plus the job's string form as data.
            SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, result.getId(), 
                    serviceInstanceUuid, ResourceType.VirtualMachine.toString(), actorService.getActor());
            subscriptionHandle.setData(result.toString());
            subscription.addHandle(subscriptionHandle);
        } else if (resourceTypeName.equalsIgnoreCase(ResourceType.Volume.toString())) {
            CreateVolume createVolume = (CreateVolume)JSONObject.toBean(json, CreateVolume.class);
            
            //Ensure custom disk size is never greater than the maximum custom disk size configured.
            List<DiskOffering> diskOfferings = cloudManagementService.listDiskOfferings(createVolume.getDiskOfferingUuid(), null, null);
            // Unlike the VM branch, the offering lookup just above runs even when no offering id
            // is given; an empty or null result leaves the requested size untouched.
            if (diskOfferings != null && !(diskOfferings.isEmpty())) {
                if (!diskOfferings.get(0).getIscustomized()) {
                    // For a non-customized offering any requested size is cleared, so createVolume
                    // receives null.
                    createVolume.setSize(null);
                } else {
                    Map<String, ServiceInstanceProperty> instancePropertyMap = serviceInstanceConfiguration.getInstanceProperties();
                    // As in the VM branch, this property must be present or getValue throws.
                    String maxCustomDiskSize = instancePropertyMap.get("max.custom.disk.offering.size").getValue();
                    // A null size or a blank maximum skips the check; otherwise the size must not
                    // exceed the configured maximum in GB.
                    if (createVolume.getSize() != null && StringUtils.isNotBlank(maxCustomDiskSize) && createVolume.getSize() > Integer.parseInt(maxCustomDiskSize)) {
                        throw new IllegalArgumentException("The provided disk size is greater than maximum custom disk size allowed which is " + maxCustomDiskSize + " GB.");
                    }
                }
            }
            
            AsyncJob result = cloudManagementService.createVolume(subscription.getUser(), subscription.getTenant(), 
                    createVolume.getName(), createVolume.getDiskOfferingUuid(), createVolume.getZoneUuid(), createVolume.getSize());
            // Volume creation also returns an AsyncJob, whose id goes on the handle with the
            // Volume constant name.
            SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, result.getId(), 
                    serviceInstanceUuid, ResourceType.Volume.toString(), actorService.getActor());
            subscriptionHandle.setData(result.toString());
            subscription.addHandle(subscriptionHandle);

        } else if (resourceTypeName.equalsIgnoreCase(ResourceType.Network.toString())) {
            CreateNetwork createNetwork = (CreateNetwork)JSONObject.toBean(json, CreateNetwork.class);
            // The marker __NO_VPC__, in any letter case, means no VPC and becomes null before the
            // call.
            if ("__NO_VPC__".equalsIgnoreCase(createNetwork.getVpcId())) {
                createNetwork.setVpcId(null);
            }
            // createNetwork returns the Network itself rather than a job, so the handle takes the
            // network id directly.
            Network network = 
                    cloudManagementService.createNetwork(subscription.getUser(), subscription.getTenant(), subscription.getTenant().getUuid(), 
                    createNetwork.getZoneUuid(), createNetwork.getVpcId(), createNetwork.getNetworkOfferingUuid(), createNetwork.getName(), 
                    createNetwork.getDisplayText(), createNetwork.getGateway(), createNetwork.getNetmask(), createNetwork.getNetworkDomain(), createNetwork.getVlan());
            SubscriptionHandle subscriptionHandle = new SubscriptionHandle(subscription, network.getId(), serviceInstanceUuid, 
                    ResourceType.Network.toString(), actorService.getActor());
            // No job exists to record, so the handle data is null.
            subscriptionHandle.setData(null);
            subscription.addHandle(subscriptionHandle);
        }
    }

    @Override
    public void destroy(Subscription subscription) {
        // A null active handle throws NullPointerException on the next line, before anything is
        // changed.
        SubscriptionHandle subscriptionHandle = subscription.getActiveHandle();
        String resourceTypeName = subscriptionHandle.getResourceType();
        String resourceId = subscriptionHandle.getResourceHandle();
        
        // The handle is deactivated before the type is checked, so an unknown type still leaves it
        // inactive while no resource is removed.
        subscriptionHandle.setDeactivatedAt(new Date());
        subscriptionHandle.setDeactivatedBy(actorService.getActor());
        subscriptionHandle.setActive(false);
        
        try{
            // The handle carries the enum constant name that provision gave it; any other name is
            // logged and nothing is destroyed.
            ResourceType.valueOf(resourceTypeName);
        } catch(Exception e){
            logger.error("Invalid resource type passed for subscription destroy");
            return;
        }
        
        // valueOf cannot throw here because the same call succeeded above.
        switch (ResourceType.valueOf(resourceTypeName)) {
            case VirtualMachine: 
                // The VM is destroyed by the stored id alone; network and volume deletes also pass
                // the subscription's user.
                cloudManagementService.destroyVM(resourceId);
                break;
            case Network:
                cloudManagementService.deleteNetwork(resourceId, subscription.getUser());
                break;
            case Volume:
                cloudManagementService.deleteVolume(resourceId, subscription.getUser());
                break;
            default:
                break;
        }
    }

    @Override
    public boolean validate(Subscription subscription) {
        // Validate for resource existence on the service
        String resourceTypeName = subscription.getResourceType().getResourceTypeName();
        // Uses getHandle rather than getActiveHandle; with no handle the subscription is reported
        // invalid without any lookup.
        SubscriptionHandle subscriptionHandle = subscription.getHandle();
        if (subscriptionHandle == null) {
            return false;
        }
        String resourceId = subscriptionHandle.getResourceHandle();
        
        // For each resource type look at the state of resource and also just check if the resource exists its enough.
        if (resourceTypeName.equalsIgnoreCase(ResourceType.VirtualMachine.toString())) {
            // Fails validation and deactivates the active handle for a VM with this id in error,
            // expunging or destroyed state, compared ignoring case. A VM not found, or in any
            // other state, passes.
            List<VM> vms = cloudManagementService.listVMById(resourceId);
            if (vms != null) {
                for (VM vm : vms) {
                    if (vm.getId().equals(resourceId)) {
                        if (vm.getState().equalsIgnoreCase(VMState.error.toString()) ||
                                vm.getState().equalsIgnoreCase(VMState.expunging.toString()) || 
                                vm.getState().equalsIgnoreCase(VMState.destroyed.toString())) {
                            deactivateSubscriptionHandle(subscription);
                            
                            return false;
                        }
                    }
                }
            }
        } else if (resourceTypeName.equalsIgnoreCase(ResourceType.Volume.toString())) {
            // Lists every volume the service returns and scans for the handle id; only Expunging
            // and Destroy states fail.
            List<Volume> volumes = cloudManagementService.listVolume();
            if (volumes != null) {
                for (Volume volume : volumes) {
                    if (volume.getId().equals(resourceId)) {
                        if (volume.getState().equalsIgnoreCase(VolumeState.Expunging.toString()) || 
                                volume.getState().equalsIgnoreCase(VolumeState.Destroy.toString())) {
                            deactivateSubscriptionHandle(subscription);
                            
                            return false;
                        }
                    }
                }
            }
        } else if (resourceTypeName.equalsIgnoreCase(ResourceType.Network.toString())) {
            // Networks are listed for the subscription's tenant and user; only the Destroy state
            // fails.
            List<Network> networks = cloudManagementService.listNetworks(subscription.getTenant(), subscription.getUser());
            if (networks != null) {
                for (Network network : networks) {
                    if (network.getId().equals(resourceId)) {
                        if (network.getState().equalsIgnoreCase(NetworkState.Destroy.toString())) {
                            deactivateSubscriptionHandle(subscription);
                            return false;
                        }
                    }
                }
            }
        }
        
        // A resource absent from its listing, a null listing, or an unmatched type name all count
        // as valid.
        return true;
    }

    @Override
    public void update(Subscription subscription) {
        String resourceTypeName = subscription.getResourceType().getResourceTypeName();
        // Read before the type check, but only the VirtualMachine case uses it; a null active
        // handle throws there.
        SubscriptionHandle activeHandle = subscription.getActiveHandle();
        String data = subscription.getConfigurationData();
        
        // Parsed before the type check, so a configuration that is not a JSON object throws even
        // for types that change nothing.
        JSONObject json = (JSONObject)JSONSerializer.toJSON(data);
        
        // Only the exact enum constant name is accepted; anything else is logged
        // and nothing changes.
        try{
            ResourceType.valueOf(resourceTypeName);
        } catch(Exception e){
            logger.error("Invalid resource type passed for subscription update");
            return;
        }
        
        switch (ResourceType.valueOf(resourceTypeName)) {
            case VirtualMachine:
                DeployVM deployVM = (DeployVM) JSONObject.toBean(json, DeployVM.class);
                // Only the service offering from the configuration is applied to the VM; other
                // DeployVM fields are ignored.
                cloudManagementService.changeServiceForVM(activeHandle.getResourceHandle(), deployVM.getServiceOfferingUuid());
                break;
            case Network:
                // TODO: None of the components for a network can be updated as of now.
                logger.debug("### None of the components for a network can be updated. Returning...");
                break;
            case Volume:
                // TODO: None of the components for a volume can be updated as of now.
                logger.debug("### None of the components for a volume can be updated. Returning...");
                break;
            default:
                break;
        }
    }

    /**
     * Called by validate for resources in a terminal state; it acts on the handle from
     * getActiveHandle rather than the getHandle result validate checked, and does nothing when
     * none is active.
     */
    private void deactivateSubscriptionHandle(Subscription subscription) {
        // The handle is inactive.
        // Set the deactivated timestamp and actor.
        SubscriptionHandle activeSubscriptionHandle = subscription.getActiveHandle();
        
        if (activeSubscriptionHandle != null) {
            activeSubscriptionHandle.setActive(false);
            activeSubscriptionHandle.setDeactivatedAt(new Date());
            activeSubscriptionHandle.setDeactivatedBy(actorService.getActor());
        }
    }
}

/*
 * For network-offering usage records, copies the offeringId value into a new networkOfferingId
 * attribute; all other record types pass through untouched.
 */
package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.pelvaro.cloudplatform.usage.UsageType;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.Map;

public class NetworkOfferingFilter implements UsageCollectionFilter {

    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        if (usage.getType().equals(UsageType.NETWORK_OFFERING.getName())) {
            // Requires every such record to carry offeringId.
            usage.addAttribute("networkOfferingId", usage
                    .getAttribute("offeringId").getValue());
        }

    }

}

package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.pelvaro.cloudplatform.usage.UsageType;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * filter to update volume record type to ROOT_VOLUME when volume type is ROOT
 * 
 * also if diskOfferingUuid attribute is present along with volumeType=ROOT,
 * populate serviceOfferingUuid so that it gets corrected in order to create
 * service offering associated data records
 */

public class TypeConversionFilter implements UsageCollectionFilter {
    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        // Volume records must carry a volumeType attribute.
        if (usage.getType().equals(UsageType.VOLUME.getName())) {
            String volumeType = usage.getAttribute("volumeType").getValue();
            if (volumeType.equalsIgnoreCase("ROOT")) {
                // From here on the record no longer matches UsageType.VOLUME, so filters that
                // check for VOLUME skip it.
                usage.setType(UsageType.ROOT_VOLUME.getName());
                UsageAttribute doAttr = usage.getAttribute("diskOfferingUuid");
                // populated if disk offering is present for root volume
                if (doAttr != null && StringUtils.isNotBlank(doAttr.getValue())) {
                    usage.addAttribute("serviceOfferingUuid", doAttr.getValue());
                    // The disk offering is moved rather than copied, so the root volume record
                    // carries only serviceOfferingUuid.
                    doAttr.setValue(null);
                }
            }
        }
    }
}

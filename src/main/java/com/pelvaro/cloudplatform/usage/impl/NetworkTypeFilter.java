/*
 * For bytes-sent and bytes-received network records, copies the type attribute into networkType.
 * Other records, and network records whose type is missing, null or empty, are left unchanged.
 */
package com.pelvaro.cloudplatform.usage.impl;

import com.pelvaro.cloudplatform.usage.UsageCollectionFilter;
import com.pelvaro.cloudplatform.usage.UsageType;
import com.pelvaro.cpbm.platform.model.UsageAttribute;
import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class NetworkTypeFilter implements UsageCollectionFilter {

    @Override
    public void process(UsageData usage, Map<String, String> datamap) {
        if(usage.getType().equals(UsageType.NETWORK_BYTES_RECEIVED.getName()) || usage.getType().equals(UsageType.NETWORK_BYTES_SENT.getName())) {
            UsageAttribute type = usage.getAttribute("type");
            // isNotEmpty rejects null and "" but accepts whitespace, so a value of " " is still
            // copied.
            if(type != null && StringUtils.isNotEmpty(type.getValue())) {
                usage.addAttribute("networkType", type.getValue());
            }
        }

    }

}

/*
 * Contract for the steps the collector applies, in order, to each collected record.
 */
package com.pelvaro.cloudplatform.usage;

import com.pelvaro.cpbm.platform.model.UsageData;

import java.util.Map;

/**
 * Usage collection filter interface.
 */
public interface UsageCollectionFilter {

    void process(UsageData usageData, Map<String, String> dataMap);
}

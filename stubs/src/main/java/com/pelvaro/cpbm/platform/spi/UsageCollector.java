// Stand-in for the portal host's usage collector contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.exception.UsageCollectionException;
import com.pelvaro.cpbm.platform.model.UsageResultSet;

import java.util.Date;

public interface UsageCollector {

    UsageResultSet collect(String startMarker, Date endDate) throws UsageCollectionException;
}

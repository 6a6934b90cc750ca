// Stand-in for the portal host's event collector contract (plain: the members the connector implements).
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.exception.EventCollectionException;
import com.pelvaro.cpbm.platform.model.EventResultSet;

import java.util.Date;

public interface EventCollector {

    EventResultSet listEvents(String startMarker, Date endDate) throws EventCollectionException;
}

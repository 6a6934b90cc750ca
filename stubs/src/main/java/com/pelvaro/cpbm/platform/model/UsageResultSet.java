// Stand-in for the portal host's usage batch (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.model;

import java.util.List;

/**
 * The usage records of one collection pass and the marker the next pass starts from.
 */
public class UsageResultSet {

    private final String marker;
    private final List<UsageData> usages;

    public UsageResultSet(String marker, List<UsageData> usages) {
        this.marker = marker;
        this.usages = usages;
    }

    public String getMarker() {
        return marker;
    }

    public List<UsageData> getUsages() {
        return usages;
    }
}

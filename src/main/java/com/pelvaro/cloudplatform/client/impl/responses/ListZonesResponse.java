/*
 * Wraps a Zone list; getZones returns that List itself, or null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Zone;

import java.util.List;

public class ListZonesResponse extends
		CloudStackResponse {

	private List<Zone> zones;

	public List<Zone> getZones() {
		return zones;
	}
}

/*
 * Wraps a NetworkOffering list; getNetworkOfferings returns the same List object it holds, or null
 * when never assigned.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.NetworkOffering;

import java.util.List;

public class ListNetworkOfferingsResponse extends
		CloudStackResponse {

	private List<NetworkOffering> networkOfferings;

	public List<NetworkOffering> getNetworkOfferings() {
		return networkOfferings;
	}
}

/*
 * Wraps a ServiceOffering list; getServiceofferings returns the held List itself, or null if
 * nothing was ever assigned.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.ServiceOffering;

import java.util.List;

public class ListServiceOfferingsResponse extends
		CloudStackResponse {

	private List<ServiceOffering> serviceofferings;

	public List<ServiceOffering> getServiceofferings() {
		return serviceofferings;
	}
}

/*
 * Wraps a Capacity list; getCapacities returns the held List itself, or null if never set.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Capacity;

import java.util.List;

public class ListCapacityResponse extends
		CloudStackResponse {

	private List<Capacity> capacities;

	public List<Capacity> getCapacities() {
		return capacities;
	}
}

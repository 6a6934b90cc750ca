/*
 * Wraps a ResourceLimit list, read through getResourcelimit, which returns the whole held List,
 * not one element.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.ResourceLimit;

import java.util.List;

public class ListResourceLimitsResponse extends CloudStackResponse {

	private List<ResourceLimit> resourcelimits;

	public List<ResourceLimit> getResourcelimit() {
		return resourcelimits;
	}
}

/*
 * Wraps a Configuration list; getConfigurations returns that same List object, so callers share it
 * with this response.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Configuration;

import java.util.List;

public class ListConfigurationsResponse extends CloudStackResponse {

	private List<Configuration> configurations;

	public List<Configuration> getConfigurations() {
		return configurations;
	}
}

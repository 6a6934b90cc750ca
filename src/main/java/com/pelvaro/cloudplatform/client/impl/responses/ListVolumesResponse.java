/*
 * Wraps a Volume list; getVolumes returns the held List directly, not a copy.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Volume;

import java.util.List;

public class ListVolumesResponse extends CloudStackResponse {

	private List<Volume> volumes;

	public List<Volume> getVolumes() {
		return volumes;
	}
}

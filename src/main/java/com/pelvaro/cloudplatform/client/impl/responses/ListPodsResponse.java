/*
 * Wraps a Pod list; getPods returns that List itself, not a copy.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Pod;

import java.util.List;

public class ListPodsResponse extends
		CloudStackResponse {

	private List<Pod> pods;

	public List<Pod> getPods() {
		return pods;
	}
}

/*
 * Wraps a VMTemplate list; getIsos returns the held List itself, not a copy.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VMTemplate;

import java.util.List;

public class ListIsosResponse extends
		CloudStackResponse {

	private List<VMTemplate> isos;

	public List<VMTemplate> getIsos() {
		return isos;
	}
}

/*
 * Wraps a Domain list; getDomains returns the held List itself, not a copy.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Domain;

import java.util.List;

public class ListDomainsResponse extends
		CloudStackResponse {

	private List<Domain> domains;

	public List<Domain> getDomains() {
		return domains;
	}
}

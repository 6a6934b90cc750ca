/*
 * Holds one Domain; getDomain returns it as is, null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.Domain;

public class CreateDomainResponse extends
		CloudStackResponse {

	private Domain domain;
	
	public Domain getDomain() {
		return domain;
	}
}

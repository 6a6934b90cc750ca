/*
 * Response carrying the ResourceLimit returned after a limit update, as one field with a plain
 * getter and setter.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.ResourceLimit;

public class UpdateResourceLimitResponse extends CloudStackResponse{
	
	private ResourceLimit resourcelimit;

	public ResourceLimit getResourcelimit() {
		return resourcelimit;
	}

	public void setResourcelimit(ResourceLimit resourcelimit) {
		this.resourcelimit = resourcelimit;
	}
	
}

/*
 * Wraps a DiskOffering list; getDiskofferings returns the held reference unchanged, or null when
 * nothing was assigned.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.DiskOffering;

import java.util.List;

public class ListDiskOfferingsResponse extends
		CloudStackResponse {

	private List<DiskOffering> diskofferings;

	public List<DiskOffering> getDiskofferings() {
		return diskofferings;
	}
}

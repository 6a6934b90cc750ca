/*
 * Wraps a StoragePool list; getStoragePools returns the held reference directly, or null when
 * unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.StoragePool;

import java.util.List;

public class ListStoragePoolsResponse extends CloudStackResponse {

	private List<StoragePool> storagePools;

	public List<StoragePool> getStoragePools() {
		return storagePools;
	}
}

/*
 * Wraps an AsyncJob list; getAsyncJobs hands back the held List itself, or null if never assigned.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.AsyncJob;

import java.util.List;

public class ListAsyncJobsResponse extends CloudStackResponse {
	private List<AsyncJob> asyncJobs;

	/**
	 * @return the async jobs
	 */
	public List<AsyncJob> getAsyncJobs() {
		return asyncJobs;
	}
}

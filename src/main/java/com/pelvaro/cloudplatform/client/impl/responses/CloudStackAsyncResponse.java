package com.pelvaro.cloudplatform.client.impl.responses;

/**
 * Base of the async replies: the id of the resource created or acted on, and the job id.
 */
public class CloudStackAsyncResponse {

    private String id;
    private String jobid;

    public String getId() {
        return id;
    }

    public String getJobid() {
        return jobid;
    }
}

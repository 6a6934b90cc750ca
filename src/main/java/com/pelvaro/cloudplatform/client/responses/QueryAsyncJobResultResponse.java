/*
 * Mutable holder for the result of an async job query: the job id, status, processing status,
 * result code and type, the AsyncJobResult, and an error code and text. Fields use all-lowercase
 * names such as jobid and jobresult, while the accessors are camel case such as getJobId and
 * setJobResult. Every numeric value is a boxed Long, so each may be null when it was never set.
 */
package com.pelvaro.cloudplatform.client.responses;

import com.pelvaro.cloudplatform.model.AsyncJobResult;

public class QueryAsyncJobResultResponse {

  private String jobid;
  private Long jobstatus;
  private Long jobprocstatus;
  private Long jobresultcode;
  private String jobresulttype;
  private AsyncJobResult jobresult;
  private Long errorCode;
  private String errorText;

  /**
   * Leaves every field null until the setters run.
   */
  public QueryAsyncJobResultResponse() {

  }

  public String getJobId() {
    return jobid;
  }

  public void setJobId(String jobId) {
    this.jobid = jobId;
  }

  public Long getJobStatus() {
    return jobstatus;
    }

  public void setJobStatus(Long jobStatus) {
    this.jobstatus = jobStatus;
    }

  public Long getJobProcStatus() {
    return jobprocstatus;
    }

  public void setJobProcStatus(Long jobProcStatus) {
    this.jobprocstatus = jobProcStatus;
    }

  public Long getJobResultCode() {
    return jobresultcode;
  }

  public void setJobResultCode(Long jobResultCode) {
    this.jobresultcode = jobResultCode;
  }

  public String getJobResultType() {
    return jobresulttype;
  }

  public void setJobResultType(String jobResultType) {
    this.jobresulttype = jobResultType;
  }

  public AsyncJobResult getJobResult() {
    return jobresult;
  }

  public void setJobResult(AsyncJobResult jobResult) {
    this.jobresult = jobResult;
  }

  public Long getErrorCode() {
    return errorCode;
  }

  public String getErrorText() {
    return errorText;
  }

  public void setErrorCode(Long errorCode) {
    this.errorCode = errorCode;
  }

  public void setErrorText(String errorText) {
    this.errorText = errorText;
  }
}

package com.pelvaro.cloudplatform.model;

/**
 * The jobresult of queryAsyncJobResult; its content is not read.
 */
public class AsyncJobResult {
}

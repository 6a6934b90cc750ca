package com.pelvaro.cloudplatform.client.impl.responses;

/**
 * Base of the synchronous replies; the subclasses hold the content.
 */
public class CloudStackResponse {

}

/*
 * Mutable record of one HTTP exchange with the cloud service: status code, MIME type, redirect
 * target and body text, each with a getter and a setter.
 */
package com.pelvaro.cloudplatform.client.responses;

/**
 * Invocation service response HTTP response information communicating via serialized
 * JSON strings. 
 *
 */
public class CloudServiceResponse {
    private int     httpStatus;
    private String  httpMimeType;
    private String  httpRedirect;
    private String  httpResponseBody;
    
    /**
     * Sets only status and body; MIME type and redirect stay null until their setters run, so
     * readers must allow for null.
     */
    public CloudServiceResponse(int status, String responseBody) {
        this.httpStatus = status;
        this.httpResponseBody = responseBody;
    }
    
    public int getHttpStatus() {
        return httpStatus;
    }
    
    public void setHttpStatus(int status) {
        this.httpStatus = status;
    }
    
    public String getHttpMimeType() {
        return this.httpMimeType; 
    }
    
    public void setHttpMimeType(String mimeType) {
        this.httpMimeType = mimeType;
    }
    
    public String getHttpRedirect() {
        return this.httpRedirect;
    }
    
    public void setHttpRedirect(String httpRedirect) {
        this.httpRedirect = httpRedirect;
    }
    
    public String getHttpResponseBody() {
        return this.httpResponseBody;
    }
    
    public void setHttpResponseBody(String httpResponseBody) {
        this.httpResponseBody = httpResponseBody;
    }
}

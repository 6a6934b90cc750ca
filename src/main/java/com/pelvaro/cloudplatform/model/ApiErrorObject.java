package com.pelvaro.cloudplatform.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * Error reply of the API proxy. The root name carries the text "cloudstackapiproxy", which the
 * handler replaces with the command name, giving e.g. listzonesresponse, or with "error" when the command
 * is missing or no plain name.
 * The command is not written: the handler names the reply after it.
 */
@XStreamAlias("cloudstackapiproxyresponse")
public class ApiErrorObject {

    private int errorcode;

    private String errortext;

    @XStreamAsAttribute
    @XStreamAlias("cloud-stack-version")
    private String cloudstackversion;

    public ApiErrorObject(String command, int errorCode, String errorText, String cloudstackversion) {
        this.errorcode = errorCode;
        this.errortext = errorText;
        this.cloudstackversion = cloudstackversion;
    }
}

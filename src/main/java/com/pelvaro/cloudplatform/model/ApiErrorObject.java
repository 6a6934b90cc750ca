package com.pelvaro.cloudplatform.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/**
 * Error reply of the API proxy. The root name carries the text "cloudstackapiproxy", which the
 * handler replaces with the command name, giving e.g. listzonesresponse.
 */
@XStreamAlias("cloudstackapiproxyresponse")
public class ApiErrorObject {

    @XStreamOmitField
    private String command;

    private int errorcode;

    private String errortext;

    @XStreamAsAttribute
    @XStreamAlias("cloud-stack-version")
    private String cloudstackversion;

    public ApiErrorObject(String command, int errorCode, String errorText, String cloudstackversion) {
        this.command = command;
        this.errorcode = errorCode;
        this.errortext = errorText;
        this.cloudstackversion = cloudstackversion;
    }
}

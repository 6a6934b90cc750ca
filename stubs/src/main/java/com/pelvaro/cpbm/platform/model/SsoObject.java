// Stand-in for the portal host's single sign-on payload (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.model;

/**
 * What the host's page gets to log a user into the cloud: a script callback and its data.
 */
public class SsoObject {

    private String callBack;
    private String ssoString;

    public String getCallBack() {
        return callBack;
    }

    public void setCallBack(String callBack) {
        this.callBack = callBack;
    }

    public String getSsoString() {
        return ssoString;
    }

    public void setSsoString(String ssoString) {
        this.ssoString = ssoString;
    }

    @Override
    public String toString() {
        return "SsoObject[" + callBack + ", " + ssoString + "]";
    }
}

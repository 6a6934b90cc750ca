// Stand-in for the portal host's event model (plain: the members the connector calls).
package com.vmops.model;

public class Event {

    public enum Severity {
        CRITICAL,
        ALERT,
        INFORMATION
    }
}

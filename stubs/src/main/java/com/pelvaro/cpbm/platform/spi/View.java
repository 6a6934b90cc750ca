// Stand-in for the portal host's view model (plain: the members the connector calls).
package com.pelvaro.cpbm.platform.spi;

/**
 * A page the host shows for a connector: a name, a URL and how to open it.
 */
public class View {

    public enum ViewMode {
        IFRAME,
        WINDOW
    }

    private final String name;
    private final String url;
    private final ViewMode mode;

    public View(String name, String url, ViewMode mode) {
        this.name = name;
        this.url = url;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public ViewMode getMode() {
        return mode;
    }
}

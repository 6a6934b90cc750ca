// Stand-in for the portal host's connector marker type (plain: a type only).
package com.pelvaro.cpbm.platform.spi;

public interface Connector {
}

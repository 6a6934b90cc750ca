// Stand-in for the portal host's custom field service (plain: a type only, the connector calls nothing on it).
package com.vmops.internal.service;

public interface CustomFieldService {
}

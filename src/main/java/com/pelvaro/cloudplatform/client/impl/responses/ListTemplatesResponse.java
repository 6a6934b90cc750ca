/*
 * Wraps a VMTemplate list; getTemplates returns that same List object, or null if unset.
 */
package com.pelvaro.cloudplatform.client.impl.responses;

import com.pelvaro.cloudplatform.model.VMTemplate;

import java.util.List;

public class ListTemplatesResponse extends
		CloudStackResponse {

	private List<VMTemplate> templates;

	public List<VMTemplate> getTemplates() {
		return templates;
	}
}

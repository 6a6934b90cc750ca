/*
 * Turns a user handle's data string into a Data bean: json-lib parses it as a JSON object and maps
 * its properties onto Data. A null handle yields null.
 */
package com.pelvaro.cloudplatform.utils;

import com.pelvaro.cloudplatform.model.Data;
import com.vmops.model.UserHandle;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public class CloudPlatformDataUtils {

	public static Data getAccountData(UserHandle userHandle){
		Data accountDetails = null;
		if(userHandle != null) {
			JSONObject jsonData = (JSONObject) JSONSerializer.toJSON(userHandle.getData());
			accountDetails = (Data)JSONObject.toBean(jsonData, Data.class);
		}
		return accountDetails;
	}
}
